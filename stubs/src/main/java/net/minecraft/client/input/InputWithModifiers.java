// Stand-in for Minecraft 26.3's InputWithModifiers: a key or mouse button with its modifier bits.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int input();

    int modifiers();
}
