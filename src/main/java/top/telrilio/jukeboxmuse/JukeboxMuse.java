package top.telrilio.jukeboxmuse;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

import top.telrilio.jukeboxmuse.config.ServerSettings;
import top.telrilio.jukeboxmuse.music.MusicLog;
import top.telrilio.jukeboxmuse.platform.LoaderServices;

/**
 * 共享命名空间、资源定位符与日志记录器的单一入口。
 *
 * <p>
 * 加载器在引导阶段通过 {@link #init} 安装 {@link LoaderServices} 实现。
 */
public final class JukeboxMuse {
    public static final String MODID = "jukeboxmuse";
    public static final Logger LOGGER = LogUtils.getLogger();

    private JukeboxMuse() {}

    /**
     * Installs the loader services before anything else, because configDir() goes through
     * LoaderServices.get(). The debug flag is handed over as a lambda over
     * ServerSettings.current() rather than as a fixed value.
     */
    public static void init(LoaderServices services) {
        LoaderServices.install(services);
        MusicLog.setDebug(() -> ServerSettings.current().debugLog());
        LOGGER.info("Jukebox Muse loaded");
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }

    /** 原版命名空间下的标识符。 */
    public static Identifier vanillaId(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * Mod-specific folder inside the loader's config directory, i.e. <config>/jukeboxmuse.
     */
    public static Path configDir() {
        return LoaderServices.get().configDir().resolve(MODID);
    }
}
