/*
 * Keeps one hotbar crossbow drawn until it is loaded, with tick called once per game tick. tick
 * picks the first uncharged crossbow in slots 0 to 8, selects it and holds the use action.
 * Charging stops when that crossbow reports charged, the slot no longer holds a crossbow, no
 * arrows are left in the inventory, or the tick cap runs out. stop releases the use only when a
 * crossbow is the item being used.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CrossbowChargeController {

    private static final int MAX_CHARGE_TICKS = 40;

    private final ServerPlayer bot;
    private int chargingSlot = -1;
    private int chargeTicks = 0;

    public CrossbowChargeController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** Whether a crossbow charge is currently in progress. */
    public boolean isCharging() {
        return chargingSlot >= 0;
    }

    /** Drive one tick of charging. Returns true if still charging. */
    public boolean tick() {
        if (!hasArrows()) {
            stop();
            return false;
        }

        if (chargingSlot < 0) {
            int slot = findUnchargedHotbarCrossbow();
            if (slot < 0) return false;
            chargingSlot = slot;
            chargeTicks = 0;
        }

        ItemStack cb = bot.getInventory().getItem(chargingSlot);
        // chargeTicks is raised before the compare, so the first tick makes it 1, the 41st call
        // ends charging, and use is held for at most 40 ticks.
        if (!cb.is(Items.CROSSBOW) || CrossbowItem.isCharged(cb) || ++chargeTicks > MAX_CHARGE_TICKS) {
            stop();
            return false;
        }

        bot.getInventory().selected = chargingSlot;
        // startUsingItem is called only when nothing is in use, so a draw already in progress is
        // not restarted each tick.
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        return true;
    }

    /** Call when the fight resets. */
    public void reset() {
        stop();
    }

    private void stop() {
        if (chargingSlot >= 0 && bot.isUsingItem()
                && bot.getUseItem().is(Items.CROSSBOW)) {
            bot.releaseUsingItem();
        }
        chargingSlot = -1;
        chargeTicks = 0;
    }

    private int findUnchargedHotbarCrossbow() {
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.is(Items.CROSSBOW) && !CrossbowItem.isCharged(s)) return i;
        }
        return -1;
    }

    private boolean hasArrows() {
        // Slots 0 to 35 cover the hotbar and main inventory, and any item in the arrows tag
        // counts.
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(ItemTags.ARROWS)) return true;
        }
        return false;
    }
}
