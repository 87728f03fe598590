// Stand-in for Minecraft: StructureAccessor, the generated structures' areas of a world (the stand-in world generates none).
package net.minecraft;

public class class_5138 {
    public boolean method_38852(class_2338 pos) {
        return false;
    }
}
