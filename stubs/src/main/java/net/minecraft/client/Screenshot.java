// Stand-in for Minecraft 26.3's Screenshot: saves the render target's last frame to screenshots/ as a PNG.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    /** Written at once on the calling thread; the callback gets the message the game would show. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
                            Consumer<Component> callback) {
        File dir = new File(gameDirectory, "screenshots");
        String file = name == null ? new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png"
                : name.endsWith(".png") ? name : name + ".png";
        File out = new File(dir, file);
        try {
            BufferedImage frame = target.frame();
            if (frame == null) {
                throw new IllegalStateException("nothing drawn yet");
            }
            if (downscale > 1) {
                BufferedImage small = new BufferedImage(frame.getWidth() / downscale, frame.getHeight() / downscale, frame.getType());
                small.createGraphics().drawImage(frame, 0, 0, small.getWidth(), small.getHeight(), null);
                frame = small;
            }
            dir.mkdirs();
            ImageIO.write(frame, "png", out);
            callback.accept(Component.literal("截图已保存为 " + out.getName()));
        } catch (Exception e) {
            callback.accept(Component.literal("无法保存截图：" + e.getMessage()));
        }
    }
}
