package tellarix.bot.ai;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Reads an opponent's smash weapons (mace or spear) the way the stun-slam reads a target: what it
 * holds, or can swap to in a tick.
 */
public final class StunSlamDummy {
    /**
     * Static helpers only.
     */
    private StunSlamDummy() {}

    /** True if the stack is a mace or a spear. */
    public static boolean isMaceOrSpear(ItemStack stack) {
        // An empty stack never counts.
        return !stack.isEmpty() && (stack.is(Items.MACE) || stack.is(ItemTags.SPEARS));
    }

    /**
     * True if the player holds a mace or spear in either hand, or has one in the hotbar: a player
     * can swap to it during the dive, so the hands alone are not enough.
     */
    public static boolean carriesMaceOrSpear(Player player) {
        // The hands are checked before the hotbar scan.
        if (isMaceOrSpear(player.getMainHandItem()) || isMaceOrSpear(player.getOffhandItem())) return true;
        Inventory inv = player.getInventory();
        // Slots 0-8 are the hotbar.
        for (int i = 0; i < 9; i++) {
            if (isMaceOrSpear(inv.getItem(i))) return true;
        }
        return false;
    }
}
