// Stand-in for Brigadier: a fixed word of a command (e.g. "tellarix", "settings").
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Matches its word exactly (case-sensitive), followed by a space or the end of the input. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        String remaining = reader.getRemaining();
        if (remaining.startsWith(literal)
                && (remaining.length() == literal.length() || remaining.charAt(literal.length()) == ' ')) {
            // Unlike Brigadier, a match is not recorded as a node with its range in the context.
            reader.setCursor(reader.getCursor() + literal.length());
            return;
        }
        throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal))
            .createWithContext(reader);
    }

    /** Suggests the word when it starts with what is typed (ignoring case). */
    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
            return builder.suggest(literal).buildFuture();
        }
        return Suggestions.empty();
    }
}
