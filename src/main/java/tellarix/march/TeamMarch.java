package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/** Shared state for all {@code /tellarix team march} and {@code /tellarix march} orders. Inactive by default. */
public final class TeamMarch {

    /** Where a march goes: fixed coordinates, or a player tracked live. */
    public record Destination(Vec3 pos, String playerName) {
        public static Destination at(Vec3 pos) { return new Destination(pos, null); }
        public static Destination following(String name) { return new Destination(null, name); }
        public boolean isPlayer() { return playerName != null; }
    }

    /** What a team does on arrival. */
    public record Arrival(Kind kind, String target) {
        public enum Kind { HOLD, ATTACK }
        public static Arrival hold()            { return new Arrival(Kind.HOLD, null); }
        public static Arrival attack(String target){ return new Arrival(Kind.ATTACK, target); }
    }

    public static final class March {
        public final String teamName;
        public final Destination destination;
        public final String dimension;
        public final FollowFormation.Type formation;
        public final int rowWidth;
        public final List<String> order;
        /** What the marchers do once the march arrives. */
        public final Arrival arrival;
        public boolean arrived = false;

        March(String teamName, Destination destination, String dimension,
              FollowFormation.Type formation, int rowWidth, List<String> order, Arrival arrival) {
            this.arrival = arrival;
            this.teamName = teamName;
            this.destination = destination;
            this.dimension = dimension;
            this.formation = formation;
            this.rowWidth = rowWidth;
            this.order = order;
        }
    }

    // Team marches, keyed by lower-case team name.
    private static final Map<String, March> MARCHES = new HashMap<>();
    // Individual bot marches, keyed by lower-case bot name.
    private static final Map<String, March> SOLO = new HashMap<>();
    private static final Map<String, MarchTunneler> DIGGERS = new HashMap<>();

    /** A bot counts as in its formation slot within this many blocks. Fairly tight. */
    private static final double SLOT_TOLERANCE = 1.6;

    /** Fraction of a team that must be in slot before it counts as formed up. */
    private static final double FORMED_FRACTION = 0.8;

    private TeamMarch() {}

    private static String key(String s) { return s.toLowerCase(Locale.ROOT); }

    // ---- lifecycle ----

    /** Start (or replace) a team march toward {@code dest}. */
    public static March start(TeamManager.BotTeam team, Destination dest, String dimension,
                              FollowFormation.Type formation, int rowWidth, Arrival arrival) {
        // Bot names are sorted case-insensitively so slot indices stay the same whatever order the
        // team lists its bots in.
        List<String> order = new ArrayList<>(team.getBotNames());
        order.sort(String.CASE_INSENSITIVE_ORDER);
        March m = new March(team.getName(), dest, dimension, formation, rowWidth,
                order, arrival == null ? Arrival.hold() : arrival);
        MARCHES.put(key(team.getName()), m);
        return m;
    }

    /** Start (or replace) a solo march for one bot toward {@code dest}. */
    public static March startSolo(String botName, Destination dest, String dimension, Arrival arrival) {
        March m = new March(botName, dest, dimension, FollowFormation.Type.NONE, 0,
                List.of(botName), arrival == null ? Arrival.hold() : arrival);
        SOLO.put(key(botName), m);
        return m;
    }

    /** Stop a solo march, if any. */
    public static March stopSolo(String botName) {
        March m = SOLO.remove(key(botName));
        // Dig state is keyed by bot name, so stopping a solo march also clears that bot's
        // tunneler.
        MarchTunneler d = DIGGERS.remove(key(botName));
        if (d != null) d.reset();
        return m;
    }

    public static March getSolo(String botName) { return SOLO.get(key(botName)); }

    /** Stop a team's march, if any. */
    public static March stop(String teamName) {
        March m = MARCHES.remove(key(teamName));
        // Clear every marcher's dig state so a stopped march can't leave a bot
        // pinned to a block target mid-break.
        if (m != null) {
            for (String bot : m.order) {
                MarchTunneler d = DIGGERS.remove(key(bot));
                if (d != null) d.reset();
            }
        }
        return m;
    }

