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

/**
 * Team march: a team walks to a destination together and holds its formation
 * on the way. Every member steers toward its formation slot around an anchor
 * placed ahead of the pack centre, so the group stays together; once the pack
 * gets close, the slots are pulled in toward the destination itself. On
 * arrival a march can hold or attack a target.
 *
 * Walking is one per-bot goal pushed each tick through the {@code chase}
 * callback, and combat on arrival goes through BotManager.
 */
public final class TeamMarch {
    private TeamMarch() {}

    /** Where to walk: a fixed point, or a live player's current position. */
    public record Destination(Vec3 pos, String playerName) {
        public static Destination at(Vec3 pos) { return new Destination(pos, null); }
        public static Destination following(String player) { return new Destination(null, player); }
        public boolean isPlayer() { return playerName != null; }
    }

    /** What to do on arrival. HOLD by default; ATTACK turns the team onto a target. */
    public record Arrival(Kind kind, String target) {
        public enum Kind { HOLD, ATTACK }
        public static Arrival hold() { return new Arrival(Kind.HOLD, null); }
        public static Arrival attack(String who) { return new Arrival(Kind.ATTACK, who); }
    }

    /** One team's standing March order. Mutable only in `arrived`. */
    public static final class March {
        public final String teamName;
        public final Destination destination;
        public final String dimension;          // "minecraft:the_nether", etc. — must match for movement
        public final FollowFormation.Type formation;
        public final int rowWidth;
        public final List<String> order;        // stable column order for slot assignment
        public final Arrival arrival;
        public boolean arrived = false;
        March(String teamName, Destination destination, String dimension,
              FollowFormation.Type formation, int rowWidth, List<String> order, Arrival arrival) {
            this.teamName = teamName; this.destination = destination; this.dimension = dimension;
            this.formation = formation; this.rowWidth = rowWidth; this.order = order;
            this.arrival = arrival;
        }
    }

    /** Team marches and lone-bot marches, keyed by lowercased name. */
    private static final Map<String, March> MARCHES = new HashMap<>();
    private static final Map<String, March> SOLO = new HashMap<>();
    /** Per-bot tunnelers, created on demand, cleared on arrival/stop. */
    private static final Map<String, MarchTunneler> DIGGERS = new HashMap<>();

    // Start a single bot marching on its own. `order` is just its own name.
    public static March startSolo(String botName, Destination dest, String dimension, Arrival arrival) {
        March m = new March(botName, dest, dimension, FollowFormation.Type.NONE, 0,
                List.of(botName), arrival == null ? Arrival.hold() : arrival);
        SOLO.put(key(botName), m);
        return m;
    }

    public static March stopSolo(String botName) {
        March m = SOLO.remove(key(botName));
        MarchTunneler d = DIGGERS.remove(key(botName));
        if (d != null) d.reset();
        return m;
    }

    public static March getSolo(String botName) { return SOLO.get(key(botName)); }

    private static String key(String s) { return s.toLowerCase(Locale.ROOT); }

    // --- lifecycle ---------------------------------------------------------

    /** Begin marching a team. Replaces any existing March for it. */
    public static March start(TeamManager.BotTeam team, Destination dest, String dimension,
                              FollowFormation.Type formation, int rowWidth, Arrival arrival) {
        // Stable order → stable slot index when each bot runs the shared formation math.
        List<String> order = new ArrayList<>(team.getBotNames());
        order.sort(String.CASE_INSENSITIVE_ORDER);
        March m = new March(team.getName(), dest, dimension, formation, rowWidth, order,
                arrival == null ? Arrival.hold() : arrival);
        MARCHES.put(key(team.getName()), m);
        return m;
    }

    public static March stop(String teamName) {
        March m = MARCHES.remove(key(teamName));
        if (m != null) for (String bot : m.order) {
            MarchTunneler d = DIGGERS.remove(key(bot));
            if (d != null) d.reset();
        }
        return m;
    }

    public static March get(String teamName) { pruneDeadTeams(); return MARCHES.get(key(teamName)); }
    public static boolean any() { return !MARCHES.isEmpty(); }
    public static List<March> all() { pruneDeadTeams(); return new ArrayList<>(MARCHES.values()); }

    // --- tick --------------------------------------------------------------

