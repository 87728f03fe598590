// Stand-in for Minecraft: World, answering its queries from the stored blocks, entities, time and weather.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223, new class_2960("the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223, new class_2960("the_end"));

    /** Ground level: unset cells are stone below it and air from it up. */
    public static final int STANDIN_GROUND_Y = 64;
    public static final int STANDIN_BOTTOM_Y = -64;
    public static final int STANDIN_TOP_Y = 320;

    public final boolean field_9236;
    public final class_5819 field_9229 = new class_5819(0L);
    private final class_1928 gameRules = new class_1928();
    private final class_2874 dimension = new class_2874(true, false);
    private final class_2784 border = new class_2784(0, 0, 59999968);
    private final class_1959 biome = new class_1959(0.8f);
    private final class_8109 damageSources = new class_8109(this);
    /** Chunks within this many chunks of 0,0 count as loaded. */
    private static final int LOADED_CHUNK_RADIUS = 64;

    /** A client-side world (field_9236 = true). */
    protected class_1937() {
        this(true);
    }

    protected class_1937(boolean client) {
        this.field_9236 = client;
    }

    // ---- primitives -------------------------------------------------------------------------

    /** The cells that differ from the default terrain. */
    protected abstract Map<class_2338, class_2680> standinBlocks();

    /** The live entities. */
    public abstract List<class_1297> standinEntities();

    public abstract void standinLog(String line);

    @Override
    public abstract class_2586 method_8321(class_2338 pos);

    public abstract boolean method_8652(class_2338 pos, class_2680 state, int flags);

    public abstract long method_8510();

    public abstract long method_8532();

    public abstract boolean method_8419();

    public abstract boolean method_8546();

    public abstract class_5321<class_1937> method_27983();

    // ---- blocks ------------------------------------------------------------------------------

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 stored = standinBlocks().get(pos);
        if (stored != null) return stored;
        int y = pos.method_10264();
        return y >= method_31607() && y < STANDIN_GROUND_Y ? class_2246.field_10340.method_9564() : class_2246.field_10124.method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** Breaks the block (the stand-in has no loot tables, so nothing drops). */
    public boolean method_22352(class_2338 pos, boolean drop) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        standinLog("break " + class_7923.field_41175.method_10221(state.method_26204()) + " at " + standinAt(pos));
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** Tells clients a block changed; client and server share this JVM's state, so there is nothing to send. */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    public int method_31607() {
        return STANDIN_BOTTOM_Y;
    }

    public int method_31600() {
        return STANDIN_TOP_Y;
    }

    public boolean method_8393(int chunkX, int chunkZ) {
        return Math.abs(chunkX) <= LOADED_CHUNK_RADIUS && Math.abs(chunkZ) <= LOADED_CHUNK_RADIUS;
    }

    public boolean method_22340(class_2338 pos) {
        return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** One above the topmost block of the column that the heightmap counts. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        int top = Math.max(STANDIN_GROUND_Y - 1, standinMaxStoredY());
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int y = top; y >= method_31607(); y--) {
            if (type.standinCounts(method_8320(cursor.method_10103(x, y, z)))) return y + 1;
        }
        return method_31607();
    }

    public class_2338 method_8598(class_2902.class_2903 type, class_2338 pos) {
        return new class_2338(pos.method_10263(), method_8624(type, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }

    /** Highest y of a stored cell (an upper bound is enough). */
    protected int standinMaxStoredY() {
        int max = Integer.MIN_VALUE;
        for (class_2338 p : standinBlocks().keySet()) max = Math.max(max, p.method_10264());
        return max;
    }

    /** Whether the collision shape of some cell overlaps the box. */
    private boolean standinBlocked(class_238 box) {
        for (class_2338 p : standinCells(box)) {
            if (method_8320(p).method_26220(this, p).standinHits(p, box)) return true;
        }
        return false;
    }

    private static Iterable<class_2338> standinCells(class_238 box) {
        return class_2338.method_10097(class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
                class_2338.method_49637(box.field_1320 - 1.0E-7, box.field_1325 - 1.0E-7, box.field_1324 - 1.0E-7));
    }

    /** No block collides inside the box (entities are not solid here). */
    public boolean method_8587(class_1297 entity, class_238 box) {
        return !standinBlocked(box);
    }

    public boolean method_18026(class_238 box) {
        return !standinBlocked(box);
    }

    /** The collision shapes of the cells the box overlaps (each in its own cell's units). */
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> out = new ArrayList<>();
        for (class_2338 p : standinCells(box)) {
            class_265 shape = method_8320(p).method_26220(this, p);
            if (!shape.method_1110()) out.add(shape);
        }
        return out;
    }

    public boolean method_22345(class_238 box) {
        for (class_2338 p : standinCells(box)) {
            if (!method_8316(p).method_15769()) return true;
        }
        return false;
    }

    /** Walks the segment cell by cell and stops at the first cell with a collision shape. */
    public class_3965 method_17742(class_3959 ctx) {
        class_243 start = ctx.start;
        class_243 delta = ctx.end.method_1020(start);
        double length = delta.method_1033();
        int steps = Math.max(1, (int) Math.ceil(length * 8));
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            class_243 at = start.method_1019(delta.method_1021((double) i / steps));
            class_2338 cell = class_2338.method_49638(at);
            if (cell.equals(last)) continue;
            if (!method_8320(cell).method_26220(this, cell).method_1110()) {
                return new class_3965(at, standinFace(last, cell), cell, false);
            }
            last = cell;
        }
        return class_3965.standinMiss(ctx.end, class_2350.field_11036, class_2338.method_49638(ctx.end));
    }

    private static class_2350 standinFace(class_2338 from, class_2338 cell) {
        if (from == null) return class_2350.field_11036;
        for (class_2350 d : class_2350.values()) {
            if (cell.method_10093(d).equals(from)) return d;
        }
        return class_2350.field_11036;
    }

    // ---- light, sky, weather, time -----------------------------------------------------------

    public boolean method_8311(class_2338 pos) {
        return pos.method_10264() >= method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260());
    }

    /** Sky light: 15 under open sky, else 0. Block light: the brightest stored emitter minus its distance. */
    public int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9284) return method_8597().comp_642() && method_8311(pos) ? 15 : 0;
        int light = 0;
        for (Map.Entry<class_2338, class_2680> e : standinBlocks().entrySet()) {
            int lum = e.getValue().method_26213();
            if (lum > light) light = Math.max(light, lum - e.getKey().method_19455(pos));
        }
        return light;
    }

    /** Combined light: block light or sky light dimmed at night. */
    public int method_22339(class_2338 pos) {
        int sky = method_8314(class_1944.field_9284, pos) - (method_8530() ? 0 : 11);
        return Math.max(method_8314(class_1944.field_9282, pos), Math.max(0, sky));
    }

    /** Day from dawn (tick 23460 of the day) to dusk (12542). */
    public boolean method_8530() {
        long t = Math.floorMod(method_8532(), 24000L);
        return t < 12542 || t >= 23460;
    }

    public boolean method_23886() {
        return !method_8530();
    }

    /** Moon phase 0..7, one per day. */
    public int method_30273() {
        return (int) Math.floorMod(method_8532() / 24000L, 8L);
    }

    public boolean method_8520(class_2338 pos) {
        return method_8419() && method_8311(pos) && biomeAt(pos).method_8712() >= 0.15f;
    }

    private class_1959 biomeAt(class_2338 pos) {
        return biome;
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return class_6880.method_40223(biomeAt(pos));
    }

    public class_2874 method_8597() {
        return dimension;
    }

    public class_2784 method_8621() {
        return border;
    }

    public class_1928 method_8450() {
        return gameRules;
    }

    public class_8109 method_48963() {
        return damageSources;
    }

    public class_5819 method_8409() {
        return field_9229;
    }

    public boolean method_8608() {
        return field_9236;
    }

    /** The server running this world; a client world has none. */
    public MinecraftServer method_8503() {
        return null;
    }

    // ---- entities ----------------------------------------------------------------------------

    /** Spawns an entity; only a server world accepts them. */
    public boolean method_8649(class_1297 entity) {
        return false;
    }

    /** An explosion; only a server world carries one out. */
    public void method_8437(class_1297 source, double x, double y, double z, float power, class_7867 kind) {
    }

    /** Forgets a removed entity; only a server world holds them. */
    public void standinRemove(class_1297 entity) {
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : standinEntities()) {
            if (type.isInstance(e) && e.method_5829().method_994(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** Collects up to {@code limit} entities the filter accepts inside the box. */
    public <T extends class_1297> void method_47575(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> pred,
            List<? super T> out, int limit) {
        for (class_1297 e : standinEntities()) {
            if (out.size() >= limit) return;
            T t = filter.method_31796(e);
            if (t != null && e.method_5829().method_994(box) && pred.test(t)) out.add(t);
        }
    }

    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_8390(type, box, e -> !e.method_7325());
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        return method_8390(class_1297.class, box, e -> e != except && filter.test(e));
    }

    public List<? extends class_1657> method_18456() {
        List<class_1657> out = new ArrayList<>();
        for (class_1297 e : standinEntities()) {
            if (e instanceof class_1657 p) out.add(p);
        }
        return out;
    }

    public class_1657 method_18470(UUID id) {
        for (class_1657 p : method_18456()) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }

    /** The closest non-spectator player within {@code maxDistance} (any distance when negative). */
    public class_1657 method_18460(class_1297 from, double maxDistance) {
        class_243 at = from.method_19538();
        return method_18459(at.field_1352, at.field_1351, at.field_1350, maxDistance, false);
    }

    /** The closest player within {@code maxDistance}, skipping spectators (and creative players if asked). */
    public class_1657 method_18459(double x, double y, double z, double maxDistance, boolean skipCreative) {
        class_1657 best = null;
        double bestSq = Double.MAX_VALUE;
        for (class_1657 p : method_18456()) {
            if (p.method_7325() || (skipCreative && p.method_7337())) continue;
            double d = p.method_19538().method_1028(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 e : standinEntities()) {
            if (e.method_5628() == id) return e;
        }
        return null;
    }

    // ---- outward effects (logged) --------------------------------------------------------------

    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        standinLog("sound " + sound.method_14833() + " at " + standinAt(pos));
    }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
            float volume, float pitch) {
        standinLog("sound " + sound.method_14833() + " at " + standinAt(x, y, z));
    }

    public void method_8444(class_1657 player, int event, class_2338 pos, int data) {
        standinLog("event " + event + " at " + standinAt(pos));
    }

    public void method_20290(int event, class_2338 pos, int data) {
        method_8444(null, event, pos, data);
    }

    public void method_33596(class_1297 entity, class_5712 event, class_2338 pos) {
        standinLog("game_event " + event + " at " + standinAt(pos));
    }

    public static String standinAt(class_2338 pos) {
        return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    public static String standinAt(double x, double y, double z) {
        return (int) Math.floor(x) + "," + (int) Math.floor(y) + "," + (int) Math.floor(z);
    }

    public enum class_7867 {
        /** The blast breaks no blocks. */
        field_40888,
        /** The blast breaks blocks when mob griefing is on. */
        field_40890
    }
}
