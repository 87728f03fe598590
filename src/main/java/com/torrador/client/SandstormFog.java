package com.torrador.client;

import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Optional sandstorm fog bridge, client only. Runs only when dev.imb11.fog (the "fog"
 * mod) is installed: each living pokemon of an enabled species near the player gets its own
 * fog zone (keyed "ci_sandstorm:<entity-id>"), so the sand follows it and disappears
 * when it leaves. If classes or fields are missing, it disables itself silently; if the
 * fog mod misbehaves later, it disables itself and logs a warning.
 *
 * The zone config is dev.imb11.fog FogConfig.getInstance().fogZones, a FogZone list.
 */
public final class SandstormFog {

    /**
     * Every zone we add is named with this prefix, so the purge and clearAll remove only ours from
     * the shared list.
     */
    private static final String PREFIX = "ci_sandstorm:";
    /**
     * Sources are rescanned once every 10 client ticks.
     */
    private static final int UPDATE_INTERVAL = 10;
    /**
     * No more than 3 zones exist at a time, one per nearest source.
     */
    private static final int MAX_SOURCES = 3;

    /**
     * resolve runs once per session; after a failure it is never retried.
     */
    private static boolean resolved;
    private static boolean available;

    private static Class<?> zoneClass;
    private static Method getInstance;
    private static Field zonesField;        // List<FogZone> FogConfig.fogZones
    private static Field enableField;       // boolean FogConfig.enableFogZones
    private static Field nameField;         // String FogZone.name
    private static Field enabledField;      // boolean FogZone.enabled
    private static Field dimensionField;    // String FogZone.dimension
    private static Field centerXField;      // int FogZone.centerX
    private static Field centerZField;      // int FogZone.centerZ
    private static Field radiusField;       // double FogZone.radius
    private static Field startField;        // float FogZone.startMultiplier
    private static Field endField;          // float FogZone.endMultiplier
    private static Field dayField;          // FogZone.dayColor
    private static Field nightField;        // FogZone.nightColor
    private static Field strengthField;     // float FogZone.colorStrength
    private static Field fadeField;         // float FogZone.fadeDistance
    private static Field priorityField;     // int FogZone.priority

    /**
     * Maps an entity id to the zone object we put in the fog mod's list; the same instance is
     * later removed from that list by value.
     */
    private static final Map<Integer, Object> ZONES = new HashMap<>();
    /**
     * Weak keys, so a cached verdict never keeps an entity alive.
     */
    private static final Map<class_1297, Boolean> IS_SOURCE = new WeakHashMap<>();
    private static int ticks;
    private static boolean purged;

    private SandstormFog() {}

    /** Called from the client tick event. */
    public static void onClientTick() {
        // While the option is off, zones are removed on every tick in which any remain.
        if (!CIClientConfig.sandstormFog()) {
            if (!ZONES.isEmpty()) clearAll();
            return;
        }
        if (++ticks < UPDATE_INTERVAL) return;
        ticks = 0;
        if (!resolve()) return;

        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        class_1297 player = mc.field_1724;
        if (level == null || player == null) {
            if (!ZONES.isEmpty()) clearAll();
            // Reset so that the next world runs the purge again.
            purged = false;
            return;
        }

        try {
            List<Object> zones = zones();
            if (zones == null) return;

            // Once per world: drop leftover zones carrying our prefix.
            if (!purged) {
                purged = true;
                // This removes every prefixed zone in the list, including ones not tracked in
                // ZONES; ZONES is then emptied since its objects are gone.
                zones.removeIf(SandstormFog::isOurs);
                ZONES.clear();
            }

            // Fog zones disabled in the fog mod: drop ours and stop adding more.
            if (!enableField.getBoolean(getInstance.invoke(null))) {
                if (!ZONES.isEmpty()) clearAll();
                return;
            }
            update(level, player, zones);
        } catch (Throwable t) {
            // Unexpected fog mod behavior: drop our zones and stop for the session.
            clearAll();
            available = false;
            // With available false, resolve returns false from now on, so every later update stops
            // here.
            TorraDor.LOGGER.warn("[TorraDor] tormenta de arena desactivada, el mod de niebla no encaja: {}", t.toString());
        }
    }

