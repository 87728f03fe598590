// Stand-in for Minecraft: a render layer, here only its kind and texture.
package net.minecraft;

public class class_1921 {
    private final String kind;
    private final class_2960 texture;

    private class_1921(String kind, class_2960 texture) {
        this.kind = kind;
        this.texture = texture;
    }

    /**
     * Builds a new layer on each call, while Minecraft caches one per texture.
     */
    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("entity_cutout", texture);
    }

    public static class_1921 method_29379(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    public static class_1921 method_42600(class_2960 texture) {
        return new class_1921("entity_emissive", texture);
    }

    @Override
    public String toString() {
        return kind + "[" + texture + "]";
    }
}
