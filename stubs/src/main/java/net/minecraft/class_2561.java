// Stand-in for Minecraft: Text — a chat text (literal or translatable, with style and siblings).
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

    /** Text.Serializer: texts to their JSON form. */
    class class_2562 {
        private class_2562() {}

        public static String method_10867(class_2561 text) {
            // Casts to class_5250, so any other class_2561 implementation fails with
            // ClassCastException here, while the real serializer takes any text.
            return toJson((class_5250) text).toString();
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
    }
}
