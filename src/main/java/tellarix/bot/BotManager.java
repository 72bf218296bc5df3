package tellarix.bot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.api.TellaRixEvents;
import tellarix.bot.ai.FollowFormation;
import tellarix.bot.ai.SwordPvpController;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.march.TeamMarch;
import tellarix.path.PathWalker;
import tellarix.spawn.SpawnArea;
import tellarix.stats.Stats;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.NameTagPainter;

/**
 * The bot roster and the orders the bot AI reads.
 *
 * <p>Bots are tracked by name, matched ignoring case; the casing given at spawn is the one
 * reported. Each live bot has one {@link SwordPvpController}, ticked from {@link #onServerTick}.
 * Orders (attack, follow, look, FFA loot) are kept by bot name, so they outlast a
 * respawn and are dropped when the bot is removed. Everything here runs on the server thread.
 */
public final class BotManager {
    /** Ticks a dead bot lies before it respawns, when botleaveondeath is off. */
    private static final int RESPAWN_DELAY_TICKS = 20;
    /**
     * matches() checks the whole string: "Bot_1" passes, while "a b" and a 17-character name fail.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /** Where a bot (re)spawns. */
    private record Spot(String dim, double x, double y, double z, float yaw, float pitch) {}

    /** A spawn waiting for the next tick. */
    private record Pending(String name, Spot spot) {}

    /**
     * A rowWidth of 0 or less asks for the default width.
     */
    private record FollowOrder(String target, FollowFormation.Type formation, int rowWidth, boolean elytra) {}

    /** One spawned bot: its name, where it respawns, its current entity and its AI. */
    private static final class Entry {
        final String name;
        final Spot spot;
        BotPlayer player;
        SwordPvpController controller;
        int deadTicks;

        Entry(String name, Spot spot, BotPlayer player) {
            this.name = name;
            this.spot = spot;
            this.player = player;
        }
    }

    // All keyed by key(name). The roster keeps spawn order, which followGroup relies on.
    private static final Map<String, Entry> BOTS = new LinkedHashMap<>();
    /**
     * Holds at most one pending spawn per key, because queueSpawn refuses a name that is already
     * queued.
     */
    private static final Map<String, Pending> QUEUE = new LinkedHashMap<>();
    private static final Map<String, String> ATTACK = new HashMap<>();
    private static final Map<String, FollowOrder> FOLLOW = new HashMap<>();
    private static final Map<String, String> LOOK = new HashMap<>();
    private static final Set<String> FFA = new HashSet<>();
    /** Players seen dead, so each death is reported once. */
    private static final Set<UUID> DEAD = new HashSet<>();

    private BotManager() {}

    private static String key(String name) {
        // "  Bob " and "bob" give the same key. Locale.ROOT keeps case mapping independent of the
        // server's locale. A null name stays null, and callers check for that.
        return name == null ? null : name.strip().toLowerCase(Locale.ROOT);
    }

    // ─── Roster ──────────────────────────────────────────────────────────

    /**
     * Why {@code name} can never be spawned right now, or null if it can: an invalid name, a bot
     * already tracked (spawned or queued) under it, or a player online with it.
     */
    public static String peekSpawnStaticBlockReason(MinecraftServer server, String name) {
        // Checked on the raw name, so a name with surrounding spaces is refused, not stripped.
        if (name == null || !VALID_NAME.matcher(name).matches()) {
            return "a bot name is 1 to 16 letters, digits or _";
        }
        // Queued bots count, so a name can't be queued twice or spawned while it waits.
        if (isTrackedBotName(name)) return "a bot named " + name + " already exists";
        // Humans and bots alike, matched ignoring case.
        if (resolvePlayerOrBotByName(server, name) != null) return "a player named " + name + " is online";
        return null;
    }

    /** Spawns a bot now at the given spot. False if the name is blocked or the dimension is unknown. */
    public static boolean spawn(MinecraftServer server, String name, double x, double y, double z,
                                float yaw, float pitch, String dimensionId) {
        if (peekSpawnStaticBlockReason(server, name) != null) return false;
        return place(server, name, new Spot(dimensionId, x, y, z, yaw, pitch)) != null;
    }

