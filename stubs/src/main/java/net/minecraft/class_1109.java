// Stand-in for Minecraft: a sound to play on the client (event, volume, pitch).
package net.minecraft;

public class class_1109 {
    private final class_3414 sound;
    private final float volume;
    private final float pitch;

    private class_1109(class_3414 sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A non-positional interface sound at volume 0.25. */
    public static class_1109 method_47978(class_3414 sound, float pitch) {
        return new class_1109(sound, 0.25F, pitch);
    }

    @Override
    public String toString() {
        return sound + " volume " + volume + " pitch " + pitch;
    }
}
