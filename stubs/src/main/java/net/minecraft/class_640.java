// Stand-in for Minecraft: a player list entry (profile and skin texture).
package net.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    /** The default skin a player gets from its id: even hash wide, odd hash slim. */
    static class_2960 standinSkin(UUID id) {
        return new class_2960("minecraft", (id.hashCode() & 1) == 0
                ? "textures/entity/player/wide/steve.png" : "textures/entity/player/slim/alex.png");
    }

    public GameProfile method_2966() {
        return profile;
    }

    public class_2960 method_2968() {
        return standinSkin(profile.getId());
    }
}
