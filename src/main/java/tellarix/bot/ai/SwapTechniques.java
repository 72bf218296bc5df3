package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.EffectiveSettings;
import tellarix.settings.TechniqueConfig;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.SwapEngine;

/**
 * The core attack-swap techniques. Each builds the attack charge on the item
 * the bot is holding (a sword, or a spear for reach) and, on the tick the
 * charge is ready, selects another hotbar item server-side only, attacks and
 * swings with it, then selects the held item again. The swap lives inside
 * one tick, so the hit lands on the held item's cadence and attributes and
 * the client never sees the delivering item. In priority order:
 * <ul>
 *   <li>sword-windburst-swap: falling, a Wind Burst mace — launches the bot
 *       and raises the launch flag;</li>
 *   <li>breach-swap: a Breach mace against heavy armour;</li>
 *   <li>spear-mace-swap: the spear shown for reach, a mace delivered, from
 *       spear range or while falling;</li>
 *   <li>spear-reach-swap: the spear shown for reach (3.0-4.3), the sword delivers;</li>
 *   <li>mace-swap: any mace on the sword's cadence, on the way down.</li>
 * </ul>
 */
public final class SwapTechniques {

    /** Charge the held item must reach before a swap hit. */
    private static final float READY_CHARGE = 0.9f;
    /** Spear reach, in blocks. */
    private static final double SPEAR_REACH = 4.3;
    /** Fall distance a mace smash (and so Wind Burst) needs. */
    private static final double SMASH_FALL = 1.5;
    /** Summed ArmorEvaluator score of the target's four pieces that counts as heavy armour. */
    private static final double HEAVY_ARMOUR_SCORE = 60.0;

    private final ServerPlayer bot;

    /** Set by a Wind Burst swap; read-and-cleared by {@link #consumeLaunchFlag}. */
    private boolean launchFlag = false;

    public SwapTechniques(ServerPlayer bot) {
        this.bot = bot;
    }

    /** @return true when a swap attack went out this tick */
    public boolean maybeSwapAttack(LivingEntity target, double dist, EffectiveSettings es) {
        TechniqueConfig t = es.techniques();
        if (!target.isAlive() || bot.isUsingItem()) return false;
        // No swap until the held item's charge is at least 0.9.
        if (bot.getAttackStrengthScale(0f) < READY_CHARGE) return false;
        // Past spear reach (4.3) or out of sight, no technique applies.
        if (dist > SPEAR_REACH || !bot.hasLineOfSight(target)) return false;

        double range = es.attackRange();
        boolean inRange = dist <= range;
        // Spear range is everything past the attack range up to 4.3 blocks.
        boolean spearRange = dist > range;
        boolean descending = !bot.onGround() && bot.getDeltaMovement().y < 0;
        boolean falling = descending && bot.fallDistance > SMASH_FALL;
        int sword = bestSword();
        int spear = findSpear();

        // Techniques are tried in priority order, and the first swap that goes out ends the tick.
        if (t.swordWbSwap && falling && inRange && sword >= 0) {
            int wb = bestMace("wind_burst");
            // The launch flag is only raised when the swap actually went out.
            if (wb >= 0 && swap(target, sword, wb, false)) {
                launchFlag = true;
                return true;
            }
        }
        if (t.breachSwap && inRange && sword >= 0 && heavyArmour(target)) {
            int breach = bestMace("breach");
            if (breach >= 0 && swap(target, sword, breach, false)) return true;
        }
        // Needs no sword: the spear is the held item.
        if (t.spearMaceSwap && spear >= 0 && (spearRange || falling)) {
            int mace = bestMace(null);
            if (mace >= 0 && swap(target, spear, mace, true)) return true;
        }
        if (t.spearReachSwap && spearRange && spear >= 0 && sword >= 0
                && swap(target, spear, sword, true)) return true;
        // On the ground the sword's own hit is as good; in the air the mace adds its fall bonus.
        if (t.maceSwap && descending && inRange && sword >= 0) {
            int mace = bestMace(null);
            return mace >= 0 && swap(target, sword, mace, false);
        }
        return false;
    }

    /** Read-and-clear: true once after a swap that launched the bot. */
    public boolean consumeLaunchFlag() {
        boolean f = launchFlag;
        launchFlag = false;
        return f;
    }

    public void reset() {
        launchFlag = false;
    }

    /**
     * Holds {@code heldSlot}, delivers with {@code hitSlot}, holds {@code heldSlot}
     * again. A spear shown for reach is synced to viewers first; the delivery
     * itself is a stale swap.
     */
    private boolean swap(LivingEntity target, int heldSlot, int hitSlot, boolean showHeld) {
        // The same slot for both means there is nothing to swap.
        if (heldSlot == hitSlot) return false;
        Inventory inv = bot.getInventory();
        CrystalPvpController.lookAt(bot, target.getEyePosition());
        // The held item is selected before syncing, so viewers see it and not the current slot.
        inv.selected = heldSlot;
        if (showHeld) EquipmentSync.syncNow(bot);
        SwapEngine.staleSwapAttackWindowed(bot, hitSlot, target);
        // Re-selected after the hit, whatever the stale swap left selected.
        inv.selected = heldSlot;
        return true;
    }

    private boolean heavyArmour(LivingEntity target) {
        double sum = ArmorEvaluator.score(target.getItemBySlot(EquipmentSlot.HEAD))
                + ArmorEvaluator.score(target.getItemBySlot(EquipmentSlot.CHEST))
                + ArmorEvaluator.score(target.getItemBySlot(EquipmentSlot.LEGS))
                + ArmorEvaluator.score(target.getItemBySlot(EquipmentSlot.FEET));
        return sum >= HEAVY_ARMOUR_SCORE;
    }

    /** Best-scoring sword in the hotbar, or -1. */
    private int bestSword() {
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at -1 lets a sword scoring 0 still be picked.
        double bestScore = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(ItemTags.SWORDS)) continue;
            double sc = ItemEvaluator.scoreWeapon(s);
            if (sc > bestScore) { bestScore = sc; best = i; }
        }
        return best;
    }

    /** Best-scoring hotbar mace, optionally only one carrying {@code enchant}; -1 if none. */
    private int bestMace(String enchant) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // There is no item check here: a slot counts only if scoreMace gives it more than 0.
        double bestScore = 0;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            // With an enchant given, slots without it are skipped.
            if (enchant != null && EnchantmentUtils.getEnchantLevel(s, enchant) <= 0) continue;
            double sc = ItemEvaluator.scoreMace(s);
            if (sc > bestScore) { bestScore = sc; best = i; }
        }
        return best;
    }

    /** First spear in the hotbar, or -1. */
    private int findSpear() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            // The first spear found, not the best.
            if (inv.getItem(i).is(ItemTags.SPEARS)) return i;
        }
        return -1;
    }
}
