package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.InventoryUtils;

/**
 * Places a water bucket under the bot when it's falling toward the ground,
 * then collects the water back with an empty bucket after landing.
 *
 * <p>Gated by {@code waterBucketClutch()} and the {@code rollClutch()} roll,
 * which runs once per fall — never rerolled mid-descent.
 */
public final class WaterBucketClutchController {
    /**
     * The bot must have fallen at least this far before the roll runs; shorter drops never clutch.
     */
    private static final float MIN_FALL_DIST = 4f;
    /**
     * Water is placed only once the ground is this many blocks or fewer below the feet.
     */
    private static final int   DEPLOY_HEIGHT = 2;
    /**
     * Ground farther than this reports SCAN_DEPTH, which is larger than DEPLOY_HEIGHT, so the bot
     * keeps waiting.
     */
    private static final int   SCAN_DEPTH    = 30;
    /** Ticks after water placement before collection is forced even while
     *  still airborne. */
    private static final int   COLLECT_TIMEOUT = 60;

    private final ServerPlayer bot;

    /** True once the clutch roll has run for the current fall. */
    private boolean rolledThisFall = false;
    /** True if the roll succeeded — we'll deploy once close enough to the ground. */
    private boolean willClutch     = false;
    /** Hotbar slot occupied by the held water bucket for the current fall. */
    private int     bucketSlot     = -1;
    /** Hotbar slot the bot had selected before the clutch swap; restored after. */
    private int     prevSelected   = -1;

    /** True between water deploy and bucket+water collection. */
    private boolean collectingClutch = false;
    /** Block position the bot was in when the water was placed, for collection. */
    private BlockPos clutchWaterPos  = null;
    /** Hotbar slot the water bucket was used from. */
    private int      clutchBucketSlot = -1;
    /** Ticks since the water was placed; safety-collect fires at COLLECT_TIMEOUT. */
    private int      clutchTimer      = 0;

    public WaterBucketClutchController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** @return true while a clutch is armed or in progress this tick. */
    public boolean tick() {
        Inventory inv = bot.getInventory();

        // Mid-clutch and just landed → collect water back.
        if (bot.onGround()) {
            if (collectingClutch) {
                collectClutchWater(inv);
            }
            // A roll that armed but never deployed gets the previous selection back too.
            restoreSlot(inv);
            rolledThisFall = false;
            willClutch     = false;
            bucketSlot     = -1;
            return false;
        }

        // If we already deployed and are still airborne, wait for landing
        // (or the safety-timeout).
        if (collectingClutch) {
            // Collection is forced after COLLECT_TIMEOUT ticks, which is 3 seconds, so a bot that
            // lands in the water or is stuck airborne still leaves the clutch state.
            if (++clutchTimer >= COLLECT_TIMEOUT) collectClutchWater(inv);
            return true;
        }

        // Only deploy when actually descending far enough.
        if (bot.getDeltaMovement().y >= 0) return false;
        if (bot.fallDistance < MIN_FALL_DIST) return false;

        // The roll runs exactly once per fall, even if it fails or no bucket is found, so a failed
        // roll is not retried mid-air.
        if (!rolledThisFall) {
            rolledThisFall = true;
            EffectiveSettings es = EffectiveSettings.of(bot.getName().getString());
            if (es.waterBucketClutch() && es.rollClutch()) {
                int slot = findWaterBucket(inv);
                if (slot >= 0) {
                    // prevSelected is saved before the swap so that restoreSlot can put the
                    // original selection back.
                    prevSelected = inv.selected;
                    bucketSlot   = slot;
                    willClutch   = true;
                    inv.selected = slot;
                }
            }
        }
        if (!willClutch) return false;

        // From here on, keep the bucket selected until we deploy.
        inv.selected = bucketSlot;

        if (blocksToGround() > DEPLOY_HEIGHT) return true;

        deployWater(inv);
        return true;
    }

