// Stand-in for Minecraft: a screen (title, size, widgets, focus, input defaults); draws through class_332.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_342> children = new ArrayList<>();
    private class_342 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Called by class_310.method_1507 and on resize: takes the size, drops the widgets, runs init. */
    void standinInit(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        children.clear();
        focused = null;
        method_25426();
    }

    protected <T extends class_342> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25395(class_342 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    public static boolean method_25441() {
        class_310 client = class_310.method_1551();
        return client != null && (client.modifiersDown & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public void method_25393() {
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        for (class_342 child : children) child.method_25394(g, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 g) {
        g.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    public boolean method_25402(double x, double y, int button) {
        for (class_342 child : children) {
            if (child.method_25402(x, y, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        return false;
    }

    public boolean method_25406(double x, double y, int button) {
        return false;
    }

    public boolean method_25401(double x, double y, double amount) {
        return false;
    }

    public boolean method_25404(int key, int scan, int modifiers) {
        // Escape always closes here, and no keys move focus; Minecraft closes only when
        // shouldCloseOnEsc allows it and moves focus with Tab and the arrow keys.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(key, scan, modifiers);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }
}
