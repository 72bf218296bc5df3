package tellarix.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.bot.ai.ItemEvaluator;

/**
 * Per-bot guard that puts a melee weapon into the mainhand. Call
 * {@link #ensureWeapon} before issuing an attack so the bot does not swing
 * with a tool.
 *
 * Stale-hand windows let a caller opt out for a few ticks, leaving the current
 * mainhand item in place.
 */
public final class MeleeWeaponGuard {
    private MeleeWeaponGuard() {}

    // Bot UUID -> last game tick of its stale-hand window.
    private static final Map<UUID, Long> staleWindows = new ConcurrentHashMap<>();

    /** Permit the bot to leave its tool in the mainhand for {@code ticks} more
     *  game ticks without {@link #ensureWeapon} interrupting. */
    public static void allowStaleWindow(ServerPlayer bot, int ticks) {
        // Stored as an absolute tick: at game time 1000 with ticks 5 the window lasts through tick
        // 1005 inclusive.
        staleWindows.put(bot.getUUID(), bot.level().getGameTime() + ticks);
    }

    /** Cancel any pending stale window without waiting for it to expire. */
    public static void clearStaleWindow(ServerPlayer bot) {
        staleWindows.remove(bot.getUUID());
    }

    /** True if {@code s} is a mace, or an item {@link ItemEvaluator#isWeapon}
     *  accepts that is not a pickaxe, shovel or hoe. */
    private static boolean isMeleeWeapon(ItemStack s) {
        if (s.isEmpty()) return false;
        // The mace is checked separately from the generic weapon check.
        if (ItemEvaluator.isMace(s)) return true;
        // Tools are rejected before isWeapon, so a pickaxe counted as a weapon there still
        // triggers a swap.
        if (s.is(ItemTags.PICKAXES)) return false;
        if (s.is(ItemTags.SHOVELS)) return false;
        if (s.is(ItemTags.HOES)) return false;
        return ItemEvaluator.isWeapon(s);
    }

    /** Puts the best melee weapon in the bot's inventory into the mainhand.
     *  Prefers the highest {@link ItemEvaluator#scoreWeapon} and falls back to
     *  the best {@link ItemEvaluator#scoreMace}. When the bot has no melee item
     *  at all, an empty hotbar slot is selected if there is one. */
    public static void ensureWeapon(ServerPlayer bot) {
        Long until = staleWindows.get(bot.getUUID());
        if (until != null) {
            // Inclusive comparison, matching the end tick stored by allowStaleWindow.
            if (bot.level().getGameTime() <= until) return;
            // Window expired — drop it so the next tick goes back to normal logic.
            staleWindows.remove(bot.getUUID());
        }
        // Swapping during use would cancel a bow draw, eating, or blocking.
        if (bot.isUsingItem()) return; // item use in progress - don't swap mid-use.

        ItemStack mainhand = bot.getMainHandItem();
        if (isMeleeWeapon(mainhand)) return;

        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at 0 means items scoring 0 or less are never chosen.
        double bestScore = 0;
        for (int i = 0; i < 36; i++) {
            double s = ItemEvaluator.scoreWeapon(inv.getItem(i));
            if (s > bestScore) {
                bestScore = s;
                best = i;
            }
        }
        // No weapon scored - fall back to a mace if the bot has one.
        if (best < 0) {
            for (int i = 0; i < 36; i++) {
                double s = ItemEvaluator.scoreMace(inv.getItem(i));
                if (s > bestScore) {
                    bestScore = s;
                    best = i;
                }
            }
        }
        // No melee weapon at all - select an empty hand rather than a tool.
        if (best < 0) {
            for (int i = 0; i < 9; i++) {
                if (inv.getItem(i).isEmpty()) {
                    // Selecting an empty slot only changes the selected slot; nothing moves, so no
                    // sync is sent.
                    inv.selected = i;
                    return;
                }
            }
            return; // hotbar full - leave it, nothing better available
        }
        // The weapon may be in storage; it is moved into the hotbar first and that slot selected.
        inv.selected = InventoryUtils.moveToHotbarSafe(inv, best);
        // Sync the equipment to clients immediately (see EquipmentSync).
        EquipmentSync.syncNow(bot);
    }
}