    /**
     * Prunes disbanded teams first so a stale march is never returned.
     */
    public static March get(String teamName) { pruneDeadTeams(); return MARCHES.get(key(teamName)); }

    /** True if any team has a live march. */
    public static boolean any() { return !MARCHES.isEmpty(); }

    public static List<March> all() { pruneDeadTeams(); return new ArrayList<>(MARCHES.values()); }

    // ---- the runtime ----

    /**
     * One-bot tick. Returns {@code true} when the march claimed the bot this tick.
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        if (MARCHES.isEmpty() && SOLO.isEmpty()) return false;
        String botName = bot.getName().getString();

        // Find this bot's march (team, or solo).
        March m = marchFor(botName);
        if (m == null || m.arrived) return false;

        // Different dimension — don't try to pathfind across.
        if (!bot.level().dimension().identifier().toString().equals(m.dimension)) return false;

        // ---- Resolve destination ----
        Vec3 dest = destinationPos(server, m);
        // A player destination whose player is offline resolves to null, which pauses the march
        // instead of ending it.
        if (dest == null) return false;

        // ---- Pack centre: the mean of the marchers near the front-most one. For a
        // player destination the team may arrive once any marcher can see the player.
        List<ServerPlayer> marchers = liveMarchers(server, m);
        if (marchers.isEmpty()) return false;
        Vec3 centre = packCentre(marchers, dest);
        double teamToDest = horiz(centre, dest);
        ServerPlayer destPlayer = m.destination.isPlayer() ? findPlayer(server, m.destination.playerName()) : null;
        boolean canReach = destPlayer == null || bot.hasLineOfSight(destPlayer);
        // With a fixed-coordinate destination there is no player to see, so the sight check always
        // passes.
        boolean teamCanReach = destPlayer == null;
        if (destPlayer != null) {
            for (ServerPlayer p : marchers) {
                if (p.hasLineOfSight(destPlayer)) { teamCanReach = true; break; }
            }
        }

        // Heading toward the destination.
        Vec3 toDest = dest.subtract(centre);
        double flat = Math.sqrt(toDest.x * toDest.x + toDest.z * toDest.z);
        // When the pack is on top of the destination the heading falls back to +Z instead of
        // dividing by nearly zero.
        Vec3 heading = flat < 0.001 ? new Vec3(0, 0, 1) : new Vec3(toDest.x / flat, 0, toDest.z / flat);
        // Yaw in Minecraft's convention, where 0 faces +Z; a heading of (1, 0, 0) gives -90
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.x, heading.z));

        boolean centred = FollowFormation.isCentred(m.formation);
        // World-aligned formations keep a fixed facing; others turn with the heading.
        float shapeYaw = FollowFormation.worldAligned(m.formation) ? 0f : yaw;

        // Arrival: centred formations wait until enough marchers hold their slots,
        // others use the pack's horizontal distance. Player targets also need some
        // marcher to see the player.
        boolean atDest = centred ? formedUp(marchers, m, dest, shapeYaw) : teamToDest <= arriveRadius(m);
        // Once arrived is set the march stays in the map but tick returns false for it, so the
        // bots are released until the march is stopped or replaced.
        if (atDest && teamCanReach) {
            m.arrived = true;
            for (ServerPlayer p : marchers) {
                String n = p.getName().getString();
                BotCommands.stopMoving(server, n);
                // Dig state is cleared on arrival so no bot keeps breaking a block after the march
                // ends.
                MarchTunneler d = DIGGERS.remove(key(n));
                if (d != null) d.reset();
            }
            fireArrival(server, m);
            // Tidy: solo marches end on arrival.
            if (m.order.size() == 1) SOLO.remove(key(m.order.get(0)));
            return true;
        }

        // ---- Slot goal ----
        // Non-centred formations lay their slots out around an anchor just ahead of
        // the pack, far enough to fit the formation's depth. Centred formations form
        // up around the destination itself.
        double lead = Math.min(deepestSlot(m) + FORWARD_PULL, teamToDest);
        Vec3 anchor = centre.add(heading.scale(lead));
        int slot = slotOf(m, botName);
        // The bot is not listed in this march's order, so the march does not claim it.
        if (slot < 0) return false;
        Vec3 goal = m.formation == FollowFormation.Type.NONE
                ? dest
                : FollowFormation.slotWorld(m.formation, slot, m.order.size(), m.rowWidth,
                        centred ? dest : anchor, centred ? shapeYaw : yaw);

        // Near the destination, pull the slots in toward it.
        if (!centred && teamToDest < FORM_COLLAPSE_DIST) {
            // Scales slot offsets linearly toward the destination: at 5 blocks out, keep = 0.5 and
            // each slot sits halfway between its formation position and the destination.
            double keep = teamToDest / FORM_COLLAPSE_DIST;
            goal = new Vec3(dest.x + (goal.x - dest.x) * keep, goal.y, dest.z + (goal.z - dest.z) * keep);
        }
        // A march names ONE destination, so every marcher aims for the same elevation.
        goal = new Vec3(goal.x, dest.y, goal.z);

        // ---- Move ----
        double myDist = horiz(bot.position(), dest);
        // Still on the approach, or unable to see the target player: let the tunneler
        // dig if it needs to; otherwise walk normally.
        if (myDist > arriveRadius(m) || !canReach) {
            // The tunneler gets first claim on the tick; walking to the goal happens only when it
            // declines.
            if (digger(bot, server).tick(dest, myDist)) return true;
        }
        chase.accept(goal);
        // Sprinting only while the pack is more than FORWARD_PULL blocks out, so bots walk into
        // their end positions.
        bot.setSprinting(teamToDest > FORWARD_PULL);
        return true;
    }

    private static March marchFor(String botName) {
        // Solo takes precedence (it's the bot's individual order).
        March solo = SOLO.get(key(botName));
        if (solo != null) return solo;
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        return team == null ? null : MARCHES.get(key(team.getName()));
    }

    /** True iff this bot has an active (unarrived) march order of any kind (team or solo). */
    public static boolean hasOrder(String botName) { if (MARCHES.isEmpty() && SOLO.isEmpty()) return false; March m = marchFor(botName); return m != null && !m.arrived; }

