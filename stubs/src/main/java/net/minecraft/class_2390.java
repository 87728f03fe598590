// Stand-in for Minecraft: DustParticleEffect — coloured dust of a given scale.
package net.minecraft;

import java.util.Locale;

import org.joml.Vector3f;

public class class_2390 implements class_2394 {
    private final Vector3f color;
    private final float scale;

    public class_2390(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        // The scale is kept as given here; Minecraft clamps it to 0.01 to 4.
        this.scale = scale;
    }

    @Override
    public String method_10293() {
        return String.format(Locale.ROOT, "minecraft:dust %.2f %.2f %.2f %.2f", color.x, color.y, color.z, scale);
    }
}
