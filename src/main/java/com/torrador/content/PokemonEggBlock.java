/*
 * Defines a small egg block whose contents live in a PokemonEggBlockEntity, with that entity
 * ticked only on the server. The block entity is the single source of truth: dropping, picking up,
 * breaking and pick-block all rebuild an item from it with toItem, and placement loads the item
 * back with readItem. Use, attack and break all call PokemonEggs.provoke first, with true on
 * pickup and break but false on a plain attack. The egg pops off as an item when the block under
 * it stops giving a solid top face.
 */
package com.torrador.content;

import com.torrador.util.PokemonEggs;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2498;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

public final class PokemonEggBlock extends class_2237 {

    public static final MapCodec<PokemonEggBlock> CODEC = method_54094(PokemonEggBlock::new);

    /**
     * Spans pixels 5 to 11 on both horizontal axes, a 6-pixel box centred in the cell, and rises
     * 9.5 of 16 pixels.
     */
    private static final class_265 SHAPE = class_2248.method_9541(5.0, 0.0, 5.0, 11.0, 9.5, 11.0);

    public PokemonEggBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    static class_4970.class_2251 defaultProperties() {
        return class_4970.class_2251.method_9637()
                .method_31710(class_3620.field_15986)
                .method_9632(0.5f)
                .method_9626(class_2498.field_22149)
                .method_22488()
                .method_50012(class_3619.field_15971);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new PokemonEggBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state,
                                                                    class_2591<T> type) {
        // Clients get no ticker, so serverTick never runs client-side; method_31618 gives a ticker
        // only when the requested type matches EGG_ENTITY, which makes the cast safe.
        return level.field_9236
                ? null
                : method_31618(type, CIContent.EGG_ENTITY.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        PokemonEggBlockEntity.serverTick(tickLevel, tickPos, tickState, (PokemonEggBlockEntity) tickEntity));
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        // The egg needs a solid full top face directly below it to stay placed.
        class_2338 below = pos.method_10074();
        return level.method_8320(below).method_26206(level, below, class_2350.field_11036);
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighbor, class_1936 level,
                                            class_2338 pos, class_2338 neighborPos) {
        // Only an update from the block below can unsupport the egg; the item is dropped on the
        // server before the block turns to air.
        if (direction == class_2350.field_11033 && !method_9558(state, level, pos)) {
            if (level instanceof class_3218 server
                    && server.method_8321(pos) instanceof PokemonEggBlockEntity egg) {
                method_9577(server, pos, egg.toItem());
            }
            return class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                             class_1657 player, class_3965 hit) {
        // Clients report success without changing anything; the server does the work.
        if (!(level instanceof class_3218 server)) return class_1269.field_5812;
        if (!(server.method_8321(pos) instanceof PokemonEggBlockEntity egg)) return class_1269.field_5811;
        // Picking the egg up puts it into the player's inventory, or drops it if full.
        class_1799 stack = egg.toItem();
        PokemonEggs.provoke(server, pos, egg, player, true);
        server.method_8650(pos, false);
        // If the inventory insert fails, for example because it is full, the stack is thrown as an
        // item entity instead.
        if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false);
        server.method_8396(null, pos, class_2498.field_22149.method_10596(),
                class_3419.field_15245, 0.8f, 1.4f);
        return class_1269.field_21466;
    }

    @Override
    protected void method_9606(class_2680 state, class_1937 level, class_2338 pos, class_1657 player) {
        if (level instanceof class_3218 server
                && server.method_8321(pos) instanceof PokemonEggBlockEntity egg) {
            // A plain attack passes false, unlike pickup and break.
            PokemonEggs.provoke(server, pos, egg, player, false);
        }
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        if (level instanceof class_3218 server
                && server.method_8321(pos) instanceof PokemonEggBlockEntity egg) {
            PokemonEggs.provoke(server, pos, egg, player, true);
            // Creative-mode breaks provoke but drop no item.
            if (!player.method_7337()) {
                method_9577(server, pos, egg.toItem());
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, class_1309 placer,
                                   class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        if (!level.field_9236 && level.method_8321(pos) instanceof PokemonEggBlockEntity egg) {
            // This runs after super so the block entity already exists; the placer's UUID is
            // passed, or null when nothing living placed it.
            egg.readItem(stack, placer == null ? null : placer.method_5667());
        }
    }

    @Override
    public class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state) {
        // Pick-block returns the egg with its stored contents, falling back to the plain item when
        // no egg entity is present.
        return level.method_8321(pos) instanceof PokemonEggBlockEntity egg
                ? egg.toItem()
                : super.method_9574(level, pos, state);
    }
}
