package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.EquipmentSync;

/**
 * Stateful offhand: a totem by default (re-totemed after every pop), the best
 * shield when the caller asks for one. The item that leaves the offhand is
 * parked in the slot the new one came from, so nothing is dropped. Never
 * swaps while the offhand is in use (e.g. a raised shield).
 */
public final class OffhandManager {

    /** Inventory index of the offhand slot. */
    private static final int OFFHAND_SLOT = 40;

    private final ServerPlayer bot;

    public OffhandManager(ServerPlayer bot) {
        this.bot = bot;
    }

    /** Auto re-totem: moves a totem from slots 0-35 into the offhand if it holds none. */
    public void tickTotem() {
        if (hasTotemInOffhand() || offhandInUse()) return;
        // The totem trades places with whatever the offhand holds, so a held shield lands in the
        // totem's old slot.
        int slot = MaceController.find(bot, s -> s.is(Items.TOTEM_OF_UNDYING));
        if (slot >= 0) swapIntoOffhand(bot, slot);
    }

    /** Shield wanted: put the best shield in the offhand, parking the totem. Otherwise (or with no shield): totem. */
    public void tick(boolean wantShield) {
        if (!wantShield) {
            tickTotem();
            return;
        }
        if (offhandInUse()) return;
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starts from the held item's score, so only a strictly better shield swaps in; an equal
        // one never causes a swap back and forth.
        double bestScore = ItemEvaluator.scoreShield(bot.getOffhandItem());
        // Slots 0-35 only: the hotbar and main inventory, not armour or the offhand itself.
        for (int i = 0; i < 36; i++) {
            double s = ItemEvaluator.scoreShield(inv.getItem(i));
            if (s > bestScore) { bestScore = s; best = i; }
        }
        // best stays -1 when the offhand already holds the best shield or there is none to find.
        if (best >= 0) swapIntoOffhand(bot, best);
        // No shield to hold: the offhand keeps to its totem.
        else if (!hasShieldInOffhand()) tickTotem();
    }

    public boolean hasTotemInOffhand() {
        return bot.getOffhandItem().is(Items.TOTEM_OF_UNDYING);
    }

    public boolean hasShieldInOffhand() {
        return ItemEvaluator.isShield(bot.getOffhandItem());
    }

    private boolean offhandInUse() {
        return bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND;
    }

    /** Swaps the item in {@code slot} with the offhand one. */
    static void swapIntoOffhand(ServerPlayer bot, int slot) {
        Inventory inv = bot.getInventory();
        // Copies first, as in InventoryUtils.moveToHotbarSafe, so the two writes can't alias.
        ItemStack in = inv.getItem(slot).copy();
        ItemStack out = inv.getItem(OFFHAND_SLOT).copy();
        inv.setItem(OFFHAND_SLOT, in);
        inv.setItem(slot, out);
        EquipmentSync.syncNow(bot);
    }
}
