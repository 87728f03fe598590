package com.torrador.client;

import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.net.VisualStatePacket;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1007;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_922;

/**
 * Client-side body effects (pitch, scale, flash, alpha, rise, spin) for entities reported by
 * {@link VisualStatePacket}, plus the thread, player-skin and carried-item overlays.
 *
 * <p>All transforms are applied to the pose stack around the model draw only, so the entity's
 * bounding box and collisions are untouched.
 */
public final class VisualStateRenderer {
    private VisualStateRenderer() {}

    /** Ticks after the last packet before an entry is dropped (3 seconds). */
    private static final int EXPIRY_TICKS = 60;

    // ── Per-entity transform state ─────────────────────────────────────────────────

    private static final class State {
        float pitch;
        float scaleFrom = 1.0F;
        float scaleTo = 1.0F;
        float flashFrom;
        float flashTo;
        float alphaFrom = 1.0F;
        float alphaTo = 1.0F;
        float riseFrom;
        float riseTo;
        boolean ghostly;            // needs the see-through pass in onRenderPost
        int lerpTicks;              // duration of the current lerp, in client ticks
        int lerpTicksLeft;          // remaining; 0 = at target
        int lastSeen;               // client tick of the most recent packet
        float spin;                 // spin speed in degrees per tick
        int spinStart;              // client tick the current spin direction began

        /** Current spin angle, computed from the client ticks since the spin began. */
        float spinDegrees(float partialTick) {
            if (Math.abs(spin) < 0.01f) return 0.0f;
            // The angle is derived from elapsed ticks rather than accumulated, so no per-frame
            // state is needed. Example: spin 6, 70.5 ticks elapsed gives 423 % 360 = 63 degrees. A
            // negative spin gives a negative remainder, which is simply the reverse turn.
            return spin * (clientTicks - spinStart + partialTick) % 360.0f;
        }

        /** Fraction of the transition completed at {@code partialTick} into the current tick (0.0 at the
         *  start-of-lerp value, 1.0 at the target). Returns 1.0 (i.e. "hold target") once the lerp has
         *  run out or when there is none. */
        private float progress(float partialTick) {
            // The lerpTicks check also keeps the division below from ever dividing by zero.
            if (lerpTicksLeft <= 0 || lerpTicks <= 0) return 1.0f;
            // Example: lerpTicks 10, lerpTicksLeft 4, partialTick 0.5 gives 6.5 / 10 = 0.65.
            return class_3532.method_15363((lerpTicks - lerpTicksLeft + partialTick) / (float) lerpTicks, 0f, 1f);
        }

        float scale(float partialTick) {
            return class_3532.method_16439(progress(partialTick), scaleFrom, scaleTo);
        }

        // The three battle-effect channels interpolate exactly like scale: held at their current value
        // when no lerp is running, fading over the start->target range when one is.
        float flash(float partialTick)    { return class_3532.method_16439(progress(partialTick), flashFrom, flashTo); }
        float alpha(float partialTick)    { return class_3532.method_16439(progress(partialTick), alphaFrom, alphaTo); }
        /** Vertical offset in blocks. */
        float rise(float partialTick)     { return class_3532.method_16439(progress(partialTick), riseFrom, riseTo); }

        boolean sameTargets(VisualStatePacket packet) {
            // Exact float comparison: any difference in a target counts as a new target and starts
            // a fresh lerp.
            return scaleTo == packet.scale() && flashTo == packet.flash()
                    && alphaTo == packet.alpha() && riseTo == packet.rise();
        }

        /** True once every channel is back at baseline — the state is dropped here rather than left
         *  to the expiry timer so a finished effect costs nothing in the tracking maps. */
        boolean isNeutral() {
            return Math.abs(pitch) < 0.01f
                    && Math.abs(scaleTo - 1.0f) < 0.001f
                    && flashTo < 0.001f
                    && alphaTo > 0.999f
                    && Math.abs(riseTo) < 0.001f
                    && lerpTicksLeft <= 0
                    && Math.abs(spin) < 0.01f;
        }
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static int clientTicks;

