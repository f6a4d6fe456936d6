/*
 * Registers a Brigadier command tree under "jukeboxmuse", plus a "muse" alias redirected to it,
 * with status, skip, clear and per-platform debug subcommands. Every executor passes through run,
 * which looks up the current MusicService and hands it to a lambda. clear and debug are gated by
 * the isGameMaster requirement.
 */
package top.telrilio.jukeboxmuse.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import top.telrilio.jukeboxmuse.common.Platform;

/**
 * /jukeboxmuse（别名 /muse）：
 *   - status / skip 全员可用；clear 与 debug 搜索仅管理员可用
 *   - debug &lt;平台&gt; &lt;关键词&gt; 走指定平台搜索
 */
public final class MuseCommands {
    private MuseCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The debug branch is built first so each platform literal can be added in a loop before
        // it is attached to the root.
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.literal("debug")
                .requires(src -> MusicService.isGameMaster(src));
        for (Platform p : Platform.values()) {
            // Each Platform value gets its own literal named by its id; greedyString consumes the
            // rest of the input, spaces included, so keyword must stay the last argument.
            debug.then(Commands.literal(p.id())
                    .then(Commands.argument("keyword", StringArgumentType.greedyString())
                            .executes(ctx -> run(ctx, s -> s.debugSearch(ctx.getSource(), p,
                                    StringArgumentType.getString(ctx, "keyword"))))));
        }

        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.literal("jukeboxmuse")
                        .then(Commands.literal("status")
                                .executes(ctx -> run(ctx, s -> {
                                    String line = s.statusLine();
                                    ctx.getSource().sendSuccess(() -> Component.literal("[点歌] " + line), false);
                                })))
                        .then(Commands.literal("skip")
                                .executes(ctx -> run(ctx, s -> s.skip(ctx.getSource()))))
                        // clear：elevated
                        .then(Commands.literal("clear")
                                .requires(src -> MusicService.isGameMaster(src))
                                .executes(ctx -> run(ctx, s -> s.clear(ctx.getSource()))))
                        .then(debug)
        );

        // Redirecting to root makes "/muse skip" parse exactly like "/jukeboxmuse skip",
        // requirements included.
        dispatcher.register(Commands.literal("muse").redirect(root));
    }

    /** 取服务并执行；服务未启动时返回失败提示。 */
    private static int run(CommandContext<CommandSourceStack> ctx, Action action) {
        MusicService s = MusicService.get();
        // A null service gives result 0, so the command reports failure instead of throwing.
        if (s == null) {
            ctx.getSource().sendFailure(Component.literal("点歌服务未启动"));
            return 0;
        }
        // Exceptions from the action are not caught here; any normal return yields 1.
        action.run(s);
        return 1;
    }

    @FunctionalInterface
    private interface Action {
        void run(MusicService s);
    }
}
