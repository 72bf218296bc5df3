package tellarix.api;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.BotManager;
import tellarix.bot.loadout.RandomGearGenerator;

/**
 * Stable surface for TellaRix add-ons (see {@link TellaRixEvents}).
 */
public final class TellaRixApi {

    /**
     * This is a static-only holder, so it is never instantiated.
     */
    private TellaRixApi() {}

    /**
     * Decode a shared kit code into its items WITHOUT applying anything. Returns {@code null}
     * if the code fails to decode.
     */
    public static net.minecraft.world.item.ItemStack[] decodeKitId(MinecraftServer server, String kitId) {
        // Only a RuntimeException is mapped to null; a decode that itself returns null would fail
        // on stacks() and also land here.
        try {
            return tellarix.kit.KitShareCodec.decode(server, kitId).stacks();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Decode a shared kit code and apply its items and ender chest contents to {@code target}.
     *
     * <p>Returns {@code false} if the code fails to decode or applying it throws.
     */
    public static boolean applyKitId(MinecraftServer server, ServerPlayer target, String kitId) {
        try {
            tellarix.kit.KitShareCodec.SharedKit shared = tellarix.kit.KitShareCodec.decode(server, kitId);
            // A null decode result is rejected before any item reaches the target.
            if (shared == null) return false;
            // The inventory is applied first; if applyEnder throws, the main items stay applied
            // while the method still reports false.
            tellarix.kit.KitManager.apply(target, shared.stacks());
            tellarix.kit.KitManager.applyEnder(target, shared.ender());
            return true;
        } catch (RuntimeException e) {
            // Malformed or stale code — refuse cleanly rather than throw into the caller.
            return false;
        }
    }

    /** Spawn a bot at {@code pos}/{@code yaw} in the dimension {@code dimensionId}. False if the
     *  spawn is blocked or the dimension is unknown. */
    public static boolean spawnBot(MinecraftServer server, String name, Vec3 pos, float yaw, String dimensionId) {
        // Refuse names that are statically blocked from spawning before calling spawn().
        if (BotManager.peekSpawnStaticBlockReason(server, name) != null) return false;
        // Pitch is always 0, so a bot spawned through this method faces level along yaw.
        return BotManager.spawn(
                server, name, pos.x, pos.y, pos.z, yaw, 0.0f, dimensionId);
    }

    /** Remove a bot. False if no such bot. */
    public static boolean despawnBot(MinecraftServer server, String name) {
        return BotManager.kill(server, name);
    }

    /** Dress and arm {@code bot} with random gear. */
    public static void giveRandomGear(ServerPlayer bot) {
        RandomGearGenerator.apply(bot);
    }

    /** Make {@code botName} begin hunting {@code targetName}. */
    public static boolean hunt(String botName, String targetName) {
        return BotManager.forceTarget(botName, targetName);
    }

    /** Have {@code botName} continuously look at {@code targetName}. */
    public static void lookAt(String botName, String targetName) { BotManager.setLookAtTarget(botName, targetName); }

    /** Stop {@code botName} from tracking a look-at target. */
    public static void clearLookAt(String botName) { BotManager.clearLookAtTarget(botName); }

    /** Names of every bot currently tracked/loaded. */
    public static List<String> listBots() {
        // The list is an unmodifiable snapshot, so add-ons cannot change the manager's roster
        // through it.
        return List.copyOf(BotManager.getBotNames());
    }

    /** True if {@code name} resolves to a TellaRix-controlled player on the server. */
    public static boolean isBot(MinecraftServer server, String name) {
        // A name counts only if it resolves to a live tracked player, so a known but unloaded bot
        // is reported as false.
        return BotManager.resolveTrackedBotPlayer(server, name) != null;
    }

    /** True only for Practice bots. */
    public static boolean isPracticeBot(String name) {
        return BotManager.isPracticeBot(name);
    }

    /** The live {@link ServerPlayer} for a bot, or null. */
    public static ServerPlayer resolveBot(MinecraftServer server, String name) {
        return BotManager.resolveTrackedBotPlayer(server, name);
    }
}
