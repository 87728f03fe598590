/*
 * Handles a PlayAnimationPacket on the client, unless animations are turned off in the client
 * config. The first name is offered to HeadTilt and then to DittoFaceClient, and processing stops
 * if either claims it. Otherwise the packet's entity must be a Pokémon with a client delegate and
 * a model. The first name, in packet order, that the current pose or the model defines is played
 * through addFirstAnimation.
 */
package com.torrador.client;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.net.PlayAnimationPacket;
import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;

 public final class InstinctAnimationClient {

    private InstinctAnimationClient() {}

    public static void accept(PlayAnimationPacket msg) {
        if (!CIClientConfig.animations()) return;
        // Only the first name is checked for the special prefixes, and the later names are never
        // offered to these handlers.
        if (!msg.names().isEmpty() && HeadTilt.accept(msg.entityId(), msg.names().get(0))) return;
        if (!msg.names().isEmpty() && DittoFaceClient.accept(msg.entityId(), msg.names().get(0))) return;

        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        class_1297 entity = level.method_8469(msg.entityId());
        if (!(entity instanceof PokemonEntity pokemonEntity)) return;

        if (!(pokemonEntity.getDelegate() instanceof PokemonClientDelegate delegate)) return;

        PoseableEntityModel<PokemonEntity> model = delegate.getCurrentModel();
        if (model == null) return;
        Map<String, ExpressionLike> anims = null;
        String poseName = delegate.getCurrentPose();
        if (poseName != null) {
            Pose<PokemonEntity, ?> pose = model.getPose(poseName);
            if (pose != null) anims = pose.getAnimations();
        }
        Map<String, ExpressionLike> modelAnims = model.getAnimations();
        // Names are treated as fallbacks in order. Each one is looked up in the current pose's
        // animations and in the model-wide animations, and the search stops at the first match.
        for (String name : msg.names()) {
            boolean defined = (anims != null && anims.containsKey(name)) || modelAnims.containsKey(name);
            if (!defined) continue;
            delegate.addFirstAnimation(Set.of(name));
            return;
        }
        // Reaching this point means no name matched, so nothing is played and the miss is logged
        // only in debug mode.
        if (CIConfig.debug()) {
            TorraDor.LOGGER.info(
                    "[TorraDor] el poser de {} no define ninguna de {} (pose {})",
                    pokemonEntity.getPokemon().getSpecies().getName(), msg.names(), poseName);
        }
    }
}
