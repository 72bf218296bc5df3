package tellarix.fakeplayer.bot.pathing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A* over the block grid: nodes are feet cells, edges are {@link Moves} applied with the bot's
 * jump height and safe fall distance. The search stops at a cell beside the goal or after
 * {@code budget} expanded cells; then it returns the path to the cell that got closest, if that
 * is nearer the goal than the start.
 */
public final class PathFinder {
    private PathFinder() {}

    /** A cell this close to the goal horizontally (and within a block of its height) is the end. */
    private static final double GOAL_REACH = 1.0;
    /** A partial path must end at least this much nearer the goal than the start. */
    private static final double MIN_PARTIAL_GAIN = 1.0;

    private static final Moves[] MOVES = Moves.values();

    /**
     * Feet cells from the first step after {@code start} to the end of the path, in order; an
     * empty list when no cell nearer the goal was found. The list may be changed by the caller.
     */
    public static List<BlockPos> findPath(Level level, BlockPos start, Vec3 goal, PathSettings settings,
                                          ServerPlayer bot, int budget) {
        int maxJump = maxJump(bot);
        int maxFall = maxFall(bot);
        int goalY = Mth.floor(goal.y);

        Map<BlockPos, Node> nodes = new HashMap<>();
        // Ties in f go to the lower h, so the search leans toward cells nearer the goal.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> a.f != b.f
                ? Double.compare(a.f, b.f) : Double.compare(a.h, b.h));
        // The start costs 0. If the start is already beside the goal, the result is an empty list.
        Node first = new Node(start, null, 0.0, heuristic(start, goal));
        nodes.put(start, first);
        open.add(first);

        Node best = first;
        MoveResult step = new MoveResult();
        int expanded = 0;
        // Only expanded cells count toward budget. With budget 0 or less nothing is expanded and
        // the result is empty.
        while (!open.isEmpty() && expanded < budget) {
            Node cur = open.poll();
            // Stale queue entry: the cell was reached more cheaply after this one was queued.
            if (cur.closed) continue;
            cur.closed = true;
            expanded++;
            // Tracks the expanded cell with the smallest heuristic. It is used for a partial path
            // when the search ends.
            if (cur.h < best.h) best = cur;
            // The goal point is at most one block from this cell's footprint, and the cell's y is
            // within one block of the floored goal y.
            if (closestHDistToBlock(cur.pos, goal) <= GOAL_REACH && Math.abs(cur.pos.getY() - goalY) <= 1) {
                return trace(cur);
            }
            int x = cur.pos.getX(), y = cur.pos.getY(), z = cur.pos.getZ();
            for (Moves m : MOVES) {
                step.reset();
                m.apply(level, x, y, z, settings, maxJump, maxFall, step);
                if (step.cost >= Double.POSITIVE_INFINITY) continue;
                BlockPos next = new BlockPos(step.x, step.y, step.z);
                double g = cur.g + step.cost;
                Node known = nodes.get(next);
                // A closed cell is never reopened. A route that is no cheaper than the known one
                // is dropped.
                if (known != null && (known.closed || known.g <= g)) continue;
                if (known != null) known.closed = true; // superseded by the cheaper entry below
                Node n = new Node(next, cur, g, heuristic(next, goal));
                nodes.put(next, n);
                open.add(n);
            }
        }
        // Example: with start h 10, a best h of 8.5 returns the path to best, and a best h of 9.5
        // returns an empty list.
        if (best != first && best.h <= first.h - MIN_PARTIAL_GAIN) return trace(best);
        return new ArrayList<>();
    }

    /**
     * Horizontal distance from {@code pos} to the cell's 1×1 footprint in X/Z; zero when the point
     * is above or below the cell.
     */
    public static double closestHDistToBlock(BlockPos cell, Vec3 pos) {
        // Each gap is zero inside [x, x + 1]. A cell at x 5 and a point at 7.2 give 1.2.
        double dx = Math.max(0.0, Math.max(cell.getX() - pos.x, pos.x - (cell.getX() + 1)));
        double dz = Math.max(0.0, Math.max(cell.getZ() - pos.z, pos.z - (cell.getZ() + 1)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Straight-line distance from the cell's centre to the goal, height weighted by half. */
    private static double heuristic(BlockPos cell, Vec3 goal) {
        double dx = cell.getX() + 0.5 - goal.x;
        double dz = cell.getZ() + 0.5 - goal.z;
        // A centre 3 east and 4 north of the goal and 2 below it gives 5 + 2 × 0.5 = 6.
        return Math.sqrt(dx * dx + dz * dz) + Math.abs(cell.getY() - goal.y) * 0.5;
    }

    /** The path up to {@code end}, without the start cell. */
    private static List<BlockPos> trace(Node end) {
        List<BlockPos> path = new ArrayList<>();
        // Only the start has no parent, so the start is left out.
        for (Node n = end; n.parent != null; n = n.parent) path.add(n.pos);
        Collections.reverse(path);
        return path;
    }

    /** Whole blocks the bot can jump up: 1 without Jump Boost, more with it. */
    private static int maxJump(ServerPlayer bot) {
        // Amplifier 1 gives lvl 2 and 0.62² / 0.16 = 2.40, which truncates to 2.
        int lvl = bot.hasEffect(MobEffects.JUMP_BOOST)
                ? bot.getEffect(MobEffects.JUMP_BOOST).getAmplifier() + 1 : 0;
        // Launch speed squared over a fixed divisor, truncated: 0.42² / 0.16 = 1.10 → 1.
        return (int) ((0.42 + lvl * 0.1) * (0.42 + lvl * 0.1) / 0.16);
    }

    /** Blocks the bot may drop without damage; creative takes none, so only a fixed cap applies. */
    private static int maxFall(ServerPlayer bot) {
        // 256 only bounds the drop loop.
        if (bot.gameMode.getGameModeForPlayer() == GameType.CREATIVE) return 256;
        // Truncated: a value of 3.5 gives 3 blocks.
        return (int) bot.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
    }

    /**
     * A cheaper route adds a new node instead of changing the queued one. The old node is marked
     * closed.
     */
    private static final class Node {
        final BlockPos pos;
        final Node parent;
        final double g;
        final double h;
        final double f;
        /**
         * Set when the node is expanded or superseded. Closed queue entries are skipped.
         */
        boolean closed;

        Node(BlockPos pos, Node parent, double g, double h) {
            this.pos = pos;
            this.parent = parent;
            this.g = g;
            this.h = h;
            this.f = g + h;
        }
    }
}
