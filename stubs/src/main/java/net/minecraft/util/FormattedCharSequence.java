// Stand-in for Minecraft 26.3's FormattedCharSequence: one line of text, as Font.split makes it.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
