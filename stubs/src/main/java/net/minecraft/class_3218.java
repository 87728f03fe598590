// Stand-in for Minecraft: ServerWorld, with blocks in a map over flat terrain, entities, time, weather and an effect log.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    /** Every effect-log line also goes here when set (the host example prints them). */
    public static Consumer<String> standinEcho;

    public final List<String> standinEffects = new ArrayList<>();

    private final MinecraftServer server;
    private class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_3215 chunkManager = new class_3215(this);
    private final class_5138 structures = new class_5138();
    private final class_26 persistentStates = new class_26(new HashMap<>());
    private final class_1863 recipes = new class_1863();
    private final class_2338 spawnPos = new class_2338(0, STANDIN_GROUND_Y, 0);
    private int maxStoredY = Integer.MIN_VALUE;
    private int neighborDepth;
    private long time;
    private long timeOfDay;
    private boolean raining;
    private boolean thundering;

    /** The overworld of {@code server}. */
    public class_3218(MinecraftServer server) {
        super(false);
        this.server = server;
        this.key = field_25179;
    }

    // ---- primitives -------------------------------------------------------------------------

    @Override
    protected Map<class_2338, class_2680> standinBlocks() {
        return blocks;
    }

    @Override
    protected int standinMaxStoredY() {
        return maxStoredY;
    }

    @Override
    public List<class_1297> standinEntities() {
        return Collections.unmodifiableList(entities);
    }

    @Override
    public void standinLog(String line) {
        standinEffects.add(line);
        if (standinEcho != null) standinEcho.accept(line);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /**
     * Sets a block: creates or drops its block entity, logs the change and (unless flag 16 is set) lets the
     * six neighbours react to it. False when nothing changed or the cell is outside the world.
     */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return standinSet(pos, state, flags, true);
    }

    private boolean standinSet(class_2338 pos, class_2680 state, int flags, boolean log) {
        if (pos.method_10264() < method_31607() || pos.method_10264() >= STANDIN_TOP_Y || !method_22340(pos)) return false;
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        class_2338 at = pos.method_10062();
        blocks.put(at, state);
        maxStoredY = Math.max(maxStoredY, at.method_10264());
        class_2586 kept = blockEntities.get(at);
        if (kept != null && old.method_26204() == state.method_26204()) kept.standinSetState(state);
        if (old.method_26204() != state.method_26204()) {
            blockEntities.remove(at);
            if (state.method_26204() instanceof class_2237 withEntity) {
                class_2586 be = withEntity.method_10123(at, state);
                if (be != null) {
                    be.standinSetWorld(this);
                    blockEntities.put(at, be);
                }
            }
        }
        if (log) standinLog("block " + class_7923.field_41175.method_10221(state.method_26204()) + " at " + standinAt(at));
        if ((flags & 16) == 0 && neighborDepth < 64) {
            neighborDepth++;
            try {
                for (class_2350 d : class_2350.values()) {
                    class_2338 np = at.method_10093(d);
                    class_2680 neighbor = method_8320(np);
                    class_2680 updated = neighbor.method_26204().method_9559(neighbor, d.method_10153(), state, this, np, at);
                    if (updated != neighbor) standinSet(np, updated, flags, log);
                }
            } finally {
                neighborDepth--;
            }
        }
        return true;
    }

    @Override
    public long method_8510() {
        return time;
    }

    @Override
    public long method_8532() {
        return timeOfDay;
    }

    public void method_29199(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    @Override
    public boolean method_8419() {
        return raining;
    }

    @Override
    public boolean method_8546() {
        return thundering;
    }

    /** Sets the weather (thunder implies rain). */
    public void standinSetWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    @Override
    public class_5321<class_1937> method_27983() {
        return key;
    }

    /** Places this world in another dimension (the stand-in server holds one world). */
    public void standinSetDimension(class_5321<class_1937> key) {
        this.key = key;
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    // ---- server-side parts --------------------------------------------------------------------

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_5138 method_27056() {
        return structures;
    }

    public class_26 method_17983() {
        return persistentStates;
    }

    public class_1863 method_8433() {
        return recipes;
    }

    /** The registry lookup recipes take; the stand-in registries are static, so it carries nothing. */
    public class_7225.class_7874 method_30349() {
        return class_7225.class_7874.standinEmpty();
    }

    public class_2338 method_43126() {
        return spawnPos;
    }

    // ---- entities ----------------------------------------------------------------------------

    /** Adds the entity: assigns world and id, lists it and fires ENTITY_LOAD. */
    @Override
    public boolean method_8649(class_1297 entity) {
        if (entities.contains(entity)) return false;
        entity.standinSetWorld(this);
        entities.add(entity);
        if (entity instanceof class_3222 player) server.method_3793().standinAdd(player.method_7334());
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** Drops a removed entity from the list and fires ENTITY_UNLOAD. */
    @Override
    public void standinRemove(class_1297 entity) {
        if (entities.remove(entity)) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e instanceof class_3222 p) out.add(p);
        }
        return out;
    }

    public class_1297 method_14190(UUID id) {
        for (class_1297 e : entities) {
            if (e.method_5667().equals(id)) return e;
        }
        return null;
    }

    public Iterable<class_1297> method_27909() {
        return new ArrayList<>(entities);
    }

    // ---- effects -----------------------------------------------------------------------------

    /** Logs the particles; returns how many players could see them (all players of this world). */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        standinLog("particle " + particle.method_10293() + " x" + count + " at " + standinAt(x, y, z));
        return method_18456().size();
    }

    /**
     * Logs the blast; a mob blast with mob griefing on clears the blocks within {@code power} of the centre, and
     * every blast hurts and pushes the living entities around it.
     */
    @Override
    public void method_8437(class_1297 source, double x, double y, double z, float power, class_1937.class_7867 kind) {
        int broken = 0;
        if (kind == class_1937.class_7867.field_40890 && method_8450().method_8355(class_1928.field_19388)) {
            int r = (int) Math.ceil(power);
            class_243 center = new class_243(x, y, z);
            class_2338 c = class_2338.method_49638(center);
            for (class_2338 p : class_2338.method_10097(c.method_10069(-r, -r, -r), c.method_10069(r, r, r))) {
                if (class_243.method_24953(p).method_1022(center) > power || method_8320(p).method_26215()) continue;
                if (standinSet(p, class_2246.field_10124.method_9564(), 3, false)) broken++;
            }
        }
        // Living entities other than the source within twice the power are hurt and pushed away, more the
        // nearer they are; nothing shields them here.
        double reach = power * 2.0;
        int hurt = 0;
        for (class_1309 e : method_8390(class_1309.class, new class_238(x, y, z, x, y, z).method_1014(reach), o -> o != source)) {
            double impact = 1.0 - Math.sqrt(e.method_5649(x, y, z)) / reach;
            if (impact <= 0.0) continue;
            if (e.method_5643(method_48963().standinOf(class_8111.standinKey("explosion"), source, source),
                    (int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0))) hurt++;
            e.method_18799(e.method_18798().method_1019(new class_243(e.method_23317() - x, e.method_23320() - y, e.method_23321() - z)
                    .method_1029().method_1021(impact)));
        }
        standinLog("explosion power " + power + " at " + standinAt(x, y, z) + (broken > 0 ? ", broke " + broken + " blocks" : "")
                + (hurt > 0 ? ", hurt " + hurt : ""));
    }

    // ---- tick --------------------------------------------------------------------------------

    /** One tick: time advances, block entities tick, then every live entity (on a snapshot of the list). */
    public void standinTick() {
        time++;
        if (method_8450().method_8355(class_1928.field_19396)) timeOfDay++;
        for (Map.Entry<class_2338, class_2586> e : new ArrayList<>(blockEntities.entrySet())) {
            if (blockEntities.get(e.getKey()) != e.getValue()) continue;
            class_2680 state = method_8320(e.getKey());
            if (state.method_26204() instanceof class_2237 withEntity) tickBlockEntity(withEntity, e.getKey(), state, e.getValue(), e.getValue().standinType());
        }
        for (class_1297 e : new ArrayList<>(entities)) {
            if (!e.method_31481()) e.standinTick();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends class_2586> void tickBlockEntity(class_2237 block, class_2338 pos, class_2680 state, class_2586 be,
            class_2591<T> type) {
        class_5558<T> ticker = block.method_31645(this, state, type);
        if (ticker != null) ticker.standinTick(this, pos, state, (T) be);
    }
}
