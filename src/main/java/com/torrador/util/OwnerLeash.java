package com.torrador.util;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;

/**
 * Distance checks between a tamed mob and its owner.
 */
public final class OwnerLeash {
    private OwnerLeash() {
    }

    /** The owner's entity when {@code mob} belongs to one, else null. */
    public static class_1309 owner(class_1308 mob) {
        return mob instanceof class_1321 tamable ? tamable.method_35057() : null;
    }

    /** True when the mob has no owner, or its owner is alive, in the same level
     *  and within {@code range} blocks. */
    public static boolean near(class_1308 mob, double range) {
        // No value from method_6139 means no owner, so there is no leash.
        if (!(mob instanceof class_1321 tamable) || tamable.method_6139() == null) {
            // Mobs without an owner have no leash.
            return true;
        }
        // An owner set but no entity returned counts as out of range.
        class_1309 owner = tamable.method_35057();
        // Squared distances are compared, so range 8 accepts up to 64.
        return owner != null && owner.method_5805() && owner.method_37908() == mob.method_37908()
                && owner.method_5858(mob) <= range * range;
    }

    /** Movement-time variant: allows a little slack past the engage range so
     *  a mob does not hard-freeze the instant it crosses the line. */
    public static boolean stillNear(class_1308 mob, double range) {
        // 1.5 times the range: for example, 16 blocks becomes 24.
        return near(mob, range * 1.5);
    }
}
