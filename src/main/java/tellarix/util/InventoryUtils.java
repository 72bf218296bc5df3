/*
 * Brings an inventory item into the hotbar by swapping it with a chosen slot, trying not to
 * displace weapons and the other items isProtected flags. The caller gets the destination slot
 * back, for example to select it.
 */
package tellarix.util;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class InventoryUtils {
    private InventoryUtils() {}

    /** Swaps the item into the first empty hotbar slot, else the highest-numbered
     *  non-protected hotbar slot, else slot 8, and returns that slot. Protected
     *  items (see {@link #isProtected}) are not displaced unless every hotbar
     *  slot holds one. */
    public static int moveToHotbarSafe(Inventory inv, int sourceSlot) {
        // Slots 0-8 are the hotbar, so an item already there is returned as is, with no swap.
        if (sourceSlot < 9) return sourceSlot;
        int dest = -1;
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i)
                    .isEmpty()) {
                dest = i;
                break;
            }
        }
        if (dest < 0) {
            // Scanning from 8 downward picks the rightmost unprotected slot. For example, with
            // protected items in 7 and 8 and a pickaxe in 6, the destination is 6.
            for (int i = 8; i >= 0; i--) {
                if (!isProtected(inv.getItem(i))) {
                    dest = i;
                    break;
                }
            }
        }
        if (dest < 0) {
            dest = 8;
        }
        // Both stacks are copied before either write, so the second setItem does not see the
        // first. The displaced stack, possibly empty, ends up in the source slot, so nothing is
        // lost.
        ItemStack moving = inv.getItem(sourceSlot)
                .copy();
        ItemStack displaced = inv.getItem(dest)
                .copy();
        inv.setItem(dest, moving);
        inv.setItem(sourceSlot, displaced);
        return dest;
    }

    public static boolean isProtected(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(Items.MACE)) {
            return true;
        }
        if (stack.is(ItemTags.SWORDS)) {
            return true;
        }
        if (stack.is(ItemTags.AXES)) {
            return true;
        }
        if (stack.is(Items.BOW)) {
            return true;
        }
        if (stack.is(Items.CROSSBOW)) {
            return true;
        }
        if (stack.is(Items.TRIDENT)) {
            // A trident counts only with Riptide 3 or higher; other tridents can be displaced.
            if (EnchantmentUtils.hasEnchantAtLeast(stack, "riptide", 3)) {
                return true;
            }
        }
        if (stack.is(Items.ELYTRA)) {
            return true;
        }
        // The lunge check applies to any item type, not just one kind of weapon.
        if (EnchantmentUtils.hasEnchantAtLeast(stack, "lunge", 3)) {
            return true;
        }
        return false;
    }
}
