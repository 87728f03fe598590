// Stand-in for Minecraft: LootManager, loot tables by id, read from data/<ns>/loot_tables/<path>.json on the class path.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class class_60 {
    private final Map<class_2960, class_52> tables = new HashMap<>();

    /** The table with this id, or the empty table. (The mod calls it by this unmapped name.) */
    public class_52 getLootTable(class_2960 id) {
        return tables.computeIfAbsent(id, class_60::read);
    }

    private static class_52 read(class_2960 id) {
        String path = "/data/" + id.method_12836() + "/loot_tables/" + id.method_12832() + ".json";
        try (InputStream in = class_60.class.getResourceAsStream(path)) {
            if (in == null) return class_52.field_948;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new class_52(json.getAsJsonArray("pools"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
