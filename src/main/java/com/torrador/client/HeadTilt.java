/*
 * Tilts a Pokémon's head by an eased angle requested through "ci:tilt:<degrees>:<ticks>" animation
 * names, and can also run a face animation supplied by DittoFaceClient. accept stores a target
 * angle and an expiry game time per entity id. Before each render, onRenderPre undoes any earlier
 * swap, gets the eased angle from tiltFor, and puts a Tilted wrapper into the last idle-animation
 * slot of the current pose. The wrapper runs the original animation, then the face animation, then
 * adds the angle to the "head" part. restore puts the original back, and ACTIVE holds the swaps
 * until it is called.
 */
package com.torrador.client;

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_630;
import net.minecraft.class_638;

 public final class HeadTilt {

    private HeadTilt() {}

    /**
     * Maps an entity id to {target degrees, game time at which the target expires}.
     */
    private static final Map<Integer, double[]> TARGETS = new HashMap<>();

    /**
     * Smoothed angle in degrees per entity id, kept between frames so the head eases back to zero
     * after its target expires.
     */
    private static final Map<Integer, Float> CURRENT = new HashMap<>();

    /**
     * Records which array slot was overwritten, and with what, so restore can put the original
     * back.
     */
    private record Swap(StatelessAnimation[] array, int index,
                        StatelessAnimation original, StatelessAnimation replacement) {}

    private static final List<Swap> ACTIVE = new ArrayList<>();

    /**
     * Returns true for every "ci:tilt:" name, even when there is no level or the numbers fail to
     * parse, so the caller treats the name as handled. At game time 1000, "ci:tilt:15:40" stores
     * {15, 1040}, while a ticks value of 0 or less drops the entity's target.
     */
    public static boolean accept(int entityId, String name) {
        if (name == null || !name.startsWith("ci:tilt:")) return false;
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return true;
        try {
            String[] p = name.substring("ci:tilt:".length()).split(":");
            float degrees = Float.parseFloat(p[0]);
            int ticks = Integer.parseInt(p[1]);
            // Clearing the whole map once it passes 512 entries bounds its growth, at the cost of
            // dropping every pending tilt.
            if (TARGETS.size() > 512) TARGETS.clear();
            if (ticks <= 0) TARGETS.remove(entityId);
            else TARGETS.put(entityId, new double[]{ degrees, level.method_8510() + ticks });
        } catch (RuntimeException ignored) {}
        return true;
    }

    /**
     * Runs restore first, so a wrapper installed for an earlier render never runs for this entity.
     */
    public static void onRenderPre(class_1309 living) {
        restore();

        if (!(living instanceof PokemonEntity pokemonEntity)
                || !(pokemonEntity.getDelegate() instanceof PokemonClientDelegate delegate)) return;
        // Each tiltFor call advances the easing by one step, so its speed follows render calls
        // rather than game ticks.
        float v = tiltFor(living);
        BedrockAnimation faceAnim = DittoFaceClient.active(pokemonEntity);
        if (v == 0f && faceAnim == null) return;

        try {
            PoseableEntityModel<?> model = delegate.getCurrentModel();
            String poseName = delegate.getCurrentPose();
            if (model == null || poseName == null) return;
            // Without a face animation the only work left is the tilt, which needs a "head" part.
            if (faceAnim == null && !model.getRelevantPartsByName().containsKey("head")) return;
            Pose<?, ?> pose = model.getPose(poseName);
            if (pose == null) return;
            StatelessAnimation[] array = pose.getIdleAnimations();
            if (array.length == 0) return;

            // The last idle animation is swapped for a wrapper until the next restore()
            int idx = array.length - 1;
            StatelessAnimation original = array[idx];
            StatelessAnimation tilted = new Tilted(original, (float) Math.toRadians(v), faceAnim);
            ACTIVE.add(new Swap(array, idx, original, tilted));
            array[idx] = tilted;
        } catch (RuntimeException | LinkageError ignored) {

            // If any step fails, the slot is put back so the pose is not left holding a partly
            // set-up wrapper.
            restore();
        }
    }

    /**
     * Each call moves the angle 20% of the way toward the target, which becomes 0 once the target
     * expires. With a target of 20 the angle goes 0 → 4 → 7.2 → 9.76. On the way back it is
     * dropped and 0 is returned once its size falls below 0.3.
     */
    private static float tiltFor(class_1309 living) {
        if (TARGETS.isEmpty() && CURRENT.isEmpty()) return 0f;
        int id = living.method_5628();
        double[] goal = TARGETS.get(id);
        Float cur = CURRENT.get(id);
        if (goal == null && cur == null) return 0f;

        long now = living.method_37908().method_8510();
        if (goal != null && now >= goal[1]) {
            TARGETS.remove(id);
            goal = null;
        }
        float target = goal == null ? 0f : (float) goal[0];
        float value = cur == null ? 0f : cur;
        value += (target - value) * 0.2f;
        if (goal == null && Math.abs(value) < 0.3f) {
            CURRENT.remove(id);
            return 0f;
        }
        CURRENT.put(id, value);
        return value;
    }

    /**
     * Works in reverse order, and only restores a slot that still holds its own replacement. If
     * two swaps hit the same slot, the later one is undone first, and that puts back the earlier
     * swap's replacement.
     */
    public static void restore() {
        if (ACTIVE.isEmpty()) return;
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Swap swap = ACTIVE.get(i);
            if (swap.array[swap.index] == swap.replacement) {
                swap.array[swap.index] = swap.original;
            }
        }
        ACTIVE.clear();
    }

    /**
     * Passes frame, labels, target frame and effects through to the wrapped animation and changes
     * only the angles it sets.
     */
    private static final class Tilted extends StatelessAnimation {
        private final StatelessAnimation original;
        private final float radians;
        private final BedrockAnimation face;

        Tilted(StatelessAnimation original, float radians, BedrockAnimation face) {
            super(original.getFrame());
            this.original = original;
            this.radians = radians;
            this.face = face;
            setLabels(original.getLabels());
        }

        @Override
        public Class getTargetFrame() {
            return original.getTargetFrame();
        }

        @Override
        protected void setAngles(class_1297 entity, PoseableEntityModel model, PoseableEntityState state,
                                 float limbSwing, float limbSwingAmount, float ageInTicks,
                                 float headYaw, float headPitch, float intensity) {
            original.apply(entity, model, state, limbSwing, limbSwingAmount, ageInTicks,
                    headYaw, headPitch, intensity);
            if (face != null && state != null) {
                face.run(model, state, 0f, 1f);
            }
            // A zero angle means the wrapper exists only to run the face animation.
            if (radians == 0f) return;
            class_630 part = (class_630) model.getRelevantPartsByName().get("head");
            if (part != null) part.field_3674 += radians;
        }

        @Override
        public void applyEffects(class_1297 entity, PoseableEntityState state,
                                 float previousYawScale, float newYawScale) {
            original.applyEffects(entity, state, previousYawScale, newYawScale);
        }
    }
}
