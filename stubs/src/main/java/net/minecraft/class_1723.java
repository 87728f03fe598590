// Stand-in for Minecraft: PlayerScreenHandler — the player's own inventory container, open when nothing else is.
package net.minecraft;

public class class_1723 extends class_1703 {
    private final class_1657 owner;

    public class_1723(class_1657 owner) {
        this.owner = owner;
    }

    public class_1657 standinOwner() { return owner; }
}
