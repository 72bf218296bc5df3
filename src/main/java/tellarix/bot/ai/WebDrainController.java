package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;

/**
 * When the combat target is in a cobweb and a water source block is within
 * reach around it, picks that water up with an empty bucket.
 *
 * Gate: EffectiveSettings.useWebDrain(), then a difficulty-driven reaction
 * delay and the rollWebDrain() roll.
 */
public final class WebDrainController {
    private static final int    WATER_SCAN_R    = 2;
    private static final double REACH           = 4.5;
    /**
     * After a drain the cooldown blocks action for 8 ticks; after a failed roll it blocks action
     * for 16.
     */
    private static final int    DRAIN_COOLDOWN  = 8;
    private static final int    SKIP_COOLDOWN   = 16;

    private final ServerPlayer bot;
    private int cooldown = 0;
    /** Ticks remaining before the bot reacts to the target being in a web.
     *  Armed from the difficulty's webDrainDelayTicks, counted down each
     *  tick, and the drain fires once it hits zero. -1 means "not currently
     *  armed". */
    private int reactTicks = -1;

    public WebDrainController(ServerPlayer bot) { this.bot = bot; }

    /** @return true if we took the frame (drained this tick). */
    public boolean tick(LivingEntity target) {
        // Cooldown after a drain or a failed roll.
        if (cooldown > 0) { cooldown--; reactTicks = -1; return false; }
        if (target == null || !target.isAlive()) { reactTicks = -1; return false; }
        if (!(bot.level() instanceof ServerLevel level)) { reactTicks = -1; return false; }
        EffectiveSettings es = EffectiveSettings.of(bot.getName().getString());
        if (!es.useWebDrain()) { reactTicks = -1; return false; }
        if (!targetInCobweb(level, target)) { reactTicks = -1; return false; }
        int bucketSlot = findEmptyBucket();
        if (bucketSlot < 0) { reactTicks = -1; return false; }
        BlockPos water = findDrainableWater(level, target);
        if (water == null) { reactTicks = -1; return false; }

        // Difficulty reaction delay. Only re-arm when idle (<0), not at
        // zero (= "ready to fire").
        if (reactTicks < 0) reactTicks = es.difficultyParams().webDrainDelayTicks();
        if (reactTicks > 0) { reactTicks--; return false; }
        reactTicks = -1;

        // Failed rolls set a cooldown so we don't re-roll every tick.
        if (!es.rollWebDrain()) { cooldown = SKIP_COOLDOWN; return false; }

        drain(level, water, bucketSlot);
        cooldown = DRAIN_COOLDOWN;
        return true;
    }

    public boolean isExecuting() { return cooldown > 0; }

    public void reset() { cooldown = 0; reactTicks = -1; }

    private boolean targetInCobweb(Level level, LivingEntity target) {
        BlockPos feet = target.blockPosition();
        // Both the feet and head blocks are checked, since the target's body occupies both.
        return level.getBlockState(feet).is(Blocks.COBWEB)
                || level.getBlockState(feet.above()).is(Blocks.COBWEB);
    }

    private int findEmptyBucket() {
        Inventory inv = bot.getInventory();
        // The whole main inventory is searched; slots above 8 are handled by the swap in drain.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.BUCKET)) return i;
        }
        return -1;
    }

    private BlockPos findDrainableWater(Level level, LivingEntity target) {
        BlockPos base = target.blockPosition();
        Vec3 eye = bot.getEyePosition();
        BlockPos best = null;
        // The initial best distance of REACH squared caps candidates at 4.5 blocks from the eye;
        // ties keep the later block.
        double bestD = REACH * REACH;
        for (int dx = -WATER_SCAN_R; dx <= WATER_SCAN_R; dx++) {
            // The vertical scan runs from 1 below to 2 above the target's feet, unlike the ±2
            // horizontal scan.
            for (int dy = -1; dy <= WATER_SCAN_R; dy++) {
                for (int dz = -WATER_SCAN_R; dz <= WATER_SCAN_R; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    // Only a source block fills an empty bucket, so flowing water is passed over.
                    if (!level.getBlockState(p).is(Blocks.WATER) || !level.getFluidState(p).isSource()) continue;
                    double d = eye.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
                    if (d > bestD) continue;
                    bestD = d;
                    best = p;
                }
            }
        }
        return best;
    }

    /** If the empty bucket is outside the hotbar, swap it into the currently
     *  selected slot before right-clicking (useItem uses the selected slot),
     *  then swap back afterwards. */
    private void drain(Level level, BlockPos water, int bucketSlot) {
        Inventory inv = bot.getInventory();
        int prevSel = inv.selected;
        int useSlot = bucketSlot;
        boolean swapped = false;
        int storedAt = -1;
        // Slots 0..8 are hotbar slots that can be selected directly; a higher slot has to be
        // swapped into the held slot first.
        if (bucketSlot > 8) {
            storedAt = bucketSlot;
            useSlot  = prevSel;
            ItemStack bucket = inv.getItem(storedAt).copy();
            ItemStack held   = inv.getItem(useSlot).copy();
            inv.setItem(useSlot,  bucket);
            inv.setItem(storedAt, held);
            swapped = true;
        }
        inv.selected = useSlot;
        aimAt(water);
        bot.gameMode.useItem(bot, level, inv.getItem(useSlot), InteractionHand.MAIN_HAND);
        bot.swing(InteractionHand.MAIN_HAND);
        if (swapped) {
            // The originally held item goes back to its hotbar slot, and the
            // used bucket goes to the bucket's old inventory slot.
            ItemStack nowWater  = inv.getItem(useSlot).copy();
            ItemStack original  = inv.getItem(storedAt).copy();
            inv.setItem(useSlot,  original);
            inv.setItem(storedAt, nowWater);
        }
        // The original selection is always restored, even when no swap happened.
        inv.selected = prevSel;
    }

    private void aimAt(BlockPos water) {
        Vec3 eye = bot.getEyePosition();
        double dx = water.getX() + 0.5 - eye.x;
        double dy = water.getY() + 0.5 - eye.y;
        double dz = water.getZ() + 0.5 - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }
}
