// Stand-in for Brigadier: holds the command tree and parses, runs and completes command lines against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The command tree of one kind of source. Parsing walks down from the root, one space-separated
 * token per node: where the next word is exactly a child literal only that literal is tried,
 * otherwise every argument child is tried on its own copy of the reader and context, and the
 * branch that reads furthest (fully read first, then without errors) wins.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
        new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
        new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
        new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a top-level command (merged into one already registered under the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs the command the parse ended on and returns its result.
     *
     * @throws CommandSyntaxException when input was left unread (the single error met there, else
     *     "Unknown or incomplete command" if nothing was read, else "Incorrect argument for command"),
     *     when the last node has no command ("Unknown or incomplete command"), or from the command
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContextBuilder<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (context.getNodes().isEmpty()) throw UNKNOWN_COMMAND.createWithContext(reader);
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        if (context.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return context.getCommand().run(context.build());
    }

    /** Parses the whole line for the source; never throws, errors are kept in the result. */
    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        int start = original.getCursor();
        for (CommandNode<S> child : relevantNodes(node, original)) {
            CommandContextBuilder<S> branch = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, branch);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            branch.withNode(child, start, reader.getCursor()).withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, branch);
            } else {
                result = new ParseResults<>(branch, reader, Map.of());
            }
            if (best == null || isBetter(result, best)) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    /** The literal child named by the next word, or else all argument children. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) arguments.add(child);
        }
        return arguments;
    }

    private boolean isBetter(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead();
        boolean bDone = !b.getReader().canRead();
        if (aDone != bDone) return aDone;
        boolean aClean = a.getExceptions().isEmpty();
        boolean bClean = b.getExceptions().isEmpty();
        if (aClean != bClean) return aClean;
        // When both are fully read and both clean, this stub picks the branch whose cursor is
        // further along; Brigadier treats them as equal and keeps the earlier child.
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    /**
     * Completions for the end of the parsed line: the token being typed is the last parsed node
     * that reaches the end of the input (or, after a space, a new one); every child of the
     * node before it offers its completions for the text from the token's start.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContextBuilder<S> context = parse.getContext();
        String input = parse.getReader().getString();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> parsed : context.getNodes()) {
            if (parsed.getEnd() >= input.length()) {
                start = parsed.getStart();
                break;
            }
            parent = parsed.getNode();
            start = parsed.getEnd() + 1;
        }
        int from = Math.min(start, input.length());
        CommandContext<S> built = context.build();
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                futures.add(child.listSuggestions(built, new SuggestionsBuilder(input, from)));
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot suggest here adds nothing
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).handle((done, failure) -> {
            SuggestionsBuilder merged = new SuggestionsBuilder(input, from);
            for (CompletableFuture<Suggestions> future : futures) {
                if (future.isCompletedExceptionally()) continue;
                // Only each suggestion's text is carried over; Brigadier's merge keeps the whole
                // suggestion, tooltip included.
                for (Suggestion suggestion : future.join().getList()) merged.suggest(suggestion.getText());
            }
            return merged.build();
        });
    }
}
