// Stand-in for brigadier's CommandDispatcher: a command tree that parses input (literals, arguments, `requires`
// checked for the source, redirects) and runs the command of the node the input ends on.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole input (no leading slash) and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> end = parse(root, new StringReader(input), source, arguments);
        if (end == null || end.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    // Returns the node the input ends on, or null when no usable branch takes all of it.
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                return null;
            }
            reader.skip();
        }
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        int start = reader.getCursor();
        for (CommandNode<S> child : from.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                if (!child.parse(reader, parsed)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                continue;
            }
            CommandNode<S> end = parse(child, reader, source, parsed);
            if (end != null) {
                arguments.putAll(parsed);
                return end;
            }
        }
        return null;
    }
}
