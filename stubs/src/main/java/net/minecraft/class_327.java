// Stand-in for Minecraft's text renderer: fixed 6 px glyphs and 9 px lines; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_327 {
    /** Line height. */
    public final int field_2000 = 9;
    /** Line height, as the menu reads it. */
    public final int field_2040 = 9;

    /** getWidth(text) */
    public int method_1727(String text) {
        return text.length() * 6;
    }

    /** wrapLines(text, width): greedy by words, long words cut. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (method_1727(next) <= width) {
                    line = new StringBuilder(next);
                    continue;
                }
                if (!line.isEmpty()) add(lines, line.toString());
                line = new StringBuilder(word);
                while (line.length() > 1 && method_1727(line.toString()) > width) {
                    int fit = Math.max(1, width / 6);
                    add(lines, line.substring(0, fit));
                    line.delete(0, fit);
                }
            }
            add(lines, line.toString());
        }
        return lines;
    }

    private static void add(List<class_5481> lines, String line) {
        lines.add(() -> line);
    }
}
