/*
 * Tests the egg item and block from end to end. An item whose block entity data names a species
 * and a countdown is placed, ticked until it hatches, picked back up for its tooltip and checked
 * against the client's colour providers. Eggs laid by PokemonEggs.lay make their parents, or up to
 * two wild Pokémon of the species, target whoever takes or breaks them. Helpers build the data
 * tag, place a stack on top of the block at y 63, and list every PokemonEntity in the world. The
 * world is shared, so each test works at its own coordinates.
 */
package com.torrador.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.TestGame;
import com.torrador.client.EggTint;
import com.torrador.util.PokemonEggs;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_322;
import net.minecraft.class_326;
import net.minecraft.class_638;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Pokémon eggs: the creative-tab item, placing and hatching, the tooltip, and parents guarding their egg. */
class PokemonEggTest {
    static Host host;
    /**
     * Looked up once after boot, and items are compared against this instance.
     */
    static class_1792 egg;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
        egg = CIContent.EGG_ITEM.get();
    }

    /** An egg item whose block entity data is the given tag. */
    static class_1799 eggStack(class_2487 data) {
        class_1799 stack = new class_1799(egg);
        // Stores the tag in the stack's data component class_9334.field_49628, which the placed
        // block reads.
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(data));
        return stack;
    }

    static class_2487 data(String species, int remaining) {
        class_2487 tag = new class_2487();
        // An empty species leaves the key out, which is how an egg with no species is built.
        if (!species.isEmpty()) tag.method_10582("species", species);
        // Every egg here carries the cub tag torrador_cub, which the hatch test looks for on the
        // baby.
        tag.method_10582("cubTag", "torrador_cub");
        tag.method_10569("remaining", remaining);
        return tag;
    }

    /** The player holds the stack and uses it on the top of the ground block under (x, z). */
    static class_2338 place(class_1799 stack, int x, int z) {
        host.player.method_6122(class_1268.field_5808, stack);
        // Uses the top face of the block at y 63, so the egg sits at y 64, the position returned.
        host.player.standinUseBlock(new class_2338(x, 63, z), class_2350.field_11036);
        return new class_2338(x, 64, z);
    }

    static boolean isEgg(class_2338 pos) {
        return host.world.method_8320(pos).method_27852(CIContent.EGG_BLOCK.get());
    }

    static List<PokemonEntity> pokemon() {
        List<PokemonEntity> out = new ArrayList<>();
        // Collects in the order the world lists its entities. The hatch test takes the last one as
        // the newest.
        for (class_1297 e : host.world.standinEntities()) if (e instanceof PokemonEntity p) out.add(p);
        return out;
    }

    static List<String> tooltip(class_1799 stack) {
        List<class_2561> lines = new ArrayList<>();
        // Asks the item for its tooltip with a fresh context and no player, then turns each line
        // into plain text.
        stack.method_7909().method_7851(stack, new class_1792.class_9635(), lines, null);
        return lines.stream().map(class_2561::getString).toList();
    }

    @Test
    void eggItemIsRegisteredAndListedInTheCreativeTab() {
        assertSame(egg, class_7923.field_41178.method_10223(class_2960.method_12829("torrador:pokemon_egg")));
        assertTrue(ItemGroupEvents.standinEntries(class_7706.field_40205).contains(egg));
    }

    @Test
    void placedEggCountsDownAndHatchesTheFirstStage() {
        // A countdown of 40: after 39 ticks the block is still there, and the 40th tick hatches
        // it.
        class_2338 pos = place(eggStack(data("charizard", 40)), 20, 20);
        assertTrue(isEgg(pos));
        assertTrue(host.player.method_6047().method_7960(), "the egg item is used up");

        int before = pokemon().size();
        host.tick(39);
        assertTrue(isEgg(pos));
        host.tick(1);
        assertFalse(isEgg(pos));
        List<PokemonEntity> all = pokemon();
        assertEquals(before + 1, all.size());
        PokemonEntity baby = all.get(all.size() - 1);
        // A charizard egg hatches charmander, the first stage of its line, at level 1.
        assertEquals("charmander", baby.getPokemon().getSpecies().showdownId());
        assertEquals(1, baby.getPokemon().getLevel());
        assertTrue(baby.method_5752().contains("torrador_cub"));
    }

    @Test
    void eggWithoutSpeciesIsUsedUpWithoutAPokemon() {
        // With no species key the egg still counts down its 20 ticks and disappears, but nothing
        // spawns.
        class_2338 pos = place(eggStack(data("", 20)), -20, 20);
        assertTrue(isEgg(pos));
        int before = pokemon().size();
        host.tick(20);
        assertFalse(isEgg(pos));
        assertEquals(before, pokemon().size());
    }

    @Test
    void tooltipOfAPickedUpEggShowsSpeciesTypesAndTimeLeft() {
        class_2338 pos = place(eggStack(data("weedle", 2400)), 20, -20);
        host.tick(200);
        // Using the placed egg picks it back up into the hand.
        host.player.standinUseBlock(pos, class_2350.field_11036);
        assertFalse(isEgg(pos));
        List<String> lines = tooltip(host.player.method_6047());
        assertEquals("Species: Weedle", lines.get(0));
        assertEquals("Type: Bug / Poison", lines.get(1));
        // 2400 - 200 = 2200 ticks left, and 2200 / 20 = 110 seconds, so the third line holds 110.
        assertTrue(lines.get(2).contains("110"), lines.toString());
        // An egg with no data reads as an Unknown species.
        assertTrue(tooltip(new class_1799(egg)).get(0).contains("Unknown"));
    }

    @Test
    void placedEggAndItsItemAreTintedByTheirSpeciesThroughTheClientsColourProviders() {
        class_2338 pos = place(eggStack(data("weedle", 2400)), -60, 60);
        // One tick lets the client world hold the placed block before its state is read.
        host.tick(1);
        class_638 level = host.client.field_1687;
        class_2680 state = level.method_8320(pos);
        class_322 blockTint = ColorProviderRegistry.BLOCK.get(CIContent.EGG_BLOCK.get());
        // Both tint indexes, 0 and 1, are checked.
        for (int i = 0; i < 2; i++) {
            assertEquals(EggTint.block(state, level, pos, i), blockTint.method_1697(state, level, pos, i));
            // A null level and position give the placeholder colour, so the placed weedle egg must
            // differ from it.
            assertNotEquals(EggTint.block(state, null, null, i), blockTint.method_1697(state, level, pos, i),
                    "bug / poison, not the placeholder");
        }

        host.player.standinUseBlock(pos, class_2350.field_11036);
        class_1799 stack = host.player.method_6047();
        class_326 itemTint = ColorProviderRegistry.ITEM.get(egg);
        for (int i = 0; i < 2; i++) {
            assertEquals(EggTint.item(stack, i), itemTint.method_1704(stack, i));
            // A plain egg stack has no species, so its tint must differ from the picked-up weedle
            // egg.
            assertNotEquals(EggTint.item(new class_1799(egg), i), itemTint.method_1704(stack, i));
        }
    }

    @Test
    void parentsChaseAndHitWhoTakesTheirEggUntilGuardTimeRunsOut() {
        PokemonEntity parent = TestGame.spawn(host, "pikachu level=20", -14.5, -20.5);
        class_2338 pos = new class_2338(-20, 64, -20);
        // lay returns true once the egg is placed. The 100 matches the guard time seen below,
        // since the parent drops its target 101 ticks after the pickup.
        assertTrue(PokemonEggs.lay(host.world, pos, "pikachu", "pikachu", "", 2400, 2.0f, 100, List.of(parent)));
        host.player.method_5814(-21.5, 64, -18.5);
        float health = host.player.method_6032();

        // An empty hand, so using the egg picks it up.
        host.player.method_6122(class_1268.field_5808, class_1799.field_8037);
        host.player.standinUseBlock(pos, class_2350.field_11036);
        assertSame(host.player, parent.method_5968());
        host.tick(60);
        assertTrue(parent.method_5858(host.player) < 9, "the parent ran after the player (knockback keeps them apart)");
        assertTrue(host.player.method_6032() < health, "and hit them");

        // 60 + 41 = 101 ticks after the pickup, one past the 100 given to lay, the parent has no
        // target.
        host.tick(41);
        assertNull(parent.method_5968(), "the guard time is over");
        float after = host.player.method_6032();
        // Health unchanged over 40 more ticks shows the attacks stopped.
        host.tick(40);
        assertEquals(after, host.player.method_6032());
    }

    @Test
    void breakingAnEggWithParentsNearSetsThemOnThePlayer() {
        PokemonEntity parent = TestGame.spawn(host, "weedle level=20", 44.5, 40.5);
        class_2338 pos = new class_2338(40, 64, 40);
        assertTrue(PokemonEggs.lay(host.world, pos, "weedle", "weedle", "", 2400, 2.0f, 100, List.of(parent)));
        host.player.method_5814(41.5, 64, 42.5);

        // Breaking drops the egg as an item entity, and it still sets the parent on the player.
        assertTrue(host.player.standinBreakBlock(pos));
        assertSame(host.player, parent.method_5968());
        assertTrue(host.world.standinEntities().stream().anyMatch(e -> e instanceof class_1542 item
                && item.method_6983().method_31574(egg)), "a survival player's break drops the egg");
    }

    @Test
    void withItsParentsGoneUpToTwoWildOnesOfTheirSpeciesGuardTheEgg() {
        PokemonEntity parent = TestGame.spawn(host, "eevee level=20", 60.5, -58.5);
        class_2338 pos = new class_2338(60, 64, -60);
        assertTrue(PokemonEggs.lay(host.world, pos, "eevee", "eevee", "", 2400, 2.0f, 100, List.of(parent)));
        // The parent is removed before anyone touches the egg, so guarding falls to others of its
        // species.
        parent.method_31472();
        PokemonEntity owned = TestGame.spawn(host, "eevee level=20", 62.5, -60.5);
        // An owned eevee must stay out of the guard.
        owned.standinSetOwner(host.player.method_5667());
        List<PokemonEntity> wild = List.of(TestGame.spawn(host, "eevee level=20", 63.5, -60.5),
                TestGame.spawn(host, "eevee level=20", 64.5, -60.5), TestGame.spawn(host, "eevee level=20", 65.5, -60.5));

        host.player.method_6122(class_1268.field_5808, class_1799.field_8037);
        host.player.standinUseBlock(pos, class_2350.field_11036);
        assertNull(owned.method_5968());
        // Three wild eevees stand nearby, but only two target the player.
        assertEquals(2, wild.stream().filter(w -> w.method_5968() == host.player).count());
    }

    @Test
    void eggThatLosesItsGroundPopsOffAsItsItem() {
        class_2338 pos = place(eggStack(data("pikachu", 2400)), -40, -40);
        // Removing the ground block makes the egg drop as an item that keeps its species, which
        // the tooltip then shows.
        host.world.method_8650(pos.method_10074(), false);
        assertFalse(isEgg(pos));
        assertTrue(host.world.standinEntities().stream().anyMatch(e -> e instanceof class_1542 item
                && item.method_6983().method_31574(egg) && tooltip(item.method_6983()).get(0).contains("Pikachu")));
    }
}
