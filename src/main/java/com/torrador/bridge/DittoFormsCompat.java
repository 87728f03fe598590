package com.torrador.bridge;

import com.torrador.TorraDor;
import com.torrador.platform.Platform;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.server.MinecraftServer;

/**
 * Puente <b>opcional</b> a DittoForms, el mod que disfraza al ditto de otras especies.
 *
 * <p>La API se resuelve por reflexión la primera vez que se consulta, y solo si
 * DittoForms está cargado; si no encaja, el puente queda desactivado.
 */
public final class DittoFormsCompat {

    private static final String MODID = "dittoforms";

    private static boolean resolved;
    private static boolean available;
    private static Method apply;
    private static Method clear;
    private static Method current;
    private static Method enabledSpecies;

    private DittoFormsCompat() {}

    public static boolean available() {
        if (resolved) return available;
        // resolved is set before the lookup, so an absent mod or a mismatched API is checked only
        // once and stays disabled.
        resolved = true;
        if (!Platform.isModLoaded(MODID)) return false;
        try {
            Class<?> tracker = Class.forName("com.dittoforms.core.DisguiseTracker");
            Class<?> registry = Class.forName("com.dittoforms.core.DisguiseRegistry");
            // The parameter types must match exactly. Any difference throws and leaves the bridge
            // off.
            apply = tracker.getMethod("apply", MinecraftServer.class, class_1308.class,
                    String.class, String[].class);
            clear = tracker.getMethod("clear", MinecraftServer.class, class_1308.class);
            current = tracker.getMethod("currentDisguise", MinecraftServer.class, class_1308.class);
            enabledSpecies = registry.getMethod("enabledSpecies");
            // This is reached only after all four methods resolved, so none of them is null while
            // available is true.
            available = true;
            TorraDor.LOGGER.info("[TorraDor] DittoForms encontrado: ditto_transform disponible");
        } catch (ReflectiveOperationException | LinkageError e) {
            TorraDor.LOGGER.warn(
                    "[TorraDor] DittoForms esta instalado pero su API no encaja, ditto_transform desactivado: {}",
                    e.toString());
        }
        return available;
    }

    /** Especies habilitadas en DittoForms, normalizadas. Vacío si no está disponible. */
    public static Set<String> enabledSpecies() {
        Set<String> out = new HashSet<>();
        if (!available()) return out;
        try {
            // A result that is not Iterable yields an empty set. Entries that normalise to null
            // are dropped.
            if (enabledSpecies.invoke(null) instanceof Iterable<?> species) {
                for (Object s : species) {
                    String id = CobblemonBridge.normalise(String.valueOf(s));
                    if (id != null) out.add(id);
                }
            }
        } catch (ReflectiveOperationException ignored) {}
        return out;
    }

    /**
     * Disfraza al ditto de {@code speciesId}. Devuelve {@code true} solo si DittoForms
     * aceptó el disfraz ({@code OK}).
     */
    public static boolean disguise(class_1308 ditto, String speciesId) {
        MinecraftServer server = ditto.method_5682();
        if (!available() || server == null) return false;
        try {
            // A one-element String array is passed as the last argument of apply.
            Object result = apply.invoke(null, server, ditto, speciesId, new String[1]);
            // The result is matched by constant name, so no DittoForms enum type is needed at
            // compile time.
            return result instanceof Enum<?> e && e.name().equals("OK");
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Quita el disfraz del ditto. */
    public static void clear(class_1308 ditto) {
        MinecraftServer server = ditto.method_5682();
        if (!available() || server == null) return;
        try {
            clear.invoke(null, server, ditto);
        } catch (ReflectiveOperationException ignored) {}
    }

    public static boolean isDisguised(class_1308 ditto) {
        MinecraftServer server = ditto.method_5682();
        if (!available() || server == null) return false;
        try {
            return current.invoke(null, server, ditto) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
