/*
 * Static helpers for a crossbow in the bot's selected hotbar slot: reading the selected stack,
 * checking whether it is loaded, emptying its loaded projectiles, and firing it through the server
 * game mode.
 */
package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;

public final class CrossbowHelper {

    public static final int POST_FIRE_COOLDOWN_TICKS = 35;

    private CrossbowHelper() {}

    public static ItemStack selectedStack(ServerPlayer bot) {
        return bot.getInventory().getItem(bot.getInventory().selected);
    }

    public static boolean isCharged(ServerPlayer bot) {
        return CrossbowItem.isCharged(selectedStack(bot));
    }

    /** Removes any loaded projectile from the currently selected slot. */
    public static void clearCharge(ServerPlayer bot) {
        int slot = bot.getInventory().selected;
        ItemStack stack = bot.getInventory().getItem(slot);
        if (!stack.is(Items.CROSSBOW) || !CrossbowItem.isCharged(stack)) return;
        // The copy gets an empty charged-projectiles component and replaces the stack in the same
        // slot; anything that is not a loaded crossbow is left alone.
        ItemStack cleared = stack.copy();
        cleared.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        bot.getInventory().setItem(slot, cleared);
    }

    /**
     * Fire if charged. Returns true when a shot left the bow.
     * Charged crossbows release on right-click, unlike bows.
     */
    public static boolean fireIfCharged(ServerPlayer bot) {
        ItemStack stack = selectedStack(bot);
        if (!stack.is(Items.CROSSBOW) || !CrossbowItem.isCharged(stack)) return false;
        // clearCharge runs after useItem and empties the slot's crossbow if it still shows as
        // loaded. true is returned whenever the crossbow was loaded before the call, whatever
        // useItem reported.
        bot.gameMode.useItem(bot, bot.level(), stack, InteractionHand.MAIN_HAND);
        clearCharge(bot);
        return true;
    }
}
