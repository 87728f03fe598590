// Stand-in for Minecraft: a creative-inventory tab (ItemGroup); the stand-ins only name tabs by key.
package net.minecraft;

public class class_1761 {
}
