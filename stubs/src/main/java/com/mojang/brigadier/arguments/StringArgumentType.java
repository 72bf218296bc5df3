// Stand-in for Brigadier: string arguments: one word, a word or quoted phrase, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument in one of three forms. */
public class StringArgumentType implements ArgumentType<String> {
    private static final int WORD = 0;
    private static final int QUOTABLE = 1;
    private static final int GREEDY = 2;

    private final int kind;

    private StringArgumentType(int kind) {
        this.kind = kind;
    }

    /** Letters, digits and {@code _ - . +}, up to the next other character. */
    public static StringArgumentType word() {
        return new StringArgumentType(WORD);
    }

    /** A word, or a phrase in double or single quotes. */
    public static StringArgumentType string() {
        return new StringArgumentType(QUOTABLE);
    }

    /** Everything to the end of the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == GREEDY) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        if (kind == WORD) return reader.readUnquotedString();
        return reader.readString();
    }
}
