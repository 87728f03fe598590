package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.net.ConfigPacket;
import com.torrador.platform.Platform;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Servidor del menu in-game de configuración. Cada cambio se traduce a cambios del árbol crudo y pasa por
 * CIConfig.saveRoot; si ese guardado falla, el cambio se rechaza. Solo tras un guardado válido se
 * recarga la config en vivo con ConfigReload.
 *
 * Resistencia del lado servidor:
 *  - Solo quien cumple el nivel de op de la config (configOpLevel) puede guardar.
 *  - PROYECCIÓN SOBRE LA PLANTILLA: el delta de globals/leafSpawns/kinds solo escribe claves que
 *    existen en la plantilla oficial.
 *  - configOpLevel queda bloqueado para no cambiarse desde la UI.
 *  - Tamaño máximo del envío.
 */
public final class ServerConfigService {
    private static final int MAX_SAVE_CHARS = 30_000;
    private static final Set<String> LOCKED_GLOBALS = Set.of("configOpLevel");
    /** Campos de una entrada que viajan a la UI. */
    private static final String[] ENTRY_KEYS = {"id", "enabled", "species", "types", "excludeSpecies", "eggGroups"};

    private ServerConfigService() { }

    /** Puede editar la config si su nivel de op cumple el mínimo configurable. */
    public static boolean canEdit(class_3222 player) {
        // The level is read on every call, so a reloaded configOpLevel applies at once.
        return player.method_5671().method_9259(CIConfig.configOpLevel());
    }

    /** Despacha un paquete C2S del menú (0 = pedido de sync, 2 = guardado). */
    public static void handle(class_3222 player, ConfigPacket msg) {
        if (player == null) return;
        switch (msg.kind()) {
            case 0 -> sendSync(player);
            case 2 -> save(player, msg.json());
            // Kinds 1 and 3 are only sent to the client. Any other kind is ignored.
            default -> { }
        }
    }

    private static void sendSync(class_3222 player) {
        JsonObject out = new JsonObject();
        out.addProperty("canEdit", canEdit(player));
        try {
            // Deep copies keep the UI payload detached from the tree that was read. On a read
            // error, the error message is sent instead of "root".
            out.add("root", slim(CIConfig.readUserRoot()));
        } catch (Exception e) {
            out.addProperty("error", String.valueOf(e.getMessage()));
        }
        // 1 = datos de sync
        Platform.sendToPlayer(player, new ConfigPacket(1, out.toString()));
    }

