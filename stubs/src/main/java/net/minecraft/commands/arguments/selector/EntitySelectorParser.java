// Stand-in for Minecraft: reads an @p/@a/@r/@s/@e selector (filters in [...] are refused).
package net.minecraft.commands.arguments.selector;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class EntitySelectorParser {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));
    private static final SimpleCommandExceptionType FILTERS = new SimpleCommandExceptionType(new LiteralMessage("Selector filters [...] are not supported"));
    private static final String TYPES = "parse";

    private final StringReader reader;
    private boolean complete;

    /**
     * allowSelectors is ignored here, while in Minecraft a false value makes an @ selector an
     * error.
     */
    public EntitySelectorParser(StringReader reader, boolean allowSelectors) {
        this.reader = reader;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        // Plain player names and UUIDs are refused here, though Minecraft's parser accepts them.
        if (!reader.canRead() || reader.peek() != '@') throw UNKNOWN.createWithContext(reader);
        reader.skip();
        if (!reader.canRead() || TYPES.indexOf(reader.peek()) < 0) throw UNKNOWN.createWithContext(reader);
        char type = reader.read();
        if (reader.canRead() && reader.peek() == '[') throw FILTERS.createWithContext(reader);
        complete = true;
        return new EntitySelector(type);
    }

    /** While a selector is being typed its kinds are suggested; otherwise the fallback suggests. */
    public CompletableFuture<Suggestions> fillSuggestions(SuggestionsBuilder builder, Consumer<SuggestionsBuilder> fallback) {
        String typed = builder.getRemaining();
        if (typed.startsWith("@") && !complete) {
            for (char c : TYPES.toCharArray()) if (("@" + c).startsWith(typed)) builder.suggest("@" + c);
        } else {
            fallback.accept(builder);
        }
        return builder.buildFuture();
    }
}
