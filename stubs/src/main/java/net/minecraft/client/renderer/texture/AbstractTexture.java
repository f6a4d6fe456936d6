// Stand-in for Minecraft 26.3's AbstractTexture: a texture with its sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

public abstract class AbstractTexture {
    protected RenderSystem.Sampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    public RenderSystem.Sampler getSampler() { return sampler; }
}