    /**
     * Entity ID → {thread length in blocks, thread tick at last packet}. The render side only draws
     * the thread; entries expire like the player skins below.
     */
    private static final Map<Integer, float[]> THREADS = new HashMap<>();
    /**
     * The half width is 1/64 block, so each ribbon is 1/32 block wide.
     */
    private static final float THREAD_HALF_WIDTH = 0.5f / 32.0f;
    private static final Map<Integer, Object[]> SKINS = new HashMap<>(); // id → {uuid, lastSeenTick}
    /** Reused dummy player per skinned entity. */
    private static final Map<Integer, class_745> DUMMIES = new HashMap<>();
    private static int skinTicks;

    /** Plain white texture used for the flash, the thread and the face strokes. */
    private static final class_2960 WHITE =
            new class_2960("torrador", "textures/entity/white.png");

    private static Method rendererScale;
    private static boolean rendererScaleBroken;

    public static void accept(VisualStatePacket packet) {
        // Side table: a nonnull skin (re)starts the skin expiry; null cancels the skin and
        // drops the reused dummy player.
        if (packet.skin() != null) {
            // The tick stamp is boxed into the Object array and read back with an int cast in
            // onClientTick.
            SKINS.put(packet.entityId(), new Object[] {packet.skin(), skinTicks});
        } else {
            SKINS.remove(packet.entityId());
            DUMMIES.remove(packet.entityId());
        }
        if (packet.thread() > 0.001f) {
            THREADS.put(packet.entityId(), new float[] {packet.thread(), threadTicks});
        } else {
            THREADS.remove(packet.entityId());
        }

        // Body effects (pitch/scale/alpha/rise/spin) switched off on the client: drop any running
        // state so the entity looks stock.
        if (!CIClientConfig.bodyEffects()) {
            STATES.remove(packet.entityId());
            return;
        }

        State state = STATES.get(packet.entityId());
        // Only a packet with something visible creates an entry. The thresholds match those in
        // isNeutral and apply.
        if (state == null) {
            // Don't insert a brand-new no-op entry just to immediately discard it — skip packets that
            // describe "nothing is visibly happening" pitch + scale + flash + spin + alpha + rise
            // (no prior entry to update either, so nothing to fade back).
            if (Math.abs(packet.pitch()) < 0.01f
                    && Math.abs(packet.scale() - 1.0f) < 0.001f
                    && packet.flash() < 0.001f
                    && Math.abs(packet.spin()) < 0.01f
                    && packet.alpha() > 0.999f
                    && Math.abs(packet.rise()) < 0.001f) {
                return;
            }
            state = new State();
            STATES.put(packet.entityId(), state);
        }

        state.pitch = packet.pitch();
        // The spin clock restarts only when spinning begins or changes sign. A same-sign speed
        // change keeps spinStart, so the angle is recomputed at the new speed over the whole
        // elapsed span. A packet spin of 0 has signum 0 and also resets, which is harmless because
        // the spin then reads as zero.
        if (Math.abs(state.spin) < 0.01f || Math.signum(state.spin) != Math.signum(packet.spin())) {
            state.spinStart = clientTicks;
        }
        state.spin = packet.spin();

        // Once any packet fades the entity, it keeps the see-through pass.
        if (packet.alpha() < 0.999f) {
            // ghostly is never cleared on an existing entry; it ends only when the entry is
            // removed.
            state.ghostly = true;
        }

        // A zero-length packet with unchanged targets is only a keep-alive. It refreshes the
        // expiry stamp without restarting or cutting short a running lerp.
        if (packet.lerpTicks() == 0 && state.sameTargets(packet)) {
            state.lastSeen = clientTicks;
        } else {
            // A new lerp always starts from wherever the currently running one (if any) has reached,
            // so retargeting mid-lerp never snaps to the old start value.
            state.scaleFrom = state.scale(0);
            state.scaleTo = packet.scale();
            state.flashFrom = state.flash(0);
            state.flashTo = packet.flash();
            state.alphaFrom = state.alpha(0);
            state.alphaTo = packet.alpha();
            state.riseFrom = state.rise(0);
            state.riseTo = packet.rise();
            // A negative packet duration is treated as 0, and progress() then holds the target at
            // once.
            state.lerpTicks = Math.max(0, packet.lerpTicks());
            state.lerpTicksLeft = state.lerpTicks;
            state.lastSeen = clientTicks;
        }

        // Neutrality is checked only here and requires lerpTicksLeft to be 0. An entry still
        // fading back to baseline therefore stays until a later packet finds it finished, or until
        // it expires in onClientTick.
        if (state.isNeutral()) {
            STATES.remove(packet.entityId());
        }
    }

