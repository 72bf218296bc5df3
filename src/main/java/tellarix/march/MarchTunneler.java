package tellarix.march;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Carves a lane toward the march destination when a wall blocks
 * direct progress.
 *
 * State machine:
 *   IDLE → STUCK (blocked for BLOCKED_TRIGGER_TICKS)
 *     → PLAN_STEP → MINING ↔ WALKING → back to MINING until next wall
 *
 * Each step clears the feet and head cells ahead of the bot (plus an
 * optional widening column), stepping up or down when the goal lies
 * above or below. Blocks are only dug when they are breakable and
 * either some inventory item beats the bare hand on them or their
 * hardness is at most HAND_MINABLE_HARDNESS.
 *
 * Gives up when the distance to the goal doesn't improve for
 * STUCK_TICKS, so a stuck tunnel doesn't grind forever.
 */
public final class MarchTunneler {

    private static final double DIAGONAL_RATIO = 0.4;
    private static final int BLOCKED_TRIGGER_TICKS = 20;
    // Hysteresis so tiny motion jitter doesn't reset the stuck counter.
    private static final double PROGRESS_EPS = 0.35;
    private static final int PER_BLOCK_TIMEOUT = 200;
    private static final int WALK_TICKS = 10;
    private static final int STUCK_TICKS = 400;
    private static final int REPLAN_COOLDOWN = 40;
    private static final int ABORT_COOLDOWN = 100;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private enum Mode { MINING, WALKING }

    private boolean active = false;
    private Mode mode = Mode.MINING;

    private final ArrayDeque<BlockPos> cells = new ArrayDeque<>();
    private int cellTicks = 0;
    private int walkTicks = 0;

    // Cells that must be cleared for the current step; any other queued
    // cell is optional.
    private final Set<BlockPos> required = new HashSet<>();
    private boolean stepUp = false;

    private int blockedTicks = 0;
    private int cooldown = 0;
    private int noProgress = 0;
    private double lastDist = Double.POSITIVE_INFINITY;
    private double bestApproach = Double.POSITIVE_INFINITY;
    // Best distance achieved in the current tunneling session; the
    // tunneler bows out after STUCK_TICKS without improvement.
    private double bestDist = Double.POSITIVE_INFINITY;

    // Highest hardness the bot will break when no inventory item is
    // faster than the bare hand on the block.
    private static final float HAND_MINABLE_HARDNESS = 1.0f;

    public MarchTunneler(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    boolean isActive() { return active; }

    boolean isFor(ServerPlayer p) { return bot == p; }

    /**
     * Stops any ongoing mining and movement and clears all tunneling state.
     */
    public void reset() {
        // Stop commands are sent only while a session is running, so an idle reset does not
        // interfere with the caller's own movement.
        if (active) {
            BotCommands.stopMining(server, botName);
            BotCommands.stopMoving(server, botName);
        }
        active = false;
        cells.clear();
        required.clear();
        noProgress = 0;
        blockedTicks = 0;
        walkTicks = 0;
        cellTicks = 0;
        // The cooldown is deliberately left untouched here; abort and the replan path set it after
        // calling reset.
        bestApproach = Double.POSITIVE_INFINITY;
        bestDist = Double.POSITIVE_INFINITY;
        lastDist = Double.POSITIVE_INFINITY;
    }

    /**
     * Tick the tunneling state machine for one bot. Returns true when
     * control was consumed this tick (so the caller should skip its own
     * steering for the bot this tick).
     */
    public boolean tick(Vec3 dest, double destDist) {
        if (cooldown > 0) cooldown--;

        if (!active) {
            // Ratchet the best-observed distance toward the goal. Moving
            // away from the goal must NOT reset blockedTicks; only a real
            // improvement on the best approach does.
            if (destDist < bestApproach - PROGRESS_EPS) {
                bestApproach = destDist;
                blockedTicks = 0;
            } else if (bot.onGround()) {
                // Only count ticks on the ground — in air we can't tell
                // a wall from a descent.
                blockedTicks++;
            }
            lastDist = destDist;
            if (cooldown > 0) return false;
            if (blockedTicks < BLOCKED_TRIGGER_TICKS) return false;
            // A failed plan restarts the blocked count, so tunneling is not re-attempted until
            // another full BLOCKED_TRIGGER_TICKS on the ground.
            if (!planStep(dest)) { blockedTicks = 0; return false; }
            active = true;
            mode = Mode.MINING;
            // The session's progress baseline starts from the distance at the moment tunneling
            // begins.
            bestDist = destDist;
            noProgress = 0;
            // Fall through so this same tick executes the dig
            // instead of leaving the bot standing idle for a tick.
        }

        // Once active, progress is judged against bestDist with a coarser 0.5 margin; noProgress
        // counts every active tick, so mining and walking ticks both use up the STUCK_TICKS
        // budget.
        if (destDist < bestDist - 0.5) {
            bestDist = destDist;
            noProgress = 0;
        } else if (++noProgress > STUCK_TICKS) {
            abort();
            return false;
        }

        return mode == Mode.MINING ? tickMining(dest) : tickWalking(dest);
    }

    // ─── Mining ──────────────────────────────────────────────────────────

    private boolean tickMining(Vec3 dest) {
        Level level = bot.level();

        // Cells that another actor has already cleared, or that became passable, are skipped
        // without spending per-block time; the timeout counter restarts for each new head cell.
        while (!cells.isEmpty() && !needsMining(level, cells.peekFirst())) {
            cells.pollFirst();
            cellTicks = 0;
        }

        if (cells.isEmpty()) {
            BotCommands.stopMining(server, botName);
            mode = Mode.WALKING;
            walkTicks = 0;
            return true;
        }

        BlockPos cell = cells.peekFirst();
        BlockState state = level.getBlockState(cell);
        // Unbreakable (bedrock) → whole cell set is unreachable; abort.
        if (state.getDestroySpeed(level, cell) < 0) { abort(); return false; }
        // Block too hard for the bot's hand and tools: give up on tunneling.
        if (!canBreak(level, cell)) { abort(); return false; }

        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);

        Inventory inv = bot.getInventory();
        int toolSlot = bestToolSlot(bot, state);
        // When no item beats the bare hand, the selected slot is left unchanged.
        if (toolSlot >= 0) {
            inv.selected = InventoryUtils.moveToHotbarSafe(inv, toolSlot);
        }

        faceBlock(cell);
        BotCommands.mineContinuous(server, botName);
        // This counts ticks on one cell only; after PER_BLOCK_TIMEOUT (200) ticks on a block that
        // has not broken, the session aborts and the ABORT_COOLDOWN starts.
        if (++cellTicks > PER_BLOCK_TIMEOUT) { abort(); return false; }
        return true;
    }

