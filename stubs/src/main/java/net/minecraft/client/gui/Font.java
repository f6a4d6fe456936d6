// Stand-in for Minecraft 26.3's Font: Java2D's sans-serif font sized so that a CJK glyph is 9 GUI pixels wide and a
// line 9 high, as in the game. Widths are whole pixels per character, summed, and the text is drawn character by
// character at those positions, so what is measured is what is drawn.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final FontRenderContext frc = new FontRenderContext(null, true, true);
    private final Map<Integer, Integer> advances = new ConcurrentHashMap<>();

    private int advance(int codepoint) {
        return advances.computeIfAbsent(codepoint, cp ->
                (int) Math.round(awt.getStringBounds(Character.toString(cp), frc).getWidth()));
    }

    public int width(String text) { return text.codePoints().map(this::advance).sum(); }
    public int width(Component text) { return width(text.getString()); }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            w += advance(text.codePointAt(i));
            if (w > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** Word wrap: breaks after the last space that fits, or anywhere in text without spaces (such as Chinese). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            do {
                String fit = plainSubstrByWidth(rest, maxWidth);
                if (fit.isEmpty() && !rest.isEmpty()) {
                    fit = rest.substring(0, rest.offsetByCodePoints(0, 1)); // one character wider than the line
                }
                int space = fit.lastIndexOf(' ');
                if (fit.length() < rest.length() && space > 0) {
                    fit = rest.substring(0, space);
                    rest = rest.substring(space + 1);
                } else {
                    rest = rest.substring(fit.length());
                }
                lines.add(FormattedCharSequence.forward(fit));
            } while (!rest.isEmpty());
        }
        return lines;
    }

    /** Stand-in only: draws the text with its top left at (x, y) in the graphics' current transform. */
    void draw(Graphics2D g, String text, float x, float y) {
        g.setFont(awt);
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int cp = text.codePointAt(i);
            g.drawString(Character.toString(cp), x, y + 7.5f);
            x += advance(cp);
        }
    }
}