    public static void onRenderPre(class_1309 entity, class_4587 poseStack, float partialTick) {
        // HeadTilt runs even while body effects are off or the entity has no entry; onRenderPost
        // restores it.
        HeadTilt.onRenderPre(entity);

        // A Pokémon riding another Pokémon is drawn held in the carrier's mouth.
        if (entity.method_5854() instanceof class_1309 carrier) {
            carriedInMouth(entity, carrier, poseStack, partialTick);
        }

        // Checking for an empty map first skips the lookup for every entity when nothing is
        // tracked.
        if (STATES.isEmpty()) return;
        State state = STATES.get(entity.method_5628());
        if (state == null) return;

        apply(poseStack, entity, partialTick, state, false);
    }

    public static void onRenderPost(class_1309 entity, class_922<?, ?> renderer,
                                    class_4587 poseStack, class_4597 bufferSource, float partialTick) {
        // This pairs with the HeadTilt.onRenderPre call in onRenderPre and runs on every post
        // call.
        HeadTilt.restore();

        if (!THREADS.isEmpty()) {
            renderThread(entity, poseStack, bufferSource, partialTick);
        }

        // Player skin drawn over the entity's own model.
        if (!SKINS.isEmpty()) {
            renderPlayerSkin(entity, poseStack, bufferSource, partialTick);
        }

        // A visible Pokémon holding an item gets it drawn here.
        if (!entity.method_5767() && !entity.method_6047().method_7960() && CobblemonBridge.isPokemon(entity)) {
            renderCarriedItem(entity, poseStack, bufferSource, partialTick);
        }

        if (STATES.isEmpty()) return;
        State state = STATES.get(entity.method_5628());
        if (state == null) return;

        // Ghostly pass: faded re-render of an invisible entity through its own texture.
        // Contributes nothing at alpha 0.
        float alpha = state.ghostly && entity.method_5767() ? state.alpha(partialTick) : 0.0f;
        if (alpha >= 0.01f) {
            class_2960 texture = textureOf(renderer, entity);
            if (texture != null) {
                int packedLight = class_310.method_1551().method_1561().method_23839(entity, partialTick);
                poseStack.method_22903();
                modelTransform(entity, renderer, poseStack, partialTick);
                class_4588 consumer = bufferSource.getBuffer(class_1921.method_29379(texture));
                // Alpha is capped at 1 before the draw.
                renderModel(renderer, poseStack, consumer, packedLight, Math.min(1f, alpha));
                poseStack.method_22909();
            }
        }

        // Body flash: full-bright white re-render of the model over the mesh just drawn.
        float strength = state.flash(partialTick);
        if (strength < 0.01f) return;

        poseStack.method_22903();
        modelTransform(entity, renderer, poseStack, partialTick);
        class_4588 consumer = bufferSource.getBuffer(class_1921.method_42600(WHITE));
        renderModel(renderer, poseStack, consumer, 0xF000F0, Math.min(1f, strength));
        poseStack.method_22909();
    }

