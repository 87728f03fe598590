// Stand-in for Minecraft: the base of every block — its settings and the per-state behaviour blocks override.
package net.minecraft;

import java.util.function.ToIntFunction;

public abstract class class_4970 {
    protected final class_2251 standinSettings;

    protected class_4970(class_2251 settings) {
        this.standinSettings = settings;
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    /** Outline shape: a full cube unless a block says otherwise. */
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_265.standinFull();
    }

    /** Collision shape: the outline, or nothing for blocks without collision. */
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return standinSettings.collidable ? method_9530(state, world, pos, context) : class_265.standinEmpty();
    }

    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return true;
    }

    protected class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighbor, class_1936 world,
                                     class_2338 pos, class_2338 neighborPos) {
        return state;
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    /** A random tick; most blocks do nothing. */
    protected void method_9514(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
    }

    protected void method_9606(class_2680 state, class_1937 world, class_2338 pos, class_1657 player) {
    }

    public static class class_2251 {
        float hardness;
        class_2498 sounds = class_2498.standinStone();
        boolean opaque = true;
        boolean collidable = true;
        boolean air;
        boolean replaceable;
        ToIntFunction<class_2680> luminance = state -> 0;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        // Map colour and piston behaviour change nothing in the stand-in world (no maps, no pistons).
        public class_2251 method_31710(class_3620 color) {
            return this;
        }

        public class_2251 method_9632(float strength) {
            // Only hardness is set; Minecraft's strength(float) also sets blast resistance to the
            // same value.
            this.hardness = strength;
            return this;
        }

        public class_2251 method_9626(class_2498 sounds) {
            this.sounds = sounds;
            return this;
        }

        public class_2251 method_22488() {
            this.opaque = false;
            return this;
        }

        public class_2251 method_50012(class_3619 behavior) {
            return this;
        }

        public class_2251 standinNoCollision() {
            this.collidable = false;
            this.opaque = false;
            return this;
        }

        public class_2251 standinAir() {
            this.air = true;
            this.replaceable = true;
            return standinNoCollision();
        }

        public class_2251 standinReplaceable() {
            this.replaceable = true;
            return this;
        }

        public class_2251 standinLuminance(ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }
    }
}
