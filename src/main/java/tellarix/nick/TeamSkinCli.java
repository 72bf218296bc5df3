/*
 * Command handlers that give a whole bot team one skin, take it away, and report which skins exist
 * and who wears them. Both set and clear find the team through resolve, change the team's teamSkin
 * field, save settings, and then call TeamSkinManager. On set, TeamSkinManager.warm starts the
 * texture resolve; the periodic wear-check in TeamSkinManager then puts the skin on each online
 * bot. On clear, the field is blanked and revert strips the texture right away. Each handler
 * returns 1 on success and 0 after sending a failure message.
 */
package tellarix.nick;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import tellarix.SettingsPersistence;
import tellarix.team.TeamManager;

/** Team skin commands (set, clear, list) — dress whole teams in one PNG. */
public final class TeamSkinCli {

    private TeamSkinCli() {}

    public static int set(CommandSourceStack src, String teamName, String skinName) {
        MinecraftServer server = src.getServer();
        // Tries an exact name match first, then a case-insensitive one, so "red" finds a team
        // named "Red".
        TeamManager.BotTeam team = resolve(teamName);
        if (team == null) {
            src.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        // Only PNGs already in the tellarix_teamskins folder count; the name must match a listed
        // entry exactly, so case matters here even though team lookup ignores it.
        List<String> skins = SkinStorage.list(server, SkinStorage.TEAM_SKINS);
        if (!skins.contains(skinName)) {
            src.sendFailure(Component.literal("[TellaRix] No skin '§e" + skinName
                    + ".png§r' in §etellarix_teamskins/§r. Drop the PNG in there first."));
            return 0;
        }

        // The field is set before saving so the saved settings include it. warm only starts an
        // asynchronous resolve and does nothing if the skin is already resolved or in flight. The
        // bots actually change on a later wear-check tick.
        team.teamSkin = skinName;
        SettingsPersistence.save(server);
        TeamSkinManager.warm(server, skinName);

        int bots = team.getBotNames().size();
        // warm has only just started, so a skin used for the first time is normally not ready yet
        // and gets the note. A skin resolved earlier skips it.
        String note = TeamSkinManager.isReady(skinName) ? ""
                : " §7(first use uploads to MineSkin — give it a moment)§r";
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + team.getName()
                + "§r is now wearing §e" + skinName + "§r — §e" + bots + "§r bot"
                + (bots == 1 ? "" : "s") + note + "."), true);
        return 1;
    }

    public static int clear(CommandSourceStack src, String teamName) {
        MinecraftServer server = src.getServer();
        TeamManager.BotTeam team = resolve(teamName);
        if (team == null) {
            src.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        // Null and blank both count as unset, because clear stores "" rather than null.
        if (team.teamSkin == null || team.teamSkin.isBlank()) {
            src.sendFailure(Component.literal("[TellaRix] Team §e" + team.getName() + "§r has no team skin."));
            return 0;
        }

        // An empty string makes onServerTick skip this team, so the skin is not put back on the
        // next check.
        team.teamSkin = "";
        SettingsPersistence.save(server);
        // revert only touches bots that are online and whose profile carries a textures property.
        TeamSkinManager.revert(server, team);
        src.sendSuccess(() -> Component.literal("[TellaRix] Team §e" + team.getName()
                + "§r is out of uniform."), true);
        return 1;
    }

    public static int list(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        List<String> skins = SkinStorage.list(server, SkinStorage.TEAM_SKINS);
        if (skins.isEmpty()) {
            src.sendSuccess(() -> Component.literal("[TellaRix] No team skins yet. Drop a Minecraft skin "
                    + "PNG into §etellarix_teamskins/§r (next to your world's §e"
                    + "tellarix_kits§r folder) and it will show up here."), false);
        } else {
            src.sendSuccess(() -> Component.literal("[TellaRix] Team skins in §e"
                    + "tellarix_teamskins/§r: §f" + String.join("§7, §f", skins)), false);
        }

        // Only teams with a non-blank teamSkin appear, joined by grey commas.
        StringBuilder worn = new StringBuilder();
        for (TeamManager.BotTeam t : TeamManager.allTeams()) {
            if (t.teamSkin == null || t.teamSkin.isBlank()) continue;
            if (worn.length() > 0) worn.append("§7, ");
            int on = TeamSkinManager.online(server, t);
            int in = TeamSkinManager.wearing(server, t);
            // The count turns red when it differs from the online count, e.g. "(2/3 wearing)".
            // wearing returns 0 until the texture is resolved, so a freshly set skin shows red
            // until the wear-check swaps it on.
            worn.append("§e").append(t.getName()).append("§7=§f").append(t.teamSkin)
                .append(in == on ? "§7 (" : "§c (").append(in).append('/').append(on).append(" wearing)§r");
        }
        // The uniform line is sent only if at least one team has a skin.
        if (worn.length() > 0) {
            src.sendSuccess(() -> Component.literal("[TellaRix] In uniform: " + worn), false);
        }
        return 1;
    }

    /** Case-insensitive team lookup; returns null when no such team exists. */
    private static TeamManager.BotTeam resolve(String name) {
        if (name == null) return null;
        // If several team names differ only by case, the first match in teamNames order wins.
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t != null) return t;
        for (String tn : TeamManager.teamNames()) {
            if (tn.equalsIgnoreCase(name)) return TeamManager.get(tn);
        }
        return null;
    }
}
