// Stand-in for Brigadier: one completion text.
package com.mojang.brigadier.suggestion;

/** A text that would replace the word being typed. */
public class Suggestion {
    private final String text;

    Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
