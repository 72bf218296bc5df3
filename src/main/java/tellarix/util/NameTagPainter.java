package tellarix.util;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.BotSettings;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.team.TeamManager;

/**
 * Public live nametag colour. Throttled sweep (1/sec) that maps each team member to its team's
 * configured {@code nameTagColour}, then delegates to {@link NameTagColour} to apply it. Also repaints on
 * demand ({@link #repaint}) so team/colour changes show immediately.
 *
 * <p>When no team config resolves a bot or the team has no colour, falls back to
 * {@link BotSettings#nameTagColour}. A real player on no configured team is kept off the colour
 * teams.
 */
public final class NameTagPainter {
    private NameTagPainter() {}

    private static final int         SWEEP_INTERVAL = 20; // ticks
    private static int counter = 0;
    /**
     * Volatile because repaint() may be called off the server thread; the flag is read and cleared
     * only on the tick.
     */
    private static volatile boolean  dirty          = false;

    /** Mark for an immediate repaint on the next server tick (e.g. after a team create/recolour). */
    public static void repaint() { dirty = true; }

    public static void onServerTick(MinecraftServer server) {
        if (server == null) return;
        // The counter only advances when not dirty; a repaint request skips the wait and restarts
        // the 20-tick interval from zero, so a sweep runs at most once per tick.
        if (!dirty && ++counter < SWEEP_INTERVAL) return;
        counter = 0; dirty = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            NameTagColour.apply(server, p, colourFor(p));
        }
    }

    /**
     * The team colour for this player, else the {@link BotSettings#nameTagColour} fallback for a
     * bot, or null for a real player.
     */
    private static String colourFor(ServerPlayer p) {
        String name = p.getName().getString();

        // Resolve by configured name membership; the first matching team decides.
        for (String teamName : TeamManager.teamNames()) {
            TeamManager.BotTeam t = TeamManager.get(teamName);
            // Teams are checked in teamNames() order, so a player listed in two teams takes the
            // colour of whichever comes first.
            if (t == null || !memberOf(t, name)) continue;
            String c = t.nameTagColour;
            // A null colour or the literal "none" both mean the team sets no colour, so the global
            // default applies.
            return (c != null && !NameTagColour.NONE.equals(c)) ? c : BotSettings.nameTagColour;
        }
        // Not a configured team member: a bot keeps the configured default, while a real player
        // is only taken off a colour team of ours, so a scoreboard team given elsewhere stays.
        return p instanceof BotPlayer ? BotSettings.nameTagColour : null;
    }

    /** {@code true} when {@code name} is a configured member (bot or listed real player) of {@code t}. */
    private static boolean memberOf(TeamManager.BotTeam t, String name) {
        // Names match case-insensitively; Locale.ROOT keeps the lowering stable regardless of the
        // server's default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String b : t.getBotNames())    if (b.toLowerCase(Locale.ROOT).equals(lower)) return true;
        for (String pl : t.getPlayerNames()) if (pl.toLowerCase(Locale.ROOT).equals(lower)) return true;
        return false;
    }
}
