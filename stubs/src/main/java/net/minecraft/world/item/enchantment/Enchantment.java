// Stand-in for Minecraft: an enchantment and the items it can go on.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class Enchantment {
    private final Predicate<ItemStack> supportedItems;

    public Enchantment(Predicate<ItemStack> supportedItems) {
        this.supportedItems = supportedItems;
    }

    /** Whether this enchantment may be put on the stack's item (e.g. Feather Falling only on boots). */
    public boolean canEnchant(ItemStack stack) {
        return supportedItems.test(stack);
    }
}
