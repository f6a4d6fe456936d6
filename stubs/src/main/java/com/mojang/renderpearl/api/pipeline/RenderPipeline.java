// Stand-in for Minecraft 26.3's renderpearl RenderPipeline: holds nothing (the stand-in draws with Java2D).
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline() {
}