    /**
     * Drive one bot for the currently active march of its team (or its solo
     * march). Pushes the bot's formation goal through {@code chase}, letting
     * {@link MarchTunneler} act first when the bot is not yet close to the
     * destination. Returns true if it handled the bot (so the caller skips
     * other behaviour).
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        // Cheap early exit so bots pay nothing while no march of any kind is standing.
        if (MARCHES.isEmpty() && SOLO.isEmpty()) return false;
        String botName = bot.getName().getString();
        // A solo march outranks the team march, so a bot sent off alone ignores its team's order
        // until the solo one ends.
        March m = marchFor(botName);
        if (m == null || m.arrived) return false;
        // Walking only happens in the March's own dimension.
        if (!bot.level().dimension().identifier().toString().equals(m.dimension)) return false;

        Vec3 dest = destinationPos(server, m);
        if (dest == null) return false; // followed player gone

        List<ServerPlayer> marchers = marchers(server, m);
        if (marchers.isEmpty()) return false;
        // The centre uses only the pack near the front member, so one straggler far behind cannot
        // hold back arrival or the anchor.
        Vec3 centre = packCentre(marchers, dest);
        double teamToDest = horiz(centre, dest);

        // Arrive when the marching team has reached the point and, for a player
        // destination, at least one member can actually see that player.
        ServerPlayer destPlayer = m.destination.isPlayer() ? findPlayer(server, m.destination.playerName()) : null;
        // canReach is this bot's own sight of the followed player; teamCanReach only needs one
        // live member to see them.
        boolean canReach = destPlayer == null || bot.hasLineOfSight(destPlayer);
        boolean teamCanReach = destPlayer == null || anyHas(m, server, destPlayer);
        // Arrival is decided once for the whole march: the first bot to see the condition stops
        // every live marcher and fires the arrival action.
        if (teamToDest <= arriveRadius(m) && teamCanReach) {
            m.arrived = true;
            for (ServerPlayer p : marchers) { // stop every live marcher and drop its tunneler
                String n = p.getName().getString();
                BotCommands.stopMoving(server, n);
                MarchTunneler d = DIGGERS.remove(key(n));
                if (d != null) d.reset();
            }
            fireArrival(server, m);
            // A finished lone march drops its standing order.
            if (m.order.size() == 1) SOLO.remove(key(m.order.get(0)));
            return true;
        }

        // Anchor the formation ahead of the pack centre, on the heading toward dest.
        Vec3 toDest = dest.subtract(centre);
        double flat = Math.sqrt(toDest.x * toDest.x + toDest.z * toDest.z);
        // With the pack sitting on dest the heading is undefined, so it falls back to +Z rather
        // than dividing by near zero.
        Vec3 heading = flat < 0.001 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(toDest.x / flat, 0.0, toDest.z / flat);
        // The lead is capped at the remaining distance so the anchor never passes dest; e.g.
        // deepest slot 3 plus pull 6 gives 9, cut to 5 when the pack is 5 away.
        double lead = Math.min(deepestSlot(m) + FORWARD_PULL, teamToDest);
        Vec3 anchor = centre.add(heading.scale(lead));
        // Yaw follows Minecraft's convention, where yaw 0 faces +Z; a heading of (0,0,1) gives 0
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.x, heading.z));
        int slot = slotOf(m, botName);
        // A bot that joined the team after the march began is not in the frozen order and is left
        // to other behaviour.
        if (slot < 0) return false;
        Vec3 goal = m.formation == FollowFormation.Type.NONE ? dest
                : FollowFormation.slotWorld(m.formation, slot, m.order.size(), m.rowWidth, anchor, yaw);
        // Close to dest, pull each slot in toward the destination proportionally.
        if (teamToDest < FORM_COLLAPSE_DIST) {
            // keep runs from 1 at 10 blocks out down to 0 at dest; at 5 blocks each slot sits
            // halfway between its formation spot and dest.
            double keep = teamToDest / FORM_COLLAPSE_DIST;
            goal = new Vec3(dest.x + (goal.x - dest.x) * keep, goal.y, dest.z + (goal.z - dest.z) * keep);
        }
        // Height always comes from dest, since the formation math works on the anchor's height.
        goal = new Vec3(goal.x, dest.y, goal.z);

        // Close and in sight: just walk. Otherwise the tunneler gets the first
        // go, and the goal is pushed only when it has nothing to do.
        double myDist = horiz(bot.position(), dest);
        // The tunneler's tick returns true when it took the step itself; the goal is pushed only
        // when it returns false or the bot is already close with sight.
        if ((myDist <= arriveRadius(m) && canReach) || !digger(bot, server).tick(dest, myDist)) {
            chase.accept(goal);
            bot.setSprinting(teamToDest > WALK_IN_DIST);
            return true;
        }
        // Still true while tunnelling, so the caller does not run other movement on top of the
        // dig.
        return true;
    }

    /** The order this bot should march under: its own solo march first, else its team's. */
    private static March marchFor(String botName) {
        March solo = SOLO.get(key(botName));
        if (solo != null) return solo;
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        return team == null ? null : MARCHES.get(key(team.getName()));
    }

    /** Is this bot currently under (and not yet finished with) a standing March order? */
    public static boolean hasOrder(String botName) {
        if (MARCHES.isEmpty() && SOLO.isEmpty()) return false;
        March m = marchFor(botName);
        return m != null && !m.arrived;
    }

