/*
 * Implements the `/tellarix teamtargets` subcommands for viewing and editing a team's targeting:
 * mode, revenge flag, player targets and target teams, plus tab-completion providers for their
 * arguments. Each editing command starts with `requireTeam`, validates its argument, copies the
 * current set into a `LinkedHashSet` so insertion order survives, writes it back through a
 * `TeamManager` setter and then calls `persist` so the change is saved before the chat reply.
 * Commands return 1 on success and 0 after sending a failure message. Mode text goes through
 * `normalize`, so spellings differing only in case, hyphens or underscores are accepted.
 */
package tellarix.team;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.SettingsPersistence;

/** Slash command helpers for /tellarix teamtargets. */
public final class TeamTargetsCli {
    private TeamTargetsCli() {
    }

    /**
     * These four words match the primary keywords in `parseMode` and the labels from `modeLabel`,
     * so a suggested value always parses.
     */
    public static final String[] MODE_SUGGESTIONS = {"none", "all", "specific", "teams"};

    public static CompletableFuture<Suggestions> suggestModes(
            CommandSourceStack source,
            SuggestionsBuilder builder
    ) {
        return SharedSuggestionProvider.suggest(MODE_SUGGESTIONS, builder);
    }

    public static CompletableFuture<Suggestions> suggestOtherTeams(
            CommandSourceStack source,
            SuggestionsBuilder builder,
            String selfTeam
    ) {
        // Excludes the team itself case-insensitively, matching the self-target check in
        // `addTargetTeam`.
        List<String> names = TeamManager.teamNames().stream()
                .filter(n -> !n.equalsIgnoreCase(selfTeam))
                .sorted()
                .toList();
        return SharedSuggestionProvider.suggest(names, builder);
    }

