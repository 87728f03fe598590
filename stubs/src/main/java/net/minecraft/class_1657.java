// Stand-in for Minecraft: PlayerEntity — profile, inventory, abilities, game mode, experience and messages.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();
    public int field_7520;                       // experience level
    public class_1536 field_7513;                // cast fishing hook
    public final class_1723 field_7498;          // own inventory container
    public class_1703 field_7512;                // open container

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.standinPlayer, world);
        this.profile = profile;
        this.field_7498 = new class_1723();
        this.field_7512 = field_7498;
        standinAttribute(class_5134.field_23719, 0.1);
        method_6033(method_6063());
    }

    public GameProfile method_7334() { return profile; }
    @Override public java.util.UUID method_5667() { return profile.getId(); }
    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }

    // Creative mode from the abilities; nothing here switches a player to spectator (class_1297 answers false).
    public boolean method_7337() { return abilities.field_7477; }

    @Override
    public boolean standinInvulnerableTo(class_1282 source) {
        return super.standinInvulnerableTo(source) || (method_7337() && !source.method_48789(class_8103.field_42242));
    }

    public boolean method_21751() { return method_5715(); }

    // How far a mob notices this player, as a factor of its range: less when sneaking or invisible.
    public double method_18390(class_1297 viewer) {
        double f = 1.0;
        if (method_21751()) f *= 0.8;
        if (method_5767()) f *= 0.07;
        return f;
    }

    // --- hands come from the inventory ---
    @Override
    public class_1799 standinEquipped(class_1304 slot) {
        return inventory.method_5438(standinSlot(slot));
    }

    @Override
    public void standinEquip(class_1304 slot, class_1799 stack) {
        inventory.standinSet(standinSlot(slot), stack);
    }

    private int standinSlot(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> inventory.field_7545;
            case field_6171 -> 40;
        };
    }

    // Throws a stack from the eyes along the look direction; returns the spawned item entity.
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960() || method_37908() == null) return null;
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        item.method_6982(40);
        item.method_18799(method_5720().method_1021(0.3));
        item.standinSetOwner(this);   // the thrower; retainOwnership's pickup lock is not modelled
        method_37908().method_8649(item);
        return item;
    }

    // --- messages go to the world's effect log ---
    public void method_7353(class_2561 message, boolean actionBar) {
        if (method_37908() != null) {
            method_37908().standinLog((actionBar ? "actionbar " : "chat ") + profile.getName() + ": " + message.getString());
        }
    }

    public void method_43496(class_2561 message) { method_7353(message, false); }
}
