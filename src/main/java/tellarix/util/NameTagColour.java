/*
 * Turns colour names, aliases included, into chat formatting and applies them by placing a player
 * on a scoreboard team named from TEAM_PREFIX plus the colour name. The team is created the first
 * time it is needed. parse normalises user input into a key or NONE, and throws for unknown names.
 * suggestions lists the choices, and apply changes teams using a key parse produced. When
 * clearing, only teams with the prefix are left, so teams from elsewhere are untouched. NAMES is
 * filled in the static block, and its insertion order sets the order of suggestions.
 */
package tellarix.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

import tellarix.compat.McCompat;

/**
 * Per-bot nametag colour. Bots are put on a per-colour scoreboard team whose
 * colour is applied to every entry on it.
 */
public final class NameTagColour {
    private NameTagColour() {}

    /** Named colour -> formatting. Keys are the lowercase names. */
    private static final Map<String, ChatFormatting> NAMES = new LinkedHashMap<>();
    /** Sentinel meaning "no colour override" - leave the bot off any colour team. */
    public static final String NONE = "none";

    /**
     * The array has NAMES.size()+1 entries: "none" first, then every key, aliases included, in
     * insertion order.
     */
    public static String[] suggestions() {
        String[] out = new String[NAMES.size() + 1];
        out[0] = NONE;
        int i = 1;
        for (String k : NAMES.keySet()) out[i++] = k;
        return out;
    }

    /** @throws IllegalArgumentException if {@code raw} is not a known colour or "none". */
    public static String parse(String raw) {
        // Normalisation example: " Dark-Blue " becomes "dark-blue" after lowercasing and trimming,
        // then "dark_blue", which is a key.
        String v = raw.toLowerCase(Locale.ROOT).trim().replace(' ', '_').replace("-", "_");
        // "off", "clear" and "default" are synonyms, and all of them return the NONE constant
        // itself.
        if (v.equals(NONE) || v.equals("off") || v.equals("clear") || v.equals("default")) return NONE;
        if (!NAMES.containsKey(v)) {
            // The message quotes the raw input as typed, not the normalised form.
            throw new IllegalArgumentException("Unknown colour '§e" + raw + "§r'. "
                    + "Run §e/tellarix settings nametagcolour§r for the list.");
        }
        // The result is the normalised key; formatting and apply do exact lookups and expect it
        // already normalised.
        return v;
    }

    /** The formatting for a colour name, or null for "none"/unknown. */
    public static ChatFormatting formatting(String colourName) {
        // The lookup is exact, so "Red" or "none" returns null.
        return NAMES.get(colourName);
    }

    /** Put {@code player} on the scoreboard team for {@code colourName}, or off any
     *  colour team when {@code colourName} is null or "none". Unknown names are
     *  ignored. Idempotent. */
    public static void apply(MinecraftServer server,
                             ServerPlayer player,
                             String colourName) {
        // A null server or player makes this a no-op.
        if (server == null || player == null) return;
        ServerScoreboard sb = server.getScoreboard();
        String entry = player.getScoreboardName();
        if (colourName == null || NONE.equals(colourName)) {
            // Drop any owned colour team so the prefix goes back to default.
            PlayerTeam cur = sb.getPlayersTeam(entry);
            // Only a prefix-owned team is left; a player on any other team stays there.
            if (cur != null && cur.getName().startsWith(TEAM_PREFIX)) {
                sb.removePlayerFromTeam(entry, cur);
            }
            return;
        }
        ChatFormatting fmt = NAMES.get(colourName);
        // An unknown name returns before any change, so the player keeps whatever team they
        // already have.
        if (fmt == null) return;
        // Each name gets its own team, even aliases. For example, "crimson" and "maroon" give two
        // teams, both DARK_RED.
        String teamName = TEAM_PREFIX + colourName;
        PlayerTeam team = sb.getPlayerTeam(teamName);
        if (team == null) {
            team = sb.addPlayerTeam(teamName);
            McCompat.setTeamColour(team, fmt);
            // These settings are applied only when the team is created; later calls only correct
            // the colour.
            team.setSeeFriendlyInvisibles(false);
        } else if (!McCompat.teamColourIs(team, fmt)) {
            McCompat.setTeamColour(team, fmt);
        }
        PlayerTeam current = sb.getPlayersTeam(entry);
        // Skipping the add when the player is already on this team keeps repeated calls with the
        // same colour from changing anything.
        if (current != team) {
            sb.addPlayerToTeam(entry, team);
        }
    }