    /** Draws the player model with the skin of the player named in the packet over the entity, plus
     *  a small Ditto face; the entity's own model is still drawn. */
    private static void renderPlayerSkin(class_1309 entity, class_4587 poseStack,
                                         class_4597 bufferSource, float partialTick) {
        Object[] skin = SKINS.get(entity.method_5628());
        if (skin == null) return;

        class_310 mc = class_310.method_1551();
        class_634 connection = mc.method_1562();
        if (mc.field_1687 == null || connection == null) return;
        class_640 info = connection.method_2871((UUID) skin[0]);
        // The skin entry is kept, so the draw retries each frame until the player appears or the
        // entry expires.
        if (info == null) return; // player not in the player list (yet) — retry next frame

        var dummy = DUMMIES.get(entity.method_5628());
        // A dummy from an earlier world is replaced rather than reused.
        if (dummy == null || dummy.method_37908() != mc.field_1687) {
            // One dummy per entity, recreated when the world changes.
            dummy = new class_745(mc.field_1687, info.method_2966());
            DUMMIES.put(entity.method_5628(), dummy);
        }

        if (!(mc.method_1561().method_3953(dummy) instanceof class_1007 playerRenderer)) return;
        var model = playerRenderer.method_4038();

        // Pose the player model from the entity's own rotation and walk animation, with the swing,
        // riding, baby and crouch flags cleared.
        float bodyYaw = class_3532.method_17821(partialTick, entity.field_6220, entity.field_6283);
        float headYaw = class_3532.method_17821(partialTick, entity.field_6259, entity.field_6241);
        float headPitch = class_3532.method_16439(partialTick, entity.field_6004, entity.method_36455());
        float limbSwing = entity.field_42108.method_48572(partialTick);
        float limbAmount = Math.min(1.0f, entity.field_42108.method_48570(partialTick));
        model.field_3447 = 0.0f;
        model.field_3449 = false;
        model.field_3448 = false;
        model.field_3400 = false;
        model.method_2805(true);
        model.method_17086(dummy, limbSwing, limbAmount, partialTick);
        // The head yaw is passed relative to the body yaw.
        model.method_17087(dummy, limbSwing, limbAmount, entity.field_6012 + partialTick,
                headYaw - bodyYaw, headPitch);

        int packedLight = mc.method_1561().method_23839(entity, partialTick);
        poseStack.method_22903();
        // Same model-space transform the living-entity renderer applies, at player scale.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));
        poseStack.method_22905(-1.0f, -1.0f, 1.0f);
        // 0.9375 is 15/16.
        poseStack.method_22905(0.9375f, 0.9375f, 0.9375f);
        poseStack.method_46416(0.0f, -1.501f, 0.0f);
        class_4588 consumer = bufferSource.getBuffer(class_1921.method_23578(info.method_2968()));
        model.method_2828(poseStack, consumer, packedLight, class_4608.field_21444,
                1.0f, 1.0f, 1.0f, 1.0f);
        renderPlayerDittoFace(model, poseStack, bufferSource, info.method_2968(), packedLight);
        poseStack.method_22909();
    }

    // Head-space rects in model pixels (x0 y0 x1 y1): a patch covering the face, and the strokes
    // drawn on it.
    private static final float[] PLAYER_FACE_PATCH = {-3f, -6f, 3f, -1f};
    private static final float[][] PLAYER_DITTO_FACE = {
            {-2f, -6f, -1f, -5f}, {1f, -6f, 2f, -5f},
            {-3f, -4f, -2f, -3f}, {2f, -4f, 3f, -3f},
            {-2f, -3f, 2f, -2f},
    };

