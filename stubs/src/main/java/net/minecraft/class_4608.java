// Stand-in for Minecraft: overlay texture coordinates (only the default, no hurt/flash overlay).
package net.minecraft;

public final class class_4608 {
    public static final int field_21444 = 10 << 16;

    private class_4608() {}
}
