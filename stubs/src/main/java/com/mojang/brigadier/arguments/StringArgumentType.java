// Stand-in for Brigadier: string arguments: one word, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** A string argument in one of two forms. */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Letters, digits and {@code _ - . +}, up to the next other character. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** Everything to the end of the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        if (!greedy) return reader.readUnquotedString();
        String text = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return text;
    }
}
