// Stand-in for Minecraft 26.3's InputConstants: the input types of a key mapping.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type {
        KEYBOARD
    }
}
