// Stand-in for FML's FMLPaths: the config directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }

    /** Stand-in only: the host sets the game directory before it builds the mods. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
