// Stand-in for Minecraft: ScreenHandler — the container a player has open.
package net.minecraft;

public abstract class class_1703 {
}
