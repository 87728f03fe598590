/*
 * On each call, scans every entity in the client world and finds the Pokémon whose client delegate
 * holds the tail locator state. For each one, it sends the server a TailAnchorPacket with the
 * entity id and a three-component vector taken from that locator. Nothing happens when no world is
 * loaded.
 */
package com.torrador.client;

import com.torrador.net.CINetwork;
import com.torrador.net.TailAnchorPacket;
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

 public final class ShellderTailTick {

    private ShellderTailTick() {}

    public static void run() {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        for (class_1297 entity : level.method_18112()) {
            if (!(entity instanceof PokemonEntity pe)) continue;
            if (!(pe.getDelegate() instanceof PokemonClientDelegate delegate)) continue;
            // Only entities that received the tail anchor have this locator, so all other Pokémon
            // are skipped here.
            MatrixWrapper wrapper = (MatrixWrapper) delegate.getLocatorStates().get(ShellderTailAnchor.TAIL_LOCATOR);
            if (wrapper == null) continue;
            class_243 origin = class_243.field_1353;
            // Transforms the zero vector by the locator and subtracts the wrapper's position. The
            // packet carries this difference, not the transformed point itself.
            class_243 tipWorld = wrapper.transformPosition(origin).method_1020(wrapper.getPosition());
            CINetwork.sendToServer(new TailAnchorPacket(pe.method_5628(),
                    tipWorld.field_1352, tipWorld.field_1351, tipWorld.field_1350));
        }
    }
}
