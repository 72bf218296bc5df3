package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Places blocks to reach a target. Two modes:
 *
 * <b>TOWER</b> (target above, not launched): jump in place and place a block
 * on the support block below once high enough mid-jump.
 *
 * <b>BRIDGE</b> (target at about our level, across a gap): move along the
 * edge toward the target and place blocks on the face of the block we stand
 * on. The movement style comes from the bot's bridge mode setting.
 *
 * The block used is picked from the whole inventory and moved to the hotbar
 * before placing.
 */
public final class ScaffoldController {
    /**
     * Vertical gap, in blocks, at which the target counts as above us; below it only bridging can
     * start, and launcher state is cleared.
     */
    private static final double TOWER_MIN_DY = 3.0;   // target this much above us → tower mode
    private static final double LAUNCH_VY = 0.7;      // target moving up faster than a jump → mid-air launcher
    /**
     * Start radius for both modes; once active the bot tolerates up to 14 horizontally before
     * aborting.
     */
    private static final double START_MAX_HORIZ = 8.0;
    private static final double DONE_DY = 0.5;        // tower ends once we reach their level
    private static final double BRIDGE_DONE_HORIZ = 3.0; // alongside this close: reset

    /** God bridge: pitch while running toward the target. */
    private static final float GOD_PITCH = 73f;
    /** Moonwalk: pitch while walking diagonally. */
    private static final float MOONWALK_PITCH = 70f;
    /** Moonwalk yaw offset from facing the target. */
    private static final float MOONWALK_YAW_OFF = 50f;
    /** Place when within this distance of the block face we're bridging. */
    private static final double EARLY_PLACE_FRAC = 0.55;  // god/moonwalk
    private static final int GOD_RESET_EVERY = 8;
    private static final int MOONWALK_RESET_EVERY = 10;
    private static final double EDGE_PLACE_FRAC = 0.45;   // ninja (crouching)
    /**
     * Ticks without progress before aborting; tower needs a 0.5 rise, bridge a 0.25 closer
     * approach, to reset the count.
     */
    private static final int STUCK_TICKS = 80;
    /**
     * Ticks of the start cooldown set by abort(); while it runs no new tower or bridge can start.
     */
    private static final int ABORT_COOLDOWN = 100; // no re-arm for 5s after a failed attempt

    private enum Mode { TOWER, BRIDGE }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean active = false;
    private Mode mode = Mode.TOWER;
    private boolean targetLaunched = false; // set while the target is launched upward; blocks tower start
    private BlockPos supportPos = null;
    private double bestY = Double.NEGATIVE_INFINITY;
    private double bestHoriz = Double.POSITIVE_INFINITY;
    private int ticksWithoutProgress = 0;
    private int placeCooldown = 0;
    private int cooldown = 0;

    public ScaffoldController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Movement and crouch are released only when active, so calling this while idle does not
     * cancel the caller's own movement. The start cooldown is left alone.
     */
    public void reset() {
        if (active) {
            bot.setShiftKeyDown(false);
            BotCommands.stopMoving(server, botName);
        }
        active = false;
        supportPos = null;
        bestY = Double.NEGATIVE_INFINITY;
        bestHoriz = Double.POSITIVE_INFINITY;
        ticksWithoutProgress = 0;
        placeCooldown = 0;
        targetLaunched = false;
    }

