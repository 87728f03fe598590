// Stand-in for Minecraft: Util, the OS helper that opens files.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class class_156 {
    private static final class_158 OS = new class_158();

    private class_156() {
    }

    public static class_158 method_668() {
        return OS;
    }

    /** The operating system; the stand-in records what it was asked to open instead of opening it. */
    public static final class class_158 {
        public final List<File> standinOpened = new ArrayList<>();

        public void method_672(File file) {
            standinOpened.add(file);
            System.out.println("[open] " + file);
        }
    }
}
