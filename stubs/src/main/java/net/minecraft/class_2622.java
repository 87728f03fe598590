// Stand-in for Minecraft: the packet carrying a block entity's update data to clients (no client reads it here).
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    private class_2622() {}

    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622();
    }
}
