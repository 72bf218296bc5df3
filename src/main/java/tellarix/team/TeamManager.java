package tellarix.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tellarix.EffectiveSettings;
import tellarix.bot.loadout.RandomGearConfig;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.TechniqueConfig;
import tellarix.util.NameTagPainter;

/**
 * Named teams: a roster of bots and human players, whom the team's bots attack, and the team's
 * own settings. Team names are matched exactly (callers fall back to a case-insensitive scan
 * over {@link #teamNames()}); member and target names are matched ignoring case. A bot or player
 * is on at most one team: adding them to one takes them off any other.
 *
 * <p>Roster changes clear the {@link EffectiveSettings} cache, so bots read their new team's
 * values at once, and ask {@link NameTagPainter} for a repaint. Callers save with
 * {@code SettingsPersistence.save}.
 */
public final class TeamManager {

    /** Whom a team's bots attack. NONE leaves it to each bot's own autotarget setting. */
    public enum TargetMode { NONE, ALL_PLAYERS, SPECIFIC, SPECIFIC_TEAMS }

    /** One team. Rosters and targets are changed through the TeamManager methods. */
    public static final class BotTeam {
        private final String name;
        /**
         * Names keep the case they were added with; lookups compare ignoring case. The linked sets
         * keep insertion order.
         */
        private final Set<String> botNames = new LinkedHashSet<>();
        private final Set<String> playerNames = new LinkedHashSet<>();
        private TargetMode mode = TargetMode.NONE;
        private boolean revengeMode = true;
        private final Set<String> targetNames = new LinkedHashSet<>();
        private final Set<String> targetTeamNames = new LinkedHashSet<>();
        /** Bot to the target player TeamTargetBalancer pinned it to; not saved. */
        private final Map<String, String> botTargetAssignments = new HashMap<>();

        /** PNG name from tellarix_teamskins the bots wear; null or "" for none. */
        public String teamSkin;
        /** Nametag colour name; null or "none" uses the global colour. */
        public String nameTagColour;
        /** Random gear for the team's bots. */
        public RandomGearConfig randomGearConfig = new RandomGearConfig();
        /** The settings set for this team only; null until the first one is set. */
        public GameplaySettingsScope.Values settings;
        /** The team's own techniques; null until its scope first uses them. */
        public TechniqueConfig techniques;

        /**
         * Private, so only getOrCreate makes teams and every team is registered in TEAMS.
         */
        private BotTeam(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Set<String> getBotNames() {
            return Collections.unmodifiableSet(botNames);
        }

        public Set<String> getPlayerNames() {
            return Collections.unmodifiableSet(playerNames);
        }

        public TargetMode getMode() {
            return mode;
        }

        /** Whether the bots hit back at whoever hits them, before the team's targeting. */
        public boolean isRevengeMode() {
            return revengeMode;
        }

        public Set<String> getTargetNames() {
            return Collections.unmodifiableSet(targetNames);
        }

        public Set<String> getTargetTeamNames() {
            return Collections.unmodifiableSet(targetTeamNames);
        }

        public Map<String, String> getBotTargetAssignments() {
            return Collections.unmodifiableMap(botTargetAssignments);
        }

        public void setTargetAssignment(String bot, String target) {
            // The bot and the target are not checked against the roster or the target list;
            // getAssignedTarget drops stale targets when reading.
            botTargetAssignments.put(bot, target);
        }

        public void clearTargetAssignments() {
            botTargetAssignments.clear();
        }

        private boolean hasBot(String botName) {
            return findIgnoreCase(botNames, botName) != null;
        }

        private boolean hasMember(String name) {
            return hasBot(name) || findIgnoreCase(playerNames, name) != null;
        }
    }

    /** Keyed by the exact team name, in creation order. */
    private static final Map<String, BotTeam> TEAMS = new LinkedHashMap<>();

    private TeamManager() {}

    /** The team with exactly this name, or null. */
    public static BotTeam get(String name) {
        // A null name finds no team instead of querying the map.
        return name == null ? null : TEAMS.get(name);
    }

    /** The team with exactly this name, created empty when missing. */
    public static BotTeam getOrCreate(String name) {
        BotTeam team = TEAMS.get(name);
        if (team == null) {
            team = new BotTeam(name);
            TEAMS.put(name, team);
            // A new team is empty and no bot changes team, so only a repaint is requested and the
            // settings cache is kept.
            NameTagPainter.repaint();
        }
        return team;
    }

    public static boolean exists(String name) {
        return get(name) != null;
    }

    /**
     * Removes a team, also from the other teams' target teams; its bots fall back to the global
     * settings. False when there was none.
     */
    public static boolean delete(String name) {
        if (name == null || TEAMS.remove(name) == null) return false;
        // Target team names are matched exactly here, as team names are everywhere.
        for (BotTeam other : TEAMS.values()) other.targetTeamNames.remove(name);
        // The team's bots now have no team, so cached settings must go.
        rosterChanged();
        return true;
    }

    /** A snapshot of the team names, in creation order. */
    public static Collection<String> teamNames() {
        // A copy, so callers may create or delete teams while iterating.
        return List.copyOf(TEAMS.keySet());
    }

    /** A snapshot of the teams, in creation order. */
    public static Collection<BotTeam> allTeams() {
        return List.copyOf(TEAMS.values());
    }

    /** The team whose bot roster holds this bot, or null. */
    public static BotTeam getTeamForBot(String botName) {
        // Creation order decides if more than one team matches. The roster setters keep a bot on
        // at most one team, so normally only one matches.
        for (BotTeam team : TEAMS.values()) {
            if (team.hasBot(botName)) return team;
        }
        return null;
    }

