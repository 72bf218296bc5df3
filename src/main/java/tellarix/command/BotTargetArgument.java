package tellarix.command;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;

/**
 * Brigadier argument type for commands that act on bot(s) or players.
 *
 * <p>Accepted forms:
 * <ul>
 *   <li><b>{@code @b}</b> / {@code @b[...]} — every mod bot; any filters are consumed and ignored.</li>
 *   <li>Any other {@code @} selector — parsed by a vanilla {@link EntitySelectorParser}; {@code @a}
 *       matches real players only.</li>
 *   <li>A bare name — a tracked bot of that name, otherwise an online player of that name.</li>
 * </ul>
 * Also provides cursor-based completions (the parser's filter suggestions when typing a selector,
 * {@code @b} plus bot and player names otherwise).
 */
public final class BotTargetArgument implements ArgumentType<BotTargetArgument.Target> {

    /**
     * The type holds no state, so a fresh instance per call behaves the same as a shared one.
     */
    public static BotTargetArgument target() { return new BotTargetArgument(); }

    /** Suggestion provider for multi-target args — delegates to this type's own cursor-aware suggestions. */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST =
        (ctx, builder) -> target().listSuggestions(ctx, builder);

    /** A parsed target argument. */
    public sealed interface Target permits AllBots, Selector, Named {}
    /** {@code @b} / {@code @b[...]} — every bot; filters are ignored. */
    public record AllBots() implements Target {}
    /** {@code @a[...]} / {@code @e[...]} etc. — resolved via the vanilla selector parser. */
    public record Selector(EntitySelector selector, char type) implements Target {}
    /** A bare player/bot name. */
    public record Named(String name) implements Target {}

