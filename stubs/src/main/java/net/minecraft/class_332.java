// Stand-in for Minecraft: the draw context; draws nothing, but records the text that lands inside the scissor.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_332 {
    /** One piece of text drawn at (x, y). */
    public record StandinText(String text, int x, int y) {}

    public final List<StandinText> standinTexts = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** All recorded text of this frame, one line per draw. */
    public String standinDump() {
        StringBuilder out = new StringBuilder();
        for (StandinText t : standinTexts) out.append(t.text()).append('\n');
        return out.toString();
    }

    private int record(class_327 renderer, String text, int x, int y) {
        int[] clip = scissors.peek();
        // Text is kept when its rows overlap the top scissor vertically, and x is never checked,
        // unlike DrawContext, whose scissor clips both axes.
        if (clip == null || (y + renderer.field_2000 > clip[1] && y < clip[3])) {
            standinTexts.add(new StandinText(text, x, y));
        }
        return x + renderer.method_1727(text);
    }

    /**
     * Fills paint nothing in this stub, unlike DrawContext.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void method_44380() {
        scissors.pop();
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        return record(renderer, text, x, y);
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(renderer, text.getString(), x, y);
    }

    public int method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return record(renderer, text.standinString(), x, y);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        record(renderer, s, centerX - renderer.method_1727(s) / 2, y);
    }

    public void method_51447(class_327 renderer, List<class_5481> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            record(renderer, lines.get(i).standinString(), x + 12, y - 12 + i * 10);
        }
    }
}
