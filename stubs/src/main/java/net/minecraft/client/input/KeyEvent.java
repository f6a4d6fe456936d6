// Stand-in for Minecraft 26.3's KeyEvent: key is the SDL scancode, keycode the SDL key code.
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() { return key; }
}
