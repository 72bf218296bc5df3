/*
 * Collects the online players who are neither BotPlayer instances nor spectators and tags each
 * with how their team relates to a given team name. It also turns that list into one colored chat
 * line. onlineHumans does the filtering and tagging; formatOnlineHumanSummary calls it and only
 * formats the result.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.team.TeamManager;

/**
 * Shared helpers for menus that list real (non-bot) players.
 */
public final class PlayerMenuHelper {

    private PlayerMenuHelper() {}

    /** True for real {@link ServerPlayer}s — excludes {@link BotPlayer} fakes. */
    public static boolean isRealPlayer(ServerPlayer p) {
        // A null input counts as not real, so callers can pass unchecked values.
        return p != null && !(p instanceof BotPlayer);
    }

    public enum HumanRowState {
        AVAILABLE,
        ON_THIS_TEAM,
        ON_OTHER_TEAM
    }

    public record HumanEntry(String name, HumanRowState state) {}

    /**
     * Returns a new list sorted in natural String order, which is case-sensitive: "Zed" sorts
     * before "alice".
     */
    public static List<HumanEntry> onlineHumans(MinecraftServer server, String teamName) {
        List<HumanEntry> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!isRealPlayer(p)) continue;
            if (p.isSpectator()) continue;
            String name = p.getName().getString();
            TeamManager.BotTeam t = TeamManager.getTeamForMember(name);
            HumanRowState state;
            // A player with no team is AVAILABLE. Otherwise the team name is compared exactly, so
            // a null teamName puts every team member in ON_OTHER_TEAM.
            if (t == null) {
                state = HumanRowState.AVAILABLE;
            } else if (t.getName().equals(teamName)) {
                state = HumanRowState.ON_THIS_TEAM;
            } else {
                state = HumanRowState.ON_OTHER_TEAM;
            }
            out.add(new HumanEntry(name, state));
        }
        out.sort(Comparator.comparing(HumanEntry::name));
        return out;
    }

    /**
     * Chat-friendly summary of real, non-spectator players online, colored by their
     * team state relative to {@code teamName}. Returns an already-colored string,
     * joined with {@code §7, } separators.
     */
    public static String formatOnlineHumanSummary(MinecraftServer server, String teamName) {
        List<HumanEntry> humans = onlineHumans(server, teamName);
        // An empty list gives a fixed message instead of a zero count.
        if (humans.isEmpty()) return "§7No other real players online on this server right now.";
        StringBuilder sb = new StringBuilder("§7Online real players (§f" + humans.size() + "§7): ");
        for (int i = 0; i < humans.size(); i++) {
            // The separator goes before every entry except the first. With Alex available and
            // Steve on this team, the result is "§7Online real players (§f2§7): §bAlex§7,
            // §aSteve".
            if (i > 0) sb.append("§7, ");
            HumanEntry e = humans.get(i);
            String color = switch (e.state()) {
                case AVAILABLE -> "§b";
                case ON_THIS_TEAM -> "§a";
                case ON_OTHER_TEAM -> "§8";
            };
            sb.append(color).append(e.name());
        }
        return sb.toString();
    }
}
