// Stand-in for Minecraft: PlayerScreenHandler — the player's own inventory container, open when nothing else is.
package net.minecraft;

public class class_1723 extends class_1703 {
}