    /** The team whose roster holds this bot or listed player, or null. */
    public static BotTeam getTeamForMember(String name) {
        for (BotTeam team : TEAMS.values()) {
            if (team.hasMember(name)) return team;
        }
        return null;
    }

    /** Whether the named team's roster holds this bot or player. */
    public static boolean isMemberOfTeam(String teamName, String name) {
        BotTeam team = get(teamName);
        return team != null && team.hasMember(name);
    }

    /** Whether {@code other} is on the same team as the bot; a bot on no team has no allies. */
    public static boolean isAlliedWithBot(String botName, String other) {
        BotTeam team = getTeamForBot(botName);
        return team != null && team.hasMember(other);
    }

    /**
     * The target the balancer pinned this bot to, or null. A pin on a player who has since left
     * the team's target list no longer counts.
     */
    public static String getAssignedTarget(String botName) {
        BotTeam team = getTeamForBot(botName);
        if (team == null) return null;
        for (Map.Entry<String, String> e : team.botTargetAssignments.entrySet()) {
            // The first entry matching ignoring case wins, in HashMap order.
            if (e.getKey().equalsIgnoreCase(botName)) {
                String target = e.getValue();
                // A target the team no longer lists returns null, but the pin itself stays in the
                // map.
                return targetNamesContains(team.targetNames, target) ? target : null;
            }
        }
        return null;
    }

    /** Replaces a team's bots, creating the team; the bots leave any other team. */
    public static void setTeamBots(String teamName, Collection<String> bots) {
        BotTeam team = getOrCreate(teamName);
        // Copied first, so a view of this team's own roster may be passed in.
        List<String> names = new ArrayList<>(bots);
        for (BotTeam other : TEAMS.values()) {
            // Removal ignores case, so "Bob" here takes "bob" off another team.
            if (other != team) removeAllIgnoreCase(other.botNames, names);
        }
        // Cleared only after the copy and after the other teams are purged, so duplicates across
        // teams never appear.
        team.botNames.clear();
        team.botNames.addAll(names);
        rosterChanged();
    }

    /** Replaces a team's players, creating the team; the players leave any other team. */
    public static void setTeamPlayers(String teamName, Collection<String> players) {
        BotTeam team = getOrCreate(teamName);
        // Copied first, as in setTeamBots, so a view of this team's own player roster may be
        // passed in.
        List<String> names = new ArrayList<>(players);
        for (BotTeam other : TEAMS.values()) {
            if (other != team) removeAllIgnoreCase(other.playerNames, names);
        }
        team.playerNames.clear();
        team.playerNames.addAll(names);
        rosterChanged();
    }

    /** Adds a player to a team, creating the team; the player leaves any other team. */
    public static void addPlayerToTeam(String teamName, String player) {
        BotTeam team = getOrCreate(teamName);
        for (BotTeam other : TEAMS.values()) {
            // List.of rejects null, so player must not be null.
            if (other != team) removeAllIgnoreCase(other.playerNames, List.of(player));
        }
        // A name already present in another case is kept as first spelled.
        if (findIgnoreCase(team.playerNames, player) == null) team.playerNames.add(player);
        // Runs even when nothing changed, so a repeated add still clears the cache and repaints.
        rosterChanged();
    }

    public static void removePlayerFromTeam(String teamName, String player) {
        BotTeam team = get(teamName);
        // A missing team is not created; the call does nothing.
        if (team == null) return;
        removeAllIgnoreCase(team.playerNames, List.of(player));
        rosterChanged();
    }

    public static void setTargets(String teamName, Collection<String> names) {
        BotTeam team = get(teamName);
        if (team == null) return;
        // Copied before the clear, so passing getTargetNames() of this same team does not empty
        // it. Targets are not part of the roster, so there is no cache clear or repaint.
        List<String> copy = new ArrayList<>(names);
        team.targetNames.clear();
        team.targetNames.addAll(copy);
    }

    public static void setTargetTeams(String teamName, Collection<String> teamNames) {
        BotTeam team = get(teamName);
        if (team == null) return;
        // Same reason as in setTargets: the copy allows this team's own target-team view as input.
        List<String> copy = new ArrayList<>(teamNames);
        team.targetTeamNames.clear();
        team.targetTeamNames.addAll(copy);
    }

    public static void setMode(String teamName, TargetMode mode) {
        BotTeam team = get(teamName);
        if (team != null) team.mode = mode;
    }

    public static void setTeamRevengeMode(String teamName, boolean on) {
        BotTeam team = get(teamName);
        if (team != null) team.revengeMode = on;
    }

    /**
     * Removes the name (any case) when present, else adds it. Returns whether it is present now.
     */
    public static boolean toggleTargetName(Set<String> names, String name) {
        if (targetNamesContains(names, name)) {
            // Removes every case variant, not just the first match.
            names.removeIf(n -> n.equalsIgnoreCase(name));
            return false;
        }
        // Added with the case given.
        names.add(name);
        return true;
    }

    /** Whether the set holds the name, ignoring case. */
    public static boolean targetNamesContains(Set<String> names, String name) {
        return findIgnoreCase(names, name) != null;
    }

    private static String findIgnoreCase(Collection<String> names, String query) {
        // A null query matches nothing.
        if (query == null) return null;
        for (String n : names) {
            if (n.equalsIgnoreCase(query)) return n;
        }
        return null;
    }

    private static void removeAllIgnoreCase(Set<String> names, Collection<String> remove) {
        // Compares each name with every entry in remove, so the cost is the product of the two
        // sizes.
        names.removeIf(n -> findIgnoreCase(remove, n) != null);
    }

    /** Bots may have changed team: drop cached settings and repaint nametags. */
    private static void rosterChanged() {
        // Cached settings go first, so a repaint that reads them sees the new team.
        EffectiveSettings.invalidate();
        NameTagPainter.repaint();
    }
}