    /**
     * Being a compile-time constant, this is usable in apply even though it is declared below it;
     * it marks which teams this class owns.
     */
    private static final String TEAM_PREFIX = "tellarix_c_";

    static {
        // The sixteen standard chat colours come first, then the aliases, and this order is what
        // suggestions shows.
        NAMES.put("black", ChatFormatting.BLACK);
        NAMES.put("dark_blue", ChatFormatting.DARK_BLUE);
        NAMES.put("dark_green", ChatFormatting.DARK_GREEN);
        NAMES.put("dark_aqua", ChatFormatting.DARK_AQUA);
        NAMES.put("dark_red", ChatFormatting.DARK_RED);
        NAMES.put("dark_purple", ChatFormatting.DARK_PURPLE);
        NAMES.put("gold", ChatFormatting.GOLD);
        NAMES.put("gray", ChatFormatting.GRAY);
        NAMES.put("dark_gray", ChatFormatting.DARK_GRAY);
        NAMES.put("blue", ChatFormatting.BLUE);
        NAMES.put("green", ChatFormatting.GREEN);
        NAMES.put("aqua", ChatFormatting.AQUA);
        NAMES.put("red", ChatFormatting.RED);
        NAMES.put("light_purple", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("yellow", ChatFormatting.YELLOW);
        NAMES.put("white", ChatFormatting.WHITE);
        // aliases
        NAMES.put("grey", ChatFormatting.GRAY);
        NAMES.put("dark_grey", ChatFormatting.DARK_GRAY);
        NAMES.put("silver", ChatFormatting.GRAY);
        NAMES.put("charcoal", ChatFormatting.DARK_GRAY);
        NAMES.put("crimson", ChatFormatting.DARK_RED);
        NAMES.put("maroon", ChatFormatting.DARK_RED);
        NAMES.put("blood", ChatFormatting.DARK_RED);
        NAMES.put("scarlet", ChatFormatting.RED);
        NAMES.put("salmon", ChatFormatting.RED);
        NAMES.put("coral", ChatFormatting.RED);
        NAMES.put("pink", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("magenta", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("rose", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("violet", ChatFormatting.DARK_PURPLE);
        NAMES.put("purple", ChatFormatting.DARK_PURPLE);
        NAMES.put("indigo", ChatFormatting.DARK_PURPLE);
        NAMES.put("plum", ChatFormatting.DARK_PURPLE);
        NAMES.put("lavender", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("navy", ChatFormatting.DARK_BLUE);
        NAMES.put("midnight", ChatFormatting.DARK_BLUE);
        NAMES.put("royal", ChatFormatting.BLUE);
        NAMES.put("sky", ChatFormatting.AQUA);
        NAMES.put("cyan", ChatFormatting.AQUA);
        NAMES.put("turquoise", ChatFormatting.AQUA);
        NAMES.put("teal", ChatFormatting.DARK_AQUA);
        NAMES.put("ocean", ChatFormatting.DARK_AQUA);
        NAMES.put("lime", ChatFormatting.GREEN);
        NAMES.put("mint", ChatFormatting.GREEN);
        NAMES.put("emerald", ChatFormatting.DARK_GREEN);
        NAMES.put("forest", ChatFormatting.DARK_GREEN);
        NAMES.put("olive", ChatFormatting.DARK_GREEN);
        NAMES.put("amber", ChatFormatting.GOLD);
        NAMES.put("orange", ChatFormatting.GOLD);
        NAMES.put("bronze", ChatFormatting.GOLD);
        NAMES.put("brown", ChatFormatting.GOLD);
        NAMES.put("sand", ChatFormatting.YELLOW);
        NAMES.put("cream", ChatFormatting.YELLOW);
        NAMES.put("lemon", ChatFormatting.YELLOW);
        NAMES.put("snow", ChatFormatting.WHITE);
        NAMES.put("ivory", ChatFormatting.WHITE);
        NAMES.put("ghost", ChatFormatting.WHITE);
        NAMES.put("void", ChatFormatting.BLACK);
        NAMES.put("obsidian", ChatFormatting.BLACK);
    }
}