    // ─── Walking ─────────────────────────────────────────────────────────

    private boolean tickWalking(Vec3 dest) {
        faceGoal(dest);
        BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        // The jump is issued on every grounded walk tick, so the bot keeps hopping until the
        // step-up is done.
        if (stepUp && bot.onGround()) {
            BotCommands.jumpOnce(server, botName);
        }
        if (++walkTicks >= WALK_TICKS) {
            BotCommands.stopMoving(server, botName);
            // When the next step cannot be planned, reset clears all state, and the shorter
            // REPLAN_COOLDOWN keeps the blocked counter from re-triggering tunneling straight
            // away.
            if (!planStep(dest)) { reset(); cooldown = REPLAN_COOLDOWN; return false; }
            mode = Mode.MINING;
        }
        return true;
    }

    // ─── Planning ────────────────────────────────────────────────────────

    /**
     * Build the dig queue for ONE step toward dest and set the
     * step-up flag. Returns false when no step can be planned.
     */
    private boolean planStep(Vec3 dest) {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        double dx = dest.x - bot.getX();
        double dz = dest.z - bot.getZ();
        double dy = dest.y - bot.getY();

        // dy < -0.9 means the goal lies below, so we plan a controlled
        // DOWN step (forward head, feet and below-feet blocks) instead
        // of walking straight ahead.
        stepUp = dy > 1.5;
        boolean stepDown = dy < -0.9;

        Direction major = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        Direction minor = Math.abs(dx) >= Math.abs(dz)
                ? (dz > 0 ? Direction.SOUTH : Direction.NORTH)
                : (dx > 0 ? Direction.EAST : Direction.WEST);

        double major0 = Math.max(Math.abs(dx), Math.abs(dz));
        double minor0 = Math.min(Math.abs(dx), Math.abs(dz));
        // A step is diagonal when the smaller axis is at least 40% of the larger. For example,
        // dx=5, dz=2 gives 0.4, so the step is diagonal; dz=1.9 keeps it cardinal. The 0.001 guard
        // stops a division by zero when the goal is directly above or below.
        boolean diagonal = major0 > 0.001 && (minor0 / major0) >= DIAGONAL_RATIO;

        BlockPos ahead = diagonal
            ? feet.relative(major).relative(minor)
            : feet.relative(major);
        // On a diagonal step the widening column goes back along the major axis. This widens the
        // cut next to the diagonal cell rather than past it.
        Direction wide = diagonal ? major.getOpposite() : minor;

        cells.clear();
        required.clear();

        if (stepUp) {
            // Jumping needs headroom above the bot's own head (feet+2) as well as the head and
            // above-head cells ahead, which become the new feet and head cells.
            addRequired(level, feet.above(2));
            addRequired(level, ahead.above(1));
            addRequired(level, ahead.above(2));
            addOptional(level, ahead.relative(wide).above(1));
            addOptional(level, ahead.relative(wide).above(2));
        } else if (stepDown) {
            addRequired(level, ahead.above(1));
            addRequired(level, ahead);
            addRequired(level, ahead.below());
            addOptional(level, ahead.relative(wide));
            addOptional(level, ahead.relative(wide).above(1));
            addOptional(level, ahead.relative(wide).below());
        } else {
            addRequired(level, ahead.above(1));
            addRequired(level, ahead);
            addOptional(level, ahead.relative(wide));
            addOptional(level, ahead.relative(wide).above(1));
        }

        // When descending and the goal is horizontally close, or the drop
        // exceeds the horizontal distance, dig straight down under the bot
        // instead of stepping forward.
        boolean sinkStraight = stepDown && (major0 < 3.0 || Math.abs(dy) > major0);
        if (sinkStraight) {
            cells.clear();
            required.clear();
            addRequired(level, feet.below());
            addOptional(level, feet.below().relative(major));
        }

        // On a diagonal step, also clear the feet and head cells of both
        // cardinal neighbours so the bot can't catch on a corner.
        if (diagonal && !sinkStraight) {
            addRequired(level, feet.relative(major));
            addRequired(level, feet.relative(major).above(1));
            addRequired(level, feet.relative(minor));
            addRequired(level, feet.relative(minor).above(1));
        }

        cellTicks = 0;

        // Nothing to dig: no tunneling step to take.
        if (cells.isEmpty()) return false;
        // The removal runs only after the empty check, so a plan whose only cells are optional and
        // unmineable ends up returning false through the final isEmpty test.
        cells.removeIf(c -> required.contains(c)
            ? false            // keep required cells unconditionally
            : !canMine(level, c));
        // Every required cell must be mineable (not bedrock / too hard).
        for (BlockPos c : required) {
            if (!canMine(level, c)) return false;
        }
        return !cells.isEmpty();
    }

