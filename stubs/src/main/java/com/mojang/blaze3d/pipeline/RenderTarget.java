// Stand-in for Minecraft 26.3's RenderTarget: holds the last frame drawn (GUI scale 2, ARGB).
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    private volatile BufferedImage frame;

    public BufferedImage frame() { return frame; }
    public void setFrame(BufferedImage frame) { this.frame = frame; }
}
