package tellarix;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.bot.BotManager;
import tellarix.bot.BotPersistence;
import tellarix.combat.CombatRecorder;
import tellarix.command.TellaRixCommand;
import tellarix.compat.McCompat;
import tellarix.extensions.ExtensionPuller;
import tellarix.kit.KitManager;
import tellarix.kit.KitPotion;
import tellarix.name.NamePoolStorage;
import tellarix.nick.SkinStorage;
import tellarix.nick.TeamSkinManager;
import tellarix.path.PathManager;
import tellarix.stats.Stats;
import tellarix.util.NameTagPainter;

/**
 * Server-side entry point for TellaRix.
 */
public class TellaRix implements ModInitializer {

    public static final String MOD_ID = "tellarix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Login-stage channel the server uses to learn whether a connecting client ALSO has
     *  TellaRix installed. It is OPTIONAL: a client that doesn't understand it is allowed to
     *  join, and a mismatched version is allowed to join too. */
    public static final Identifier VERSION_CHANNEL = Identifier.parse("tellarix:version_check");

    /**
     * Holds the running server between SERVER_STARTING and SERVER_STOPPING, and is null outside
     * that window, so the use-item handler and other static callers can reach it without a command
     * context.
     */
    public static MinecraftServer SERVER;

    @Override
    public void onInitialize() {
        // Ensure the extensions config exists.
        ExtensionPuller.ensureConfig();

        // Register /tellarix command tree.
        TellaRixCommand.register();

        // Tell the bot manager when a player attacks a bot.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only players carrying the "tellarix" tag count as bots, and only a player attacker is
            // reported; mobs, projectiles and other entities fall through untouched.
            if (entity instanceof ServerPlayer botPlayer && McCompat.tags(botPlayer).contains("tellarix")
                    && player instanceof ServerPlayer attackerPlayer) {
                BotManager.notifyBotHurtBy(botPlayer.getName().getString(),
                        attackerPlayer.getName().getString());
            }
            // PASS is always returned so vanilla damage still applies; this hook only observes the
            // hit.
            return InteractionResult.PASS;
        });

        // ── "Usable" kit potion — right-click to manually restore ──
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Kit handling runs only on the logical server, so the client side passes and the kit
            // is never applied twice.
            if (world.isClientSide()) return InteractionResult.PASS;
            net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
            String kitName = KitPotion.getKitName(stack);
            // A null kit name means the held stack is not a kit potion, so the normal item use
            // continues.
            if (kitName == null) return InteractionResult.PASS;

            // Splash mode: nothing to do here.
            if (BotSettings.kitPotionDoSplash) return InteractionResult.PASS;

            // Usable mode: give the kit directly on right-click.
            if (player instanceof ServerPlayer sp) {
                boolean ok = KitManager.give(SERVER, sp, kitName);
                if (!ok) {
                    sp.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§cKit '§e" + kitName + "§c' no longer exists."));
                    // FAIL consumes the click without restoring anything once the named kit has
                    // been removed.
                    return InteractionResult.FAIL;
                }
                sp.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§aKit §e" + kitName + " §arestored!"));
                return InteractionResult.SUCCESS;
            }
            // A non-server player reaching this point gets no kit and the item behaves normally.
            return InteractionResult.PASS;
        });

        // Tick the bot AI every server tick.
        ServerTickEvents.END_SERVER_TICK.register(BotManager::onServerTick);

        // Tick bot auto-save.
        ServerTickEvents.END_SERVER_TICK.register(BotPersistence::onServerTick);

        // Tick stats.
        ServerTickEvents.END_SERVER_TICK.register(Stats::tick);
        // Every handler on END_SERVER_TICK runs after the world has ticked, in registration order,
        // so the bot AI tick comes before saving, stats and name tags.
        ServerTickEvents.END_SERVER_TICK.register(NameTagPainter::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(CombatRecorder::onServerTick);
        // Tick team skin updates.
        ServerTickEvents.END_SERVER_TICK.register(TeamSkinManager::onServerTick);

        // Capture server reference for access outside command contexts.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> SERVER = server);
        // The order matters: settings load before paths, and paths before bots, because restored
        // bots may depend on both.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            SkinStorage.ensureFolders(server);
            NamePoolStorage.ensureFolder(server);
            // Load persisted runtime settings before any bot spawns.
            SettingsPersistence.load(server);
            // Restore the path storage before loading persisted bots.
            PathManager.load(server);
            // Restore any bots that were saved in a previous session.
            BotPersistence.restore(server);
        });
        // Persist everything on clean shutdown so the next start restores it.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Settings and paths are saved before the bots so a bot save never refers to a path
            // that was not stored.
            SettingsPersistence.save(server);
            PathManager.save(server);
            // Persist bots BEFORE killAll so the save reflects the live roster.
            BotPersistence.save(server);
            // Bots are removed only after they are saved; doing it the other way round would
            // persist an empty roster.
            BotManager.killAll(server);
            // Cleared last so nothing that runs after shutdown holds on to a stopped server.
            SERVER = null;
        });

        // ── Client version check (login phase) ────────────────────────────────────────────
        // The client mod is OPTIONAL. On every login the server asks for the installed
        // version; a client that answers with a different version is logged, and one that
        // doesn't answer is allowed through.
        final String serverVersion = FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
        // The query body is empty; only the channel id is asked about, and the client answers with
        // its version string.
        ServerLoginConnectionEvents.QUERY_START.register((handler, server, sender, synchronizer) ->
                sender.sendPacket(VERSION_CHANNEL, new FriendlyByteBuf(Unpooled.buffer())));
        ServerLoginNetworking.registerGlobalReceiver(VERSION_CHANNEL,
                (server, handler, understood, buf, synchronizer, responseSender) -> {
                    // An unanswered query is not treated as a rejection: returning without
                    // disconnecting lets the login continue.
                    if (!understood) {
                        // No TellaRix client, but the player still joins.
                        return;
                    }
                    // This read is reached only when the client understood the query, so the
                    // buffer holds the UTF string written by TellaRixClient.
                    String clientVersion = buf.readUtf();
                    // Both sides fall back to "unknown" when the mod container is missing, so two
                    // such sides compare as equal.
                    if (!clientVersion.equals(serverVersion)) {
                        // A version mismatch is only logged.
                        LOGGER.info("[TellaRix] A client joined with TellaRix {} (server is {}). "
                                + "Allowed — the client mod is optional.", clientVersion, serverVersion);
                    }
                });

        LOGGER.info("TellaRix initialized.");
    }
}
