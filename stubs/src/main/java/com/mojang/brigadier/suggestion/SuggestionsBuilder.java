// Stand-in for Brigadier: collects completions for the word that starts at a given place of the input.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Collects completions for the text from {@link #getStart()} to the end of the input. Callers filter
 * by {@link #getRemaining()} themselves; {@link #build()} drops duplicates and sorts ignoring case.
 */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final Map<String, Suggestion> result = new LinkedHashMap<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    /** The part of the input being completed. */
    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase(Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text) {
        // Unlike Brigadier, a text equal to the typed remainder is still added.
        result.putIfAbsent(text, new Suggestion(text));
        return this;
    }

    public Suggestions build() {
        List<Suggestion> list = new ArrayList<>(result.values());
        list.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(List.copyOf(list));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
