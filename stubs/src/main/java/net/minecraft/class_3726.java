// Stand-in for Minecraft: the context a block shape is asked for in; the stand-ins only ask without an entity.
package net.minecraft;

public class class_3726 {
    private static final class_3726 ABSENT = new class_3726();

    private class_3726() {}

    public static class_3726 standinAbsent() {
        return ABSENT;
    }
}
