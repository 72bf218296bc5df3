/*
 * Turns the kit subcommands into calls on KitManager and KitShareCodec. Each outcome is reported
 * to the command source as colored chat text. Each command returns an int: 0 on failure, otherwise
 * 1 or the number of recipients. Name-based commands first check that the kit exists, then resolve
 * recipients and give the kit; bulk gives rebalance team targets once anyone received it. Share-ID
 * commands decode the ID and save it through importShared, possibly under a different name. The
 * all-players and team variants then pass that saved name to giveToAll or giveToTeam, so a bad ID
 * or failed save stops before any item is handed out.
 */
package tellarix.kit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.gui.PlayerMenuHelper;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;

/**
 * Backing logic for the kit subcommands (deletekit, givekit, givekitid, getkitid, updatekit, …).
 */
public final class KitCli {
    /**
     * No instances are made; every member is static.
     */
    private KitCli() {
    }

    /** Bots first, then online human players. */
    public static ServerPlayer resolveRecipient(MinecraftServer server, String name) {
        // A tracked bot wins over a human player with the same name, so the human lookup runs only
        // when no bot matches.
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, name);
        if (bot != null) {
            return bot;
        }
        // Callers treat a null result from this lookup as no recipient found.
        return BotManager.resolveNonBotPlayerByName(server, name);
    }

    /**
     * Checking existence first means a missing name gets the hint to list kits, while a false
     * return from delete on an existing kit gets its own message; 1 comes back only after both
     * checks pass.
     */
    public static int deleteKit(CommandSourceStack source, MinecraftServer server, String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix deletekit list§r."));
            return 0;
        }
        if (!KitManager.delete(server, kitName)) {
            source.sendFailure(Component.literal("[TellaRix] Could not delete kit '§e" + kitName + "§r'."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[TellaRix] Deleted kit §e" + kitName + "§r."), false);
        return 1;
    }

    /**
     * The command result is the number of saved kits, so three kits give 3; no kits is sent as a
     * failure with result 0 rather than an empty list.
     */
    public static int listKits(CommandSourceStack source, MinecraftServer server) {
        List<String> kits = KitManager.list(server);
        if (kits.isEmpty()) {
            source.sendFailure(Component.literal(
                    "[TellaRix] No kits saved yet. Use §e/tellarix createkit <name>§r first."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[TellaRix] Saved kits:"), false);
        for (String k : kits) {
            // The item count is read per kit, and each message lambda captures that kit's own n.
            int n = KitManager.countItems(server, k);
            source.sendSuccess(() -> Component.literal(
                    "  §e" + k + " §8(" + n + " item(s))"), false);
        }
        source.sendSuccess(() -> Component.literal(
                "§8Use §e/tellarix givekit <kit> <player>§8 to give a kit."), false);
        return kits.size();
    }

    public static int giveToPlayer(CommandSourceStack source, MinecraftServer server, String kitName, String targetName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        // Resolution happens only after the kit is known to exist, so a bad kit name is reported
        // even when the player name is also wrong.
        ServerPlayer target = resolveRecipient(server, targetName);
        if (target == null) {
            source.sendFailure(Component.literal(
                    "[TellaRix] No online player or bot named '§e" + targetName + "§r'."));
            return 0;
        }
        // A kit file that can't be read gives nothing, so it is reported instead of the success
        // messages.
        if (!KitManager.give(server, target, kitName)) {
            source.sendFailure(Component.literal("[TellaRix] Could not read kit '§e" + kitName + "§r'."));
            return 0;
        }
        // The name is read before the lambda so the success message does not depend on the target
        // later.
        String who = target.getName().getString();
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Gave kit §e" + kitName + "§r to §f" + who + "§r."), false);
        target.sendSystemMessage(Component.literal(
                "§6[TellaRix] §fYou have been given kit §e" + kitName + "§f."));
        return 1;
    }

    /**
     * Gives the kit to every online player, bots included, and returns how many received it; that
     * count is the command result.
     */
    public static int giveToAll(CommandSourceStack source, MinecraftServer server, String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        int given = 0;
        int bots = 0;
        int humans = 0;
        // Holds the UUIDs already handled, so an entry repeated in the player list gets the kit
        // once and is counted once.
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Dead and spectating players are passed over and appear in no count.
            if (!p.isAlive() || p.isSpectator()) {
                continue;
            }
            if (!seen.add(p.getUUID())) {
                continue;
            }
            // Only a true return from give counts; a player whose give fails is counted neither as
            // human nor as bot.
            if (KitManager.give(server, p, kitName)) {
                given++;
                // Players that isRealPlayer accepts count as humans and everyone else as bots, so
                // with 2 humans and 3 bots given is 5, humans 2, bots 3.
                if (PlayerMenuHelper.isRealPlayer(p)) {
                    humans++;
                } else {
                    bots++;
                }
            }
        }
        if (given == 0) {
            source.sendFailure(Component.literal(
                    "[TellaRix] No one online to receive kit §e" + kitName + "§r."));
            return 0;
        }
        // Rebalancing is reached only when at least one player got the kit, because the zero case
        // returned above.
        TeamTargetBalancer.rebalanceAll(server);
        // Local copies are made because the counters change in the loop and the lambda needs
        // effectively final values.
        int finalGiven = given;
        int finalBots = bots;
        int finalHumans = humans;
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Gave kit §e" + kitName + "§r to §e" + finalGiven
                        + "§r online (§f" + finalHumans + " §7player(s), §f" + finalBots + " §7bot(s))."), false);
        return given;
    }

    public static int giveToTeam(CommandSourceStack source, MinecraftServer server, String teamName, String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        int given = 0;
        int skipped = 0;
        // Bot names are looked up only among tracked bots, never as human players.
        for (String botName : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
            if (bot != null) {
                if (KitManager.give(server, bot, kitName)) {
                    given++;
                }
            }
        }
        // Human members count only when KitManager.give returns true, like bots above; an offline
        // or unknown name adds to skipped, while an offline bot is skipped silently and counted
        // nowhere.
        for (String pname : team.getPlayerNames()) {
            ServerPlayer pl = BotManager.resolveNonBotPlayerByName(server, pname);
            if (pl != null) {
                if (KitManager.give(server, pl, kitName)) {
                    given++;
                }
            } else {
                skipped++;
            }
        }
        if (given == 0) {
            source.sendFailure(Component.literal(
                    "[TellaRix] No online members in team §e" + teamName + "§r to receive kit §e" + kitName + "§r."));
            return 0;
        }
        // Only the named team is rebalanced here, unlike giveToAll, which rebalances every team.
        TeamTargetBalancer.rebalance(server, teamName);
        int finalGiven = given;
        int finalSkipped = skipped;
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Gave kit §e" + kitName + "§r to §e" + finalGiven + "§r online member(s) of team §e"
                        + teamName + "§r" + (finalSkipped > 0 ? " §8(" + finalSkipped + " offline/not found)" : "") + "."), false);
        return given;
    }

    public static int getKitId(CommandSourceStack source, MinecraftServer server, String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        // encode signals failure by returning null, which is reported instead of sending an ID
        // message.
        String id = KitShareCodec.encode(server, kitName);
        if (id == null) {
            source.sendFailure(Component.literal("[TellaRix] Could not encode kit '§e" + kitName + "§r'."));
            return 0;
        }
        sendKitIdMessage(source, kitName, id);
        return 1;
    }

    public static int updateKit(CommandSourceStack source, MinecraftServer server, String kitName) {
        // A player is required because the kit is rewritten from that player's own inventory; the
        // console is refused before the kit name is even checked.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("[TellaRix] Must be run as a player."));
            return 0;
        }
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        // The return of update is not checked; the message reports the item count read back
        // afterwards.
        KitManager.update(server, player, kitName);
        int n = KitManager.countItems(server, kitName);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Updated kit §e" + kitName + "§r from your inventory (§f" + n + "§r item(s))."), false);
        return 1;
    }

    /**
     * Decodes and saves the kit. Returns the saved name, or {@code null} after reporting a
     * failure to the source.
     */
    public static String importKitId(CommandSourceStack source, MinecraftServer server, String rawId) {
        KitShareCodec.SharedKit shared;
        try {
            // decode reports a bad ID by throwing IllegalArgumentException, and its message is
            // shown to the source as is.
            shared = KitShareCodec.decode(server, rawId);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("[TellaRix] " + e.getMessage()));
            return null;
        }
        // importShared may store the kit under a name other than the preferred one, so callers
        // must use the returned name.
        String savedName = KitManager.importShared(server, shared);
        if (savedName == null) {
            source.sendFailure(Component.literal("[TellaRix] Could not save imported kit."));
            return null;
        }
        return savedName;
    }

    public static int giveKitId(CommandSourceStack source, MinecraftServer server, String rawId) {
        KitShareCodec.SharedKit shared;
        try {
            shared = KitShareCodec.decode(server, rawId);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("[TellaRix] " + e.getMessage()));
            return 0;
        }
        String savedName = KitManager.importShared(server, shared);
        if (savedName == null) {
            source.sendFailure(Component.literal("[TellaRix] Could not save imported kit."));
            return 0;
        }
        // The kit is saved even from the console; only a player source also gets the decoded
        // stacks and ender items applied directly, without going through KitManager.give.
        if (source.getEntity() instanceof ServerPlayer player) {
            KitManager.apply(player, shared.stacks());
            KitManager.applyEnder(player, shared.ender());
        }
        int n = KitManager.countItems(server, savedName);
        // renamed is true only when the saved name matches neither the raw preferred name nor its
        // sanitized form, so a save that merely sanitized the name is not flagged.
        boolean renamed = !KitManager.sanitize(shared.preferredName()).equals(savedName)
                && !shared.preferredName().equals(savedName);
        // applied repeats the check above so the message notes the inventory change only when it
        // happened.
        boolean applied = source.getEntity() instanceof ServerPlayer;
        source.sendSuccess(() -> Component.literal("[TellaRix] Imported kit as §e" + savedName + "§r (§f" + n
                + "§r item(s)" + (renamed ? " — original name was taken" : "")
                + (applied ? " — applied to your inventory" : "") + ")."), false);
        return 1;
    }

    /**
     * Saves the decoded kit and hands it to everyone; the import notice is sent even when
     * giveToAll then finds nobody, and the saved kit stays in that case.
     */
    public static int giveAllKitId(CommandSourceStack source, MinecraftServer server, String rawId) {
        KitShareCodec.SharedKit shared;
        try {
            shared = KitShareCodec.decode(server, rawId);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("[TellaRix] " + e.getMessage()));
            return 0;
        }
        String savedName = KitManager.importShared(server, shared);
        if (savedName == null) {
            source.sendFailure(Component.literal("[TellaRix] Could not save imported kit."));
            return 0;
        }
        int n = KitManager.countItems(server, savedName);
        source.sendSuccess(() -> Component.literal("[TellaRix] Imported kit as §e" + savedName
                + "§r (§f" + n + "§r item(s)) — giving it to everyone…"), false);
        // The command result is the recipient count from giveToAll, or 0 when nobody received the
        // kit.
        return giveToAll(source, server, savedName);
    }

    public static int giveTeamKitId(CommandSourceStack source, MinecraftServer server, String teamName, String rawId) {
        // importKitId has already told the source why it failed, so a null result only needs to
        // end the command.
        String savedName = importKitId(source, server, rawId);
        if (savedName == null) {
            return 0;
        }
        int n = KitManager.countItems(server, savedName);
        source.sendSuccess(() -> Component.literal("[TellaRix] Imported kit as §e" + savedName + "§r (§f" + n
                + "§r item(s)) — giving it to team §e" + teamName + "§r…"), false);
        // The result is the number of team members given the kit, as counted by giveToTeam.
        return giveToTeam(source, server, teamName, savedName);
    }

    public static void sendKitIdMessage(CommandSourceStack source, String kitName, String kitId) {
        // The item count is read from the saved kit on the source's server, not from the ID
        // string.
        int n = KitManager.countItems(source.getServer(), kitName);
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] Kit ID for §e" + kitName + "§r (§f" + n + "§r items):"), false);

        // Clickable chat button - one click copies the ID to the player's clipboard.
        Component copyButton = Component.literal("§a§n[Click to copy kit ID]")
                .withStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent.CopyToClipboard(kitId))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(
                                "§7Copy the full kit ID to clipboard\n§8Works on any server with TellaRix"))));
        // The button goes out as its own chat line so it can carry the click and hover events.
        source.sendSuccess(() -> copyButton, false);

        // The closing hint names the givekitid command that takes the copied ID.
        source.sendSuccess(() -> Component.literal(
                "§8Then run §e/tellarix givekitid §8and paste (Ctrl+V). Copy-paste works even for long IDs."), false);
    }
}
