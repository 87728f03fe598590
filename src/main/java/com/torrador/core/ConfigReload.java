package com.torrador.core;

import com.torrador.bridge.CobblemonBridge;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Regenera la configuración en caliente: desmonta los instincts y vuelve a
 * enganchar a los Pokémon cargados con {@link BehaviorAttacher}.
 */
public final class ConfigReload {

    private ConfigReload() {}

    /**
     * Desmonta todos los instincts no manuales y reengancha a cada Pokémon
     * cargado que no sea de entrega manual. Los que no se pueden enganchar en el
     * acto quedan en cola.
     *
     * @return cuántos mons se reengancharon en el acto.
     */
    public static int reattachAll(MinecraftServer server) {
        // 1) Desmonta todo ANTES de reenganchar a nadie.
        BehaviorTracker.detachAll();
        int reattached = 0;
        // This covers the entities loaded in every server world. Unloaded mobs are not reattached
        // here.
        for (class_3218 level : server.method_3738()) {
            for (class_1297 e : level.method_27909()) {
                if (!(e instanceof class_1308 mob) || !CobblemonBridge.isPokemon(mob)) continue;
                // detachAll keeps manual mobs attached, so they are also skipped here so that
                // detach does not strip them.
                if (mob.method_5752().contains(BehaviorTracker.MANUAL_TAG)) continue; // Starter/manual
                // 2) Reengancha; si no se puede ahora, se queda en cola.
                BehaviorTracker.detach(mob); // ya sin rastro; idempotente por seguridad
                // Only immediate attaches are counted. Queued mobs are not in the return value.
                if (BehaviorAttacher.tryAttach(mob)) reattached++;
                else BehaviorAttacher.enqueue(mob);
            }
        }
        return reattached;
    }
}
