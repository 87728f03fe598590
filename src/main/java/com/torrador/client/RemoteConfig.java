package com.torrador.client;

import com.torrador.net.ConfigPacket;
import com.torrador.platform.Platform;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Client side handoff for the remote config screen. Incoming packets fill these with the
 * latest server payload; the screen takes them via the take* methods.
 */
public final class RemoteConfig {

    /** A loaded snapshot: whether the viewer can save, the root config tree, an error note. */
    public record Sync(boolean canEdit, JsonObject root, String error) {}

    /** The outcome of a save attempt. */
    public record Result(boolean ok, String message) {}

    /**
     * Volatile so that values written by accept are seen by the thread calling take*. Null means
     * nothing is pending.
     */
    private static volatile Sync sync;
    private static volatile Result result;

    private RemoteConfig() {}

    /* -------------------------------------------------------------- network -> screen */

    public static void accept(ConfigPacket msg) {
        try {
            JsonObject json = JsonParser.parseString(msg.json()).getAsJsonObject();
            // Only kinds 1 (snapshot) and 3 (save result) are read here; 0 and 2 are the kinds
            // this class sends.
            switch (msg.kind()) {
                // A missing canEdit reads as false, and a root that is not an object becomes null.
                case 1 -> sync = new Sync(
                        json.has("canEdit") && json.get("canEdit").getAsBoolean(),
                        json.has("root") && json.get("root").isJsonObject() ? json.getAsJsonObject("root") : null,
                        json.has("error") ? json.get("error").getAsString() : null);
                case 3 -> result = new Result(
                        json.has("ok") && json.get("ok").getAsBoolean(),
                        json.has("message") ? json.get("message").getAsString() : "");
                // A payload that is not a JSON object, or has a field of the wrong type, leaves
                // the pending values unchanged.
                default -> {}
            }
        } catch (RuntimeException ignored) {
            // malformed payload; ignored
        }
    }

    /* ------------------------------------------------------------- screen -> network */

    /** Asks the server for a fresh snapshot. */
    public static void request() {
        // Both are cleared first so a reply from before this request is not taken as its answer.
        sync = null;
        result = null;
        Platform.sendToServer(new ConfigPacket(0, "{}"));
    }

    /** Sends the changed fields to the server. */
    public static void save(String deltaJson) {
        result = null;
        Platform.sendToServer(new ConfigPacket(2, deltaJson));
    }

    /* ----------------------------------------------------------------- render pull */

    public static Sync takeSync() {
        // Each value is handed out once; the next call returns null until a new packet arrives.
        Sync s = sync;
        sync = null;
        return s;
    }

    public static Result takeResult() {
        Result r = result;
        result = null;
        return r;
    }
}
