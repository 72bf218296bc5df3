/*
 * Reads an enchantment level from an item's ENCHANTMENTS component by comparing only the path of
 * each enchantment's registry key, so "riptide" matches whatever its namespace. An empty stack, a
 * blank name, a missing component or no match all give 0.
 */
package tellarix.util;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class EnchantmentUtils {
    private EnchantmentUtils() {}

    public static int getEnchantLevel(ItemStack stack, String enchantPath) {
        if (stack.isEmpty() || enchantPath == null || enchantPath.isBlank()) {
            return 0;
        }
        ItemEnchantments enc = stack.get(DataComponents.ENCHANTMENTS);
        if (enc == null) {
            return 0;
        }
        // A holder without a registry key maps to an empty path, which can never equal the
        // non-blank name checked above.
        for (Holder<Enchantment> h : enc.keySet()) {
            String path = h.unwrapKey()
                    .map(ResourceKey::identifier)
                    .map(Identifier::getPath)
                    .orElse("");
            if (path.equals(enchantPath)) {
                return enc.getLevel(h);
            }
        }
        return 0;
    }

    /**
     * With minLevel 0 or below this is always true, since a missing enchantment reports 0.
     */
    public static boolean hasEnchantAtLeast(ItemStack stack, String enchantPath, int minLevel) {
        return getEnchantLevel(stack, enchantPath) >= minLevel;
    }
}
