// Stand-in for Minecraft: DamageSource — a damage type plus the attacker.
package net.minecraft;

public class class_1282 {
    private final class_8110 type;
    private final class_1297 attacker;

    /**
     * Unlike the game's constructor, this takes the bare damage type rather than a registry entry,
     * and no direct source.
     */
    public class_1282(class_8110 type, class_1297 attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    public class_1297 method_5529() { return attacker; }
    public boolean method_48789(class_6862<class_8110> tag) { return tag.standinContains(type); }
    public boolean method_49708(class_5321<class_8110> key) { return type.standinKey().equals(key); }

    @Override
    public String toString() { return type + (attacker != null ? " by " + attacker : ""); }
}
