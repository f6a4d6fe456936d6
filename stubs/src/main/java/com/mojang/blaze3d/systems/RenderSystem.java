// Stand-in for Minecraft 26.3's RenderSystem: the sampler cache (a sampler is just its filter mode here).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public record Sampler(FilterMode filter) {
    }

    public static final class SamplerCache {
        public Sampler getClampToEdge(FilterMode filter) { return new Sampler(filter); }
    }
}
