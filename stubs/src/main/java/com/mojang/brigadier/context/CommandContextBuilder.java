// Stand-in for Brigadier: the context being gathered while the parser walks down the command tree.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the path of accepted nodes, the argument values and the command of the last node.
 * The parser copies it before trying each branch, so a failed branch leaves no trace.
 */
public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public S getSource() {
        return source;
    }

    /** The command of the last accepted node, or null when it has none. */
    public Command<S> getCommand() {
        return command;
    }

    /** The accepted nodes, root's child first. */
    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
        nodes.add(new ParsedCommandNode<>(node, start, end));
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    /** The context handed to commands and suggestion providers. */
    public CommandContext<S> build() {
        // Unlike Brigadier, the context carries only the source and arguments, not the input,
        // nodes or command.
        return new CommandContext<>(source, new LinkedHashMap<>(arguments));
    }
}
