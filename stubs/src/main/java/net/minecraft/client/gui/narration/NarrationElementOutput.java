// Stand-in for Minecraft 26.3's NarrationElementOutput: receives what a widget narrates (the stand-in has no
// narrator, so nothing reads it).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(String type, Component text);
}
