package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Handles fire and lava escape for TellaRix bots.
 *
 * When the bot catches fire or stands in lava:
 *   1. Check if bot is on fire or in lava (quick-exit otherwise)
 *   2. Find a water bucket in inventory
 *   3. Place water at bot.blockPosition() if that block is air or lava
 *   4. After PICKUP_DELAY ticks, remove the water and refill the bucket slot
 *
 * Only handles fire when FIRE_RESISTANCE is absent.
 */
public final class FireEscapeController {

    private static final int PICKUP_DELAY       = 10;

    private final ServerPlayer bot;

    private boolean active     = false;
    private int     pickupTimer = 0;
    private BlockPos waterPos  = null;
    private int      bucketSlot = -1;

    public FireEscapeController(ServerPlayer bot) { this.bot = bot; }

    /**
     * Must be called every tick.
     * Manages water placement and retrieval for fire/lava escape.
     *
     * @return true if fire/lava management owns this tick (caller skips others).
     */
    public boolean tick() {
        if (active) {
            // While active, every tick belongs to this controller, even if the fire has gone out,
            // until the water is collected.
            if (--pickupTimer <= 0) collectWater();
            return true;
        }

        if (!needsEscape()) return false;

        int slot = findWaterBucket();
        if (slot < 0) return false;

        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        BlockState cur = level.getBlockState(feet);

        // Water is placed only into air or lava, so no other block is ever replaced.
        if (!cur.isAir() && !cur.is(Blocks.LAVA)) return false;

        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(feet, Blocks.WATER.defaultBlockState(), 3);
        // The slot becomes an empty bucket at once and is refilled on pickup, if it still holds
        // that bucket then.
        bot.getInventory().setItem(slot, new ItemStack(Items.BUCKET));

        active      = true;
        waterPos    = feet;
        bucketSlot  = slot;
        pickupTimer = PICKUP_DELAY;

        return true;
    }

    // ─── Internal ──────────────────────────────────────────────────────────

    private boolean needsEscape() {
        if (!bot.isOnFire() && !bot.isInLava()) return false;
        // Fire resistance already protects the bot
        return !bot.hasEffect(MobEffects.FIRE_RESISTANCE);
    }

    private void collectWater() {
        Level level = bot.level();
        // The water is taken back only if the block is still water and the slot still holds the
        // empty bucket, so a block placed there since and an item moved into the slot are left
        // alone, and no water bucket is made from nothing.
        if (waterPos != null && level.getBlockState(waterPos).is(Blocks.WATER)
                && bucketSlot >= 0 && bot.getInventory().getItem(bucketSlot).is(Items.BUCKET)) {
            level.setBlock(waterPos, Blocks.AIR.defaultBlockState(), 3);
            bot.getInventory().setItem(bucketSlot, new ItemStack(Items.WATER_BUCKET));
        }
        active     = false;
        waterPos   = null;
        bucketSlot = -1;
    }

    private int findWaterBucket() {
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(Items.WATER_BUCKET)) return i;
        }
        return -1;
    }

}
