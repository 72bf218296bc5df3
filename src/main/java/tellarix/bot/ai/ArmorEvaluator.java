package tellarix.bot.ai;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Static helpers for scoring armor items by protection value.
 * Does NOT touch inventories — purely computation.
 */
public final class ArmorEvaluator {
    private ArmorEvaluator() {}

    /**
     * Returns an estimated protection score for an armor item.
     * Combines base defense + toughness + enchantment bonuses.
     * Returns 0 for non-armor items.
     */
    public static double score(ItemStack stack) {
        // Empty stacks and items without an armor slot score 0, so an empty worn slot loses to any
        // armor that carries positive value.
        if (stack.isEmpty()) return 0;
        EquipmentSlot slot = getSlot(stack);
        if (slot == null) return 0;

        double defense = 0;
        double toughness = 0;
        ItemAttributeModifiers mods =
                stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods != null) {
            // Base 0 plus only the modifiers that apply in this slot; with no modifier component,
            // defense and toughness stay 0 and only enchantments count.
            defense = mods.compute(Attributes.ARMOR, 0, slot);
            toughness = mods.compute(Attributes.ARMOR_TOUGHNESS, 0, slot);
        }

        // Toughness is more valuable against high-damage attacks — weight 2×
        double score = defense + toughness * 2.0;

        // Enchantment bonuses
        ItemEnchantments enchants =
                stack.get(DataComponents.ENCHANTMENTS);
        if (enchants != null) {
            // Each enchantment is added independently, so the score has no upper bound and grows
            // with the number of enchants on the stack.
            for (Holder<Enchantment> holder : enchants.keySet()) {
                int level = enchants.getLevel(holder);
                score += enchantmentValue(holder, level);
            }
        }

        return score;
    }

    /**
     * Returns the equipment slot for an armor item, or null if not armor.
     */
    public static EquipmentSlot getSlot(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        if (eq == null) return null;
        EquipmentSlot slot = eq.slot();
        return isArmorSlot(slot) ? slot : null;
    }

    /**
     * Returns true if this item is a piece of armor.
     */
    public static boolean isArmor(ItemStack stack) {
        return getSlot(stack) != null;
    }

    private static boolean isArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
    }

    /**
     * Per-enchantment score bonus. Mending and Protection are the most
     * valuable; unknown enchants add a small per-level bonus.
     */
    private static double enchantmentValue(Holder<Enchantment> holder, int level) {
        // Holders without a registry key fall back to "", which takes the default branch.
        String id = holder.unwrapKey()
                .map(net.minecraft.resources.ResourceKey::identifier)
                .map(loc -> loc.getPath())
                .orElse("");
        return switch (id) {
            case "protection"            -> 3.0 * level;
            case "fire_protection"       -> 1.5 * level;
            case "blast_protection"      -> 1.5 * level;
            case "projectile_protection" -> 1.5 * level;
            case "thorns"                -> 2.0 * level;
            case "unbreaking"            -> 0.5 * level;
            // Mending is a flat bonus because it has no meaningful level; Protection IV adds 12.0,
            // more than most base defense values.
            case "mending"               -> 5.0;
            case "feather_falling"       -> 1.0 * level;
            case "depth_strider"         -> 1.0 * level;
            case "soul_speed"            -> 0.5 * level;
            // Any unlisted enchantment still adds a little, e.g. level 3 gives 0.9.
            default                      -> 0.3 * level;
        };
    }
}