    @Override
    public Target parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            // Looks one character past '@' without moving the cursor. A lone "@" at the end of
            // input yields '\0' and falls through to the vanilla parser.
            int after = reader.getCursor() + 1;
            char sel = (after < reader.getString().length()) ? reader.getString().charAt(after) : '\0';
            if (sel == 'b' || sel == 'B') {
                // Consumes '@' and the letter. Both "@b" and "@B" are accepted.
                reader.skip(); reader.skip();                               // consume "@b"
                // Optional filters are consumed and ignored.
                if (reader.canRead() && reader.peek() == '[') skipBalancedBrackets(reader);
                return new AllBots();
            }
            // The cursor is still on '@', so the vanilla parser reads the whole selector, filters
            // included.
            EntitySelector parsed = new EntitySelectorParser(reader, true).parse();
            // Keep the selector letter so resolve can exclude bots from @a.
            return new Selector(parsed, Character.toLowerCase(sel));
        }
        // A bare name is read as a Brigadier string, so it may be quoted. Unquoted, it stops at
        // the first character not allowed in unquoted strings.
        return new Named(reader.readString());
    }

    /** Consumes a balanced {@code [...]} run (handles nested brackets inside filter values), leaving the cursor after {@code ]}. */
    private static void skipBalancedBrackets(StringReader reader) throws CommandSyntaxException {
        // The first character read is '[', which makes depth 1. The loop ends at the matching ']'
        // or at the end of input; an unclosed list is consumed to the end without an error.
        int depth = 0;
        do {
            char c = reader.read();
            if (c == '[') depth++;
            else if (c == ']') depth--;
        } while (depth > 0 && reader.canRead());
    }

    // Gate for @-selectors; currently every source may use them.
    private static boolean selectorsAllowed(CommandSourceStack source) {
        return true;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Sources that are not SharedSuggestionProvider get no suggestions.
        if (context.getSource() instanceof SharedSuggestionProvider ssp) {
            StringReader reader = new StringReader(builder.getInput());
            // Parsing starts where this argument begins, so the parser's suggestion state matches
            // the text typed so far.
            reader.setCursor(builder.getStart());
            EntitySelectorParser parser = new EntitySelectorParser(reader, true);
            // The parser keeps the suggestion state it had reached before the error, which
            // fillSuggestions uses below.
            try { parser.parse(); } catch (CommandSyntaxException ignored) { /* partial selector while typing */ }
            // Typing a selector → its real filter/type completions (x=…, distance=…, type=…); otherwise
            // "@b" plus bot and player names.
            return parser.fillSuggestions(builder, b -> {
                b.suggest("@b");
                // Only the fallback callback suggests names; SharedSuggestionProvider.suggest
                // keeps only those matching the typed prefix.
                List<String> names = new ArrayList<>(BotManager.getBotNames());
                names.addAll(ssp.getOnlinePlayerNames());
                SharedSuggestionProvider.suggest(names, b);
            });
        }
        return Suggestions.empty();
    }

    /** Resolves a target to the matching players. @-selectors are gated by {@link #selectorsAllowed}. */
    public static List<ServerPlayer> resolve(CommandSourceStack source, Target t) {
        MinecraftServer server = source.getServer();
        List<ServerPlayer> out = new ArrayList<>();
        if (t instanceof AllBots || t instanceof Selector) {
            // A disallowed selector yields an empty list here with no message; callers that want a
            // message check the gate themselves.
            if (!selectorsAllowed(source)) return out;
        }
        if (t instanceof AllBots) {
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                // Only mod bots (tellarix tag), and never the active practice duel bot.
                if (p instanceof BotPlayer && McCompat.tags(p).contains("tellarix")
                        && !BotManager.isPracticeBot(p.getGameProfile().name()))
                    out.add(p);
        } else if (t instanceof Selector s) {
            try {
                // findPlayers can throw CommandSyntaxException; it is caught below.
                for (ServerPlayer p : s.selector().findPlayers(source)) {
                    // @a targets real players only; any other selector type still matches bots.
                    if (s.type() == 'a' && p instanceof BotPlayer) continue;
                    out.add(p);
                }
            } catch (CommandSyntaxException e) {
                // The lookup's own reason is shown; the selector then matches no one.
                source.sendFailure(Component.literal("[TellaRix] " + e.getMessage()));
            }
        } else if (t instanceof Named n) {
            // A tracked bot wins over an online player with the same name.
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, n.name());
            if (bot != null) out.add(bot);
            else { ServerPlayer pl = server.getPlayerList().getPlayerByName(n.name()); if (pl != null) out.add(pl); }
        }
        return out;
    }

    /** The argument named {@code name} on {@code ctx}, as a Target. */
    public static Target get(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Target.class);
    }

    /**
     * Resolves the argument written at {@code argName} and calls {@code action} once per matching
     * player, with that player's name. Returns the number acted on; sends a failure message and
     * returns 0 when nothing matched.
     */
    public static int runForEach(CommandContext<CommandSourceStack> ctx, String argName,
                                 Consumer<String> action) {
        CommandSourceStack src = ctx.getSource();
        Target t = get(ctx, argName);
        // Checked before resolve so the reply names the selector rule instead of the generic "No
        // targets matched."
        if ((t instanceof AllBots || t instanceof Selector) && !selectorsAllowed(src)) {
            src.sendFailure(Component.literal(
                "[TellaRix] §c@-selectors (@b, @a, …) only work from a command block§r — type a bot name in chat."));
            return 0;
        }
        List<ServerPlayer> targets = resolve(src, t);
        if (targets.isEmpty()) {
            src.sendFailure(Component.literal("[TellaRix] No targets matched."));
            return 0;
        }
        // Receives names, not players, taken from the list resolved once up front.
        for (ServerPlayer p : targets) action.accept(p.getName().getString());
        return targets.size();
    }

    /** Name of the first player matched, or null if none — for spots that take exactly one bot. */
    public static String firstName(CommandSourceStack source, Target t) {
        // "First" follows resolve's order: player list order for @b, the selector's own order for
        // other selectors.
        List<ServerPlayer> r = resolve(source, t);
        return r.isEmpty() ? null : r.get(0).getName().getString();
    }

    /**
     * Names the argument matches, gated like {@link #runForEach}: a disallowed @-selector gets a
     * failure message and {@code null} (distinct from an empty list), so callers can bail without
     * double-messaging the player.
     */
    public static List<String> resolveNamesGated(CommandContext<CommandSourceStack> ctx, String argName) {
        CommandSourceStack src = ctx.getSource();
        Target t = get(ctx, argName);
        if ((t instanceof AllBots || t instanceof Selector) && !selectorsAllowed(src)) {
            src.sendFailure(Component.literal(
                "[TellaRix] §c@-selectors (@b, @a, …) only work from a command block§r — use a bot name in chat."));
            return null;
        }
        List<String> names = new ArrayList<>();
        // Unlike runForEach, an empty match sends no message; the empty list is left to the
        // caller.
        for (ServerPlayer p : resolve(src, t)) names.add(p.getName().getString());
        return names;
    }
}