    /**
     * Drive scaffold-hold for this tick. Owns start/abort/stop decisions and
     * all movement/placement while active. Caller yields to its own chase while
     * this returns true.
     *
     * @return true if scaffolder owns the bot this tick.
     */
    public boolean tick(LivingEntity target) {
        // Both cooldowns count down before the dead-target check, so they keep expiring even with
        // no target.
        if (cooldown > 0) cooldown--;
        if (placeCooldown > 0) placeCooldown--;

        if (target == null || !target.isAlive()) {
            reset();
            return false;
        }

        double dy = target.getY() - bot.getY();
        double horiz = Math.hypot(target.getX() - bot.getX(), target.getZ() - bot.getZ());

        // Update launcher state; cleared once they're no longer far above us.
        if (target.getDeltaMovement().y > LAUNCH_VY && !target.isFallFlying()) {
            targetLaunched = true;
        }
        if (dy < TOWER_MIN_DY) {
            targetLaunched = false;
        }

        // Cheap start guard.
        if (!active) {
            // Every start check below must pass before active is set; the blocks check runs first
            // because it scans the inventory anyway.
            if (cooldown > 0) return false;
            if (findBlock() == null) return false;
            if (dy >= TOWER_MIN_DY && horiz <= START_MAX_HORIZ && !targetLaunched) {
                mode = Mode.TOWER;
            } else if (dy >= -1.5 && dy < TOWER_MIN_DY && horiz > BRIDGE_DONE_HORIZ
                    && horiz <= START_MAX_HORIZ && bot.onGround() && gapTowards(target)) {
                // Target at about our level but across a gap → bridge across.
                mode = Mode.BRIDGE;
            } else {
                return false;
            }
            active = true;
            supportPos = null;
            bestY = bot.getY();
            bestHoriz = horiz;
            ticksWithoutProgress = 0;
        }

        // Checked every active tick, so running out of blocks mid-run aborts with the cooldown
        // rather than stalling.
        if (findBlock() == null || horiz > 14.0) {
            // Out of blocks, or they've pulled too far away — bail.
            abort();
            return false;
        }

        // Mode transitions while running.
        if (mode == Mode.BRIDGE && dy >= TOWER_MIN_DY) {
            mode = Mode.TOWER;
            supportPos = null;
            bestY = bot.getY();
            ticksWithoutProgress = 0;
        } else if (mode == Mode.TOWER && dy <= DONE_DY && bot.onGround()) {
            if (horiz <= BRIDGE_DONE_HORIZ) {   // alongside → engage takes over
                reset();
                return false;
            }
            // Same level but far: finish as bridge instead of endless tower jump
            mode = Mode.BRIDGE;
            // Tower may leave no crouch, but the bridge resets it explicitly in case the new style
            // is not ninja.
            bot.setShiftKeyDown(false);
            bestHoriz = horiz;
            ticksWithoutProgress = 0;
        }

        return mode == Mode.TOWER ? tickTower() : tickBridge(target, horiz);
    }

    // tower

