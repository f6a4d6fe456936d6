// Stand-in for brigadier's ArgumentBuilder: children, requirement, command and redirect of a node being built.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private CommandNode<S> target;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        if (target != null) {
            throw new IllegalStateException("Cannot add children to a redirected node");
        }
        arguments.add(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /**
     * Unlike brigadier, it takes no redirect modifier, and there is no fork or forward.
     */
    public T redirect(CommandNode<S> target) {
        if (!arguments.isEmpty()) {
            throw new IllegalStateException("Cannot redirect a node with children");
        }
        this.target = target;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public CommandNode<S> getRedirect() {
        return target;
    }

    protected <N extends CommandNode<S>> N withChildren(N node) {
        arguments.forEach(node::addChild);
        return node;
    }

    public abstract CommandNode<S> build();
}
