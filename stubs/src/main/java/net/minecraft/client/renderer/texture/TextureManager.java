// Stand-in for Minecraft 26.3's TextureManager: registered textures by id (vanilla art is not loaded).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }
    public void release(Identifier id) { textures.remove(id); }
    /** The registered texture, or null. */
    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
