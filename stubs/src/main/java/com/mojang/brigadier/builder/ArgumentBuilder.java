// Stand-in for Brigadier: the shared part of the fluent builders that make command-tree nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;

/** Collects a node's children and command; {@link #build()} makes the node. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /** Holds the children (a root merges children of the same name). */
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;

    protected abstract T getThis();

    /** Adds the built node of {@code argument} as a child. */
    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.addChild(argument.build());
        return getThis();
    }

    /** What runs when the input ends on this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    Collection<CommandNode<S>> getArguments() {
        return arguments.getChildren();
    }

    Command<S> getCommand() {
        return command;
    }

    public abstract CommandNode<S> build();
}