    private static void update(class_638 level, class_1297 player, List<Object> zones) throws ReflectiveOperationException {
        double radius = CIClientConfig.sandstormRadius();
        // For a radius of 32, sources are taken out to 80 blocks; distances are compared squared,
        // so no sqrt is needed.
        double reach = radius + 48.0;   // zone radius plus a 48 block margin
        Set<String> species = CIClientConfig.sandstormSpecies();

        // Nearest MAX_SOURCES living enabled sources within reach.
        List<class_1308> sources = new ArrayList<>();
        for (class_1297 e : level.method_18112()) {
            if (!(e instanceof class_1308 mob) || !mob.method_5805()
                    || e.method_5858(player) > reach * reach || !isSource(mob, species)) continue;
            sources.add(mob);
        }
        // Sorting by squared distance gives the same order as true distance.
        sources.sort(java.util.Comparator.comparingDouble(a -> a.method_5858(player)));
        if (sources.size() > MAX_SOURCES) sources = sources.subList(0, MAX_SOURCES);

        Set<Integer> keep = new HashSet<>();
        String dimension = level.method_27983().method_29177().toString();

        for (class_1308 mob : sources) {
            keep.add(mob.method_5628());
            Object zone = ZONES.get(mob.method_5628());
            if (zone == null) {
                zone = newZone(mob.method_5628(), radius);
                ZONES.put(mob.method_5628(), zone);
                zones.add(zone);
            }
            // Follow the source.
            dimensionField.set(zone, dimension);
            // Math.floor sends negative coordinates down, so -0.5 becomes block -1 rather than 0.
            centerXField.set(zone, (int) Math.floor(mob.method_23317()));
            centerZField.set(zone, (int) Math.floor(mob.method_23321()));
        }

        // Drop zones whose source is no longer kept.
        Iterator<Map.Entry<Integer, Object>> it = ZONES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Object> entry = it.next();
            if (keep.contains(entry.getKey())) continue;
            zones.remove(entry.getValue());
            it.remove();
        }
    }

    /**
     * A verdict is cached per entity, so a later change to the species set does not apply to
     * entities already judged.
     */
    private static boolean isSource(class_1308 mob, Set<String> species) {
        // Species data may arrive late, so an empty answer is not cached.
        Boolean cached = IS_SOURCE.get(mob);
        if (cached != null) return cached;
        if (!CobblemonBridge.isPokemon(mob)) {
            IS_SOURCE.put(mob, Boolean.FALSE);
            return false;
        }
        Set<String> ids = CobblemonBridge.speciesIds(mob);
        if (ids.isEmpty()) return false;   // data not here yet: decide later
        boolean source = false;
        for (String id : ids) if (species.contains(id)) { source = true; break; }
        IS_SOURCE.put(mob, source);
        return source;
    }

    private static Object newZone(int entityId, double radius) throws ReflectiveOperationException {
        // FogZone must have an accessible no-argument constructor.
        Object zone = zoneClass.getDeclaredConstructor().newInstance();
        nameField.set(zone, PREFIX + entityId);
        enabledField.set(zone, Boolean.TRUE);
        // Radius, colors, strength and fade are set only here; config changes affect only zones
        // created afterwards.
        radiusField.set(zone, radius);
        // Fog start and end multipliers.
        startField.set(zone, 0.2f);
        endField.set(zone, 0.5f);
        dayField.set(zone, CIClientConfig.sandstormColorDay());
        nightField.set(zone, CIClientConfig.sandstormColorNight());
        strengthField.set(zone, (float) CIClientConfig.sandstormStrength());
        // The fade is half the radius with a floor of 4, so a radius of 6 gives 4 and a radius of
        // 32 gives 16.
        fadeField.set(zone, (float) Math.max(4.0, radius * 0.5));
        priorityField.set(zone, 50);
        return zone;
    }

    private static boolean isOurs(Object zone) {
        try {
            // A null zone, or a name that is not a String, counts as not ours.
            return zone != null && nameField.get(zone) instanceof String s && s.startsWith(PREFIX);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Errors are swallowed and ZONES is always emptied, so the map never outlives this call.
     */
    private static void clearAll() {
        try {
            List<Object> zones = zones();
            if (zones != null) zones.removeIf(SandstormFog::isOurs);
        } catch (Throwable ignored) {
        }
        ZONES.clear();
    }

    private static List<Object> zones() throws ReflectiveOperationException {
        Object config = getInstance.invoke(null);
        // This is the fog mod's own list, edited in place by the callers.
        return config == null ? null : (List<Object>) zonesField.get(config);
    }

    private static boolean resolve() {
        if (resolved) return available;
        // Set before the attempt so that a failure is not retried on every update.
        resolved = true;
        try {
            Class<?> config = Class.forName("dev.imb11.fog.config.FogConfig");
            zoneClass = Class.forName("dev.imb11.fog.api.FogZone");
            getInstance = config.getMethod("getInstance");
            zonesField = config.getField("fogZones");
            enableField = config.getField("enableFogZones");
            nameField = zoneClass.getField("name");
            enabledField = zoneClass.getField("enabled");
            dimensionField = zoneClass.getField("dimension");
            centerXField = zoneClass.getField("centerX");
            centerZField = zoneClass.getField("centerZ");
            radiusField = zoneClass.getField("radius");
            startField = zoneClass.getField("startMultiplier");
            endField = zoneClass.getField("endMultiplier");
            dayField = zoneClass.getField("dayColor");
            nightField = zoneClass.getField("nightColor");
            strengthField = zoneClass.getField("colorStrength");
            fadeField = zoneClass.getField("fadeDistance");
            priorityField = zoneClass.getField("priority");
            available = true;
            TorraDor.LOGGER.info("[TorraDor] mod de niebla encontrado: tormenta de arena disponible");
        } catch (ReflectiveOperationException | LinkageError e) {
            available = false;   // mod absent or API changed: silent no-op
        }
        return available;
    }
}
