// Stand-in for Minecraft: DamageSources — builds the damage sources the mod deals.
package net.minecraft;

public class class_8109 {
    // The world is where the real game looks the damage types up; here they are shared per key.
    public class_8109(class_1937 world) { }

    private static class_1282 standin(String type, class_1297 attacker) {
        return new class_1282(class_8110.standinOf(class_8111.standinKey(type)), attacker);
    }

    public class_1282 method_48809() { return standin("lightning_bolt", null); }
    public class_1282 method_48820() { return standin("lava", null); }
    public class_1282 method_48830() { return standin("generic", null); }
    public class_1282 method_48831() { return standin("magic", null); }
    public class_1282 method_48812(class_1309 attacker) { return standin("mob_attack", attacker); }
    public class_1282 method_48818(class_1297 attacker) { return standin("thorns", attacker); }

    // A source of any damage type, e.g. falling (class_8111.field_42345); the direct source is not kept, nothing asks.
    public class_1282 standinOf(class_5321<class_8110> key, class_1297 source, class_1297 attacker) {
        return new class_1282(class_8110.standinOf(key), attacker);
    }
}
