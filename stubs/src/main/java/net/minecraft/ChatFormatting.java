// Stand-in for Minecraft 26.3's ChatFormatting: the colours the mod uses, as ARGB.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0xFF55FFFF), GREEN(0xFF55FF55), GRAY(0xFFAAAAAA), RED(0xFFFF5555), YELLOW(0xFFFFFF55);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
