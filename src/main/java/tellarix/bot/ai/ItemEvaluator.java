/*
 * Scores item stacks numerically so they can be compared: ordinary weapons, maces and shields each
 * have an is-check and a score method. Every score starts from a base (the summed main-hand attack
 * damage for weapons, a fixed 6.0 for maces, 2.0 for shields) and then adds one bonus per
 * enchantment on the stack. The bonus comes from a category-specific table keyed on the
 * enchantment's registry path. A stack that fails the matching is-check scores 0.0. The class
 * holds no state, and its methods can be called in any order.
 */
package tellarix.bot.ai;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Evaluates how valuable/powerful an item is, including enchantments.
 */
public final class ItemEvaluator {
    /**
     * Private constructor: the class only offers static helpers and is never instantiated.
     */
    private ItemEvaluator() {}

    /** True if the item is a weapon (has ATTACK_DAMAGE modifier, not a mace). */
    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Maces get their own scoring path via scoreMace()
        if (stack.is(Items.MACE)) return false;
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return false;
        // The modifiers are summed onto a base of 0.0 for the main-hand slot only, so an item
        // counts as a weapon only if that total is positive; modifiers for other slots are
        // ignored.
        return mods.compute(Attributes.ATTACK_DAMAGE, 0.0, EquipmentSlot.MAINHAND) > 0.0;
    }

    /** Score a weapon's overall value: base attack damage + enchantment bonuses. */
    public static double scoreWeapon(ItemStack stack) {
        if (!isWeapon(stack)) return 0.0;

        // The component cannot be null here, because isWeapon already returned true for this
        // stack.
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        double damage = mods.compute(Attributes.ATTACK_DAMAGE, 0.0, EquipmentSlot.MAINHAND);
        // Example: a stack whose main-hand modifiers sum to 6.0 and that carries Sharpness V
        // scores 6.0 + 2.5 * 5 = 18.5.
        double score = damage;

        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            // Each enchantment on the stack adds its bonus exactly once; with no enchantment
            // component, the score stays at the base damage.
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                int level = enchantments.getLevel(holder);
                score += weaponEnchantValue(holder, level);
            }
        }

        return score;
    }

    /** True if the item is a Mace. */
    public static boolean isMace(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.MACE);
    }

    /** Score a mace's value, prioritizing Density > Wind Burst > Breach > other enchants. */
    public static double scoreMace(ItemStack stack) {
        if (!isMace(stack)) return 0.0;

        // The mace base is fixed and does not read its attribute modifiers, so every mace starts
        // equal and only its enchantments separate them.
        double score = 6.0;

        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                int level = enchantments.getLevel(holder);
                score += maceEnchantValue(holder, level);
            }
        }

        return score;
    }

    private static double maceEnchantValue(Holder<Enchantment> holder, int level) {
        // Only the path of the registry key is compared, so the namespace is ignored; a holder
        // without a key yields "", which falls through to the default bonus.
        String id = holder.unwrapKey()
                .map(key -> key.identifier())
                .map(loc -> loc.getPath())
                .orElse("");
        return switch (id) {
            // Density weighs most per level: Density V adds 50.0, while Wind Burst III adds 18.0
            // and Breach IV adds 16.0.
            case "density"     -> 10.0 * level;
            case "breach"      -> 4.0 * level;
            case "wind_burst"  -> 6.0 * level;
            case "smite"       -> 1.0 * level;
            case "fire_aspect" -> 1.5 * level;
            // Mending adds a flat 5.0 whatever its level.
            case "mending"     -> 5.0;
            case "unbreaking"  -> 0.5 * level;
            // Any enchantment not listed adds a small 0.3 per level.
            default            -> 0.3 * level;
        };
    }

    /** True if the item is a shield. */
    public static boolean isShield(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.SHIELD);
    }

    /** Score a shield's value: base value + enchantment bonuses (mainly Unbreaking and Mending). */
    public static double scoreShield(ItemStack stack) {
        if (!isShield(stack)) return 0.0;

        // The shield base is a flat 2.0, so an unenchanted shield scores 2.0 and a shield with
        // Unbreaking III scores 3.5.
        double score = 2.0;

        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                int level = enchantments.getLevel(holder);
                score += shieldEnchantValue(holder, level);
            }
        }

        return score;
    }

    private static double weaponEnchantValue(Holder<Enchantment> holder, int level) {
        String id = holder.unwrapKey()
                .map(key -> key.identifier())
                .map(loc -> loc.getPath())
                .orElse("");
        return switch (id) {
            // Sharpness has the highest per-level weight in the weapon table; Mending is again a
            // flat 5.0.
            case "sharpness"       -> 2.5 * level;
            case "smite"           -> 1.0 * level;
            case "bane_of_arthropods" -> 0.8 * level;
            case "fire_aspect"     -> 1.5 * level;
            case "looting"         -> 1.0 * level;
            case "knockback"       -> 1.0 * level;
            case "sweeping_edge"   -> 1.0 * level;
            case "mending"         -> 5.0;
            case "unbreaking"      -> 0.5 * level;
            default                -> 0.3 * level;
        };
    }

    private static double shieldEnchantValue(Holder<Enchantment> holder, int level) {
        String id = holder.unwrapKey()
                .map(key -> key.identifier())
                .map(loc -> loc.getPath())
                .orElse("");
        return switch (id) {
            case "mending"    -> 5.0;
            case "unbreaking" -> 0.5 * level;
            // Unlisted shield enchantments add only 0.1 per level, less than the weapon and mace
            // defaults.
            default           -> 0.1 * level;
        };
    }
}