    /** Whether the bot can dig the block at the given position. */
    private boolean canMine(Level level, BlockPos p) {
        return canBreak(level, p);
    }

    private void addRequired(Level level, BlockPos p) {
        // Air and blocks without collision, such as plants, are never queued. A cell added twice
        // goes into the deque twice but into the set once; the duplicate is dropped later by the
        // skip loop.
        if (!needsMining(level, p)) return;
        cells.addLast(p);
        required.add(p);
    }

    private void addOptional(Level level, BlockPos p) {
        if (needsMining(level, p)) cells.addLast(p);
    }

    private boolean needsMining(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Passability is decided by collision shape, not by block type.
        return !s.isAir() && !s.getCollisionShape(level, p).isEmpty();
    }

    /** Can the bot's hand or tools break this block? Unbreakable blocks → no;
     *  otherwise yes if some item beats the hand or the block is hand-minable. */
    private boolean canBreak(Level level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        float hardness = st.getDestroySpeed(level, p);
        if (hardness < 0) return false;                       // bedrock
        if (bestToolSlot(bot, st) >= 0) return true;          // any tool opens it
        return hardness <= HAND_MINABLE_HARDNESS;             // else only hand-minable
    }

    /** Pick the fastest inventory item for breaking the given block. Returns
     *  the inventory slot, or -1 if the bot's hand is at least as fast as
     *  anything available. */
    public static int bestToolSlot(ServerPlayer bot, BlockState state) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // A hand speed of 1.0 is the baseline. Items that tie with it, such as most non-tools, are
        // never chosen.
        float bestSpeed = 1.0f; // "hand" baseline; any tool strictly better wins
        // Only the 36 main inventory slots are scanned, so offhand and armour are excluded.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            float sp = st.getDestroySpeed(state);
            if (sp > bestSpeed) { bestSpeed = sp; best = i; }
        }
        return best;
    }

    private void abort() {
        reset();
        cooldown = ABORT_COOLDOWN;
    }

    // ─── Facing helpers ──────────────────────────────────────────────────

    private void faceBlock(BlockPos p) {
        Vec3 c = Vec3.atCenterOf(p);
        double dx = c.x - bot.getEyePosition().x;
        double dy = c.y - bot.getEyeY();
        double dz = c.z - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw follows the game's convention, where 0 faces +Z (south) and the angle grows toward
        // -X.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // The horizontal distance is clamped so that a block straight below or above still gives a
        // finite pitch of about ±90°.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }

    private void faceGoal(Vec3 dest) {
        double dx = dest.x - bot.getX();
        double dz = dest.z - bot.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(0);
    }
}
