// Stand-in for Minecraft: the player renderer (player model, skin from the player list entry).
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    public class_1007() {
        super(new class_591<>());
    }

    @Override
    public class_2960 method_3931(class_742 player) {
        return class_640.standinSkin(player.method_5667());
    }
}
