// Stand-in for Minecraft: Style — colour, modifiers and font of a text, immutable plain data.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, false, null);

    private final class_124 color;
    private final boolean bold;
    private final boolean italic;
    private final class_2960 font;

    private class_2583(class_124 color, boolean bold, boolean italic, class_2960 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.font = font;
    }

    public class_124 standinColor() { return color; }
    public boolean standinBold() { return bold; }
    public boolean standinItalic() { return italic; }
    public class_2960 standinFont() { return font; }

    /** A colour replaces the colour; bold/italic are added. */
    public class_2583 method_10977(class_124 formatting) {
        if (formatting == class_124.field_1067) return new class_2583(color, true, italic, font);
        if (formatting == class_124.field_1056) return new class_2583(color, bold, true, font);
        // Every other formatting, even underline or reset, becomes the colour; the real Style sets
        // those flags, and reset gives the empty style.
        return new class_2583(formatting, bold, italic, font);
    }

    public class_2583 method_27704(class_2960 font) {
        return new class_2583(color, bold, italic, font);
    }
}
