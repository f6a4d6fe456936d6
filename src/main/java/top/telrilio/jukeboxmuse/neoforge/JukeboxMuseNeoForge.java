/*
 * NeoForge mod entry point: hands the shared core its NeoForge platform services, then hooks
 * payload registration onto the mod event bus.
 */
package top.telrilio.jukeboxmuse.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import top.telrilio.jukeboxmuse.JukeboxMuse;

/** NeoForge 通用入口：初始化平台服务并注册网络包。 */
@Mod(JukeboxMuse.MODID)
public final class JukeboxMuseNeoForge {

    public JukeboxMuseNeoForge(IEventBus modEventBus) {
        JukeboxMuse.init(new NeoForgeServices());
        modEventBus.addListener(NeoForgeNetwork::register);
    }
}
