// Stand-in for Brigadier: a plain-string Message, used for the parser's own error texts.
package com.mojang.brigadier;

/** A {@link Message} holding a fixed string. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
