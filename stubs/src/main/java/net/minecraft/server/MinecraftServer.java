// Stand-in for Minecraft 26.3's MinecraftServer: the server thread ticking 20 times a second, running queued tasks
// and then the end-of-tick hooks (the loaders' server tick events); its players and commands.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer implements Executor {
    /** Run on the server thread at the end of each tick; the host adds the loader's tick event here. */
    public final List<Runnable> endTickHooks = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final String singleplayerOwner;
    private volatile boolean running;
    private Thread thread;

    /** singleplayerOwner: the owner's name on an integrated server, null on a dedicated one. */
    public MinecraftServer(String singleplayerOwner) {
        this.singleplayerOwner = singleplayerOwner;
    }

    public synchronized void start() {
        running = true;
        thread = new Thread(this::runServer, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void runServer() {
        long next = System.nanoTime();
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                guarded(task);
            }
            endTickHooks.forEach(MinecraftServer::guarded);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else if (wait < -1_000_000_000L) {
                next = System.nanoTime(); // over a second behind: skip the ticks instead of catching up
            }
        }
    }

    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LogUtils.getLogger().error("Exception on the server thread", t);
        }
    }

    /** Ends the server thread once the tick in progress is over. */
    public void stop() {
        running = false;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerOwner != null && singleplayerOwner.equals(player.name());
    }
}
