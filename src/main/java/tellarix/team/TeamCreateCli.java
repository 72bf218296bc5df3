/*
 * Handlers and tab-completion providers for the team roster commands. Each handler checks its
 * input, changes the roster through TeamManager, saves it with SettingsPersistence, and reports
 * back to the command source. Handlers return 1 on success and 0 after sending a failure message.
 * Bot and player names are matched ignoring case, and existing entries keep their stored spelling.
 */
package tellarix.team;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.SettingsPersistence;
import tellarix.bot.BotManager;
import tellarix.gui.PlayerMenuHelper;

/**
 * /tellarix teamcreate - named roster of bots + human players.
 */
public final class TeamCreateCli {

	private TeamCreateCli() {}

	/**
	 * Copies the bot names before sorting, so BotManager's collection is never reordered.
	 */
	public static CompletableFuture<Suggestions> suggestBots(CommandSourceStack source, SuggestionsBuilder builder) {
		List<String> names = new ArrayList<>(BotManager.getBotNames());
		names.sort(String::compareToIgnoreCase);
		return SharedSuggestionProvider.suggest(names, builder);
	}

	/**
	 * Only real, non-spectator players are offered, so bots and spectators never appear as
	 * suggestions.
	 */
	public static CompletableFuture<Suggestions> suggestOnlineHumans(CommandSourceStack source, SuggestionsBuilder builder) {
		MinecraftServer server = source.getServer();
		List<String> names = new ArrayList<>();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (PlayerMenuHelper.isRealPlayer(p) && !p.isSpectator()) {
				names.add(p.getName().getString());
			}
		}
		names.sort(String::compareToIgnoreCase);
		return SharedSuggestionProvider.suggest(names, builder);
	}

	public static int show(CommandSourceStack source, String teamName) {
		// getOrCreate runs before get, so asking to show a new name gives an empty roster instead
		// of a failure; the null check covers a get that still finds nothing.
		TeamManager.getOrCreate(teamName);
		TeamManager.BotTeam t = TeamManager.get(teamName);
		if (t == null) {
			return 0;
		}
		// An empty list shows a grey "(none)"; otherwise names are joined with grey commas and
		// white names.
		String bots = t.getBotNames().isEmpty()
				? "§8(none)"
				: "§f" + String.join("§7, §f", t.getBotNames());
		String players = t.getPlayerNames().isEmpty()
				? "§8(none)"
				: "§f" + String.join("§7, §f", t.getPlayerNames());
		source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + teamName + "§r roster:"), false);
		source.sendSuccess(() -> Component.literal("  bots = " + bots), false);
		source.sendSuccess(() -> Component.literal("  players = " + players), false);
		source.sendSuccess(() -> Component.literal("§8Use §e/tellarix teamcreate " + teamName + " addbot/removebot/addplayer/removeplayer§8."), false);
		return 1;
	}

	public static int addBot(CommandSourceStack source, String teamName, String botName) {
		// The bot must be either a current bot name, ignoring case, or a name BotManager still
		// tracks.
		if (!isKnownBot(botName)) {
			source.sendFailure(Component.literal("[TellaRix] No bot named '§e" + botName + "§r'. Spawn it first with §e/tellarix spawn§r."));
			return 0;
		}
		TeamManager.BotTeam team = TeamManager.getOrCreate(teamName);
		// Works on a LinkedHashSet copy, which keeps member order and leaves the team's own set
		// untouched until setTeamBots replaces it.
		Set<String> bots = new LinkedHashSet<>(team.getBotNames());
		if (containsIgnoreCase(bots, botName)) {
			source.sendFailure(Component.literal("[TellaRix] §e" + botName + "§r is already on team §e" + teamName + "§r."));
			return 0;
		}
		// The stored name takes a current bot's spelling: "alice" typed for bot "Alice" stores
		// "Alice". A tracked-only name is stored as typed, minus outer whitespace.
		bots.add(resolveBotName(botName));
		TeamManager.setTeamBots(teamName, bots);
		// Once the bot is on the team, BotManager drops its follow target.
		BotManager.clearFollowTarget(resolveBotName(botName));
		// Every successful change is saved right away, before the confirmation is sent.
		persist(source);
		source.sendSuccess(() -> Component.literal("[TellaRix] Added bot §e" + botName + "§r to team §e" + teamName + "§r."), false);
		return 1;
	}

	public static int removeBot(CommandSourceStack source, String teamName, String botName) {
		TeamManager.BotTeam team = TeamManager.get(teamName);
		if (team == null) {
			source.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
			return 0;
		}
		Set<String> bots = new LinkedHashSet<>(team.getBotNames());
		// Removes the stored spelling found by the case-insensitive search, since Set.remove would
		// need the exact string.
		String existing = findIgnoreCase(bots, botName);
		if (existing == null) {
			source.sendFailure(Component.literal("[TellaRix] §e" + botName + "§r is not on team §e" + teamName + "§r."));
			return 0;
		}
		bots.remove(existing);
		TeamManager.setTeamBots(teamName, bots);
		persist(source);
		source.sendSuccess(() -> Component.literal("[TellaRix] Removed bot §e" + existing + "§r from team §e" + teamName + "§r."), false);
		return 1;
	}

	public static int addPlayer(CommandSourceStack source, String teamName, String playerName) {
		if (playerName == null || playerName.isBlank()) {
			source.sendFailure(Component.literal("[TellaRix] Player name cannot be empty."));
			return 0;
		}
		// A player may sit on one team only; the same team under different capitalization is let
		// through.
		TeamManager.BotTeam other = TeamManager.getTeamForMember(playerName);
		if (other != null && !other.getName().equalsIgnoreCase(teamName)) {
			source.sendFailure(Component.literal("[TellaRix] §e" + playerName + "§r is on team §e" + other.getName()
					+ "§r. Remove them there first, or use §e/tellarix teamleave§r."));
			return 0;
		}
		ServerPlayer live = BotManager.resolveNonBotPlayerByName(source.getServer(), playerName);
		// An online non-bot player is stored under their exact in-game name; anyone else is stored
		// as typed, with outer whitespace stripped.
		String resolved = live != null ? live.getName().getString() : playerName.strip();
		TeamManager.addPlayerToTeam(teamName, resolved);
		persist(source);
		source.sendSuccess(() -> Component.literal("[TellaRix] Added player §e" + resolved + "§r to team §e" + teamName + "§r."), false);
		return 1;
	}

	public static int removePlayer(CommandSourceStack source, String teamName, String playerName) {
		TeamManager.BotTeam team = TeamManager.get(teamName);
		if (team == null) {
			source.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
			return 0;
		}
		String existing = findIgnoreCase(team.getPlayerNames(), playerName);
		if (existing == null) {
			source.sendFailure(Component.literal("[TellaRix] §e" + playerName + "§r is not on team §e" + teamName + "§r."));
			return 0;
		}
		TeamManager.removePlayerFromTeam(teamName, existing);
		persist(source);
		source.sendSuccess(() -> Component.literal("[TellaRix] Removed player §e" + existing + "§r from team §e" + teamName + "§r."), false);
		return 1;
	}

	public static int clearBots(CommandSourceStack source, String teamName) {
		// Clearing creates the team if needed and always reports success, even when it was already
		// empty.
		TeamManager.getOrCreate(teamName);
		TeamManager.setTeamBots(teamName, List.of());
		persist(source);
		source.sendSuccess(() -> Component.literal("[TellaRix] Cleared all bots from team §e" + teamName + "§r."), false);
		return 1;
	}

	public static int clearPlayers(CommandSourceStack source, String teamName) {
		TeamManager.getOrCreate(teamName);
		TeamManager.setTeamPlayers(teamName, List.of());
		persist(source);
		source.sendSuccess(() -> Component.literal("[TellaRix] Cleared all players from team §e" + teamName + "§r."), false);
		return 1;
	}

	/**
	 * Both lists are emptied before a single save.
	 */
	public static int clearRoster(CommandSourceStack source, String teamName) {
		TeamManager.getOrCreate(teamName);
		TeamManager.setTeamBots(teamName, List.of());
		TeamManager.setTeamPlayers(teamName, List.of());
		persist(source);
		source.sendSuccess(() -> Component.literal("[TellaRix] Cleared full roster for team §e" + teamName + "§r."), false);
		return 1;
	}

	private static void persist(CommandSourceStack source) {
		SettingsPersistence.save(source.getServer());
	}

	private static boolean isKnownBot(String name) {
		// Current names are compared ignoring case; the tracked-name check gets the raw input.
		return BotManager.getBotNames().stream().anyMatch(n -> n.equalsIgnoreCase(name))
				|| BotManager.isTrackedBotName(name);
	}

	/**
	 * Returns the first current bot name that matches ignoring case; otherwise it returns the
	 * stripped input.
	 */
	private static String resolveBotName(String name) {
		for (String n : BotManager.getBotNames()) {
			if (n.equalsIgnoreCase(name)) {
				return n;
			}
		}
		return name.strip();
	}

	private static boolean containsIgnoreCase(Set<String> set, String query) {
		return findIgnoreCase(set, query) != null;
	}

	/**
	 * A null query finds nothing. Null entries are skipped, and the first match in iteration order
	 * is returned with its stored spelling.
	 */
	private static String findIgnoreCase(Set<String> set, String query) {
		if (query == null) {
			return null;
		}
		for (String s : set) {
			if (s != null && s.equalsIgnoreCase(query)) {
				return s;
			}
		}
		return null;
	}
}