    /**
     * Accepts a spawn for the next server tick. False if the name is blocked. The bot keeps to
     * the given spot (the spawn area is not used), so a restored bot comes back where it was.
     */
    public static boolean queueSpawn(MinecraftServer server, String name, double x, double y, double z,
                                     float yaw, float pitch, String dim) {
        if (peekSpawnStaticBlockReason(server, name) != null) return false;
        // The dimension is only checked when the queue is drained, so true does not promise a
        // spawn.
        QUEUE.put(key(name), new Pending(name, new Spot(dim, x, y, z, yaw, pitch)));
        return true;
    }

    /** Removes a spawned or queued bot and drops its orders. False if no such bot. */
    public static boolean kill(MinecraftServer server, String name) {
        String k = key(name);
        if (k == null) return false;
        // A queued bot has no entity yet, so dropping its orders is the whole removal.
        if (QUEUE.remove(k) != null) {
            clearOrders(k);
            return true;
        }
        Entry e = BOTS.get(k);
        if (e == null) return false;
        remove(e);
        return true;
    }

    /** Removes every bot, queued ones included. Does not touch the saved roster file. */
    public static void killAll(MinecraftServer server) {
        for (String k : new ArrayList<>(QUEUE.keySet())) clearOrders(k);
        QUEUE.clear();
        // Copied because remove() takes entries out of BOTS.
        for (Entry e : new ArrayList<>(BOTS.values())) remove(e);
    }

    /** Names of the spawned bots (alive or waiting to respawn), in spawn order. */
    public static List<String> getBotNames() {
        List<String> names = new ArrayList<>();
        for (Entry e : BOTS.values()) names.add(e.name);
        return names;
    }

    /** True for a spawned bot and for one queued to spawn. */
    public static boolean isTrackedBotName(String name) {
        String k = key(name);
        return k != null && (BOTS.containsKey(k) || QUEUE.containsKey(k));
    }

    /** The live player of a spawned bot (possibly dead), or null for an unknown or queued name. */
    public static ServerPlayer resolveTrackedBotPlayer(MinecraftServer server, String name) {
        String k = key(name);
        Entry e = k == null ? null : BOTS.get(k);
        // A dead bot is still returned; only an entity taken off the server gives null.
        if (e == null || e.player == null || e.player.isRemoved()) return null;
        return e.player;
    }

