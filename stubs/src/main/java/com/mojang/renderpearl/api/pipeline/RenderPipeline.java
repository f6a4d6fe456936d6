// Stand-in for Minecraft 26.3's renderpearl RenderPipeline: only its name (the stand-in draws with Java2D).
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String name) {
}