    /**
     * Paints a small Ditto face over the player model's head: a patch coloured from one skin texel and
     * dark strokes on top, as flat quads in the head's own space.
     */
    private static void renderPlayerDittoFace(class_591<class_742> model,
                                              class_4587 poseStack, class_4597 bufferSource,
                                              class_2960 skin, int packedLight) {
        poseStack.method_22903();
        model.field_3398.method_22703(poseStack);
        var pose = poseStack.method_23760();
        // Skin patch just in front of the hat layer (which sits at -4.5), sampled from a single face
        // texel of the skin.
        faceQuad(bufferSource.getBuffer(class_1921.method_23578(skin)),
                pose, packedLight, PLAYER_FACE_PATCH, -4.55f, 255, 9.5f / 64f, 13.5f / 64f);

        // The Ditto strokes: dark grey over the white texture, slightly in front of the patch.
        var ink = bufferSource.getBuffer(class_1921.method_23578(WHITE));
        for (float[] rect : PLAYER_DITTO_FACE) {
            // Intensity 26 of 255 is a dark grey over the white texture. Z -4.6 is further toward
            // -z than the patch at -4.55, so the strokes sit in front of it.
            faceQuad(ink, pose, packedLight, rect, -4.6f, 26, 0.5f, 0.5f);
        }
        poseStack.method_22909();
    }

    /** One flat quad facing -z at {@code planeZ} (model pixels) from a rect in model pixels. */
    private static void faceQuad(class_4588 vc, class_4587.class_4665 pose, int packedLight, float[] rect,
                                 float planeZ, int intensity, float u, float v) {
        // Rects are in model pixels, 16 to a unit. Example: the patch x from -3 to 3 becomes
        // -0.1875 to 0.1875.
        float x0 = rect[0] / 16f, y0 = rect[1] / 16f, x1 = rect[2] / 16f, y1 = rect[3] / 16f;
        float z = planeZ / 16f;
        for (float[] p : new float[][] {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}}) {
            vc.method_22918(pose.method_23761(), p[0], p[1], z)
                    .method_1336(intensity, intensity, intensity, 255)
                    .method_22913(u, v)
                    .method_22922(class_4608.field_21444)
                    .method_22916(packedLight).method_23763(pose.method_23762(), 0f, 0f, -1f).method_1344();
        }
    }

    /**
     * Draws a thread rising from the top of the entity's bounding box by the reported length.
     */
    private static void renderThread(class_1309 entity, class_4587 poseStack,
                                     class_4597 bufferSource, float partialTick) {
        float[] thread = THREADS.get(entity.method_5628());
        if (thread == null) return;
        float low = entity.method_17682();         // top of the bounding box
        float high = low + thread[0];
        // Horizontal offset of the thread's bottom end; currently none.
        float handX = 0.0f;
        float handZ = 0.0f;
        int light = class_310.method_1551().method_1561().method_23839(entity, partialTick);
        var consumer = bufferSource.getBuffer(class_1921.method_23578(WHITE));
        var pose = poseStack.method_23760();
        // Two crossed ribbons instead of one plane, so the thread stays visible from every direction.
        float w = THREAD_HALF_WIDTH;
        // The first ribbon lies along x with its normal along z; the second lies along z with its
        // normal along x.
        quad(consumer, pose, light, -w, 0.0f, w, 0.0f, low, high, 0.0f, 1.0f, handX, handZ);
        quad(consumer, pose, light, 0.0f, -w, 0.0f, w, low, high, 1.0f, 0.0f, handX, handZ);
    }

    /** Client ticks counted while any thread is tracked; drives thread expiry. */
    private static int threadTicks;