    // --- helpers -----------------------------------------------------------

    /** The march's destination point, or null for a player destination that has vanished. */
    public static Vec3 destinationPos(MinecraftServer server, March m) {
        if (!m.destination.isPlayer()) return m.destination.pos();
        ServerPlayer p = findPlayer(server, m.destination.playerName());
        return p == null ? null : p.position();
    }

    private static List<ServerPlayer> marchers(MinecraftServer server, March m) {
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
        for (int i = 0; i < m.order.size(); i++) if (m.order.get(i).equalsIgnoreCase(botName)) return i;
        return -1;
    }

    private static ServerPlayer findPlayer(MinecraftServer server, String name) {
        ServerPlayer exact = server.getPlayerList().getPlayerByName(name);
        if (exact != null) return exact;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getName().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    private static void fireArrival(MinecraftServer server, March m) {
        if (m.arrival == null || m.arrival.kind() == Arrival.Kind.HOLD) return;
        if (m.arrival.kind() == Arrival.Kind.ATTACK) {
            String target = m.arrival.target();
            for (String bot : m.order) {
                // Never turn a member on a target it is allied with.
                if (TeamManager.isAlliedWithBot(bot, target)) continue;
                BotManager.setAttackTarget(bot, target);
            }
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("[TellaRix] Team §e" + m.teamName + "§r arrived — attacking §e" + target + "§r."),
                    false);
        }
    }

    /** How far back the deepest formation slot sits behind the anchor. */
    private static double deepestSlot(March m) {
        double deepest = 0.0;
        // At least one slot is sampled so an empty order still yields a depth.
        int n = Math.max(1, m.order.size());
        for (int i = 0; i < n; i++) {
            // Index 0 of the local offset is read as the distance behind the anchor.
            double back = FollowFormation.localOffset(m.formation, i, n, m.rowWidth)[0];
            if (back > deepest) deepest = back;
        }
        return deepest;
    }

    private static MarchTunneler digger(ServerPlayer bot, MinecraftServer server) {
        String k = key(bot.getName().getString());
        MarchTunneler d = DIGGERS.get(k);
        // A tunneler built for an earlier entity of the same name is replaced, e.g. after respawn.
        if (d == null || !d.isFor(bot)) {
            d = new MarchTunneler(bot, server);
            DIGGERS.put(k, d);
        }
        return d;
    }

    /** How close the team must be to the point to arrive — a little looser for big teams. */
    private static double arriveRadius(March m) {
        // Grows 0.6 per member, clamped to [1.6, 4.0]: 1 bot gives 1.6, 3 bots 2.8, 5 or more 4.0.
        return Math.max(SOLO_ARRIVE, Math.min(ARRIVE_TEAM, 1.0 + 0.6 * m.order.size()));
    }

    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The team's centre EXCLUDING stragglers: the mean of members within
     * {@link #PACK_SPREAD} of whoever is nearest dest, so the check travels
     * with the pack.
     */
    private static Vec3 packCentre(List<ServerPlayer> marchers, Vec3 dest) {
        ServerPlayer front = null;
        double best = Double.POSITIVE_INFINITY;
        for (ServerPlayer p : marchers) {
            double d = horiz(p.position(), dest);
            if (d < best) { best = d; front = p; }
        }
        // Unreachable from tick, which returns on an empty list; n is at least 1 below because the
        // front member is within range of itself.
        if (front == null) return dest;
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (ServerPlayer p : marchers) {
            if (horiz(p.position(), front.position()) > PACK_SPREAD) continue;
            sx += p.getX(); sy += p.getY(); sz += p.getZ(); n++;
        }
        return new Vec3(sx / n, sy / n, sz / n);
    }

    private static final double FORWARD_PULL = 6.0;
    // Smallest arrival radius, used for a lone bot.
    private static final double SOLO_ARRIVE = 1.6;

    /**
     * Below this team↔dest distance the formation slots are pulled in toward
     * the destination; past it they keep their full spread.
     */
    private static final double FORM_COLLAPSE_DIST = 10.0;
    private static final double ARRIVE_TEAM = 4.0;
    // Bots sprint while the pack is farther than this from dest.
    private static final double WALK_IN_DIST = 6.0;
    private static final double PACK_SPREAD = 32.0;

    /** Drop marches whose team no longer exists. */
    public static void pruneDeadTeams() {
        // Runs lazily from get() and all(), so a disbanded team's march lingers in MARCHES until
        // one of them is called.
        MARCHES.keySet().removeIf(k -> !teamExists(k));
    }

    private static boolean teamExists(String name) {
        if (TeamManager.get(name) != null) return true;
        // Falls back to a case-insensitive scan because MARCHES keys are lowercased and may not
        // match the stored team name.
        for (String tn : TeamManager.teamNames()) if (tn.equalsIgnoreCase(name)) return true;
        return false;
    }
}