    /**
     * Forma de la UI: RAÍZ (globals/leafSpawns/kinds/version) + ENTRADAS ADELGAZADAS
     * (solo los campos de ENTRY_KEYS; el resto del objeto no viaja).
     */
    static JsonObject slim(JsonObject root) {
        JsonObject out = new JsonObject();
        for (String k : new String[]{"version", "globals", "leafSpawns", "kinds"}) {
            if (root.has(k)) out.add(k, root.get(k).deepCopy());
        }
        JsonArray entries = new JsonArray();
        if (root.has("behaviors") && root.get("behaviors").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("behaviors")) {
                if (!el.isJsonObject()) continue;
                JsonObject e = el.getAsJsonObject();
                JsonObject slim = new JsonObject();
                for (String k : ENTRY_KEYS) if (e.has(k)) slim.add(k, e.get(k).deepCopy());
                entries.add(slim);
            }
        }
        out.add("behaviors", entries);
        return out;
    }

    private static void save(class_3222 player, String json) {
        if (!canEdit(player)) { result(player, false, "op_required"); return; }
        // The size cap is checked before parsing. It counts characters, not bytes.
        if (json.length() > MAX_SAVE_CHARS) { result(player, false, "too_big"); return; }
        try {
            JsonObject delta = JsonParser.parseString(json).getAsJsonObject();
            JsonObject root = CIConfig.readUserRoot();
            JsonObject template = CIConfig.templateRoot();

            // Proyección sobre la plantilla: el delta de globals/leafSpawns/kinds solo sobreescribe
            // claves que existen en la plantilla.
            int changed = merge(root, template, delta, "globals")
                    + merge(root, template, delta, "leafSpawns")
                    + mergeKinds(root, template, delta)
                    + applyEnabled(root, delta);

            // Nothing differs from the file on disk, so the UI gets success without a save or a
            // reload.
            if (changed == 0) { result(player, true, ""); return; }
            // The edited root is only in memory. If saveRoot refuses it, it is dropped and the
            // live config stays as it was.
            if (!CIConfig.saveRoot(root)) { result(player, false, "invalid"); return; }

            // Recarga tras un guardado válido.
            MinecraftServer server = player.method_5682();
            // The reload only happens after a successful save. Without a server, the save still
            // reports success.
            if (server != null) ConfigReload.reattachAll(server);
            TorraDor.LOGGER.info("[TorraDor] {} cambio la config del servidor desde el menu ({} cambios)",
                    player.method_7334().getName(), changed);
            result(player, true, "");
        } catch (Exception e) {
            TorraDor.LOGGER.warn("[TorraDor] cambio de config rechazado: {}", e.toString());
            result(player, false, "invalid");
        }
    }

    /**
     * Vuelca las claves de {@code delta[section]} que existan en la plantilla sobre
     * {@code root[section]}. En globals, las claves de LOCKED_GLOBALS (configOpLevel) no se pueden
     * tocar desde la UI.
     */
    private static int merge(JsonObject root, JsonObject tmpl, JsonObject delta, String section) {
        if (!delta.has(section) || !delta.get(section).isJsonObject()) return 0;
        // If the template lacks this section, no key is allowed.
        JsonObject allowed = tmpl.has(section) && tmpl.get(section).isJsonObject()
                ? tmpl.getAsJsonObject(section) : new JsonObject();
        if (!root.has(section) || !root.get(section).isJsonObject()) root.add(section, new JsonObject());
        JsonObject dest = root.getAsJsonObject(section);
        int changed = 0;
        for (Map.Entry<String, JsonElement> en : delta.getAsJsonObject(section).entrySet()) {
            if (!allowed.has(en.getKey())) continue;
            // Locking this keeps the edit permission from being changed through the menu itself.
            if (section.equals("globals") && LOCKED_GLOBALS.contains(en.getKey())) continue;
            JsonElement v = en.getValue();
            // Nested objects and JSON null are ignored, so the UI cannot delete or restructure a
            // key.
            if (!v.isJsonPrimitive() && !v.isJsonArray()) continue;
            // Equal values are skipped so that they don't count as changes. If every section
            // reports zero, the save returns early and never touches the disk.
            if (dest.has(en.getKey()) && dest.get(en.getKey()).equals(v)) continue;
            dest.add(en.getKey(), v);
            changed++;
        }
        return changed;
    }

    /**
     * Vuelca las hojas de delta.kinds (rutas separadas por puntos) que existan con el MISMO path en la
     * plantilla.
     */
    private static int mergeKinds(JsonObject root, JsonObject tmpl, JsonObject delta) {
        if (!delta.has("kinds") || !delta.get("kinds").isJsonObject()) return 0;
        int changed = 0;
        for (Map.Entry<String, JsonElement> leaf : delta.getAsJsonObject("kinds").entrySet()) {
            JsonElement v = leaf.getValue();
            // Keys here are flat dotted paths, not nested objects. Only primitive leaves are
            // written.
            if (!v.isJsonPrimitive() || !isTemplatePath(tmpl, leaf.getKey())) continue;
            String[] parts = leaf.getKey().split("\\.");
            JsonObject cur = child(root, "kinds");
            // Missing or non-object intermediates are replaced with empty objects. This builds the
            // same path shape the template has.
            for (int i = 0; i < parts.length - 1; i++) cur = child(cur, parts[i]);
            String last = parts[parts.length - 1];
            if (cur.has(last) && cur.get(last).equals(v)) continue;
            cur.add(last, v);
            changed++;
        }
        return changed;
    }

    /** ¿Existe la ruta punto-separada en la plantilla, bajo "kinds" y como hoja primitiva no-privada? */
    private static boolean isTemplatePath(JsonObject tmpl, String path) {
        JsonElement cur = tmpl.get("kinds");
        for (String p : path.split("\\.")) {
            // Every segment must be an object key in the template's "kinds" tree, and no segment
            // may start with "_". The last segment must land on a primitive. For example, "a.b.c"
            // is accepted only if template.kinds.a.b.c is a primitive.
            if (cur == null || !cur.isJsonObject() || p.startsWith("_")) return false;
            cur = cur.getAsJsonObject().get(p);
        }
        return cur != null && cur.isJsonPrimitive();
    }

    private static JsonObject child(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    /**
     * Aplica toggles de enabled contra las entradas originales, verificando i+id para no escribir en
     * una entrada equivocada si la UI quedó desincronizada del disco.
     */
    private static int applyEnabled(JsonObject root, JsonObject delta) {
        if (!delta.has("enabled") || !delta.get("enabled").isJsonArray()) return 0;
        if (!root.has("behaviors") || !root.get("behaviors").isJsonArray()) return 0;
        JsonArray behaviors = root.getAsJsonArray("behaviors");
        int changed = 0;
        for (JsonElement el : delta.getAsJsonArray("enabled")) {
            if (!el.isJsonObject()) continue;
            JsonObject t = el.getAsJsonObject();
            if (!t.has("i") || !t.has("id") || !t.has("e")) continue;
            int i = t.get("i").getAsInt();
            if (i < 0 || i >= behaviors.size()) continue;
            JsonElement be = behaviors.get(i);
            if (!be.isJsonObject()) continue;
            JsonObject bo = be.getAsJsonObject();
            // The id must match the entry at index i. A stale index from an out-of-date UI then
            // changes nothing.
            if (!bo.has("id") || !bo.get("id").getAsString().equals(t.get("id").getAsString())) continue;
            boolean want = t.get("e").getAsBoolean();
            // A missing "enabled" counts as true. Asking for true on such an entry writes nothing.
            boolean eff = !bo.has("enabled") || bo.get("enabled").getAsBoolean();
            if (want == eff) continue;
            bo.addProperty("enabled", want);
            changed++;
        }
        return changed;
    }

    private static void result(class_3222 player, boolean ok, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", ok);
        out.addProperty("message", message);
        // 3 = resultado del guardado
        Platform.sendToPlayer(player, new ConfigPacket(3, out.toString()));
    }
}
