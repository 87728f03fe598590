// Stand-in for Minecraft: a one-line text field (text, cursor, focus, max length, change listener).
package net.minecraft;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class class_342 {
    private final class_327 textRenderer;
    private int x;
    private int y;
    private int width;
    private final int height;
    public boolean field_22764 = true;
    private boolean focused;
    private boolean drawsBackground = true;
    private int maxLength = 32;
    private int editableColor = 0xE0E0E0;
    private class_2561 placeholder;
    private String text = "";
    private int cursor;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = text.length();
        changed();
    }

    public void method_1863(Consumer<String> listener) {
        changedListener = listener;
    }

    public void method_1880(int max) {
        maxLength = max;
        if (text.length() > max) {
            text = text.substring(0, max);
            cursor = Math.min(cursor, max);
            changed();
        }
    }

    public void method_1858(boolean value) {
        drawsBackground = value;
    }

    public void method_1868(int color) {
        editableColor = color;
    }

    public void method_47404(class_2561 value) {
        placeholder = value;
    }

    public boolean method_25370() {
        return focused;
    }

    public void method_25365(boolean value) {
        focused = value;
    }

    public void method_46421(int value) {
        x = value;
    }

    public void method_46419(int value) {
        y = value;
    }

    public void method_25358(int value) {
        width = value;
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    private int textX() {
        return drawsBackground ? x + 4 : x;
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        if (drawsBackground) g.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, 0xFFA0A0A0);
        int ty = drawsBackground ? y + (height - 8) / 2 : y;
        if (text.isEmpty() && !focused && placeholder != null) {
            g.method_51439(textRenderer, placeholder, textX(), ty, editableColor, true);
        } else {
            // Shows the text from its start, cut to the full width, whereas Minecraft's
            // TextFieldWidget scrolls to keep the cursor in view and cuts to the inner width, 8 px
            // narrower when the background is drawn.
            g.method_51433(textRenderer, textRenderer.method_27523(text, width), textX(), ty, editableColor, true);
        }
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764 || mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return false;
        if (button == 0) cursor = textRenderer.method_27523(text, (int) mouseX - textX()).length();
        return true;
    }

    /**
     * Modifiers are ignored: Control with Backspace or Delete removes one character here, where
     * Minecraft removes a word, and Shift with the arrows moves the cursor without selecting.
     */
    public boolean method_25404(int key, int scan, int modifiers) {
        if (!focused) return false;
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                    changed();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(text.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = text.length();
            default -> {
                return false;
            }
        }
        return true;
    }
}