    /** An online human (never a bot) with this name, ignoring case. */
    public static ServerPlayer resolveNonBotPlayerByName(MinecraftServer server, String name) {
        if (name == null) return null;
        String n = name.strip();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!isBot(p) && p.getName().getString().equalsIgnoreCase(n)) return p;
        }
        return null;
    }

    /** Any online player, bots included, with this name, other than {@code self} (may be null). */
    public static ServerPlayer resolveOtherPlayerByName(MinecraftServer server, ServerPlayer self, String name) {
        if (name == null) return null;
        String n = name.strip();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p != self && p.getName().getString().equalsIgnoreCase(n)) return p;
        }
        return null;
    }

    /** Any online player, bots included, with this name. */
    public static ServerPlayer resolvePlayerOrBotByName(MinecraftServer server, String name) {
        return resolveOtherPlayerByName(server, null, name);
    }

    private static boolean isBot(ServerPlayer p) {
        // Tagged players count as bots even if they are not BotPlayer instances.
        return p instanceof BotPlayer || McCompat.tags(p).contains("tellarix");
    }

    // ─── Tick ────────────────────────────────────────────────────────────

    /**
     * Spawns the queued bots, reports deaths, lets dead bots leave or respawn, and ticks each live
     * bot's AI (building it anew whenever the bot's entity changes); then the team target balancer.
     */
    public static void onServerTick(MinecraftServer server) {
        if (!QUEUE.isEmpty()) {
            List<Pending> due = new ArrayList<>(QUEUE.values());
            // Cleared before spawning, because the block check counts queued names: left in place,
            // each pending bot would block its own name.
            QUEUE.clear();
            for (Pending p : due) {
                // Checked again: a player with the name may have joined since it was queued.
                String reason = peekSpawnStaticBlockReason(server, p.name());
                if (reason != null) {
                    TellaRix.LOGGER.warn("[TellaRix] Queued bot '{}' not spawned: {}", p.name(), reason);
                } else if (place(server, p.name(), p.spot()) == null) {
                    TellaRix.LOGGER.warn("[TellaRix] Queued bot '{}' not spawned: unknown dimension {}",
                            p.name(), p.spot().dim());
                }
            }
        }

        // Run before the bot loop, so a bot already dead at the start of the tick is in DEAD by
        // the time it is checked.
        reportDeaths(server);

        for (Entry e : new ArrayList<>(BOTS.values())) {
            // Looked up by UUID every tick. Null or anything other than a BotPlayer means the
            // tracked bot is no longer on the server.
            ServerPlayer live = server.getPlayerList().getPlayer(e.player.getUUID());
            if (!(live instanceof BotPlayer bot)) {
                // Gone from the server some other way (kicked, or its name taken over).
                remove(e);
                continue;
            }
            // Keeps the entry on the entity the server now holds under that UUID.
            e.player = bot;
            if (!bot.isAlive()) {
                // A bot killed during this loop waits a tick, so its death is reported before it
                // can leave.
                if (!DEAD.contains(bot.getUUID())) continue;
                // Read through the bot's effective settings, so a team may override it.
                if (EffectiveSettings.of(e.name).botLeaveOnDeath()) {
                    remove(e);
                } else if (++e.deadTicks >= RESPAWN_DELAY_TICKS) {
                    respawn(server, e);
                }
                continue;
            }
            // A respawn nulls the controller, and a new entity fails the getBot check; either way
            // the AI is rebuilt for the current entity.
            if (e.controller == null || e.controller.getBot() != bot) {
                if (e.controller != null) e.controller.shutdown();
                e.controller = new SwordPvpController(bot, server);
            }
            e.controller.tick();
        }

        // Runs after every bot has ticked.
        TeamTargetBalancer.tick(server);
    }

    /**
     * Reports each player death once, bots and humans alike, with the player who hurt the victim
     * last as the killer (null if that was not a player).
     */
    private static void reportDeaths(MinecraftServer server) {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            online.add(p.getUUID());
            if (p.isAlive()) {
                // Clearing the mark lets the player's next death be reported.
                DEAD.remove(p.getUUID());
                continue;
            }
            // add() returns false for a death already reported.
            if (!DEAD.add(p.getUUID())) continue;
            // A player who last hurt themselves is not counted as their own killer.
            ServerPlayer killer = p.getLastHurtByMob() instanceof ServerPlayer sp && sp != p ? sp : null;
            if (isBot(p)) Stats.inc(Stats.BOT_DEATHS);
            if (killer != null && isBot(killer)) Stats.inc(Stats.BOT_KILLS);
            TellaRixEvents.fireDeath(p, killer);
        }
        // Forgets players who left, so the set stays small; a player who rejoins dead is reported
        // again.
        DEAD.retainAll(online);
    }

    /** Creates and tracks the bot; null if the dimension is unknown. */
    private static Entry place(MinecraftServer server, String name, Spot spot) {
        ServerLevel level = level(server, spot.dim());
        if (level == null) return null;
        BotPlayer bot = BotPlayer.create(server, level, name, spot.x(), spot.y(), spot.z(), spot.yaw(), spot.pitch());
        Entry e = new Entry(name, spot, bot);
        // Callers run the block check first, so this never replaces a tracked bot.
        BOTS.put(key(name), e);
        Stats.inc(Stats.BOTS_SPAWNED);
        NameTagPainter.repaint();
        return e;
    }

    /**
     * Brings a dead bot back as a new entity under the same name, in the spawn area when one is
     * set, otherwise where it first spawned. Its orders carry over; its AI is rebuilt on the next
     * tick.
     */
    private static void respawn(MinecraftServer server, Entry e) {
        Spot spot = e.spot;
        // Falls back to the first spawn spot when no area is set or randomSpot finds no spot. The
        // first spawn's yaw and pitch are kept either way.
        Vec3 inArea = SpawnArea.isSet() ? SpawnArea.randomSpot(server) : null;
        if (inArea != null) {
            spot = new Spot(SpawnArea.dimensionId(), inArea.x, inArea.y, inArea.z, spot.yaw(), spot.pitch());
        }
        ServerLevel level = level(server, spot.dim());
        // With no level to come back to, the bot is dropped entirely instead of staying dead.
        if (level == null) {
            remove(e);
            return;
        }
        // The old AI is stopped and flight state cleared before the old entity leaves, so nothing
        // keeps ticking against it.
        if (e.controller != null) e.controller.shutdown();
        e.controller = null;
        ElytraFlight.forget(e.player);
        // The dead entity leaves before the new one is created under the same name.
        e.player.leave();
        e.player = BotPlayer.create(server, level, e.name, spot.x(), spot.y(), spot.z(), spot.yaw(), spot.pitch());
        e.deadTicks = 0;
        NameTagPainter.repaint();
    }

    /** Untracks the bot, stops its AI, takes it off the server if still on, and drops its orders. */
    private static void remove(Entry e) {
        // Untracked first, so the tick loop and name lookups stop seeing the bot at once.
        BOTS.remove(key(e.name));
        if (e.controller != null) e.controller.shutdown();
        e.controller = null;
        ElytraFlight.forget(e.player);
        // Skipped when the bot has already left the server, such as after a kick.
        if (!e.player.isRemoved()) e.player.leave();
        clearOrders(key(e.name));
        NameTagPainter.repaint();
    }

    /** Drops the bot's orders, its path walk and its solo march included. */
    private static void clearOrders(String k) {
        ATTACK.remove(k);
        FOLLOW.remove(k);
        LOOK.remove(k);
        FFA.remove(k);
        PathWalker.clear(k);
        TeamMarch.stopSolo(k);
    }

    private static ServerLevel level(MinecraftServer server, String dim) {
        // A malformed or null id gives null, which callers report as an unknown dimension.
        Identifier id = dim == null ? null : Identifier.tryParse(dim);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    // ─── Hurt notifications ──────────────────────────────────────────────

    /** A bot was hit by a player: its AI remembers the attacker for revenge. */
    public static void notifyBotHurtBy(String victimName, String attackerName) {
        String k = key(victimName);
        Entry e = k == null ? null : BOTS.get(k);
        // A bot with no live controller (queued, or dead awaiting respawn) misses the
        // notification.
        if (e != null && e.controller != null) e.controller.notifyHurtBy(attackerName);
    }

    /**
     * A player (bot or human) was hit by a player: every bot escorting the victim, by name or by
     * the victim's team name, is told of the attacker. The victim itself and the attacker are
     * skipped.
     */
    public static void notifyPlayerHurtBy(String victimName, String attackerName) {
        // Nothing to do when no bot has a follow order.
        if (FOLLOW.isEmpty() || victimName == null || attackerName == null) return;
        TeamManager.BotTeam team = TeamManager.getTeamForMember(victimName);
        for (Entry e : BOTS.values()) {
            if (e.controller == null || e.name.equalsIgnoreCase(victimName)
                    || e.name.equalsIgnoreCase(attackerName)) continue;
            FollowOrder o = FOLLOW.get(key(e.name));
            if (o == null) continue;
            // The follow target may name the victim or the victim's team, compared ignoring case.
            if (o.target().equalsIgnoreCase(victimName)
                    || (team != null && o.target().equalsIgnoreCase(team.getName()))) {
                e.controller.notifyHurtBy(attackerName);
            }
        }
    }

    // ─── Attack orders ───────────────────────────────────────────────────

    /** Orders the bot to attack a player; the AI drops the order once the target is unusable. */
    public static void setAttackTarget(String botName, String targetName) {
        String k = key(botName);
        if (k == null || targetName == null || targetName.isBlank()) return;
        // Stored stripped, and replaces any earlier attack order.
        ATTACK.put(k, targetName.strip());
    }

    /**
     * Orders a tracked bot to hunt a player. False, and no order, when the bot is unknown or the
     * target is blank, the bot itself or a bot: attack orders are only carried out against humans.
     */
    public static boolean forceTarget(String botName, String targetName) {
        if (!isTrackedBotName(botName) || targetName == null || targetName.isBlank()
                || key(targetName).equals(key(botName)) || isTrackedBotName(targetName)) {
            return false;
        }
        setAttackTarget(botName, targetName);
        return true;
    }

    public static String getAttackTarget(String botName) {
        return ATTACK.get(key(botName));
    }

    public static void clearAttackTarget(String botName) {
        ATTACK.remove(key(botName));
    }

    // ─── Follow orders ───────────────────────────────────────────────────

    /**
     * Orders the bot to follow a player, bot or team by name, in a formation ({@code null} is
     * single file), with {@code rowWidth <= 0} for the default width, on foot or by elytra.
     */
    public static void setFollowTarget(String botName, String targetName, FollowFormation.Type formation,
                                       int rowWidth, boolean elytra) {
        String k = key(botName);
        if (k == null || targetName == null || targetName.isBlank()) return;
        // A null formation is stored as NONE, so getFollowFormation never returns null.
        FOLLOW.put(k, new FollowOrder(targetName.strip(),
                formation == null ? FollowFormation.Type.NONE : formation, rowWidth, elytra));
    }

    public static String getFollowTarget(String botName) {
        FollowOrder o = FOLLOW.get(key(botName));
        return o == null ? null : o.target();
    }

    public static boolean isFollowElytra(String botName) {
        FollowOrder o = FOLLOW.get(key(botName));
        return o != null && o.elytra();
    }

    /** Never null: {@link FollowFormation.Type#NONE} when there is no follow order. */
    public static FollowFormation.Type getFollowFormation(String botName) {
        FollowOrder o = FOLLOW.get(key(botName));
        return o == null ? FollowFormation.Type.NONE : o.formation();
    }

    public static int getFollowRowWidth(String botName) {
        FollowOrder o = FOLLOW.get(key(botName));
        // Returns 0 with no order, the same value that asks for the default width.
        return o == null ? 0 : o.rowWidth();
    }

    /** The bots following {@code leaderName} in the same fly mode, in spawn order (slot order). */
    public static List<String> followGroup(String leaderName, boolean fly) {
        List<String> group = new ArrayList<>();
        for (Entry e : BOTS.values()) {
            FollowOrder o = FOLLOW.get(key(e.name));
            // Only bots in the same fly mode are grouped, so riders and walkers form separate
            // formations.
            if (o != null && o.elytra() == fly && o.target().equalsIgnoreCase(leaderName)) group.add(e.name);
        }
        return group;
    }

    public static void clearFollowTarget(String botName) {
        FOLLOW.remove(key(botName));
    }

    // ─── Look orders ─────────────────────────────────────────────────────

    /** Orders the bot to stand and keep looking at a player; this takes over its whole AI tick. */
    public static void setLookAtTarget(String botName, String targetName) {
        String k = key(botName);
        if (k == null || targetName == null || targetName.isBlank()) return;
        LOOK.put(k, targetName.strip());
    }

    public static void clearLookAtTarget(String botName) {
        LOOK.remove(key(botName));
    }

    /** The name the bot was ordered to look at, or null. */
    public static String getLookOrder(String botName) {
        return LOOK.get(key(botName));
    }

    /**
     * Turns the bot's head and body to the eyes of its look target, if it has one. The order is
     * dropped once the target is no longer online.
     */
    public static void tickLookAt(ServerPlayer bot, MinecraftServer server) {
        // Keyed by the entity's own name, so the order must have been set under the same name
        // ignoring case.
        String k = key(bot.getName().getString());
        String targetName = LOOK.get(k);
        if (targetName == null) return;
        // The bot never looks at itself. Other bots are valid look targets.
        ServerPlayer target = resolveOtherPlayerByName(server, bot, targetName);
        if (target == null) {
            LOOK.remove(k);
            return;
        }
        Vec3 from = bot.getEyePosition();
        Vec3 to = target.getEyePosition();
        float[] angles = BotMath.getAngles(from.x, from.y, from.z, to.x, to.y, to.z);
        // angles[0] is the yaw, applied to the head and body as well; angles[1] is the pitch.
        bot.setYRot(angles[0]);
        bot.setXRot(angles[1]);
        bot.setYHeadRot(angles[0]);
        bot.setYBodyRot(angles[0]);
    }

    // ─── FFA loot and practice ───────────────────────────────────────────

    public static boolean isInFfaLootMode(String botName) {
        return FFA.contains(key(botName));
    }

    public static void setFfaLootMode(String botName, boolean on) {
        String k = key(botName);
        if (k == null) return;
        if (on) FFA.add(k); else FFA.remove(k);
    }

    /**
     * True for the bot serving as a practice duel partner. Nothing starts practice duels yet, so
     * no bot is one.
     */
    public static boolean isPracticeBot(String name) {
        return false;
    }
}
