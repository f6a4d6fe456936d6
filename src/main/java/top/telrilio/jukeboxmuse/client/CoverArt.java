package top.telrilio.jukeboxmuse.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.common.Song;

/**
 * 把网络封面加载为动态纹理。按 URL 缓存，超过上限时按 LRU 释放最久未用的纹理。
 */
public final class CoverArt {
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /** 缓存的纹理数量上限。 */
    private static final int MAX_TEXTURES = 12;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .build();
    /**
     * A single daemon thread loads covers one at a time, off the game thread, and never keeps the
     * JVM alive.
     */
    private static final ExecutorService LOADER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "JukeboxMuse-Cover");
                t.setDaemon(true);
                return t;
            });

    /** 上传完成前 {@code texture} 为 {@code null}。 */
    private static final class Entry { Identifier texture; }

    /** 按访问顺序排列，用于 LRU 淘汰；只在客户端主线程访问。 */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    private static int nextId;

    private CoverArt() {}

    /** 返回封面纹理 id；尚未加载完成时返回 null，并在首次请求时开始后台加载。 */
    public static Identifier texture(String url) {
        // Empty or null URLs return null every time and never start a load.
        if (url == null || url.isEmpty()) {
            return null;
        }
        Entry entry = CACHE.get(url);
        if (entry == null) {
            Entry created = new Entry();
            // The placeholder is cached before loading starts, so later calls return null without
            // queuing a second download. A failed load leaves it without a texture until it is
            // evicted.
            CACHE.put(url, created);
            evict();
            LOADER.execute(() -> load(url, created));
            return null;
        }
        return entry.texture;
    }

    /**
     * 以旋转唱片的形式绘制封面；封面未就绪时改为绘制唱片物品。
     */
    public static void renderDisc(GuiGraphicsExtractor g, Song song, int x, int y, int size, float degrees) {
        Identifier texture = texture(song.coverUrl());
        McGui.push(g);
        McGui.translate(g, x + size / 2f, y + size / 2f);
        McGui.rotate(g, degrees);
        if (texture != null) {
            McGui.texture(g, texture, -size / 2, -size / 2, size, size, VinylImage.SIZE, VinylImage.SIZE);
        } else {
            // Scales the 16 px item to size and centres it on the rotated origin.
            McGui.scale(g, size / 16f);
            g.item(McGui.disc(song.platform()), -8, -8);
        }
        McGui.pop(g);
    }

    // 在加载线程上运行
    private static void load(String url, Entry entry) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "Mozilla/5.0")
                    .GET()
                    .build();
            HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Error statuses and bodies over 2 MiB are dropped silently, and the disc item is
            // drawn instead.
            if (response.statusCode() >= 400 || response.body().length > MAX_BYTES) {
                return;
            }
            BufferedImage cover = ImageIO.read(new ByteArrayInputStream(response.body()));
            if (cover == null) {
                return;
            }
            int[] argb = VinylImage.compose(cover);
            // The texture is registered on the client thread, since CACHE is only touched there.
            Minecraft.getInstance().execute(() -> upload(entry, argb));
        } catch (Throwable e) {
            JukeboxMuse.LOGGER.debug("Cannot load cover {}: {}", url, e.toString());
        }
    }

    private static void upload(Entry entry, int[] argb) {
        // 加载期间条目可能已被淘汰
        if (!CACHE.containsValue(entry)) {
            return;
        }
        NativeImage image = new NativeImage(VinylImage.SIZE, VinylImage.SIZE, true);
        // argb is read as 128×128 row-major: index i maps to x = i % 128, y = i / 128.
        for (int i = 0; i < argb.length; i++) {
            image.setPixel(i % VinylImage.SIZE, i / VinylImage.SIZE, argb[i]);
        }
        // The counter only grows, so a released id is never reused for a new cover.
        Identifier id = JukeboxMuse.id("cover/" + nextId++);
        DynamicTexture texture = new DynamicTexture(id::toString, image) {{
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }};
        Minecraft.getInstance().getTextureManager().register(id, texture);
        entry.texture = id;
    }

    private static void evict() {
        Iterator<Entry> it = CACHE.values().iterator();
        // Removes from the least recently used end until at most 12 remain, releasing any texture
        // already uploaded.
        while (CACHE.size() > MAX_TEXTURES && it.hasNext()) {
            Entry old = it.next();
            it.remove();
            if (old.texture != null) {
                Minecraft.getInstance().getTextureManager().release(old.texture);
            }
        }
    }
}
