package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import tellarix.TellaRix;
import tellarix.util.VexLog;

/**
 * Manages armor: equips better gear found in inventory, and navigates
 * toward nearby armor drops when the bot is better off picking them up.
 */
public final class ArmorManager {

    private static final double SCAN_RANGE   = 16.0;
    private static final int    DROP_SCAN_INTERVAL = 10;
    /**
     * Starts at the interval so the first tick runs a scan straight away.
     */
    private int    dropScanTick = DROP_SCAN_INTERVAL;
    /**
     * A drop must beat the worn piece by more than this; a tie or a 0.3 gain does not cause a
     * chase.
     */
    private static final double MIN_GAIN     = 0.5;   // minimum score improvement to bother

    private final ServerPlayer  bot;
    private final PathFollower path;
    private ItemEntity          targetItem = null;

    public ArmorManager(ServerPlayer bot, MinecraftServer server) {
        this.bot  = bot;
        this.path = new PathFollower(bot, server);
    }

    // ── Inventory → Equipment ─────────────────────────────────────────────────

    /**
     * Scans the 36-slot main body of the bot's inventory and equips any armor
     * piece whose score exceeds what is currently worn.
     * Armor equipped via this method returns the worse piece to the inventory.
     */
    public void equipFromInventory() {
        // Skip when this bot is set to never wear armor.
        if (!tellarix.EffectiveSettings.of(bot.getName().getString()).equipArmor()) return;
        Inventory inv = bot.getInventory();

        // If in water, try to put on a Turtle Shell (Water Breathing).
        if (bot.isInWater()) equipTurtleShell(inv);

        // Only main inventory slots 0 to 35; worn armor and the offhand are not candidates here.
        for (int i = 0; i < 36; i++) {
            ItemStack candidate = inv.getItem(i);
            if (!ArmorEvaluator.isArmor(candidate)) continue;

            EquipmentSlot slot = ArmorEvaluator.getSlot(candidate);
            if (slot == null) continue;

            // An empty slot returns an empty stack, which scores 0, so any armor with a positive
            // score gets equipped.
            ItemStack current = bot.getItemBySlot(slot);

            // Don't swap a water-breathing helmet off underwater.
            if (slot == EquipmentSlot.HEAD && bot.isInWater()
                    && current.is(Items.TURTLE_HELMET)) continue;

            if (ArmorEvaluator.score(candidate) > ArmorEvaluator.score(current)) {
                // Copies are taken before writing so the equipped piece and the returned piece
                // never share one stack instance; without them the swap could alias.
                ItemStack old = current.copy();
                bot.setItemSlot(slot, candidate.copy());
                // The replaced piece, possibly empty, goes into the candidate's slot, so the item
                // count is preserved.
                inv.setItem(i, old);
                // The log scores candidate and current again; both still hold the stacks as they
                // were before the swap.
                VexLog.detail(TellaRix.LOGGER,
                        "[TellaRix] '{}' equipped {} (score {}) over {} (score {})",
                        bot.getName().getString(),
                        candidate.getHoverName().getString(),
                        String.format("%.1f", ArmorEvaluator.score(candidate)),
                        current.isEmpty() ? "nothing" : current.getHoverName().getString(),
                        String.format("%.1f", ArmorEvaluator.score(current)));
            }
        }

        // Pull the best weapon into the hotbar.
        equipBestWeapon();
    }

