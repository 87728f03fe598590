// Stand-in for Minecraft: UserCache, profiles of the players the server has seen.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_3312 {
    private final Map<UUID, GameProfile> byId = new HashMap<>();

    /** Remembers a profile (the server adds every player that joins a world). */
    public void standinAdd(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> method_14512(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
