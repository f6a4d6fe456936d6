// Stand-in for Minecraft 26.3's CommandBuildContext (the registries commands may look up; none are needed here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
