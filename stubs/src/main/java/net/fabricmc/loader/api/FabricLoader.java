// Stand-in for Fabric Loader's FabricLoader: the config directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path gameDir = Path.of("");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Stand-in only: the host sets the game directory before it calls the entry points. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }
}
