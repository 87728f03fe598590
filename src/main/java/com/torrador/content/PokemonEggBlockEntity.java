/*
 * Keeps one egg's hatch state: what to hatch, display types, a cub tag, a countdown, parent and
 * placer UUIDs, and guarding values. init fills it when an egg is laid, while readItem and toItem
 * move the egg fields between a placed egg and an item stack. serverTick counts the timer down on
 * the server and calls hatch at zero. hatch removes the block and spawns the species' first stage.
 * writeEgg and readEgg share one set of egg keys, used by the item data, the full save and the
 * client sync tag. The full save alone adds the parents, placer and guard values.
 */
package com.torrador.content;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.util.PokemonEggs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7225;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Holds one egg's data: species line, timer, parents, placer, and guarding
 * config. Counts down server-side; hatches by spawning the first evolution
 * stage and firing {@link PokemonEggs#hatched}. The egg item carries the
 * species, types, cub tag and timer in its block entity data so it
 * round-trips to a placed egg.
 */
public final class PokemonEggBlockEntity extends class_2586 {
    /** Species to hatch; when empty, parentSpecies is used instead. */
    private String species = "";
    private String parentSpecies = "";
    private String primary = "";
    private String secondary = "";
    private String cubTag = "";
    /**
     * Countdown in ticks. It is clamped to at least 20 whenever it is set from init or read from a
     * tag.
     */
    private int remaining = 2400;
    private UUID placer;
    // UUIDs of the mobs that laid this egg.
    private final List<UUID> parents = new ArrayList<>();

    // Guarding config, baked at lay time.
    private float guardDamage = 2.0f;
    private int guardTicks = 300;

    public PokemonEggBlockEntity(class_2338 pos, class_2680 state) {
        // The type comes from the supplier bound at load time, so an entity can only be built
        // after CIContent.bind has run.
        super(CIContent.EGG_ENTITY.get(), pos, state);
    }

    // ---- setup -------------------------------------------------------------

    public void init(String species, String parentSpecies, String cubTag, int hatchTime,
                     float guardDamage, int guardTicks, List<class_1308> parents) {
        // Clamps the inputs: damage is at least 0, guard time at least 40 ticks and the hatch time
        // at least 20. For example, a hatchTime of 5 becomes 20 ticks.
        this.guardDamage = Math.max(0.0f, guardDamage);
        this.guardTicks = Math.max(40, guardTicks);
        this.species = species;
        this.parentSpecies = parentSpecies == null ? "" : parentSpecies;
        this.cubTag = cubTag == null ? "" : cubTag;
        this.remaining = Math.max(20, hatchTime);
        // Types are looked up from species only, not parentSpecies. If species is empty or
        // unknown, primary and secondary stay empty and the tints fall back to the neutral colour.
        List<String> types = CobblemonBridge.speciesTypes(species);
        this.primary = types.isEmpty() ? "" : types.get(0);
        this.secondary = types.size() > 1 ? types.get(1) : "";
        this.parents.clear();
        // Null entries in the parent list are skipped, so the stored list can be shorter than the
        // list passed in.
        for (class_1308 parent : parents) {
            if (parent != null) this.parents.add(parent.method_5667());
        }
        changed();
    }

    public String species() {
        return species;
    }

    public String parentSpecies() {
        return parentSpecies;
    }

    public String primary() {
        return primary;
    }

    public String secondary() {
        return secondary;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change the egg.
     */
    public List<UUID> parents() {
        return parents;
    }

    public float guardDamage() {
        return guardDamage;
    }

    public int guardTicks() {
        return guardTicks;
    }

    // ---- item ↔ egg ----------------------------------------------------------

    public class_1799 toItem() {
        class_1799 stack = new class_1799(CIContent.EGG_ITEM.get());
        class_2487 tag = new class_2487();
        // Only the egg fields are written, so the stack carries no parents, placer or guard
        // values.
        writeEgg(tag);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        return stack;
    }

    /**
     * The guard values are never in item data, so an egg placed from an item keeps the field
     * defaults of 2.0 damage and 300 ticks. Parents are cleared because the item has none, and the
     * placer is the only owner link the egg keeps.
     */
    public void readItem(class_1799 stack, UUID placer) {
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data != null) readEgg(data.method_57461());
        this.placer = placer;
        this.parents.clear();
        changed();
    }

    /** Extract the egg's block entity data (for item tooltips and tints). */
    public static class_2487 itemTag(class_1799 stack) {
        class_9279 data = stack.method_57824(class_9334.field_49628);
        // A stack without data yields a new empty tag rather than null, so callers can read keys
        // from it without a null check.
        return data == null ? new class_2487() : data.method_57461();
    }

    // ---- ticking ----------------------------------------------------------------

    public static void serverTick(class_1937 level, class_2338 pos, class_2680 state, PokemonEggBlockEntity be) {
        if (!(level instanceof class_3218 server)) return;
        be.remaining--;
        // Calls method_5431 once every 20 ticks rather than every tick.
        if (be.remaining % 20 == 0) be.method_5431();
        // Plays a cue four times before hatching. With remaining at 100, 75, 50 and 25, the sound
        // and particles fire. At 0 the egg hatches instead.
        if (be.remaining > 0 && be.remaining <= 100 && be.remaining % 25 == 0) {
            server.method_8396(null, pos, class_3417.field_15109, class_3419.field_15245, 0.6f, 1.2f);
            server.method_14199(class_2398.field_11203,
                    pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                    3, 0.15, 0.2, 0.15, 0.01);
        }
        if (be.remaining <= 0) be.hatch(server, pos);
    }

    private void hatch(class_3218 level, class_2338 pos) {
        String what = species.isEmpty() ? parentSpecies : species;
        // The block is removed and the effects play before the species check, so a placeholder egg
        // still breaks open, just with nothing inside.
        level.method_8650(pos, false);
        level.method_8396(null, pos, class_3417.field_14902, class_3419.field_15254, 0.8f, 1.1f);
        level.method_14199(class_2398.field_11211,
                pos.method_10263() + 0.5, pos.method_10264() + 0.3, pos.method_10260() + 0.5,
                10, 0.3, 0.2, 0.3, 0.02);
        if (what.isEmpty()) return; // placeholder egg with no known species

        // The placer is looked up by UUID in the server's player list. If that player is not
        // online, cause is null.
        class_3222 cause = placer == null ? null
                : level.method_8503().method_3760().method_14602(placer);
        // Always the first evolution stage.
        class_1308 baby = CobblemonBridge.spawnWild(level, CobblemonBridge.firstStage(what), 1,
                pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, cause);
        // Mark the hatchling with the cub tag.
        if (baby != null && !cubTag.isEmpty()) {
            baby.method_5780(cubTag);
        }
        // Called even when the spawn returned null, so the handler must accept a null hatchling.
        PokemonEggs.hatched(level, pos, baby);
    }

    // ---- NBT ---------------------------------------------------------------------

    private void writeEgg(class_2487 tag) {
        tag.method_10582("species", species);
        tag.method_10582("parentSpecies", parentSpecies);
        tag.method_10582("primary", primary);
        tag.method_10582("secondary", secondary);
        tag.method_10582("cubTag", cubTag);
        tag.method_10569("remaining", remaining);
    }

    private void readEgg(class_2487 tag) {
        this.species = tag.method_10558("species");
        this.parentSpecies = tag.method_10558("parentSpecies");
        this.primary = tag.method_10558("primary");
        this.secondary = tag.method_10558("secondary");
        this.cubTag = tag.method_10558("cubTag");
        // A missing remaining key leaves the current timer as it is. A stored value below 20 is
        // raised to 20.
        if (tag.method_10545("remaining")) this.remaining = Math.max(20, tag.method_10550("remaining"));
        // Types are only refilled when the entity already has a server level. A read with no level
        // attached, or on a client, leaves them empty.
        if (primary.isEmpty() && !species.isEmpty() && field_11863 instanceof class_3218) {
            // Fill in missing types from the species.
            List<String> types = CobblemonBridge.speciesTypes(species);
            primary = types.isEmpty() ? "" : types.get(0);
            secondary = types.size() > 1 ? types.get(1) : "";
        }
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        writeEgg(tag);
        class_2499 list = new class_2499();
        // Parents are saved as a list of UUID entries, read back by method_11014 filtering for
        // type 11.
        for (UUID parent : parents) list.add(class_2512.method_25929(parent));
        tag.method_10566("parents", list);
        if (placer != null) tag.method_25927("placer", placer);
        tag.method_10548("guardDamage", guardDamage);
        tag.method_10569("guardTicks", guardTicks);
    }

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        readEgg(tag);
        parents.clear();
        for (class_2520 entry : tag.method_10554("parents", 11)) {
            parents.add(class_2512.method_25930(entry));
        }
        // Each full read replaces the placer, clearing it when the tag has none.
        this.placer = tag.method_25928("placer") ? tag.method_25926("placer") : null;
        if (tag.method_10545("guardDamage")) this.guardDamage = tag.method_10583("guardDamage");
        if (tag.method_10545("guardTicks")) this.guardTicks = tag.method_10550("guardTicks");
        // On the client, a sync of new egg data asks the level to update this block so the tint is
        // drawn again.
        if (field_11863 != null && field_11863.field_9236) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 8);
        }
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // The sync tag holds only the egg fields, so clients never receive the parents, placer or
        // guard values.
        class_2487 tag = new class_2487();
        writeEgg(tag);
        return tag;
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    /**
     * Marks the entity for saving and, on the server only, sends a block update so clients get the
     * new egg data.
     */
    private void changed() {
        method_5431();
        if (field_11863 != null && !field_11863.field_9236) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        }
    }
}
