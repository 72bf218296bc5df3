/*
 * Keeps a set of combat items within reach in the bot's hotbar. Each tick checks every category in
 * turn: exact items (mace, bow, crossbow, wind charge), then sword and axe tags, then a Lunge III+
 * item and a Riptide III+ trident. For each category, hotbar slots 0–8 are searched first. Only if
 * none matches is the first matching stack in slots 9–35 handed to
 * InventoryUtils.moveToHotbarSafe. The only state held is the bot reference, so the inventory is
 * re-read on every tick.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;

public final class LoadoutManager {
    /**
     * The player whose inventory is managed, fixed at construction.
     */
    private final ServerPlayer bot;

    public LoadoutManager(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * Each category moves at most one stack per tick, and categories are handled in the order
     * written here.
     */
    public void tick() {
        Inventory inv = bot.getInventory();

        ensureExactItem(inv, Items.MACE);
        ensureExactItem(inv, Items.BOW);
        ensureExactItem(inv, Items.CROSSBOW);
        ensureExactItem(inv, Items.WIND_CHARGE);

        // Swords and axes: keep at least one of each in hotbar
        ensureTagged(inv, ItemTags.SWORDS);
        ensureTagged(inv, ItemTags.AXES);

        // Lunge spear and riptide trident
        ensureLungeSpear(inv);
        ensureRiptideTrident(inv);
    }

    private void ensureExactItem(Inventory inv, Item item) {
        // Check hotbar
        for (int i = 0; i < 9; i++) {
            // A match anywhere in the hotbar means nothing is moved, even when the main inventory
            // holds more copies.
            if (inv.getItem(i).is(item)) return;
        }
        // Check rest of inventory
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(item)) {
                InventoryUtils.moveToHotbarSafe(inv, i);
                return;
            }
        }
    }

    private void ensureTagged(Inventory inv, TagKey<Item> tag) {
        for (int i = 0; i < 9; i++) {
            // Any item in the tag satisfies the check, whatever its material or enchantments.
            if (inv.getItem(i).is(tag)) return;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(tag)) {
                InventoryUtils.moveToHotbarSafe(inv, i);
                return;
            }
        }
    }

    /** Ensure at least one item with Lunge III or higher is in the hotbar (any item type). */
    private void ensureLungeSpear(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            // The item type is not checked, so any stack with Lunge at level 3 or higher counts.
            if (EnchantmentUtils.hasEnchantAtLeast(inv.getItem(i), "lunge", 3)) return;
        }
        for (int i = 9; i < 36; i++) {
            if (EnchantmentUtils.hasEnchantAtLeast(inv.getItem(i), "lunge", 3)) {
                InventoryUtils.moveToHotbarSafe(inv, i);
                return;
            }
        }
    }

    /** Ensure at least one Trident with Riptide III or higher is in the hotbar. */
    private void ensureRiptideTrident(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            // The stack must be a trident and also have Riptide at level 3 or higher; a trident
            // with lower Riptide is never moved.
            if (s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3)) return;
        }
        for (int i = 9; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 3)) {
                InventoryUtils.moveToHotbarSafe(inv, i);
                return;
            }
        }
    }
}
