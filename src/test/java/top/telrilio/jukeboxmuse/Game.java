package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.host.Host;
import standin.host.Log;
import top.telrilio.jukeboxmuse.client.ClientState;
import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.platform.LoaderServices;

/** The host example with the mod loaded, as a player starts it; one game per test class (each runs in its own JVM). */
public final class Game {
    public static Host host;
    public static Path dir;

    private Game() {
    }

    public static Host start(String loader, boolean dedicated) throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("game");
        }
        host = Host.start(loader, dedicated, dir);
        return host;
    }

    public static void stop() {
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    public static String run(String line) {
        return host.run(line);
    }

    /** The first line a player saw (chat, feedback, action bar) that holds the text. */
    public static String saw(String text) {
        return Log.waitFor(line -> line.contains(text), 20_000);
    }

    public static long count(String text) {
        return Log.lines().stream().filter(line -> line.contains(text)).count();
    }

    public static <T> T client(Supplier<T> task) {
        return on(host.client()::execute, task);
    }

    public static <T> T server(Supplier<T> task) {
        return on(host.server(), task);
    }

    private static <T> T on(Executor thread, Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        thread.execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the condition, checked on the client thread, holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!client(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met; log:\n" + String.join("\n", Log.lines()));
            }
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a payload from the local player's client, as the screen does. */
    public static void send(MusePayloads.Payload payload) {
        client(() -> {
            LoaderServices.get().sendToServer(payload);
            return null;
        });
    }

    /** Signs the server in as a manager does: a QR code, then the phone scans and confirms it. */
    public static void signIn(LoginMethod method) {
        send(new MusePayloads.LoginStartC2S(method));
        until(() -> !ClientState.account(method.platform()).qrContent().isEmpty());
        run("phone " + method.name().toLowerCase() + " scan");
        run("phone " + method.name().toLowerCase() + " confirm");
        until(() -> ClientState.loggedIn(method.platform()));
    }

    /** The first result of a search, as the server sends it to the local player. */
    public static Song find(Platform platform, String keyword) {
        send(new MusePayloads.SearchC2S(platform, keyword, 1));
        until(() -> ClientState.searchKeyword.equals(keyword) && !ClientState.searchResults.isEmpty());
        return client(() -> ClientState.searchResults.get(0));
    }

    /** The `screen` listing: the open screen, its widgets and the texts of the last frame. */
    public static String screen() {
        return run("screen");
    }
}
