package tellarix.kit;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Builds and identifies the restock kit potion: a splash potion with a custom
 * name, flavor lore, and a persistent {@code tellarix_kit} tag that stores
 * the restock kit name.
 */
public final class KitPotion {

    private KitPotion() {}

    /** NBT key holding the restock kit name; also the identity check. */
    private static final String TAG_KEY = "tellarix_kit";

    /** Fill color: purple. */
    private static final int COLOR = 0x9B30FF;

    /**
     * Builds a kit potion for the given kit name. Returns a fresh
     * {@link ItemStack} every call - never a shared constant.
     */
    public static ItemStack create(String kitName) {
        // A fresh stack is built on every call, so callers can change or hand out the result
        // freely.
        ItemStack stack = new ItemStack(Items.SPLASH_POTION);

        // Colored fill, no potion type or effects.
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(
                Optional.empty(),           // no potion type
                Optional.of(COLOR),         // fill color
                List.of(),                  // no effects
                Optional.empty()));         // no potion-name override

        // Enchantment shimmer.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        // Non-italic purple name.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal("§5" + kitName + " Kit")
                        .setStyle(Style.EMPTY.withItalic(false)));

        // Flavor lore, all non-italic.
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Right-click to instantly restock")
                        .setStyle(Style.EMPTY.withItalic(false)),
                Component.literal("§7your inventory with the §e" + kitName + " §7kit.")
                        .setStyle(Style.EMPTY.withItalic(false)),
                Component.literal("§8[TellaRix Kit Potion]")
                        .setStyle(Style.EMPTY.withItalic(false))
        )));

        CompoundTag tag = new CompoundTag();
        // The name is stored raw, not sanitized. Anything that uses it should go through
        // KitManager, where the name gets sanitized.
        tag.putString(TAG_KEY, kitName);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        return stack;
    }

    /**
     * Returns the kit name this potion restocks with, or null if the stack is
     * not a tellarix kit potion.
     */
    public static String getKitName(ItemStack stack) {
        // The item type is checked first, so a custom tag on any other item never counts as a kit
        // potion.
        if (stack.isEmpty() || !stack.is(Items.SPLASH_POTION)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // A missing key and an empty string both give null, so a potion tagged with "" is never
        // treated as a kit.
        String name = data.copyTag().getString(TAG_KEY).orElse("");
        return name.isEmpty() ? null : name;
    }
}