    private void deployWater(Inventory inv) {
        // Sanity: bucket actually still in that slot?
        if (!inv.getItem(bucketSlot).is(Items.WATER_BUCKET)) {
            willClutch = false;
            restoreSlot(inv);
            return;
        }

        // Aim straight down so the water lands directly under the bot.
        bot.setXRot(90f);
        bot.yHeadRot = bot.getYRot();

        bot.gameMode.useItem(bot, bot.level(), inv.getItem(bucketSlot), InteractionHand.MAIN_HAND);
        bot.swing(InteractionHand.MAIN_HAND);

        // This records the block the bot occupies at deployment; collection looks here and one
        // block below.
        clutchWaterPos   = BlockPos.containing(bot.position());
        clutchBucketSlot = bucketSlot;
        collectingClutch = true;
        clutchTimer      = 0;
        willClutch       = false;   // deployed; collection phase uses collectingClutch.
        TellaRix.LOGGER.info("[TellaRix] '{}' water bucket clutch! (difficulty: {})",
                bot.getName().getString(),
                EffectiveSettings.of(bot.getName().getString()).difficulty());
    }

    /** Scoop the placed water back up with an empty bucket from the hotbar. */
    private void collectClutchWater(Inventory inv) {
        Level level = bot.level();
        if (clutchWaterPos != null && clutchBucketSlot >= 0) {
            // Find the water source (at clutchWaterPos or one below).
            BlockPos waterAt = null;
            for (BlockPos candidate : new BlockPos[] { clutchWaterPos, clutchWaterPos.below() }) {
                // Only a source block fills the bucket, so flowing water is passed over.
                if (level.getBlockState(candidate).is(Blocks.WATER) && level.getFluidState(candidate).isSource()) { waterAt = candidate; break; }
            }
            // Find an empty bucket in hotbar.
            int emptySlot = -1;
            // Only the hotbar is searched; with no empty bucket in slots 0..8, the water is left
            // in place.
            for (int i = 0; i < 9; i++) {
                if (inv.getItem(i).is(Items.BUCKET)) { emptySlot = i; break; }
            }
            if (waterAt != null && emptySlot >= 0) {
                int prevSel = inv.selected;
                inv.selected = emptySlot;
                double dx = waterAt.getX() + 0.5 - bot.getEyePosition().x;
                double dy = waterAt.getY() + 0.5 - bot.getEyePosition().y;
                double dz = waterAt.getZ() + 0.5 - bot.getEyePosition().z;
                double horiz = Math.sqrt(dx * dx + dz * dz);
                bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                // Pitch is negated because the game treats positive pitch as looking down.
                bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
                bot.yHeadRot = bot.getYRot();
                bot.gameMode.useItem(bot, level, inv.getItem(emptySlot), InteractionHand.MAIN_HAND);
                bot.swing(InteractionHand.MAIN_HAND);
                inv.selected = prevSel;
            }
        }
        // After the collection attempt (success or not), restore the bot's
        // pre-clutch hotbar selection. If prevSelected is -1, restoreSlot
        // no-ops safely.
        restoreSlot(inv);
        // All collection state is cleared whether or not the pickup happened, so collection never
        // repeats.
        collectingClutch = false;
        clutchWaterPos   = null;
        clutchBucketSlot = -1;
        clutchTimer      = 0;
    }

    /** Mark the current fall as rolled so no clutch happens during it. */
    public void suppressThisFall() { rolledThisFall = true; willClutch = false; }

    /** Restore the pre-clutch hotbar selection if we changed it. Idempotent. */
    private void restoreSlot(Inventory inv) {
        if (prevSelected >= 0) { inv.selected = prevSelected; prevSelected = -1; }
    }

    /** Hotbar (0..8) preferred; otherwise a water bucket from the main inventory is moved to the hotbar. */
    private int findWaterBucket(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.WATER_BUCKET)) return i;
        }
        for (int i = 9; i < 36; i++) {
            // moveToHotbarSafe returns the hotbar slot the bucket ended up in; a negative result
            // leaves willClutch false.
            if (inv.getItem(i).is(Items.WATER_BUCKET)) return InventoryUtils.moveToHotbarSafe(inv, i);
        }
        return -1;
    }

    /** Distance to first collision-bearing block under the bot's feet. */
    private int blocksToGround() {
        BlockPos feet = BlockPos.containing(bot.position());
        Level level = bot.level();
        // The scan starts one block below the feet block, so i is the number of blocks down to the
        // first collision shape.
        for (int i = 1; i <= SCAN_DEPTH; i++) {
            BlockPos below = feet.below(i);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return i;
        }
        return SCAN_DEPTH;
    }
}
