// Stand-in for Minecraft: the yes/no confirm screen; the answer goes to the callback.
package net.minecraft;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class class_410 extends class_437 {
    private final Consumer<Boolean> callback;
    private final class_2561 message;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    /** Host hook: presses the yes (true) or no (false) button. */
    public void standinAnswer(boolean yes) {
        callback.accept(yes);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        g.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFF);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }
}
