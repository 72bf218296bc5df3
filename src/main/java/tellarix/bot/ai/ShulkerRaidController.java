package tellarix.bot.ai;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.march.MarchTunneler;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Shulker steal: when the opponent has a shulker box placed beside them
 * (mid-resupply), the bot walks to it, mines it with its best tool and picks
 * up the dropped box with everything inside. Nothing outside resets this
 * controller and it is only ticked while there is a target, so a raid ends by
 * itself: after {@link #RAID_MAX_TICKS}, when it was not ticked for a few game
 * ticks, or when the drop is collected; a cooldown follows.
 */
public final class ShulkerRaidController {

    /** A box within this distance of the target counts as theirs, mid-resupply. */
    private static final double BOX_NEAR_TARGET = 6.0;
    /** Only boxes this close to the bot are raided. */
    private static final double RAID_START_DIST = 16.0;
    /** Mining reach, eyes to block centre. */
    private static final double MINE_REACH = 4.0;
    private static final double PICKUP_RADIUS = 6.0;
    private static final int RAID_MAX_TICKS = 200;
    private static final int SCAN_INTERVAL = 20;
    private static final long COOLDOWN_TICKS = 200;
    /** A raid not ticked for longer than this (in game ticks) was left behind and is dropped. */
    private static final long STALE_TICKS = 5;

    private enum Phase { IDLE, APPROACH, MINE, PICKUP }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final PathFollower path;

    private Phase phase = Phase.IDLE;
    private BlockPos boxPos = null;
    private int raidTicks = 0;
    private int scanCooldown = 0;
    private int prevSelected = -1;
    private long lastTickTime = 0;
    private long cooldownUntil = 0;

    public ShulkerRaidController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
        this.path = new PathFollower(bot, server);
    }

    /** @return true while the raid drives the bot this tick */
    public boolean tick(LivingEntity target) {
        long now = bot.level().getGameTime();
        // Not ticked for over STALE_TICKS means the target was dropped in between, so the old raid
        // ends (with its cooldown) before anything else.
        if (phase != Phase.IDLE && now - lastTickTime > STALE_TICKS) finish(now);
        lastTickTime = now;

        if (phase == Phase.IDLE) {
            if (now < cooldownUntil || target == null || !target.isAlive()) return false;
            // scanCooldown starts at 0, so the first idle tick scans at once. After that it scans
            // every SCAN_INTERVAL ticks.
            if (--scanCooldown > 0) return false;
            scanCooldown = SCAN_INTERVAL;
            if (!EffectiveSettings.of(botName).shulkerSteal()) return false;
            boxPos = findBoxNear(target);
            if (boxPos == null) return false;
            // Without a tool that beats the bare hand the box would take ten seconds to break.
            if (MarchTunneler.bestToolSlot(bot, bot.level().getBlockState(boxPos)) < 0) return false;
            // The hotbar selection before the raid, restored by finish.
            prevSelected = bot.getInventory().selected;
            raidTicks = 0;
            phase = Phase.APPROACH;
        }
        // RAID_MAX_TICKS is 200 ticks, ten seconds, counted from the tick the raid starts.
        if (++raidTicks > RAID_MAX_TICKS) { finish(now); return false; }

        // The box is standing exactly while its block entity is still there.
        boolean boxStanding = bot.level().getBlockEntity(boxPos) instanceof ShulkerBoxBlockEntity;
        switch (phase) {
            case APPROACH -> {
                // Someone else broke it first: go for the drop.
                if (!boxStanding) { phase = Phase.PICKUP; return true; }
                Vec3 c = Vec3.atCenterOf(boxPos);
                if (bot.getEyePosition().distanceTo(c) > MINE_REACH) {
                    path.chase(c, c);
                    return true;
                }
                path.reset();
                phase = Phase.MINE;
                return true;
            }
            case MINE -> {
                if (!boxStanding) { BotCommands.stopMining(server, botName); phase = Phase.PICKUP; return true; }
                mine();
                return true;
            }
            case PICKUP -> {
                // Searched around the box position. No box item left within PICKUP_RADIUS means it
                // was collected or taken, and the raid ends.
                ItemEntity drop = RestockController.nearestDrop(bot, boxPos, PICKUP_RADIUS,
                        it -> RestockController.isShulkerBox(it.getItem()));
                if (drop == null) { finish(now); return false; }
                Vec3 d = drop.position();
                if (bot.position().distanceTo(d) > 1.1) path.chase(d, d);
                else { path.reset(); BotCommands.stopMoving(server, botName); } // collects on overlap
                return true;
            }
            default -> { return false; }
        }
    }

    private void mine() {
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        Inventory inv = bot.getInventory();
        int tool = MarchTunneler.bestToolSlot(bot, bot.level().getBlockState(boxPos));
        // The tool is moved into the hotbar and that slot selected.
        if (tool >= 0) inv.selected = InventoryUtils.moveToHotbarSafe(inv, tool);
        CrystalPvpController.lookAt(bot, Vec3.atCenterOf(boxPos));
        // Held mining: the action pack breaks the box once the held tool's progress on it is full.
        BotCommands.mineContinuous(server, botName);
    }

    /** The bot lost its target: ends a raid, letting go of held mining. */
    public void reset() {
        finish(bot.level().getGameTime());
    }

    private void finish(long now) {
        if (phase != Phase.IDLE) {
            // Only MINE holds mining, so only it needs to let go.
            if (phase == Phase.MINE) BotCommands.stopMining(server, botName);
            path.reset();
            BotCommands.stopMoving(server, botName);
            if (prevSelected >= 0 && prevSelected < 9) bot.getInventory().selected = prevSelected;
            // The cooldown is only set when a raid was running; resetting an idle controller
            // leaves it alone.
            cooldownUntil = now + COOLDOWN_TICKS;
        }
        phase = Phase.IDLE;
        boxPos = null;
        prevSelected = -1;
    }

    /** Nearest placed shulker box close to the target and in raid range of the bot. */
    private BlockPos findBoxNear(LivingEntity target) {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        BlockPos tp = target.blockPosition();
        // Chunk coordinates. Boxes lie at most 6 blocks from the target, well under a chunk's 16,
        // so the 3×3 chunks around it cover them all.
        int cx = tp.getX() >> 4, cz = tp.getZ() >> 4;
        BlockPos best = null;
        // Starting at RAID_START_DIST² keeps boxes farther from the bot out.
        double bestD = RAID_START_DIST * RAID_START_DIST;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Only chunks already loaded are looked at; others are skipped.
            LevelChunk chunk = sl.getChunkSource().getChunkNow(cx + dx, cz + dz);
            if (chunk == null) continue;
            for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                if (!(e.getValue() instanceof ShulkerBoxBlockEntity)) continue;
                BlockPos p = e.getKey();
                if (tp.distSqr(p) > BOX_NEAR_TARGET * BOX_NEAR_TARGET) continue;
                double d = bot.blockPosition().distSqr(p);
                if (d < bestD) { bestD = d; best = p.immutable(); }
            }
        }
        return best;
    }
}