    /**
     * Moves a Pokémon riding another Pokémon so it is drawn ahead of the carrier's body at mouth
     * height, following the carrier's interpolated position and body yaw.
     */
    private static void carriedInMouth(class_1309 prey, class_1309 carrier, class_4587 poseStack, float partialTick) {
        if (!CobblemonBridge.isPokemon(prey) || !CobblemonBridge.isPokemon(carrier)) return;

        float bodyYaw = class_3532.method_17821(partialTick, carrier.field_6220, carrier.field_6283) * ((float) Math.PI / 180f);
        // Example: carrier width 1.0 and prey width 0.6 give 0.5 + 0.21 = 0.71 blocks ahead.
        double ahead = carrier.method_17681() * 0.5 + prey.method_17681() * 0.35;
        // Mouth at 60% of the carrier's height, with the prey lowered by most of its own height.
        double mouthHeight = carrier.method_17682() * 0.6 - prey.method_17682() * 0.85;

        double targetX = class_3532.method_16436(partialTick, carrier.field_6014, carrier.method_23317()) - class_3532.method_15374(bodyYaw) * ahead;
        double targetY = class_3532.method_16436(partialTick, carrier.field_6036, carrier.method_23318()) + mouthHeight;
        double targetZ = class_3532.method_16436(partialTick, carrier.field_5969, carrier.method_23321()) + class_3532.method_15362(bodyYaw) * ahead;

        double priorX = class_3532.method_16436(partialTick, prey.field_6014, prey.method_23317());
        double priorY = class_3532.method_16436(partialTick, prey.field_6036, prey.method_23318());
        double priorZ = class_3532.method_16436(partialTick, prey.field_5969, prey.method_23321());

        // The pose is already at the prey's own interpolated position, so translating by the
        // difference places it at the target.
        poseStack.method_22904(targetX - priorX, targetY - priorY, targetZ - priorZ);
    }

