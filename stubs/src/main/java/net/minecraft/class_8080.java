// Stand-in for Minecraft: LimbAnimator — limb swing position and speed, driven by how far the entity walks.
package net.minecraft;

public class class_8080 {
    private float prevSpeed, speed, pos;

    // Called once per tick with the horizontal distance moved.
    public void standinUpdate(float moved) {
        prevSpeed = speed;
        speed += (Math.min(1.0F, moved * 4.0F) - speed) * 0.4F;
        pos += speed;
    }

    public float method_48572(float tickDelta) { return pos - speed * (1.0F - tickDelta); }
    public float method_48570(float tickDelta) { return prevSpeed + (speed - prevSpeed) * tickDelta; }
}
