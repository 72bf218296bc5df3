package tellarix.bot.ai;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Digs toward a target the bot cannot reach on foot, the way
 * march/MarchTunneler carves a march lane: after {@link #BLOCKED_TRIGGER_TICKS}
 * grounded ticks without getting closer, it clears the feet and head cells
 * one step toward the target (stepping up or down when the target is above
 * or below), walks into the gap, and repeats. Blocks are dug only when some
 * inventory item beats the bare hand on them or they are hand-minable.
 * Gives up after {@link #STUCK_TICKS} without progress, on an unbreakable
 * block, or when a block won't break in time.
 */
public final class TunnelController {

    private static final int BLOCKED_TRIGGER_TICKS = 40;
    // Hysteresis so tiny motion jitter doesn't reset the stuck counter.
    private static final double PROGRESS_EPS = 0.35;
    /** Within this distance the fight is on and no tunnel is needed. */
    private static final double MIN_TUNNEL_DIST = 4.0;
    private static final int PER_BLOCK_TIMEOUT = 200;
    private static final int WALK_TICKS = 10;
    private static final int STUCK_TICKS = 300;
    private static final int ABORT_COOLDOWN = 100;
    private static final float HAND_MINABLE_HARDNESS = 1.0f;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean active = false;
    private boolean walking = false;
    private boolean stepUp = false;
    private final ArrayDeque<BlockPos> cells = new ArrayDeque<>();
    private int cellTicks = 0;
    private int walkTicks = 0;
    private int blockedTicks = 0;
    private int cooldown = 0;
    private int noProgress = 0;
    private double bestApproach = Double.POSITIVE_INFINITY;
    private double bestDist = Double.POSITIVE_INFINITY;

    public TunnelController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /** @return true while tunneling drives the bot this tick */
    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        Vec3 dest = target.position();

        if (dist <= MIN_TUNNEL_DIST) {
            reset();
            return false;
        }
        if (!active) {
            // Only a real improvement on the best approach clears the blocked count, and only
            // grounded ticks count, since in the air a wall can't be told from a descent.
            if (dist < bestApproach - PROGRESS_EPS) {
                bestApproach = dist;
                blockedTicks = 0;
            } else if (bot.onGround()) {
                blockedTicks++;
            }
            if (cooldown > 0 || blockedTicks < BLOCKED_TRIGGER_TICKS) return false;
            if (!planStep(dest)) { blockedTicks = 0; return false; }
            active = true;
            walking = false;
            bestDist = dist;
            noProgress = 0;
        }

        if (dist < bestDist - 0.5) {
            bestDist = dist;
            noProgress = 0;
        } else if (++noProgress > STUCK_TICKS) {
            abort();
            return false;
        }
        return walking ? tickWalking(dest) : tickMining(dest);
    }

    /** Stops any mining and movement of a running tunnel and clears all state. */
    public void reset() {
        if (active) {
            BotCommands.stopMining(server, botName);
            BotCommands.stopMoving(server, botName);
        }
        active = false;
        walking = false;
        cells.clear();
        cellTicks = 0;
        walkTicks = 0;
        blockedTicks = 0;
        noProgress = 0;
        bestApproach = Double.POSITIVE_INFINITY;
        bestDist = Double.POSITIVE_INFINITY;
    }

    private boolean tickMining(Vec3 dest) {
        Level level = bot.level();
        while (!cells.isEmpty() && !needsMining(level, cells.peekFirst())) {
            cells.pollFirst();
            cellTicks = 0;
        }
        if (cells.isEmpty()) {
            BotCommands.stopMining(server, botName);
            walking = true;
            walkTicks = 0;
            return true;
        }
        BlockPos cell = cells.peekFirst();
        BlockState state = level.getBlockState(cell);
        if (!canBreak(level, cell)) { abort(); return false; }

        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        Inventory inv = bot.getInventory();
        int toolSlot = bestToolSlot(state);
        float speed = 1.0f;
        if (toolSlot >= 0) {
            inv.selected = InventoryUtils.moveToHotbarSafe(inv, toolSlot);
            speed = inv.getItem(inv.selected).getDestroySpeed(state);
        }
        faceBlock(cell);
        BotCommands.mineContinuous(server, botName);
        cellTicks++;
        // Fallback once the block has had its vanilla breaking time (30 ticks per hardness over
        // the tool speed, 100 bare-handed) and is still standing.
        float hardness = state.getDestroySpeed(level, cell);
        double breakTicks = hardness * (toolSlot >= 0 ? 30.0 : 100.0) / speed;
        if (cellTicks > breakTicks + 5) bot.gameMode.destroyBlock(cell);
        if (cellTicks > PER_BLOCK_TIMEOUT) { abort(); return false; }
        return true;
    }

    private boolean tickWalking(Vec3 dest) {
        double dx = dest.x - bot.getX();
        double dz = dest.z - bot.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(0);
        BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        if (stepUp && bot.onGround()) BotCommands.jumpOnce(server, botName);
        if (++walkTicks >= WALK_TICKS) {
            BotCommands.stopMoving(server, botName);
            if (!planStep(dest)) { abort(); return false; }
            walking = false;
        }
        return true;
    }

    /** Queues the cells of ONE step toward dest; false when there is nothing (breakable) to dig. */
    private boolean planStep(Vec3 dest) {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        double dx = dest.x - bot.getX();
        double dz = dest.z - bot.getZ();
        double dy = dest.y - bot.getY();
        stepUp = dy > 1.5;
        boolean stepDown = dy < -0.9;
        Direction dir = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos ahead = feet.relative(dir);

        cells.clear();
        cellTicks = 0;
        if (stepUp) {
            // Headroom above the bot's own head for the jump, then the new feet and head cells.
            add(level, feet.above(2));
            add(level, ahead.above(1));
            add(level, ahead.above(2));
        } else {
            add(level, ahead.above(1));
            add(level, ahead);
            if (stepDown) add(level, ahead.below());
        }
        if (cells.isEmpty()) return false;
        for (BlockPos c : cells) {
            if (!canBreak(level, c)) return false;
        }
        return true;
    }

    private void add(Level level, BlockPos p) {
        if (needsMining(level, p)) cells.addLast(p);
    }

    private boolean needsMining(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return !s.isAir() && !s.getCollisionShape(level, p).isEmpty();
    }

    /** Unbreakable → no; otherwise yes if some item beats the hand or the block is hand-minable. */
    private boolean canBreak(Level level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        float hardness = st.getDestroySpeed(level, p);
        if (hardness < 0) return false;
        if (bestToolSlot(st) >= 0) return true;
        return hardness <= HAND_MINABLE_HARDNESS;
    }

    /** Fastest item in slots 0-35 on this block, or -1 when none beats the bare hand. */
    private int bestToolSlot(BlockState state) {
        Inventory inv = bot.getInventory();
        int best = -1;
        float bestSpeed = 1.0f;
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

    private void faceBlock(BlockPos p) {
        Vec3 c = Vec3.atCenterOf(p);
        double dx = c.x - bot.getEyePosition().x;
        double dy = c.y - bot.getEyeY();
        double dz = c.z - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }
}