    /** A march's resolved destination position (player destinations resolve live). */
    public static Vec3 destinationPos(MinecraftServer server, March m) {
        if (!m.destination.isPlayer()) return m.destination.pos();
        ServerPlayer p = findPlayer(server, m.destination.playerName());
        return p == null ? null : p.position();
    }

    /** Online, alive marchers of a march, in squad order. */
    private static List<ServerPlayer> liveMarchers(MinecraftServer server, March m) {
        List<ServerPlayer> out = new ArrayList<>(m.order.size());
        for (String n : m.order) {
            ServerPlayer p = findPlayer(server, n);
            if (p != null && p.isAlive()) out.add(p);
        }
        return out;
    }

    /** True if any live member of the marching team can see {@code p}. */
    private static boolean anyHas(March m, MinecraftServer server, ServerPlayer p) {
        for (String n : m.order) {
            ServerPlayer s = findPlayer(server, n);
            if (s != null && s.isAlive() && s.hasLineOfSight(p)) return true;
        }
        return false;
    }

    private static int slotOf(March m, String botName) {
        for (int i = 0; i < m.order.size(); i++)
            if (m.order.get(i).equalsIgnoreCase(botName)) return i;
        return -1;
    }

    private static ServerPlayer findPlayer(MinecraftServer server, String name) {
        // Tries the exact-name lookup first, then a case-insensitive scan of online players.
        ServerPlayer exact = server.getPlayerList().getPlayerByName(name);
        if (exact != null) return exact;
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    private static void fireArrival(MinecraftServer server, March m) {
        if (m.arrival == null || m.arrival.kind() == Arrival.Kind.HOLD) return;
        if (m.arrival.kind() == Arrival.Kind.ATTACK) {
            String target = m.arrival.target();
            for (String bot : m.order) {
                // No friendly fire: a bot never locks onto a player its team is allied with.
                if (TeamManager.isAlliedWithBot(bot, target)) continue;
                BotManager.setAttackTarget(bot, target);
            }
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("[TellaRix] Team §e" + m.teamName
                            + "§r arrived — attacking §e" + target + "§r."), false);
        }
    }

