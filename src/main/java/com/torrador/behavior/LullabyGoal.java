/*
 * A separate countdown and an attempt interval gate the start check, which then rolls the chance
 * and picks the nearest player that may dream. While running, every tick holds the mob still,
 * faces the player and plays one melody note every ten ticks, and halfway through gives the player
 * an effect. When the song ends the dream is started and the goal finishes; stopping removes the
 * effect unless the player is already dreaming and arms the cooldown.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PlayerDream;
import com.torrador.core.PokemonView;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Sings a short lullaby on a note-block instrument to the nearest player and, once the song
 * is over, sends that player into a dream through {@link PlayerDream}, which may skip time.
 *
 * <p>The trigger is random by design (default 30% every 100 ticks). With {@code requireSafe}
 * the player must pass {@link PlayerDream#canDream}, and with {@code requireBedRadius} a bed
 * has to be near the player.
 */
public final class LullabyGoal extends class_1352 {

    // Pitches cycled through while singing, one note every 10 ticks.
    private static final float[] MELODY = {0.84F, 1.00F, 1.26F, 1.00F, 1.12F, 0.94F};

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final double chance;
    private final int attemptIntervalTicks;
    private final int singTicks;
    private final int dreamTicks;
    private final int skipTicks;
    private final double bedRadius;
    private final int playerCooldownTicks;
    private final boolean requireSafe;
    private final int cooldownTicks;
    private final double requireBedRadius;
    private final class_3414 instrument;

    /**
     * Chosen in the start check and cleared when the goal stops.
     */
    private class_1657 target;
    private int ticks;
    private int attemptTimer;
    private int cooldown;
    private boolean finished;

    public LullabyGoal(class_1308 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", true);
        this.range = p.getDouble("range", 8.0);
        this.chance = p.getDouble("chance", 0.30);
        this.attemptIntervalTicks = Math.max(20, p.getInt("attemptIntervalTicks", 100));
        this.singTicks = Math.max(20, p.getInt("singTicks", 60));
        this.dreamTicks = Math.max(20, p.getInt("dreamTicks", 100));
        // Hours are turned into ticks at 1000 per in-game hour, e.g. the default 8 becomes 8000.
        this.skipTicks = Math.max(0, p.getInt("skipHours", 8)) * 1000;
        this.bedRadius = p.getDouble("bedRadius", 12.0);
        this.playerCooldownTicks = Math.max(0, p.getInt("playerCooldownTicks", 6000));
        this.requireSafe = p.getBoolean("requireSafe", true);
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 200));
        this.requireBedRadius = p.getDouble("requireBedRadius", 0.0);
        this.instrument = instrument(p.getString("instrument", "flute"));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Both counters advance only when the start check is called, so they count start checks
        // rather than world ticks.
        if (cooldown > 0) { cooldown--; return false; }
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null) return false;
        // attemptTimer starts at 0, so the first check after a cooldown attempts at once and then
        // waits attemptIntervalTicks checks.
        if (--attemptTimer > 0) return false;
        attemptTimer = attemptIntervalTicks;
        if (mob.method_6051().method_43058() > chance) return false; // roll first, search second
        class_1657 p = Players.nearest(mob, range);
        if (p == null || !PlayerDream.canDream(p, requireSafe)) return false;
        // A requireBedRadius of 0 (the default) turns the bed check off; it is also skipped on
        // non-server worlds.
        if (requireBedRadius > 0 && mob.method_37908() instanceof class_3218 sl
            && PlayerDream.findBed(sl, p.method_24515(), requireBedRadius) == null) return false;
        target = p;
        return true;
    }

    @Override
    public boolean method_6266() {
        if (finished || target == null || !Players.isValid(target) || PlayerDream.isDreaming(target)) return false;
        if (mob.method_5968() != null || target.field_6235 > 0) return false;
        // The leash is 1.6 times the range, compared as squared distance: at range 8 it is 12.8
        // blocks, 163.84 squared.
        double leash = range * 1.6;
        return mob.method_5858(target) <= leash * leash;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        ticks = 0;
        finished = false;
        mob.method_5942().method_6340();
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        ticks++;
        mob.method_5942().method_6340();
        mob.method_5988().method_6226(target, 30F, 30F);

        // Notes play at ticks 1, 11, 21 and so on; the pitch index (ticks / 10) % 6 gives 0 at
        // tick 1, 1 at tick 11, and back to 0 at tick 61.
        if (ticks % 10 == 1 && mob.method_37908() instanceof class_3218 sl) {
            float pitch = MELODY[(ticks / 10) % MELODY.length];
            sl.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                instrument, class_3419.field_15254, 0.7F, pitch);
            // The last argument varies with the note number, cycling over 24 steps.
            sl.method_14199(class_2398.field_11224, mob.method_23317(), mob.method_23318() + mob.method_17682() + 0.2,
                mob.method_23321(), 1, 0.3, 0.1, 0.3, (ticks / 10) % 24 / 24.0);
        }

        // Halfway through the tune the listener gets an effect lasting as long as the song.
        if (ticks == singTicks / 2 && target != null) {
            // With the default singTicks of 60, the effect is applied at tick 30 and lasts until
            // tick 90, past the song's end; its particles and icon are hidden.
            target.method_6092(new class_1293(class_1294.field_5916, singTicks, 0, false, false, false));
        }

        if (ticks >= singTicks) {
            // The dream condition is checked again because the player may have moved or changed
            // since the start; finished is set either way so the goal ends.
            if (target instanceof class_3222 p && PlayerDream.canDream(p, requireSafe)) {
                PlayerDream.begin(p, dreamTicks, skipTicks, bedRadius, playerCooldownTicks);
            }
            finished = true;
        }
    }

    private static class_3414 instrument(String name) {
        // Matching ignores case; any unknown name, including the default "flute", takes the last
        // branch.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "harp" -> class_3417.field_15114.comp_349();
            case "bell" -> class_3417.field_14793.comp_349();
            case "xylophone" -> class_3417.field_14776.comp_349();
            case "chime" -> class_3417.field_14725.comp_349();
            default -> class_3417.field_14989.comp_349();
        };
    }

    @Override
    public void method_6270() {
        // The effect is left in place once the player is dreaming.
        if (target != null && !PlayerDream.isDreaming(target)) {
            target.method_6016(class_1294.field_5916);
        }
        target = null;
        ticks = 0;
        finished = false;
        // The cooldown is spent in start-check calls before any new attempt.
        cooldown = cooldownTicks;
    }
}
