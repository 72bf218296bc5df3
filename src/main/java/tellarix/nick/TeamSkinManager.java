package tellarix.nick;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import tellarix.TellaRix;
import tellarix.fakeplayer.mixin.ChunkMapAccessor;
import tellarix.fakeplayer.mixin.PlayerAccessor;
import tellarix.team.TeamManager;

/** Dresses every bot in a BotTeam in one team skin. */
public final class TeamSkinManager {

    private TeamSkinManager() {}

    /** How often the wear-check runs, in ticks. */
    private static final int CHECK_INTERVAL = 40;

    /** teamskin name (lowercased) -> resolved {value, signature}. */
    private static final Map<String, String[]> TEXTURES = new ConcurrentHashMap<>();
    /** In-flight resolves, so a fast {@code warm} after {@code set} doesn't double-upload. */
    private static final Map<String, Boolean> RESOLVING = new ConcurrentHashMap<>();

    private static int tickCounter = 0;

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** Resolve {@code skinName} in the background; no-op while already resolving or resolved. */
    public static void warm(MinecraftServer server, String skinName) {
        if (skinName == null || skinName.isBlank()) return;
        String k = key(skinName);
        if (TEXTURES.containsKey(k)) return;
        // putIfAbsent claims the resolve atomically; a second caller sees the marker and returns,
        // so one name is never uploaded twice at once.
        if (RESOLVING.putIfAbsent(k, Boolean.TRUE) != null) return;

        SkinStorage.getTexture(server, SkinStorage.TEAM_SKINS, skinName).whenComplete((tex, err) -> {
            // Cleared before the result is checked, so a failed resolve can be retried; the
            // wear-check calls warm again every interval while the texture is missing.
            RESOLVING.remove(k);
            if (err != null || tex == null) {
                // Completion exceptions usually wrap the real error, so the cause is logged when
                // there is one.
                Throwable cause = (err == null) ? null : (err.getCause() != null ? err.getCause() : err);
                TellaRix.LOGGER.warn("[TellaRix] Team skin '{}' could not be loaded: {}", skinName,
                        cause == null ? "unknown error" : cause.getMessage());
                return;
            }
            TEXTURES.put(k, tex);
            TellaRix.LOGGER.info("[TellaRix] Team skin '{}' ready", skinName);
        });
    }

    /** Live bots on {@code team} currently wearing the skin. */
    public static int wearing(MinecraftServer server, TeamManager.BotTeam team) {
        String[] tex = team.teamSkin == null ? null : TEXTURES.get(key(team.teamSkin));
        // An unresolved skin counts as nobody wearing it, even if bots still show an older copy.
        if (tex == null) return 0;
        int n = 0;
        for (ServerPlayer bot : botsOf(server, team)) {
            if (tex[0].equals(currentTexture(bot))) n++;
        }
        return n;
    }

    /** Live bots on {@code team}. */
    public static int online(MinecraftServer server, TeamManager.BotTeam team) {
        return botsOf(server, team).size();
    }

    public static boolean isReady(String skinName) {
        return skinName != null && TEXTURES.containsKey(key(skinName));
    }

    /** Strip the skin property from every live bot on {@code team}. */
    public static void revert(MinecraftServer server, TeamManager.BotTeam team) {
        for (ServerPlayer bot : botsOf(server, team)) {
            // Bots with no skin property are skipped so they are not re-sent to every client for
            // nothing.
            if (currentTexture(bot) == null) continue;
            applyTexture(bot, null);
        }
    }

    /** The wear-check tick. Cheap: a map lookup per bot, a swap only when needed. */
    public static void onServerTick(MinecraftServer server) {
        // Counts up to 40 and resets, so the loop below runs on every 40th call.
        if (++tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            String skin = team.teamSkin;
            if (skin == null || skin.isBlank()) continue;
            String[] tex = TEXTURES.get(key(skin));
            if (tex == null) { warm(server, skin); continue; }   // still resolving (or failed last time)

            for (ServerPlayer bot : botsOf(server, team)) {
                // Compares only the texture value, not the signature; a bot whose value already
                // matches is never re-sent.
                if (tex[0].equals(currentTexture(bot))) continue;   // already wearing it
                applyTexture(bot, tex);
            }
        }
    }

    /** The bot's current skin value, or null when it has none. */
    private static String currentTexture(ServerPlayer p) {
        // Returns the first textures property only; a profile is expected to hold at most one.
        for (Property prop : p.getGameProfile().properties().get("textures")) {
            return prop.value();
        }
        return null;
    }

    /** Swap (or strip) the texture property on {@code p} and push it to every client. */
    private static void applyTexture(ServerPlayer p, String[] tex) {
        GameProfile cur = p.getGameProfile();
        // A new property map replaces the old one; every property except textures is copied over
        // unchanged.
        Multimap<String, Property> backing = LinkedHashMultimap.create();
        cur.properties().forEach((k, v) -> { if (!"textures".equals(k)) backing.put(k, v); });
        if (tex != null) {
            // An empty or missing signature gives an unsigned property rather than one with an
            // empty signature.
            Property prop = (tex[1] == null || tex[1].isEmpty())
                    ? new Property("textures", tex[0])
                    : new Property("textures", tex[0], tex[1]);
            backing.put("textures", prop);
        }
        ((PlayerAccessor) p).setGameProfile(
                new GameProfile(cur.id(), cur.name(), new PropertyMap(backing)));

        refresh(p);
    }

    /** Re-announce the swapped profile, then re-send the bot to clients that already have it loaded. */
    private static void refresh(ServerPlayer p) {
        ServerLevel level = p.level();
        PlayerList playerList = level.getServer().getPlayerList();

        // Remove then re-add, because clients keep the skin from the first info packet they got
        // for a UUID.
        playerList.broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(p.getUUID())));
        playerList.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(p)));

        // Clients already watching the bot get it re-sent with the profile it now carries.
        ChunkMap.TrackedEntity tracked =
                ((ChunkMapAccessor) level.getChunkSource().chunkMap).getEntityMap().get(p.getId());
        if (tracked == null) return;
        // Only players in the bot's level can be tracking it.
        for (ServerPlayer viewer : level.players()) {
            // The bot itself is not a viewer of its own entity, so it is skipped.
            if (viewer == p) continue;
            // Removing and re-adding the viewer makes the tracker send a fresh spawn, which picks
            // up the new skin.
            tracked.removePlayer(viewer);
            tracked.updatePlayer(viewer);
        }
    }

    private static List<ServerPlayer> botsOf(MinecraftServer server, TeamManager.BotTeam team) {
        List<ServerPlayer> out = new ArrayList<>();
        for (String name : team.getBotNames()) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(name);
            if (p != null) out.add(p);
        }
        return out;
    }
}