    // ---- end-pose helpers ----

    private static final double SOLO_ARRIVE = 1.6, FORM_COLLAPSE_DIST = 10.0, ARRIVE_TEAM = 4.0, FORWARD_PULL = 6.0;

    private static final double WALK_IN_DIST = 6.0;
    private static final double PACK_SPREAD   = 32.0;

    /** True when at least {@link #FORMED_FRACTION} of the team is within
     *  {@link #SLOT_TOLERANCE} of its slot. The single gate for the end pose. */
    private static boolean formedUp(List<ServerPlayer> marchers, March m, Vec3 dest, float yaw) {
        if (marchers.isEmpty()) return false;
        int inPlace = 0;
        for (ServerPlayer p : marchers) {
            int slot = slotOf(m, p.getName().getString());
            if (slot < 0) continue;
            Vec3 want = FollowFormation.slotWorld(m.formation, slot, m.order.size(), m.rowWidth, dest, yaw);
            if (horiz(p.position(), want) <= SLOT_TOLERANCE) inPlace++;
        }
        // Needs at least one in place even for tiny teams. Example: 5 marchers need ceil(5 * 0.8)
        // = 4 in their slots; 1 marcher needs 1.
        return inPlace >= Math.max(1, (int)Math.ceil(marchers.size() * FORMED_FRACTION));
    }

    /** The furthest-back depth any formation slot sits at, in blocks. This is how far
     *  the march anchor has to lead the pack so the whole formation fits ahead of it. */
    private static double deepestSlot(March m) {
        double deepest = 0;
        // Counts at least one slot so an empty order still yields a depth.
        int n = Math.max(1, m.order.size());
        for (int i = 0; i < n; i++) {
            // Element 0 of the local offset is taken as the backward depth of that slot.
            double back = FollowFormation.localOffset(m.formation, i, n, m.rowWidth)[0];
            if (back > deepest) deepest = back;
        }
        return deepest;
    }

    private static MarchTunneler digger(ServerPlayer bot, MinecraftServer server) {
        String k = key(bot.getName().getString());
        MarchTunneler d = DIGGERS.get(k);
        // A stored tunneler is replaced when it no longer belongs to this bot entity, such as
        // after a respawn.
        if (d == null || !d.isFor(bot)) {
            d = new MarchTunneler(bot, server);
            DIGGERS.put(k, d);
        }
        return d;
    }

    private static double arriveRadius(March m) {
        // Arrival radius grows with team size but is clamped to 1.6..4.0 blocks. Example: 1 bot
        // gives 1.6, 3 bots give 2.8, 5 or more give 4.0.
        return Math.max(SOLO_ARRIVE, Math.min(ARRIVE_TEAM, 1.0 + 0.6 * m.order.size()));
    }

    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Vec3 packCentre(List<ServerPlayer> marchers, Vec3 dest) {
        ServerPlayer front = null;
        double best = Double.POSITIVE_INFINITY;
        for (ServerPlayer p : marchers) {
            // Only marchers within PACK_SPREAD of the one nearest the destination are averaged, so
            // a straggler far behind can't drag the centre back. The front marcher always
            // qualifies, so n is never zero here.
            double d = horiz(p.position(), dest);
            if (d < best) { best = d; front = p; }
        }
        if (front == null) return dest;
        double x = 0, y = 0, z = 0; int n = 0;
        for (ServerPlayer p : marchers) {
            if (horiz(p.position(), front.position()) > PACK_SPREAD) continue;
            x += p.getX(); y += p.getY(); z += p.getZ(); n++;
        }
        return new Vec3(x / n, y / n, z / n);
    }

    /** Drop team marches whose team no longer exists — cheap janitor for disbands. */
    public static void pruneDeadTeams() {
        // Keys are lower-cased, so teamExists also matches names case-insensitively.
        MARCHES.keySet().removeIf(k -> !teamExists(k));
    }

    private static boolean teamExists(String name) {
        if (TeamManager.get(name) != null) return true;
        for (String tn : TeamManager.teamNames()) if (tn.equalsIgnoreCase(name)) return true;
        return false;
    }
}
