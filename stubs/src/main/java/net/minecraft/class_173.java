// Stand-in for Minecraft: LootContextTypes.
package net.minecraft;

import java.util.Set;

/**
 * Only gift and barter; Minecraft defines more.
 */
public final class class_173 {
    public static final class_176 field_16235 = new class_176("gift", Set.of(class_181.field_24424), Set.of(class_181.field_1226));
    public static final class_176 field_22403 = new class_176("barter", Set.of(class_181.field_1226), Set.of());

    private class_173() {
    }
}
