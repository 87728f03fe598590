// Stand-in for playerAnimator: the player animations, read by id from assets/<ns>/player_animation/<path>.json.
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2960;

public final class PlayerAnimationRegistry {
    private static final Map<class_2960, KeyframeAnimation> ANIMATIONS = new HashMap<>();

    private PlayerAnimationRegistry() {}

    /** The animation's timing (its keyframes are not modelled), or null when no file has that id. */
    public static synchronized KeyframeAnimation getAnimation(class_2960 id) {
        // Each id's file is read from the classpath on first request and kept, misses too, while
        // playerAnimator fills its map from resources when they reload.
        if (!ANIMATIONS.containsKey(id)) ANIMATIONS.put(id, read(id));
        return ANIMATIONS.get(id);
    }

    private static KeyframeAnimation read(class_2960 id) {
        String path = "/assets/" + id.method_12836() + "/player_animation/" + id.method_12832() + ".json";
        try (InputStream in = PlayerAnimationRegistry.class.getResourceAsStream(path)) {
            if (in == null) return null;
            JsonObject emote = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("emote");
            return new KeyframeAnimation(emote.get("endTick").getAsInt(), emote.get("isLoop").getAsBoolean());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
