// Stand-in for Minecraft: MutableText — literal or translatable content, a style and appended siblings.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_5250 implements class_2561 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Map<String, String> lang;

    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args.clone();
    }

    // ---- building ----

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    public class_5250 standinSetStyle(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> change) {
        return standinSetStyle(change.apply(style));
    }

    public class_5250 method_27692(class_124 formatting) {
        return standinSetStyle(style.method_10977(formatting));
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }

    // ---- reading ----

    public class_2583 standinStyle() {
        return style;
    }

    public List<class_2561> standinSiblings() {
        return siblings;
    }

    public String standinLiteral() { return literal; }
    public String standinKey() { return key; }
    public String standinFallback() { return fallback; }
    public Object[] standinArgs() { return args.clone(); }

    @Override
    public String getString() {
        // Translatable text reads only en_us here, whatever language is selected; Minecraft's
        // client uses the chosen language and falls back to en_us.
        StringBuilder sb = new StringBuilder(key == null ? literal : translate());
        for (class_2561 sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, fallback, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public class_5481 method_30937() {
        String flat = getString();
        // Style is lost: the ordered text yields only the flattened string, while Minecraft's
        // keeps each part's style.
        return () -> flat;
    }

    @Override
    public String toString() {
        // Gives the plain text; Minecraft's toString is a debug form that lists content, siblings
        // and style.
        return getString();
    }

    /** The key's en_us value, else the fallback, else the key itself; %s, %d and %1$s take the arguments. */
    private String translate() {
        String pattern = standinLang(key);
        if (pattern == null) pattern = fallback;
        if (pattern == null) return key;
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            if (m.group(2).equals("%")) {
                out.append('%');
            } else {
                // Here %d is filled like %s, and a placeholder without a matching argument stays
                // as written while the others are filled; Minecraft formats only %s and %%, and on
                // any other conversion or a missing argument shows the whole pattern unformatted.
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                out.append(index >= 0 && index < args.length ? argString(args[index]) : m.group());
            }
            last = m.end();
        }
        return out.append(pattern.substring(last)).toString();
    }

    private static String argString(Object arg) {
        return arg instanceof class_2561 text ? text.getString() : String.valueOf(arg);
    }

    // ---- lang files ----

    static synchronized String standinLang(String key) {
        if (lang == null) lang = loadLang();
        return lang.get(key);
    }

    /** Reads every assets/<namespace>/lang/en_us.json on the classpath (directories and jars). */
    private static Map<String, String> loadLang() {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = class_5250.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("assets"))) {
                if (url.getProtocol().equals("file")) {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(url.toURI()))) {
                        for (Path ns : namespaces) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    readJar(((JarURLConnection) url.openConnection()).getJarFile(), map);
                }
            }
            // Jars without directory entries are not found through "assets": scan the class path too.
            for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
                if (entry.endsWith(".jar") && Files.isRegularFile(Path.of(entry))) {
                    try (JarFile jar = new JarFile(entry)) {
                        readJar(jar, map);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    private static void readJar(JarFile jar, Map<String, String> map) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry e = entries.nextElement();
            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                try (InputStream in = jar.getInputStream(e)) {
                    read(in, map);
                }
            }
        }
    }

    private static void read(InputStream in, Map<String, String> map) throws IOException {
        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (!root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonPrimitive()) map.putIfAbsent(e.getKey(), e.getValue().getAsString());
        }
    }
}
