// Stand-in for Brigadier: the error of a command that could not be parsed or run, with its position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command error at a place of the input; {@link #getMessage()} reads
 * {@code "<message> at position <n>: <up to 10 chars before it><--[HERE]"}.
 */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        // Null input throws; Brigadier then returns the bare message.
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 10), at);
        return message.getString() + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
