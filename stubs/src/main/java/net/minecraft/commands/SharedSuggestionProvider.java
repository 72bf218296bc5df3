// Stand-in for Minecraft: suggests the candidates that start with what was typed.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    java.util.Collection<String> getOnlinePlayerNames();

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String c : candidates) {
            // Only prefixes match here, whereas Minecraft also matches after an underscore, so
            // typing sword finds diamond_sword.
            if (c.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(c);
        }
        return builder.buildFuture();
    }
}
