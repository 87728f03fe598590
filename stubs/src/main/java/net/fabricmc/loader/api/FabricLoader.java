// Stand-in for Fabric Loader: FabricLoader — the config folder and which mods are loaded.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FabricLoader {
    /** Mods whose stand-ins ship in this build: loaded when their marker class is on the class path. */
    private static final String[][] STAND_IN_MODS = {
        {"minecraft", "net.minecraft.server.MinecraftServer"},
        {"fabricloader", "net.fabricmc.loader.api.FabricLoader"},
        {"fabric-api", "net.fabricmc.fabric.api.event.Event"},
        {"cobblemon", "com.cobblemon.mod.common.Cobblemon"},
        {"kopperlib", "com.kopperlib.boneanchor.BoneAnchorRegistry"},
        {"modmenu", "com.terraformersmc.modmenu.api.ModMenuApi"},
        {"playeranimator", "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess"},
    };

    private static FabricLoader instance;

    private final Set<String> mods = new LinkedHashSet<>();

    private FabricLoader() {
        ClassLoader loader = FabricLoader.class.getClassLoader();
        for (String[] mod : STAND_IN_MODS) {
            try {
                Class.forName(mod[1], false, loader);
                mods.add(mod[0]);
            } catch (ClassNotFoundException e) {
                // that stand-in is not in this build
            }
        }
        // Every fabric.mod.json on the class path names a mod, as the real loader finds them in mod jars.
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    if (json.has("id")) mods.add(json.get("id").getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    /** The system property torrador.configDir, else ./run/config. */
    public Path getConfigDir() {
        String dir = System.getProperty("torrador.configDir");
        return (dir != null ? Path.of(dir) : Path.of("run", "config")).toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }
}
