// Stand-in for Minecraft: TypeFilter — picks the objects of one class out of a wider type.
package net.minecraft;

public interface class_5575<B, T extends B> {
    static <B, T extends B> class_5575<B, T> method_31795(Class<T> type) {
        return new class_5575<>() {
            @Override
            public T method_31796(B obj) { return type.isInstance(obj) ? type.cast(obj) : null; }
        };
    }

    // The object as T, or null when it is not one.
    T method_31796(B obj);
}
