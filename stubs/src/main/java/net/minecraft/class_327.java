// Stand-in for Minecraft: the text renderer's measuring side (every character 6 px wide, lines 9 px high).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;
    private static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        // Every code point counts as 6 px here, unlike Minecraft's TextRenderer, which adds up
        // each glyph's own advance from the font, so widths and trims differ.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && method_1727(next) > maxWidth) {
                    lines.add(class_2561.method_43470(line.toString()).method_30937());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(next);
                }
            }
            lines.add(class_2561.method_43470(line.toString()).method_30937());
        }
        return lines;
    }
}
