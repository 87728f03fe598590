// Stand-in for Minecraft: NbtCompound — named NBT values (numbers wrapped in a small number tag).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_2487 implements class_2520 {
    /**
     * Keys keep their insertion order here, so toString lists them as written; Minecraft backs a
     * compound with a plain hash map.
     */
    private final Map<String, class_2520> values = new LinkedHashMap<>();

    public class_2487() {}

    private Number number(String key) {
        return values.get(key) instanceof Num n ? n.value : 0;
    }

    // ---- writes ----

    public class_2520 method_10566(String key, class_2520 tag) {
        // This returns the tag just stored; Minecraft's put returns the value the key held before,
        // or null.
        values.put(key, tag);
        return tag;
    }

    public void method_10567(String key, byte value) { values.put(key, new Num(value)); }
    public void method_10569(String key, int value) { values.put(key, new Num(value)); }
    public void method_10544(String key, long value) { values.put(key, new Num(value)); }
    public void method_10548(String key, float value) { values.put(key, new Num(value)); }
    public void method_10549(String key, double value) { values.put(key, new Num(value)); }
    public void method_10556(String key, boolean value) { values.put(key, new Num((byte) (value ? 1 : 0))); }
    public void method_10582(String key, String value) { values.put(key, class_2519.method_23256(value)); }
    public void method_25927(String key, UUID value) { values.put(key, class_2512.method_25929(value)); }

    public void method_10551(String key) { values.remove(key); }

    // ---- reads (missing or mistyped keys read as 0 / "" / empty, like Minecraft's) ----

    public class_2520 method_10580(String key) { return values.get(key); }

    public boolean method_10545(String key) { return values.containsKey(key); }

    /** Type 99 matches any number. */
    public boolean method_10573(String key, int type) {
        class_2520 v = values.get(key);
        if (v == null) return false;
        return v.standinType() == type || (type == 99 && v instanceof Num);
    }

    public int method_10550(String key) { return number(key).intValue(); }
    public long method_10537(String key) { return number(key).longValue(); }
    public float method_10583(String key) { return number(key).floatValue(); }
    public double method_10574(String key) { return number(key).doubleValue(); }
    public boolean method_10577(String key) { return number(key).byteValue() != 0; }

    public String method_10558(String key) {
        return values.get(key) instanceof class_2519 s ? s.method_10714() : "";
    }

    public class_2487 method_10562(String key) {
        return values.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public class_2499 method_10554(String key, int elementType) {
        if (values.get(key) instanceof class_2499 list
                && (list.isEmpty() || list.get(0).standinType() == elementType)) {
            return list;
        }
        return new class_2499();
    }

    public boolean method_25928(String key) {
        return values.get(key) instanceof class_2495 a && a.standinValues().length == 4;
    }

    public UUID method_25926(String key) {
        return class_2512.method_25930(values.get(key));
    }

    public boolean method_33133() { return values.isEmpty(); }

    public class_2487 method_10553() {
        return standinCopy();
    }

    @Override public byte standinType() { return 10; }
    @Override public String method_10714() { return toString(); }

    @Override
    public class_2487 standinCopy() {
        class_2487 copy = new class_2487();
        values.forEach((k, v) -> copy.values.put(k, v.standinCopy()));
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }

    /** A number tag: byte 1, int 3, long 4, float 5, double 6, by the boxed type. */
    private record Num(Number value) implements class_2520 {
        @Override
        public byte standinType() {
            return value instanceof Byte ? (byte) 1 : value instanceof Integer ? (byte) 3 : value instanceof Long ? (byte) 4
                    : value instanceof Float ? (byte) 5 : (byte) 6;
        }

        @Override public String method_10714() { return String.valueOf(value); }
        @Override public class_2520 standinCopy() { return this; }

        @Override
        public String toString() {
            String suffix = switch (standinType()) { case 1 -> "b"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; };
            return value + suffix;
        }
    }
}
