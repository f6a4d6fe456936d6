// Stand-in for Minecraft 26.3's NativeImage: an ARGB image held as a Java2D image (always zeroed).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class NativeImage {
    private final BufferedImage image;

    public NativeImage(int width, int height, boolean zero) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public void setPixel(int x, int y, int argb) { image.setRGB(x, y, argb); }

    /** Stand-in only: the pixels, for drawing. */
    public BufferedImage awt() { return image; }
}