    /** Keeps a Turtle Shell helmet equipped while in water. */
    private void equipTurtleShell(Inventory inv) {
        ItemStack currentHelmet = bot.getItemBySlot(EquipmentSlot.HEAD);
        if (currentHelmet.is(Items.TURTLE_HELMET)) return;
        for (int i = 0; i < 36; i++) {
            ItemStack shell = inv.getItem(i);
            if (shell.is(Items.TURTLE_HELMET)) {
                // Replaces the helmet without comparing scores; breathing underwater takes
                // priority.
                bot.setItemSlot(EquipmentSlot.HEAD, shell.copy());
                // The previous helmet, or an empty stack, takes the shell's old inventory slot.
                inv.setItem(i, currentHelmet.copy());
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' equipped Turtle Shell for water breathing.",
                        bot.getName().getString());
                return;
            }
        }
    }

    /**
     * Scans the whole inventory for the best weapon and moves it into the weakest
     * hotbar slot — never evicting a combo-critical item
     * (mace/bow/crossbow/elytra/trident/lunge III+). Only swaps when it actually helps.
     */
    private void equipBestWeapon() {
        Inventory inv = bot.getInventory();

        // Best weapon anywhere in the inventory.
        int bestSlot = -1; double bestScore = 0;
        for (int i = 0; i < 36; i++) {
            double s = ItemEvaluator.scoreWeapon(inv.getItem(i));
            // Strict comparison with a start of 0: items scoring 0 are never picked, and among
            // ties the lowest slot wins.
            if (s > bestScore) { bestScore = s; bestSlot = i; }
        }
        if (bestSlot < 0) return;            // no weapons at all
        // A best weapon already in slots 0 to 8 needs no move, even if a weaker hotbar slot
        // exists.
        if (bestSlot < 9) return;            // already in the hotbar

        // Find the weakest non-combo-critical hotbar slot to evict.
        int destSlot = -1; double destScore = Double.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            // Combo-critical items are never evicted, even when they score lower than the incoming
            // weapon.
            if (isComboCritical(s)) continue;
            double sc = ItemEvaluator.scoreWeapon(s);
            if (sc < destScore) { destScore = sc; destSlot = i; }
        }
        if (destSlot < 0) return;            // hotbar is all combo-critical
        // A swap happens only for a strict improvement, so equal scores leave the hotbar
        // unchanged.
        if (bestScore <= destScore) return;  // no real upgrade

        // Swap the inventory weapon into the hotbar slot.
        ItemStack candidate   = inv.getItem(bestSlot).copy();
        ItemStack displaced   = inv.getItem(destSlot).copy();
        inv.setItem(destSlot, candidate);
        // Swapping the contents of two slots keeps both stacks; the evicted item lands where the
        // weapon was.
        inv.setItem(bestSlot, displaced);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' pulled best weapon {} to the hotbar (score {})",
                bot.getName().getString(), candidate.getHoverName().getString(),
                String.format("%.1f", bestScore));
    }

    private static boolean isComboCritical(ItemStack s) {
        if (s.isEmpty()) return false;
        return s.is(Items.MACE) || s.is(Items.BOW) || s.is(Items.CROSSBOW)
                || s.is(Items.ELYTRA) || s.is(Items.TRIDENT)
                || tellarix.util.EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 3);
    }

    // ── Ground drop navigation ────────────────────────────────────────────────

    /**
     * Finds the best armor drop within SCAN_RANGE and paths toward it.
     *
     * @return true if the bot is actively navigating to an item
     */
    public boolean tickNavigation() {
        // Skip when this bot is set to never pick up loot.
        if (!tellarix.EffectiveSettings.of(bot.getName().getString()).pickupLoot()) {
            // Drops any locked target so the bot stops chasing as soon as pickup is switched off.
            targetItem = null; path.reset(); return false;
        }
        // Validate existing target
        if (targetItem != null &&
                (targetItem.isRemoved() || !targetItem.isAlive())) {
            // A despawned or collected drop is cleared here, so a rescan runs this tick instead of
            // the bot chasing a dead entity.
            targetItem = null;
        }

        // Amortize the 16-block getEntitiesOfClass scan over DROP_SCAN_INTERVAL
        // ticks. The bot chases its locked targetItem every tick.
        if (++dropScanTick >= DROP_SCAN_INTERVAL || targetItem == null) {
            dropScanTick = 0;
            ItemEntity best = findBestDrop();
            // A failed scan keeps the current target, so the bot keeps chasing it until it
            // disappears.
            if (best != null) targetItem = best;
        }

        // Continue chasing target until it is gone
        if (targetItem == null) {
            path.reset();
            return false;
        }

        path.chase(targetItem);
        return true;
    }

    /** Resets navigation state. */
    public void resetNavigation() {
        targetItem = null;
        path.reset();
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private ItemEntity findBestDrop() {
        AABB box = bot.getBoundingBox().inflate(SCAN_RANGE);
        ItemEntity best      = null;
        // Starting at MIN_GAIN means only gains strictly above 0.5 qualify; if nothing qualifies,
        // null is returned.
        double     bestGain  = MIN_GAIN;

        for (ItemEntity ie : bot.level().getEntitiesOfClass(ItemEntity.class, box)) {
            if (ie.isRemoved()) continue;
            ItemStack dropStack = ie.getItem();
            if (!ArmorEvaluator.isArmor(dropStack)) continue;

            EquipmentSlot slot = ArmorEvaluator.getSlot(dropStack);
            if (slot == null) continue;

            // Gain is measured against the piece worn in the same slot, not against copies already
            // in the inventory.
            double gain = ArmorEvaluator.score(dropStack)
                        - ArmorEvaluator.score(bot.getItemBySlot(slot));
            if (gain > bestGain) {
                bestGain = gain;
                best     = ie;
            }
        }
        return best;
    }
}