    /**
     * Draws the main-hand item of a visible Pokémon in front of it at 72% of its height, turned with
     * its head yaw and sized by its width.
     */
    private static void renderCarriedItem(class_1309 entity, class_4587 poseStack,
                                          class_4597 bufferSource, float partialTick) {
        float yaw = class_3532.method_17821(partialTick, entity.field_6259, entity.field_6241);
        float height = entity.method_17682();
        float width = entity.method_17681();
        int light = class_310.method_1551().method_1561().method_23839(entity, partialTick);
        poseStack.method_22903();
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-yaw));
        // The item sits 0.08 blocks beyond half the width, just past the front of the body.
        poseStack.method_46416(0.0F, height * 0.72F, width * 0.50F + 0.08F);
        // Example: width 0.5 gives 0.725. Width 2.0 gives 1.25, clamped to 1.2, and width 0 gives
        // 0.55, raised to 0.6.
        float scale = class_3532.method_15363(0.55F + width * 0.35F, 0.60F, 1.20F);
        poseStack.method_22905(scale, scale, scale);
        class_310.method_1551().method_1480().method_23178(
                entity.method_6047(), class_811.field_4318, light, class_4608.field_21444,
                poseStack, bufferSource, entity.method_37908(), entity.method_5628());
        poseStack.method_22909();
    }

    /** One vertical ribbon quad from y0 to y1, its bottom edge shifted by (handX, handZ);
     *  (dx, dz) is the normal. */
    private static void quad(class_4588 vc, class_4587.class_4665 pose, int light,
                             float ax, float az, float bx, float bz, float y0, float y1,
                             float dx, float dz, float handX, float handZ) {
        float nx = dx, nz = dz;
        float[][] corners = {
                {ax + handX, y0, az + handZ}, {bx + handX, y0, bz + handZ},
                {bx, y1, bz}, {ax, y1, az}
        };
        for (float[] c : corners) {
            vc.method_22918(pose.method_23761(), c[0], c[1], c[2]).method_1336(230, 230, 218, 255)
                    .method_22913(0.5f, 0.5f).method_22922(class_4608.field_21444)
                    .method_22916(light).method_23763(pose.method_23762(), nx, 0, nz).method_1344();
        }
    }

    /** Applies the living-entity renderer's model-space transform: body yaw, the renderer's own
     *  scale, the flip and the model offset. */
    private static void modelTransform(class_1309 entity, class_922<?, ?> renderer,
                                       class_4587 poseStack, float partialTick) {
        float bodyYaw = class_3532.method_17821(partialTick, entity.field_6220, entity.field_6283);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
        applyRendererScale(renderer, entity, poseStack, partialTick);
        poseStack.method_22905(-1.0F, -1.0F, 1.0F);
        poseStack.method_46416(0.0F, -1.501F, 0.0F);
    }

    private static void renderModel(class_922<?, ?> renderer, class_4587 poseStack,
                                    class_4588 consumer, int packedLight, float alpha) {
        renderer.method_4038().method_2828(poseStack, consumer, packedLight, class_4608.field_21444,
                1f, 1f, 1f, alpha);
    }

    @SuppressWarnings("unchecked")
    private static class_2960 textureOf(class_922<?, ?> renderer, class_1309 entity) {
        try {
            // Any runtime failure yields null, and the caller then skips the ghostly pass.
            return ((class_922<class_1309, ?>) renderer).method_3931(entity);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Applies the renderer's own {@code scale(entity, poseStack, partialTick)} hook, found by
     * reflection, so the re-rendered model matches the size of the real one. Disabled for the rest of
     * the session after the first failure.
     */
    private static void applyRendererScale(class_922<?, ?> renderer, class_1309 entity,
                                           class_4587 poseStack, float partialTick) {
        // Once set, the broken flag stays for the session, and later flashes are drawn without the
        // renderer's scale.
        if (rendererScaleBroken) return;
        try {
            if (rendererScale == null || !rendererScale.getDeclaringClass().isInstance(renderer)) {
                rendererScale = findScaleMethod(renderer.getClass());
                rendererScale.setAccessible(true);
            }
            rendererScale.invoke(renderer, entity, poseStack, partialTick);
        } catch (Throwable t) {
            // Purely cosmetic — never worth crashing over.
            rendererScaleBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] no se pudo aplicar la escala del renderer al destello de evolucion ({}); saldra a tamaño 1.0.", t.toString());
        }
    }

    /**
     * Finds a non-static {@code void (LivingEntity subtype, PoseStack, float)} method in the renderer's
     * class hierarchy, walking the superclass chain by hand. A method with one of the known names of
     * {@code scale} wins; otherwise the first structural match is used.
     */
    private static Method findScaleMethod(Class<?> rendererClass) throws NoSuchMethodException {
        Method structural = null;
        for (Class<?> c = rendererClass; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The count is checked first so the parameter array can be indexed by position
                // below.
                if (m.getParameterCount() != 3) continue;
                var params = m.getParameterTypes();
                if (params[1] != class_4587.class
                        || params[2] != float.class || m.getReturnType() != void.class
                        || Modifier.isStatic(m.getModifiers())
                        || !class_1309.class.isAssignableFrom(params[0])) continue;
                String name = m.getName();
                // A named match returns at once, even if a structural match was already found in a
                // subclass.
                if (name.equals("m_7546_") || name.equals("scale") || name.equals("method_4042")) return m;
                if (structural == null) structural = m;
            }
        }
        if (structural != null) return structural;
        throw new NoSuchMethodException("scale(LivingEntity, PoseStack, float) en " + rendererClass.getName());
    }

    public static void onNameTag(class_1309 entity, class_4587 poseStack, float partialTick) {
        if (STATES.isEmpty()) return;
        State state = STATES.get(entity.method_5628());
        if (state == null) return;

        // Undo the body transform so the name tag stays upright and unscaled.
        apply(poseStack, entity, partialTick, state, true);
    }

    public static void onClientTick() {
        // Skins expire EXPIRY_TICKS after their last packet; everything is dropped when no world
        // is loaded.
        if (!SKINS.isEmpty()) {
            skinTicks++;
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) {
                SKINS.clear();
            } else {
                // The stamp is stored boxed and unboxed here. Example: a skin stamped at skinTicks
                // 100 is dropped once skinTicks reaches 161.
                SKINS.values().removeIf(v -> skinTicks - (int) v[1] > EXPIRY_TICKS);
            }
            // Dummies live only as long as their skin entry.
            DUMMIES.keySet().retainAll(SKINS.keySet());
        } else if (!DUMMIES.isEmpty()) {
            DUMMIES.clear();
        }

        if (!THREADS.isEmpty()) {
            threadTicks++;
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) {
                THREADS.clear();
            } else {
                // Same 60-tick expiry as the other maps.
                THREADS.values().removeIf(v -> threadTicks - v[1] > 60.0f);
            }
        }

        if (STATES.isEmpty()) return;
        // clientTicks advances only while STATES holds entries. lastSeen and spinStart are always
        // stamped from it when set, so the pause while the map is empty shifts nothing.
        clientTicks++;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            STATES.clear();
            return;
        }
        for (State state : STATES.values()) {
            // The countdown runs once per client tick. progress() fills in the fraction within a
            // tick from partialTick.
            if (state.lerpTicksLeft > 0) {
                state.lerpTicksLeft--;
            }
        }
        // Example: lastSeen 100 is dropped on the tick where clientTicks reaches 161, as 161 - 100
        // > 60.
        STATES.values().removeIf(state -> clientTicks - state.lastSeen > EXPIRY_TICKS);
    }

    /**
     * Applies rise, scale, pitch and spin around the entity's own standing position — used both
     * directly (with {@code inverse = false}) for model geometry, and with {@code inverse = true}
     * (negated rise, pitch and spin, reciprocal scale) for name-tag text, which must stay upright and
     * correctly sized.
     */
    private static void apply(class_4587 poseStack, class_1309 entity, float partialTick, State state, boolean inverse) {
        float scale = state.scale(partialTick);
        float pitchDegrees = inverse ? -state.pitch : state.pitch;
        float spinDegrees = state.spinDegrees(partialTick);
        float risePx = state.rise(partialTick);

        // Rise is a plain vertical offset, applied first and undone last.
        if (!inverse && Math.abs(risePx) >= 0.001f) {
            poseStack.method_46416(0.0f, risePx, 0.0f);
        }

        // The spin is applied last, so its inverse leads the pass.
        if (inverse && Math.abs(spinDegrees) >= 0.01f) {
            // Spin pivots at half the entity's height, while pitch pivots at the body origin.
            rotateAcross(poseStack, entity, partialTick, -spinDegrees, entity.method_17682() * 0.5f);
        }

        // Uniform scale commutes with rotation, so the inverse pass can keep scale before pitch.
        // Only spin and rise have to be mirrored in order.
        if (Math.abs(scale - 1.0f) >= 0.001f) {
            float inverseScale = inverse ? 1.0f / scale : scale;
            poseStack.method_22905(inverseScale, inverseScale, inverseScale);
        }

        if (Math.abs(pitchDegrees) >= 0.01f) {
            rotateAcross(poseStack, entity, partialTick, pitchDegrees, 0.0f);
        }

        if (!inverse && Math.abs(spinDegrees) >= 0.01f) {
            rotateAcross(poseStack, entity, partialTick, spinDegrees, entity.method_17682() * 0.5f);
        }

        if (inverse && Math.abs(risePx) >= 0.001f) {
            poseStack.method_46416(0.0f, -risePx, 0.0f);
        }
    }

    /** Rotates around a point {@code pivotHeight} blocks above the body origin (0 = the origin
     *  itself) via the yaw-projected axes, so body-relative "forward" leans the silhouette correctly
     *  whichever way the body faces. */
    private static void rotateAcross(class_4587 poseStack, class_1309 entity, float partialTick,
                                     float degrees, float pivotHeight) {
        float bodyYaw = class_3532.method_17821(partialTick, entity.field_6220, entity.field_6283);
        if (pivotHeight != 0.0F) poseStack.method_46416(0.0f, pivotHeight, 0.0f);
        // Turn into the body's facing, rotate about the fixed axis, then turn back. The lean
        // therefore follows the body whichever way it faces.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(degrees));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(bodyYaw - 180.0F));
        if (pivotHeight != 0.0F) poseStack.method_46416(0.0f, -pivotHeight, 0.0f);
    }
}
