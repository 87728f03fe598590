// Stand-in for Minecraft: Text — a chat text (literal or translatable, with style and siblings).
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public interface class_2561 {
    /** The plain string: content (translated, arguments filled in) followed by the siblings'. */
    String getString();

    class_5250 method_27661();

    class_5481 method_30937();

    static class_5250 method_43470(String text) {
        return new class_5250(text, null, null, new Object[0]);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, null, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, null, args);
    }

    static class_5250 method_48321(String key, String fallback) {
        return new class_5250(null, key, fallback, new Object[0]);
    }

    static class_5250 method_48322(String key, String fallback, Object... args) {
        return new class_5250(null, key, fallback, args);
    }

    /** The en_us value of a key from the lang files on the classpath, or null when missing. */
    static String standinLang(String key) {
        return class_5250.standinLang(key);
    }

    /** Text.Serializer: texts to and from their JSON form. */
    class class_2562 {
        private class_2562() {}

        public static String method_10867(class_2561 text) {
            return toJson((class_5250) text).toString();
        }

        public static class_5250 method_10877(String json) {
            return fromJson(JsonParser.parseString(json));
        }

        private static JsonObject toJson(class_5250 text) {
            JsonObject o = new JsonObject();
            if (text.standinKey() == null) {
                o.addProperty("text", text.standinLiteral());
            } else {
                o.addProperty("translate", text.standinKey());
                if (text.standinFallback() != null) o.addProperty("fallback", text.standinFallback());
                if (text.standinArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : text.standinArgs()) {
                        if (arg instanceof class_5250 t) with.add(toJson(t));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            }
            class_2583 style = text.standinStyle();
            if (style.standinColor() != null) o.addProperty("color", style.standinColor().standinName());
            if (style.standinBold()) o.addProperty("bold", true);
            if (style.standinItalic()) o.addProperty("italic", true);
            if (style.standinFont() != null) o.addProperty("font", style.standinFont().toString());
            if (!text.standinSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (class_2561 sibling : text.standinSiblings()) extra.add(toJson((class_5250) sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static class_5250 fromJson(JsonElement json) {
            if (json.isJsonPrimitive()) return method_43470(json.getAsString());
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                class_5250 out = method_43473();
                for (JsonElement e : array) out.method_10852(fromJson(e));
                return out;
            }
            JsonObject o = json.getAsJsonObject();
            class_5250 text;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement e = with.get(i);
                        args[i] = e instanceof JsonPrimitive p && p.isNumber() ? p.getAsNumber()
                                : e instanceof JsonPrimitive p ? p.getAsString() : fromJson(e);
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                text = method_48322(o.get("translate").getAsString(), fallback, args);
            } else {
                text = method_43470(o.has("text") ? o.get("text").getAsString() : "");
            }
            class_2583 style = class_2583.field_24360;
            if (o.has("color")) {
                class_124 color = class_124.standinByName(o.get("color").getAsString());
                if (color != null) style = style.method_10977(color);
            }
            if (o.has("bold") && o.get("bold").getAsBoolean()) style = style.method_10977(class_124.field_1067);
            if (o.has("italic") && o.get("italic").getAsBoolean()) style = style.method_10977(class_124.field_1056);
            if (o.has("font")) style = style.method_27704(new class_2960(o.get("font").getAsString()));
            text.standinSetStyle(style);
            if (o.has("extra")) {
                for (JsonElement e : o.getAsJsonArray("extra")) text.method_10852(fromJson(e));
            }
            return text;
        }
    }
}
