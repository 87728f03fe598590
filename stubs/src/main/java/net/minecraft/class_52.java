// Stand-in for Minecraft: LootTable — pools of weighted item entries, each pool rolled a number of times.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class class_52 {
    public static final class_52 field_948 = new class_52(new JsonArray());
    private final JsonArray pools;

    public class_52(JsonArray pools) {
        this.pools = pools;
    }

    /** Rolls each pool: per roll one entry is drawn by weight; an entry without an item name (empty) gives nothing. */
    public List<class_1799> method_51878(class_8567 context) {
        class_5819 random = context.standinWorld().method_8409();
        List<class_1799> drops = new ArrayList<>();
        // Conditions, bonus_rolls, quality, entry type and every function other than set_count are
        // not read here, so any named entry is looked up as an item; Minecraft applies all of
        // them.
        for (JsonElement p : pools) {
            JsonObject pool = p.getAsJsonObject();
            JsonArray entries = pool.getAsJsonArray("entries");
            int total = 0;
            for (JsonElement e : entries) total += weight(e.getAsJsonObject());
            for (int roll = number(pool.get("rolls"), random); roll > 0 && total > 0; roll--) {
                int pick = random.method_43048(total);
                for (JsonElement e : entries) {
                    JsonObject entry = e.getAsJsonObject();
                    pick -= weight(entry);
                    if (pick >= 0) continue;
                    if (entry.has("name")) {
                        class_1792 item = class_7923.field_41178.method_10223(class_2960.method_12829(entry.get("name").getAsString()));
                        int count = 1;
                        if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                            if (f.getAsJsonObject().get("function").getAsString().endsWith("set_count")) {
                                count = number(f.getAsJsonObject().get("count"), random);
                            }
                        }
                        if (item != null && count > 0) drops.add(new class_1799(item, count));
                    }
                    break;
                }
            }
        }
        return drops;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    /** A plain number, or {"min": a, "max": b} drawn uniformly. */
    private static int number(JsonElement value, class_5819 random) {
        if (value == null) return 1;
        if (value.isJsonPrimitive()) return value.getAsInt();
        int min = value.getAsJsonObject().get("min").getAsInt();
        int max = value.getAsJsonObject().get("max").getAsInt();
        return min + random.method_43048(max - min + 1);
    }
}
