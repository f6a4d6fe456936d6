// Stand-in for Minecraft 26.3's renderpearl FilterMode: how a texture is sampled.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
