// Stand-in for Minecraft: a block's sound group (volume, pitch and its place/hit sounds).
package net.minecraft;

/**
 * Holds only place and hit sounds; the real BlockSoundGroup also carries break, step and fall
 * sounds.
 */
public class class_2498 {
    public static final class_2498 field_22149 = standinOf("bone_block");

    private static final class_2498 STONE = standinOf("stone");

    private final float volume;
    private final float pitch;
    private final class_3414 placeSound;
    private final class_3414 hitSound;

    public class_2498(float volume, float pitch, class_3414 placeSound, class_3414 hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
    }

    /** The group whose sounds are minecraft:block.NAME.place / .hit. */
    public static class_2498 standinOf(String name) {
        return new class_2498(1.0f, 1.0f,
                class_3414.method_47908(new class_2960("block." + name + ".place")),
                class_3414.method_47908(new class_2960("block." + name + ".hit")));
    }

    public static class_2498 standinStone() {
        return STONE;
    }

    public float method_10597() {
        return volume;
    }

    public float method_10599() {
        return pitch;
    }

    public class_3414 method_10598() {
        return placeSound;
    }

    public class_3414 method_10596() {
        return hitSound;
    }
}