    public static CompletableFuture<Suggestions> suggestAttackablePlayers(
            CommandSourceStack source,
            SuggestionsBuilder builder,
            String teamName
    ) {
        MinecraftServer server = source.getServer();
        List<String> names = new ArrayList<>();
        // Spectators are left out, and so is anyone on the team's own roster, the same rule
        // `addTarget` enforces.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) {
                continue;
            }
            String name = p.getName().getString();
            if (!TeamManager.isMemberOfTeam(teamName, name)) {
                names.add(name);
            }
        }
        // Case-insensitive order so names like "alex" and "Bob" sort as a reader expects.
        names.sort(String::compareToIgnoreCase);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    public static int show(CommandSourceStack source, String teamName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        // The switch covers every mode; the § sequences are Minecraft chat formatting codes for
        // colours.
        String modeLabel = switch (team.getMode()) {
            case NONE -> "§cnone §8(stop)";
            case ALL_PLAYERS -> "§aall §8(attack everyone)";
            case SPECIFIC -> "§bspecific";
            case SPECIFIC_TEAMS -> "§9teams";
        };
        source.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + teamName + "§r targeting:"), false);
        source.sendSuccess(() -> Component.literal("  mode = " + modeLabel), false);
        source.sendSuccess(() -> Component.literal("  revenge = §f" + (team.isRevengeMode() ? "on" : "off")), false);
        // Target lines are printed only when non-empty, so a team in SPECIFIC mode with no names
        // shows just the mode line.
        if (!team.getTargetNames().isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "  targets = §f" + String.join("§7, §f", team.getTargetNames())), false);
        }
        if (!team.getTargetTeamNames().isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "  target_teams = §f" + String.join("§7, §f", team.getTargetTeamNames())), false);
        }
        source.sendSuccess(() -> Component.literal(
                "§8Use §e/tellarix teamtargets " + teamName + " mode <none|all|specific|teams>§8, or §eadd/remove/addteam§8."), false);
        return 1;
    }

    /**
     * Unknown words fail before anything changes; a valid mode is saved even when it equals the
     * current one.
     */
    public static int setMode(CommandSourceStack source, String teamName, String rawMode) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        TeamManager.TargetMode mode = parseMode(rawMode);
        if (mode == null) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Unknown mode '§e" + rawMode + "§r'. Use: none, all, specific, teams."));
            return 0;
        }
        switch (mode) {
            // Only NONE also wipes both target lists; switching between the other modes keeps
            // stored names and teams, so returning to SPECIFIC restores the earlier list.
            case NONE -> {
                TeamManager.setTargets(teamName, List.of());
                TeamManager.setTargetTeams(teamName, List.of());
                TeamManager.setMode(teamName, TeamManager.TargetMode.NONE);
            }
            case ALL_PLAYERS -> TeamManager.setMode(teamName, TeamManager.TargetMode.ALL_PLAYERS);
            case SPECIFIC -> TeamManager.setMode(teamName, TeamManager.TargetMode.SPECIFIC);
            case SPECIFIC_TEAMS -> TeamManager.setMode(teamName, TeamManager.TargetMode.SPECIFIC_TEAMS);
        }
        persist(source);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Team §e" + teamName + "§r mode set to §f" + modeLabel(mode) + "§r."), false);
        return 1;
    }

    public static int addTarget(CommandSourceStack source, String teamName, String playerName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        // Roster members are refused because a team may not attack its own members.
        if (TeamManager.isMemberOfTeam(teamName, playerName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] §e" + playerName + "§r is on team §e" + teamName
                            + "§r's roster — cannot attack. Remove them with §e/tellarix teammembers "
                            + teamName + "§r."));
            return 0;
        }
        Set<String> targets = new LinkedHashSet<>(team.getTargetNames());
        if (TeamManager.targetNamesContains(targets, playerName)) {
            source.sendFailure(Component.literal("[TellaRix] §e" + playerName + "§r is already a target."));
            return 0;
        }
        // The name is stripped before storing, while the duplicate check above is given the name
        // exactly as typed.
        targets.add(playerName.strip());
        TeamManager.setTargets(teamName, targets);
        persist(source);
        // The count appears only from 2 targets up, the point at which the balancer starts
        // splitting bots between targets.
        int n = targets.size();
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Team §e" + teamName + "§r now targeting §e" + playerName + "§r"
                        + (n >= 2 ? " §7(§f" + n + " §7targets)" : "") + "."), false);
        return 1;
    }

    public static int removeTarget(CommandSourceStack source, String teamName, String playerName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        Set<String> targets = new LinkedHashSet<>(team.getTargetNames());
        if (!TeamManager.targetNamesContains(targets, playerName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] §e" + playerName + "§r is not in team §e" + teamName + "§r's target list."));
            return 0;
        }
        // The presence check just before means the toggle is applied only to a name already in the
        // set.
        TeamManager.toggleTargetName(targets, playerName);
        TeamManager.setTargets(teamName, targets);
        persist(source);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Removed §e" + playerName + "§r from team §e" + teamName + "§r targets."), false);
        return 1;
    }

    public static int clearTargets(CommandSourceStack source, String teamName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        TeamManager.setTargets(teamName, List.of());
        persist(source);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Cleared all player targets for team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int addTargetTeam(CommandSourceStack source, String teamName, String otherTeam) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        // Self-targeting is compared case-insensitively, so "Red" cannot target "red" either.
        if (teamName.equalsIgnoreCase(otherTeam)) {
            source.sendFailure(Component.literal("[TellaRix] A team cannot target itself."));
            return 0;
        }
        if (!TeamManager.exists(otherTeam)) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + otherTeam + "§r'."));
            return 0;
        }
        Set<String> teams = new LinkedHashSet<>(team.getTargetTeamNames());
        // The duplicate test is `Set.contains`, an exact-case match, and the team is stored with
        // the spelling typed.
        if (teams.contains(otherTeam)) {
            source.sendFailure(Component.literal("[TellaRix] Team §e" + otherTeam + "§r is already targeted."));
            return 0;
        }
        teams.add(otherTeam);
        TeamManager.setTargetTeams(teamName, teams);
        persist(source);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Team §e" + teamName + "§r now targets team §e" + otherTeam + "§r."), false);
        return 1;
    }

    public static int removeTargetTeam(CommandSourceStack source, String teamName, String otherTeam) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        Set<String> teams = new LinkedHashSet<>(team.getTargetTeamNames());
        // Finds the stored spelling so `remove` hits the exact set entry and the reply names the
        // team as it was saved.
        String existing = findTeamIgnoreCase(teams, otherTeam);
        if (existing == null) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Team §e" + otherTeam + "§r is not in §e" + teamName + "§r's target list."));
            return 0;
        }
        teams.remove(existing);
        TeamManager.setTargetTeams(teamName, teams);
        persist(source);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Removed team §e" + existing + "§r from §e" + teamName + "§r targets."), false);
        return 1;
    }

    public static int clearTargetTeams(CommandSourceStack source, String teamName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        TeamManager.setTargetTeams(teamName, List.of());
        persist(source);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Cleared all team targets for §e" + teamName + "§r."), false);
        return 1;
    }

    public static int setRevenge(CommandSourceStack source, String teamName, String raw) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) {
            return 0;
        }
        // `parseBool` throws for unrecognised words before anything is set or saved; the current
        // value is passed so "toggle" can invert it.
        boolean next = parseBool(raw, team.isRevengeMode());
        TeamManager.setTeamRevengeMode(teamName, next);
        persist(source);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Team §e" + teamName + "§r revenge mode set to §f"
                        + (next ? "on" : "off") + "§r."), false);
        return 1;
    }

    /**
     * Sends the failure itself and returns null, so callers only need to return 0.
     */
    private static TeamManager.BotTeam requireTeam(CommandSourceStack source, String teamName) {
        if (!TeamManager.exists(teamName)) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return null;
        }
        return TeamManager.get(teamName);
    }

    /**
     * Saves all settings for the server after each single change.
     */
    private static void persist(CommandSourceStack source) {
        SettingsPersistence.save(source.getServer());
    }

    private static TeamManager.TargetMode parseMode(String raw) {
        if (raw == null) {
            return null;
        }
        // After normalising, "Specific-Teams" and "ALL_PLAYERS" become "specificteams" and
        // "allplayers", so each mode accepts several spellings.
        return switch (normalize(raw)) {
            case "none", "stop", "off" -> TeamManager.TargetMode.NONE;
            case "all", "allplayers" -> TeamManager.TargetMode.ALL_PLAYERS;
            case "specific", "spec" -> TeamManager.TargetMode.SPECIFIC;
            case "teams", "specificteams", "specteams" -> TeamManager.TargetMode.SPECIFIC_TEAMS;
            default -> null;
        };
    }

    /**
     * Plain labels without colour codes, used in the confirmation message.
     */
    private static String modeLabel(TeamManager.TargetMode mode) {
        return switch (mode) {
            case NONE -> "none";
            case ALL_PLAYERS -> "all";
            case SPECIFIC -> "specific";
            case SPECIFIC_TEAMS -> "teams";
        };
    }

    /**
     * Accepts several synonyms, including "1" and "0"; "toggle" flips the value passed in as
     * `current`.
     */
    private static boolean parseBool(String raw, boolean current) {
        return switch (normalize(raw)) {
            case "on", "true", "yes", "enable", "1" -> true;
            case "off", "false", "no", "disable", "0" -> false;
            case "toggle" -> !current;
            default -> throw new IllegalArgumentException(
                    "Invalid value '§e" + raw + "§r'. Use: on, off, toggle.");
        };
    }

    /**
     * `Locale.ROOT` keeps lowercasing independent of the server's default locale; hyphens and
     * underscores are removed so "spec-teams" equals "specteams".
     */
    private static String normalize(String raw) {
        return raw.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    }

    /**
     * Returns the first case-insensitive match in insertion order, or null when none exists.
     */
    private static String findTeamIgnoreCase(Set<String> teams, String query) {
        for (String t : teams) {
            if (t.equalsIgnoreCase(query)) {
                return t;
            }
        }
        return null;
    }
}
