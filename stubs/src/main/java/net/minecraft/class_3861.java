// Stand-in for Minecraft: SmeltingRecipe, one input item to a result stack and some experience.
package net.minecraft;

public class class_3861 {
    private final class_1792 input;
    private final class_1799 result;
    private final float experience;

    public class_3861(class_1792 input, class_1799 result, float experience) {
        this.input = input;
        this.result = result;
        this.experience = experience;
    }

    boolean standinMatches(class_1799 stack) {
        return !stack.method_7960() && stack.method_7909() == input;
    }

    public class_1799 method_8110(class_7225.class_7874 registries) {
        return result.method_7972();
    }

    public float method_8171() {
        return experience;
    }
}
