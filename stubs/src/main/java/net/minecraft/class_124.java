// Stand-in for Minecraft: Formatting — chat colours and modifiers, kept as plain data.
package net.minecraft;

public enum class_124 {
    field_1062("dark_aqua", '3'),
    field_1065("gold", '6'),
    field_1080("gray", '7'),
    field_1063("dark_gray", '8'),
    field_1060("green", 'a'),
    field_1075("aqua", 'b'),
    field_1061("red", 'c'),
    field_1054("yellow", 'e'),
    field_1068("white", 'f'),
    field_1067("bold", 'l'),
    field_1056("italic", 'o');

    private final String name;
    private final char code;

    class_124(String name, char code) {
        this.name = name;
        this.code = code;
    }

    /** Lower-case name as used in text JSON ("gold", "bold"). */
    public String standinName() {
        return name;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
