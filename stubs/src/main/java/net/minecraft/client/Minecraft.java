// Stand-in for Minecraft 26.3's Minecraft (the client): the sound engine's OpenAL device and context, and the client
// thread ("Render thread") that ticks 20 times a second: queued tasks, the GUI tick, the end-of-tick hooks the
// loaders add, then a frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Gui gui;
    public final Font font = new Font();
    public final Options options = new Options();
    public volatile LocalPlayer player;
    public volatile ClientPacketListener connection;
    /** Run at the end of each client tick (Fabric END_CLIENT_TICK, NeoForge ClientTickEvent.Post). */
    public final List<Runnable> endTickHooks = new CopyOnWriteArrayList<>();
    /** Drawn after the vanilla HUD every frame (Fabric HudElementRegistry, NeoForge RenderGuiEvent.Post). */
    public final List<Consumer<GuiGraphicsExtractor>> hudLayers = new CopyOnWriteArrayList<>();

    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::run, "Render thread");
    private volatile boolean running = true;
    private long device, context;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() { return instance; }

    public static synchronized Minecraft start(File gameDirectory) {
        Minecraft mc = new Minecraft(gameDirectory);
        mc.openSoundEngine();
        instance = mc;
        mc.thread.setDaemon(true);
        mc.thread.start();
        return mc;
    }

    /**
     * The OpenAL device and context, current for the whole process, so any thread can call AL10 (as with the game's
     * sound engine). LWJGL loads OpenAL itself when ALC is first used.
     */
    private void openSoundEngine() {
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0) {
            throw new IllegalStateException("Cannot open the OpenAL device");
        }
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    /** Ends the client thread and closes the sound engine (OpenAL stays loaded for a later start). */
    public synchronized void stop() {
        running = false;
        if (Thread.currentThread() != thread) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (context != 0) {
            ALC10.alcMakeContextCurrent(0);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
            context = device = 0;
        }
        if (instance == this) {
            instance = null;
        }
    }

    public void execute(Runnable task) { tasks.add(task); }
    public ClientPacketListener getConnection() { return connection; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            // Only the tasks queued before this tick: one queued meanwhile waits for the next, after a frame.
            for (int n = tasks.size(); n > 0; n--) {
                safely(tasks.poll());
            }
            safely(gui::tick);
            endTickHooks.forEach(this::safely);
            safely(gui::render);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                next = System.nanoTime(); // fell behind: no catching up
            }
        }
    }

    /** An error in one task is printed and the thread goes on (the game would crash). */
    private void safely(Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            System.err.println("Exception on the client thread:");
            e.printStackTrace();
        }
    }
}
