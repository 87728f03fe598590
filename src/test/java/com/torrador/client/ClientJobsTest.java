/*
 * Drives the client side of the mod through one Host that every test in the class shares. One test
 * fires a use-entity event and checks the player's animation layer. One reads the commands the
 * client sends for /dittoform. Two render a spawned Pokémon after scaling it or playing an
 * animation. The last fills locator matrices and reads the offset TailAnchorStore holds after a
 * tick. Each test spawns at its own coordinates, and the config test puts the client defaults back
 * in a finally block.
 */
package com.torrador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonObject;
import com.kopperlib.boneanchor.BoneAnchorRegistry;
import com.kopperlib.boneanchor.BoneAnchorRequest;
import com.torrador.TestGame;
import com.torrador.core.TailAnchorStore;
import com.torrador.util.Anim;
import com.torrador.util.VisualState;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Client start, client /dittoform, the packets the server sends to the client, and the tail anchor. */
class ClientJobsTest {
    /**
     * Booted once for the class, so entities spawned by earlier tests may still be in the world.
     */
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
    }

    @Test
    void playerCarriedByADrifloonTakesTheHangPose() {
        // The drifloon_carry entry names drifloon. The reload on the next line makes the server
        // read it before the drifloon is spawned.
        TestGame.writeBehaviors("{\"id\": \"drifloon_carry\", \"species\": [\"drifloon\"]}");
        host.run("/torrador reload");
        PokemonEntity drifloon = TestGame.spawn(host, "drifloon level=20", 1.5, 0.5);
        // Ticks run before the interaction so the spawned drifloon has been processed by the
        // server first.
        host.tick(5);
        // Fires the use-entity callback with hand class_1268.field_5808 and the drifloon as
        // target. The hit-result argument is null.
        UseEntityCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808, drifloon, null);
        host.tick(3);
        // Looks up the layer stored under torrador:hang for the client's player. If nothing is
        // stored there, layer is null and the assertion below throws instead of failing cleanly.
        ModifierLayer<?> layer = (ModifierLayer<?>) PlayerAnimationAccess.getPlayerAssociatedData(host.client.field_1724)
                .get(new class_2960("torrador", "hang"));
        assertTrue(layer.getAnimation() != null && layer.getAnimation().isActive());
    }

    @Test
    void dittoformSendsCiDittoformToServer() {
        // The list grows with every command the client sends, so each check reads its last
        // element.
        List<String> sent = host.client.method_1562().standinSentCommands;
        host.run("/dittoform 2");
        assertEquals("ci_dittoform 2", sent.get(sent.size() - 1));

        CobblemonClient.INSTANCE.getStorage().setSelectedSlot(3); // 0-based; the server takes 1-based
        // With no argument the command uses the selected slot, so slot 3 is sent as 4.
        host.run("/dittoform");
        assertEquals("ci_dittoform 4", sent.get(sent.size() - 1));

        // Slot 7 is rejected with an error line and must send nothing, so the list keeps the size
        // counted here.
        int before = sent.size();
        assertTrue(host.run("/dittoform 7").get(0).startsWith("error"));
        assertEquals(before, sent.size());
    }

    @Test
    void visualStateAndAnimationPacketsReachTheRenderers() {
        PokemonEntity zubat = TestGame.spawn(host, "zubat", 4, -4);
        // The model defines ci_flee, so Anim.play has exactly one animation it can find by name.
        PokemonClientDelegate delegate = modelWithAnimation(zubat, "ci_flee");

        // Scale 2 with last argument 0. The render hook then applies it to a new pose whose m00
        // starts at 1 and should read 2 afterwards.
        VisualState.scale(zubat, 2.0F, 0);
        class_4587 pose = new class_4587();
        VisualStateRenderer.onRenderPre(zubat, pose, 0);
        assertEquals(2.0F, pose.method_23760().method_23761().m00(), 1e-4);

        // The first name is missing from the model, so only ci_flee, which the model defines, ends
        // up in the stateful animations.
        Anim.play(zubat, "not_in_model", "ci_flee");
        assertEquals(List.of("ci_flee"), delegate.getStatefulAnimations());
    }

    @Test
    void clientSettingsSwitchOffBodyEffectsAndAnimations() {
        // Saved before spawning, so both the renderer and Anim.play read the switched-off values.
        JsonObject off = CIClientConfig.defaults();
        off.addProperty("bodyEffects", false);
        off.addProperty("animations", false);
        CIClientConfig.save(off);
        try {
            PokemonEntity zubat = TestGame.spawn(host, "zubat", -4, -4);
            PokemonClientDelegate delegate = modelWithAnimation(zubat, "ci_flee");

            VisualState.scale(zubat, 2.0F, 0);
            class_4587 pose = new class_4587();
            VisualStateRenderer.onRenderPre(zubat, pose, 0);
            // With bodyEffects off, the scale of 2 is ignored and m00 stays at 1.
            assertEquals(1.0F, pose.method_23760().method_23761().m00(), 1e-4);
            Anim.play(zubat, "ci_flee");
            // With animations off, nothing is queued even though the model defines ci_flee.
            assertTrue(delegate.getStatefulAnimations().isEmpty());
        } finally {
            // Runs even when an assertion fails, because the host and its client config are shared
            // with the other tests.
            CIClientConfig.save(CIClientConfig.defaults());
        }
    }

    @Test
    void tailAnchorPacketsAreStoredByTheServer() {
        PokemonEntity slowpoke = TestGame.spawn(host, "slowpoke", 3, 3);
        PokemonEntity slowbro = TestGame.spawn(host, "slowbro", -3, 3);
        String locator = "ci_shellder_tail";
        // Only the Slowpoke line requests the tail locator from BoneAnchorRegistry. The zubat in
        // the next line gets no requests at all.
        assertEquals(List.of(locator), BoneAnchorRegistry.standinAnchorsFor(slowpoke).stream().map(BoneAnchorRequest::locator).toList());
        assertTrue(BoneAnchorRegistry.standinAnchorsFor(TestGame.spawn(host, "zubat", 3, -3)).isEmpty(), "Slowpoke line only");
        // What the model fills in each frame once kopperlib has added the locator: the tail tip's transform.
        ((PokemonClientDelegate) slowpoke.getDelegate()).getLocatorStates()
                .put(locator, new MatrixWrapper(new class_243(3, 64, 3), new Matrix4f().translation(3.25F, 64.5F, 2.5F)));
        ((PokemonClientDelegate) slowbro.getDelegate()).getLocatorStates()
                .put(locator, new MatrixWrapper(new class_243(-3, 64, 3), new Matrix4f().translation(-3, 70, 3)));
        // One tick lets the client read the locator states it was given and the server store what
        // it receives.
        host.tick(1);

        long now = host.world.method_8510();
        // The offset is the tail tip minus the position in the MatrixWrapper. (3.25, 64.5, 2.5)
        // minus (3, 64, 3) gives (0.25, 0.5, -0.5).
        class_243 offset = TailAnchorStore.get(slowpoke.method_5628(), now);
        assertNotNull(offset);
        assertEquals(0.25, offset.field_1352, 1e-6);
        assertEquals(0.5, offset.field_1351, 1e-6);
        assertEquals(-0.5, offset.field_1350, 1e-6);
        // Slowbro's tip sits at y 70, 6 blocks above its y 64. The store rejects that distance, so
        // nothing comes back.
        assertNull(TailAnchorStore.get(slowbro.method_5628(), now), "a 6-block tail is dropped");
    }

    /** The Pokémon's client model, defining one animation. */
    static PokemonClientDelegate modelWithAnimation(PokemonEntity pokemon, String animation) {
        // A new model whose only entry is the given name. The anonymous ExpressionLike adds no
        // members, because the tests only check that the name shows up.
        PoseableEntityModel<PokemonEntity> model = new PoseableEntityModel<>();
        model.getAnimations().put(animation, new ExpressionLike() {});
        PokemonClientDelegate delegate = (PokemonClientDelegate) pokemon.getDelegate();
        // Replaces the delegate's current model, and the returned delegate is the one whose
        // stateful animations the tests read.
        delegate.setCurrentModel(model);
        return delegate;
    }
}
