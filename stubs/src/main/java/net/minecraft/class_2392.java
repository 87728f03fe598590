// Stand-in for Minecraft: ItemStackParticleEffect — item crumbs of an item stack.
package net.minecraft;

public class class_2392 implements class_2394 {
    private final class_2396<class_2392> type;
    private final class_1799 stack;

    public class_2392(class_2396<class_2392> type, class_1799 stack) {
        this.type = type;
        this.stack = stack.method_7972();
    }

    @Override
    public String method_10293() {
        return type + " " + class_7923.field_41178.method_10221(stack.method_7909());
    }
}
