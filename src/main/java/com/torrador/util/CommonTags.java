/*
 * Checks whether an item stack or an entity type belongs to a tag with the given path under either
 * the forge or the c namespace, building both tag keys on each call.
 */
package com.torrador.util;

import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Comprobacion de tags comunes: vale tanto el espacio "forge:" como el "c:".
 */
public final class CommonTags {
    private CommonTags() {}

    public static boolean item(class_1799 stack, String path) {
        // Because of short-circuit evaluation, the c tag is checked only when the forge tag does
        // not match.
        return stack.method_31573(class_6862.method_40092(class_7924.field_41197, new class_2960("forge", path)))
            || stack.method_31573(class_6862.method_40092(class_7924.field_41197, new class_2960("c", path)));
    }

    public static boolean entityType(class_1299<?> type, String path) {
        return type.method_20210(class_6862.method_40092(class_7924.field_41266, new class_2960("forge", path)))
            || type.method_20210(class_6862.method_40092(class_7924.field_41266, new class_2960("c", path)));
    }
}
