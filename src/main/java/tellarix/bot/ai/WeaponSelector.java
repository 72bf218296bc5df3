package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.util.InventoryUtils;

/**
 * Decides what weapon/tool to hold given what's in the hotbar and how far
 * away the target is.
 *
 * When far (dist > RANGE_SWITCH) and bows are enabled:
 *   1. Bow (if the bot has arrows AND a bow in hotbar)
 *   2. Crossbow (if the bot has arrows or it is already charged)
 *
 * Otherwise:
 *   1. Axe, if the target is blocking and there is no sword in hotbar
 *   2. Sword (if in hotbar)
 *   3. Axe
 *   4. Pull best melee from inventory into hotbar
 *   5. Mace / empty hand / anything else
 */
public final class WeaponSelector {
    /**
     * Distances above this, in blocks, use the ranged path when useBows() allows it.
     */
    public static final double RANGE_SWITCH = 7.0;

    /** Semantic weapon categories the selector understands. */
    public enum WeaponType { SWORD, AXE, BOW, CROSSBOW, MACE, OTHER, EMPTY }

    private final ServerPlayer bot;

    public WeaponSelector(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * Swaps into the best weapon for the given range and target, and returns the type
     * that was selected.
     */
    public WeaponType selectWeapon(LivingEntity target, double dist, boolean effectivelyBlocking) {
        Inventory inv = bot.getInventory();

        // Far away → bow / crossbow path.
        if (dist > RANGE_SWITCH && new EffectiveSettings(bot.getName().getString()).useBows()) {
            boolean arrows = hasArrows();
            if (arrows) {
                int bowSlot = bestInHotbar(WeaponType.BOW);
                if (bowSlot >= 0) { inv.selected = bowSlot; return WeaponType.BOW; }
            }
            int xbowSlot = bestInHotbar(WeaponType.CROSSBOW);
            // A charged crossbow can fire without arrows, so only an uncharged one needs
            // ammunition.
            if (xbowSlot >= 0 && (arrows || CrossbowItem.isCharged(inv.getItem(xbowSlot)))) {
                inv.selected = xbowSlot;
                return WeaponType.CROSSBOW;
            }
        }

        // Shield-breaker preference: when the target is effectively blocking
        // and the hotbar has an axe but no sword, take the axe.
        if (effectivelyBlocking) {
            int axeSlotB = bestInHotbar(WeaponType.AXE);
            int swordSlotB = bestInHotbar(WeaponType.SWORD);
            if (axeSlotB >= 0 && swordSlotB < 0) {
                inv.selected = axeSlotB;
                return WeaponType.AXE;
            }
        }

        // Close: sword > axe > melee-from-inventory > mace > empty slot.
        int swordSlot = bestInHotbar(WeaponType.SWORD);
        int axeSlot   = bestInHotbar(WeaponType.AXE);
        if (swordSlot >= 0) { inv.selected = swordSlot; return WeaponType.SWORD; }
        if (axeSlot   >= 0) { inv.selected = axeSlot;   return WeaponType.AXE; }

        // If no sword or axe is found in the hotbar, the best one in the main inventory is pulled
        // into the hotbar before falling back to the mace.
        int pulled = pullBestMeleeFromInventory();
        if (pulled >= 0) {
            inv.selected = pulled;
            return getType(inv.getItem(pulled));
        }

        int maceSlot = bestInHotbar(WeaponType.MACE);
        if (maceSlot >= 0) { inv.selected = maceSlot; return WeaponType.MACE; }

        // With no weapon at all, the first empty hotbar slot is chosen for bare-handed attacks;
        // only a full hotbar of non-weapons returns OTHER.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).isEmpty()) { inv.selected = i; return WeaponType.EMPTY; }
        }
        return WeaponType.OTHER;
    }

    /** Switch to a crossbow if one is in the hotbar. Returns true if a
     *  crossbow was found. */
    public boolean selectCrossbowIfAvailable() {
        int slot = bestInHotbar(WeaponType.CROSSBOW);
        if (slot >= 0) {
            bot.getInventory().selected = slot;
            return true;
        }
        return false;
    }

    public WeaponType currentType() {
        return getType(bot.getMainHandItem());
    }

    public static WeaponType getType(ItemStack stack) {
        if (stack.isEmpty()) return WeaponType.EMPTY;
        // Exact items (bow/crossbow/mace) first, then tag-based categories.
        if (stack.is(Items.BOW))       return WeaponType.BOW;
        if (stack.is(Items.CROSSBOW))  return WeaponType.CROSSBOW;
        if (stack.is(Items.MACE))      return WeaponType.MACE;
        if (stack.is(ItemTags.SWORDS)) return WeaponType.SWORD;
        if (stack.is(ItemTags.AXES))   return WeaponType.AXE;
        return WeaponType.OTHER;
    }

    private boolean hasArrows() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(ItemTags.ARROWS)) return true;
        // Slot 40 is the offhand; armour slots 36..39 are skipped.
        return inv.getItem(40).is(ItemTags.ARROWS); // offhand
    }

    /** Best sword/axe among the inventory slots 9..35, moved into hotbar 0..8. */
    private int pullBestMeleeFromInventory() {
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at 0 means only items with a positive score are ever pulled.
        double bestScore = 0;
        for (int i = 9; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            WeaponType type = getType(stack);
            if (type == WeaponType.SWORD || type == WeaponType.AXE) {
                double score = ItemEvaluator.scoreWeapon(stack);
                if (score > bestScore) { bestScore = score; best = i; }
            }
        }
        if (best < 0) return -1;
        return InventoryUtils.moveToHotbarSafe(inv, best);
    }

    private int bestInHotbar(WeaponType wanted) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at -1 lets any matching item win, even one with a score of 0.
        double bestScore = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inv.getItem(i);
            if (getType(stack) != wanted) continue;
            double s;
            // All bows and crossbows score the same, so the lowest-numbered slot wins.
            if (wanted == WeaponType.BOW || wanted == WeaponType.CROSSBOW) s = 1.0;
            else if (wanted == WeaponType.MACE) s = ItemEvaluator.scoreMace(stack);
            else s = ItemEvaluator.scoreWeapon(stack);
            if (s > bestScore) { bestScore = s; best = i; }
        }
        return best;
    }
}
