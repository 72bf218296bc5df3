package tellarix.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Elytra mechanics for a bot: equipping an elytra, lifting off, dismounting and
 * a per-tick guard that makes the bot land once it has been on the ground for a
 * short grace of consecutive ticks.
 */
public final class ElytraFlight {
    private ElytraFlight() {}

    /** Consecutive on-ground ticks tolerated while gliding before dismounting. */
    private static final int GROUND_GRACE_TICKS = 2;

    /** True if this is an elytra with more than one durability point left. */
    public static boolean isUsable(ItemStack stack) {
        // Requires at least two durability left: with max 432, damage 430 passes and 431 fails,
        // leaving the last point unused for flight.
        return stack.is(Items.ELYTRA) && stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    /** True if one is worn in the chest slot right now. */
    public static boolean worn(ServerPlayer bot) {
        return isUsable(bot.getItemBySlot(EquipmentSlot.CHEST));
    }

    /** True if a usable elytra is worn or anywhere in the main inventory. */
    public static boolean hasElytra(ServerPlayer bot) {
        if (worn(bot)) return true;
        Inventory inv = bot.getInventory();
        // Slots 0 to 35 are the hotbar plus main storage; armour and offhand are not searched.
        for (int i = 0; i < 36; i++) {
            if (isUsable(inv.getItem(i))) return true;
        }
        return false;
    }

    /**
     * Move an elytra (if any) from the inventory into the chest slot. No-op if
     * one is already worn. No swap is performed when there is no elytra to wear.
     * @return true if an elytra is worn afterwards.
     */
    public static boolean equip(ServerPlayer bot) {
        if (worn(bot)) return true;
        Inventory inv = bot.getInventory();
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        for (int i = 0; i < 36; i++) {
            if (!isUsable(inv.getItem(i))) continue;
            ItemStack elytra = inv.getItem(i).copy();
            // The worn chest item, possibly empty, swaps into the elytra's slot so nothing is lost
            // or duplicated.
            inv.setItem(i, chest.copy()); // the worn armour goes into the elytra's old slot
            bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            // Without this, clients would not see the new chest item until the server's next
            // equipment check.
            EquipmentSync.syncNow(bot); // so the equip appears immediately (see EquipmentSync)
            return true;
        }
        return false;
    }

    /**
     * Put the bot into an elytra glide: ensure an elytra is worn, then lift off
     * via {@code tryToStartFallFlying}, with {@code startFallFlying} as a
     * fallback while airborne. Refuses to glide in water or lava.
     * @return true if the bot is fall-flying afterwards.
     */
    public static boolean beginGlide(ServerPlayer bot) {
        if (bot.isFallFlying()) return true;
        if (!equip(bot)) return false;
        boolean inWater = bot.isInWater();
        boolean inLava = bot.isInLava();
        // Equip has already happened here, so a refused glide in water or lava still leaves the
        // elytra worn.
        if (inWater || inLava) return false;

        bot.tryToStartFallFlying();
        // tryToStartFallFlying may refuse; the forced start is only used off the ground so a
        // standing bot is never put into a glide.
        if (!bot.isFallFlying() && !bot.onGround()) {
            bot.startFallFlying();
        }
        return bot.isFallFlying();
    }

    /** Player-side dismount if the bot is gliding. */
    public static void stopGlide(ServerPlayer bot) {
        if (bot.isFallFlying()) bot.stopFallFlying();
    }

    /** Per-tick safety while gliding: dismounts the bot when its elytra is gone
     *  or after it has been on the ground for the grace period.
     *  @return true if this call just dismounted the bot. */
    public static boolean guard(ServerPlayer bot) {
        if (!bot.isFallFlying()) {
            GROUNDED.remove(bot.getUUID());
            return false;
        }
        // Checked before the ground test, so losing the elytra dismounts at once with no grace.
        if (!worn(bot)) { // wings gone -> can't stay up
            bot.stopFallFlying();
            GROUNDED.remove(bot.getUUID());
            return true;
        }
        if (!bot.onGround()) {
            GROUNDED.remove(bot.getUUID());
            return false;
        }
        // Counts consecutive grounded ticks; any airborne tick resets it. With a grace of 2, the
        // first grounded tick returns false and the second dismounts.
        int down = GROUNDED.merge(bot.getUUID(), 1, Integer::sum);
        if (down < GROUND_GRACE_TICKS) return false;
        bot.stopFallFlying(); // grounded past the grace -> touch down
        GROUNDED.remove(bot.getUUID());
        return true;
    }

    /** Consecutive-grounded-tick counter, keyed by bot UUID. Cleared by
     *  {@link #guard} once airborne/un-flying; call {@link #forget} to drop a bot. */
    private static final Map<UUID, Integer> GROUNDED = new ConcurrentHashMap<>();

    /** Forget grounded-tick state for a bot. */
    public static void forget(ServerPlayer bot) {
        GROUNDED.remove(bot.getUUID());
    }
}