    private boolean tickTower() {
        BlockSlot blocks = findBlock();

        // Needs a rise of more than half a block, so bobbing on one pillar top does not count as
        // progress.
        if (bot.getY() > bestY + 0.5) {
            bestY = bot.getY();
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > STUCK_TICKS) {
            abort();
            return false;
        }

        BotCommands.stopMoving(server, botName);
        BotCommands.setSprinting(server, botName, false);
        // Looking straight down keeps the placement on the block below.
        bot.setXRot(90f);
        bot.yHeadRot = bot.getYRot();
        holdBlock(blocks);

        var vel = bot.getDeltaMovement();
        // Damp horizontal drift to 40% each tick so the bot lands back on the pillar.
        bot.setDeltaMovement(vel.x * 0.4, vel.y, vel.z * 0.4);

        if (bot.onGround()) {
            // Remember the block under our feet at takeoff; the new block goes on top of it.
            supportPos = bot.blockPosition().below();
            BotCommands.jumpOnce(server, botName);
            return true;
        }

        // Airborne: place the block at our feet once we're definitely above the
        // support block.
        if (supportPos != null && bot.getY() >= supportPos.getY() + 2.0) {
            BlockPos placePos = supportPos.above();
            ServerLevel level = bot.level();
            if (level.getBlockState(placePos).canBeReplaced()
                    && !level.getBlockState(supportPos).isAir()) {
                // Hit point is the centre of the support's top face, matching Direction.UP.
                Vec3 hitVec = Vec3.atCenterOf(supportPos).add(0.0, 0.5, 0.0);
                BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, supportPos, false);
                bot.gameMode.useItemOn(bot, level, blocks.stack(bot), blocks.hand, hit);
                bot.swing(blocks.hand);
                // Cleared so only one block is placed per jump.
                supportPos = null;
            }
        }
        return true;
    }

    // bridge (edge placement, moving)

    private boolean tickBridge(LivingEntity target, double horiz) {
        if (horiz <= BRIDGE_DONE_HORIZ) {  // alongside them — engage owns it now
            reset();
            return false;
        }
        BlockSlot blocks = findBlock();

        // Horizontal-progress stuck check.
        if (horiz < bestHoriz - 0.25) {
            bestHoriz = horiz;
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > STUCK_TICKS) {
            abort();
            return false;
        }

        double tx = target.getX() - bot.getX();
        double tz = target.getZ() - bot.getZ();
        BotSettings.BridgeMode style = EffectiveSettings.of(botName).bridgeMode();
        // atan2(tx, -tz) gives the yaw pointing away from the target; e.g. target due south (tz>0,
        // tx=0) gives 180°, i.e. facing north. Adding 180 faces the target.
        float awayYaw = (float) Math.toDegrees(Math.atan2(tx, -tz)); // facing directly away from target
        float yaw;

        holdBlock(blocks);
        switch (style) {
            case GOD -> {
                // Sprint forward toward the target, looking down.
                yaw = awayYaw + 180f;
                bot.setYRot(yaw);
                bot.yHeadRot = yaw;
                bot.setXRot(GOD_PITCH);
                BotCommands.setSprinting(server, botName, true);
                // God and moonwalk move forward; ninja moves backward, so in every style the bot
                // travels toward the target.
                BotCommands.setMovement(server, botName, 0.9f, 0f);
            }
            case MOONWALK -> {
                // Face diagonally toward the target, walk forward while strafing. The yaw is
                // turned right of the target, so the strafe goes left to bring the motion back
                // onto it.
                yaw = awayYaw + 180f + MOONWALK_YAW_OFF;
                bot.setYRot(yaw);
                bot.yHeadRot = yaw;
                bot.setXRot(MOONWALK_PITCH);
                BotCommands.setSprinting(server, botName, false);
                BotCommands.setMovement(server, botName, 0.55f, 0.75f);
            }
            default -> { // ninja: walk backward toward the target
                yaw = awayYaw; // faces away from target
                bot.setYRot(yaw);
                bot.yHeadRot = yaw;
                bot.setXRot(76f);
                BotCommands.setSprinting(server, botName, false);
                BotCommands.setMovement(server, botName, -0.8f, 0f);
            }
        }

        // Placement needs the block we stand on; mid-air the on-position is not a support.
        if (!bot.onGround()) return true;

        // Place at the block face we're about to walk off: the face of our
        // current block pointing toward the target.
        BlockPos support = bot.getOnPos();
        ServerLevel level = bot.level();
        if (level.getBlockState(support).isAir()) return true;

        // Uses the dominant horizontal axis only, so diagonal targets are bridged along one axis
        // at a time. Must match gapTowards().
        Direction step = Math.abs(tx) >= Math.abs(tz)
                ? (tx > 0 ? Direction.EAST : Direction.WEST)
                : (tz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos next = support.relative(step);
        // Crouch is released when the block ahead is solid, so the bot walks normally on ground
        // that already exists.
        if (!level.getBlockState(next).canBeReplaced()) { // already solid ahead
            bot.setShiftKeyDown(false);
            return true;
        }

        // Ninja bridges crouching.
        boolean crouchBridge = style == BotSettings.BridgeMode.NINJA;
        bot.setShiftKeyDown(crouchBridge);

        // Distance from our position to the support face in the step direction; e.g. stepping EAST
        // at x=10.7 on support x=10 leaves 0.3.
        double toEdge = switch (step) {
            case NORTH -> bot.getZ() - support.getZ();
            case SOUTH -> support.getZ() + 1 - bot.getZ();
            case WEST -> bot.getX() - support.getX();
            default -> support.getX() + 1 - bot.getX();
        };
        double placeFrac = crouchBridge ? EDGE_PLACE_FRAC : EARLY_PLACE_FRAC;
        if (toEdge <= placeFrac && placeCooldown == 0) {
            // Hit point is the centre of the support's face in the step direction, matching the
            // face passed to the hit result.
            Vec3 hitVec = Vec3.atCenterOf(support).add(step.getStepX() * 0.5, 0.0, step.getStepZ() * 0.5);
            BlockHitResult hit = new BlockHitResult(hitVec, step, support, false);
            bot.gameMode.useItemOn(bot, level, blocks.stack(bot), blocks.hand, hit);
            bot.swing(blocks.hand);
            // The next block goes down no sooner than 3 ticks later when crouching, 2 otherwise.
            placeCooldown = crouchBridge ? 3 : 2;

            int resetEvery = style == BotSettings.BridgeMode.GOD ? GOD_RESET_EVERY
                    : style == BotSettings.BridgeMode.MOONWALK ? MOONWALK_RESET_EVERY : 0;
            // A jump every 8 (god) or 10 (moonwalk) placements; ninja never jumps. The count lives
            // across ticks and is cleared only by abort.
            if (resetEvery > 0 && ++blocksSincePlaceReset >= resetEvery) {
                blocksSincePlaceReset = 0;
                if (bot.onGround()) BotCommands.jumpOnce(server, botName);
            }
        }
        return true;
    }

    private int blocksSincePlaceReset = 0;

    /** True if the block one step toward the target is a chasm we could bridge. */
    private boolean gapTowards(LivingEntity target) {
        double tx = target.getX() - bot.getX();
        double tz = target.getZ() - bot.getZ();
        Direction step = Math.abs(tx) >= Math.abs(tz)
                ? (tx > 0 ? Direction.EAST : Direction.WEST)
                : (tz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos next = bot.getOnPos().relative(step);
        ServerLevel level = bot.level();
        // Both the block ahead and the one below it must be replaceable, so a single-block dip is
        // walked rather than bridged.
        return level.getBlockState(next).canBeReplaced()
                && level.getBlockState(next.below()).canBeReplaced();
    }

    private void abort() {
        blocksSincePlaceReset = 0;
        reset();
        cooldown = ABORT_COOLDOWN;
    }

    // block picking (whole inventory)

    private record BlockSlot(int slot, InteractionHand hand) {
        ItemStack stack(ServerPlayer bot) {
            return hand == InteractionHand.OFF_HAND ? bot.getOffhandItem() : bot.getMainHandItem();
        }
    }

    /**
     * Main inventory slots 0..35 are searched first; the offhand is only used when none match, and
     * slot 40 is only a marker for it.
     */
    private BlockSlot findBlock() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (isPillarBlock(inv.getItem(i))) return new BlockSlot(i, InteractionHand.MAIN_HAND);
        }
        // When the offhand is the source, holdBlock moves nothing and placement uses the offhand.
        if (isPillarBlock(bot.getOffhandItem())) return new BlockSlot(40, InteractionHand.OFF_HAND);
        return null;
    }

    /** Solid, non-hazardous blocks usable for towering and bridging. */
    private static boolean isPillarBlock(ItemStack stack) {
        // Excluded: block entities, blocks that fall, and blocks that hurt, explode or change how
        // we move.
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem bi)) return false;
        Block block = bi.getBlock();
        if (block instanceof EntityBlock) return false;
        if (block instanceof FallingBlock) return false; // sand/gravel
        if (block == Blocks.CACTUS) return false;
        if (block == Blocks.MAGMA_BLOCK) return false;
        if (block == Blocks.TNT) return false;
        if (block == Blocks.SLIME_BLOCK) return false;
        if (block == Blocks.HONEY_BLOCK) return false;
        // Only blocks that block motion.
        return block.defaultBlockState().blocksMotion();
    }

    private void holdBlock(BlockSlot blocks) {
        if (blocks.hand == InteractionHand.OFF_HAND) return;
        Inventory inv = bot.getInventory();
        // The returned slot is where the item ended up, which may differ from the source slot.
        inv.selected = InventoryUtils.moveToHotbarSafe(inv, blocks.slot);
    }
}
