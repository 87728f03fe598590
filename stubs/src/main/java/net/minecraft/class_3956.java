// Stand-in for Minecraft: RecipeType.
package net.minecraft;

/**
 * Class; Minecraft's RecipeType is interface.
 */
public class class_3956<T> {
    public static final class_3956<class_3861> field_17546 = new class_3956<>("smelting");

    private final String id;

    public class_3956(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
