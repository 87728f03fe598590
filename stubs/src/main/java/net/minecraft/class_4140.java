// Stand-in for Minecraft: MemoryModuleType — the key of one brain memory.
package net.minecraft;

public class class_4140<U> {
    /**
     * Typed Object here; Minecraft's walk target memory holds a WalkTarget.
     */
    public static final class_4140<Object> field_18445 = new class_4140<>("walk_target");
    public static final class_4140<class_1309> field_22355 = new class_4140<>("attack_target");
    public static final class_4140<java.util.UUID> field_22333 = new class_4140<>("angry_at");

    private final String name;

    public class_4140(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
