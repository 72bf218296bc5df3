package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;

/**
 * Repairs worn Mending armour by throwing experience bottles at the bot's own
 * feet (crouched, pitch 90°, like a self-splash potion). A mend starts once a
 * Mending piece is worn down to {@link #WANT_MEND_LEFT} of its durability and
 * runs until every worn Mending piece is whole, the bottles run out or
 * {@link #MAX_MEND_TICKS} pass; then the held slot is restored. The caller
 * decides when there is a lull to mend in.
 */
public final class MendingController {

    private static final EquipmentSlot[] ARMOUR = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /** A Mending piece with at most this share of durability left is worth a mend. */
    private static final double WANT_MEND_LEFT = 0.6;
    /** A worn piece with at most this share left is about to break. */
    private static final double CRITICAL_LEFT = 0.15;
    /** Pitch 90 looks straight down, so the bottle breaks at the bot's feet. */
    private static final float THROW_PITCH_SELF = 90.0f;
    /** Ticks between throws. */
    private static final int THROW_INTERVAL = 2;
    /**
     * Cap on one mend, counted by tick(); reaching it ends the mend the same way running out of
     * bottles does.
     */
    private static final int MAX_MEND_TICKS = 400; // 20s

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean mending = false;
    private int mendTicks = 0;
    private int prevSelected = -1;

    public MendingController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /** Some worn armour piece is close to breaking. */
    public boolean hasCriticalPiece() {
        for (EquipmentSlot slot : ARMOUR) {
            // Empty and unbreakable slots read 1.0, so an unworn slot never counts as critical.
            if (durabilityLeft(bot.getItemBySlot(slot)) <= CRITICAL_LEFT) return true;
        }
        return false;
    }

    /** Has bottles and a worn Mending piece worn down enough (or critical). */
    public boolean wantsToMend() {
        // Bottles are checked first: with none, no piece can start a mend.
        if (findBottle() < 0) return false;
        for (EquipmentSlot slot : ARMOUR) {
            ItemStack s = bot.getItemBySlot(slot);
            if (EnchantmentUtils.hasEnchantAtLeast(s, "mending", 1)
                    && durabilityLeft(s) <= WANT_MEND_LEFT) return true;
        }
        return false;
    }

    public boolean isMending() { return mending; }

    /**
     * Starts or continues a mend. The target may be null or dead; the caller
     * only calls this with no live target or in a lull.
     * @return true while mending owns the bot this tick
     */
    public boolean tick(LivingEntity target) {
        if (!mending) {
            if (!wantsToMend()) return false;
            mending = true;
            mendTicks = 0;
            // Saved once, when the mend starts, so abortMending puts back the slot held before,
            // not the bottle slot.
            prevSelected = bot.getInventory().selected;
        }
        int slot = findBottle();
        // A mend that started at 60% left keeps going until no Mending piece has any damage.
        // mendTicks only counts up when bottles and damage remain, so the first running tick reads
        // 1.
        if (slot < 0 || !anyMendingPieceDamaged() || ++mendTicks > MAX_MEND_TICKS) {
            abortMending();
            return false;
        }
        Inventory inv = bot.getInventory();
        // The bottle may sit in the main inventory; the returned index is its hotbar slot.
        slot = InventoryUtils.moveToHotbarSafe(inv, slot);
        inv.selected = slot;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        bot.setShiftKeyDown(true);
        bot.setXRot(THROW_PITCH_SELF);
        // With an interval of 2 this fires on mendTicks 1, 3, 5 and so on: the first running tick
        // throws at once, and at most 200 bottles go in 400 ticks.
        if (mendTicks % THROW_INTERVAL == 1) {
            bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
            bot.swing(InteractionHand.MAIN_HAND);
        }
        return true;
    }

    /** Ends a running mend: releases the crouch and restores the held slot. */
    public void abortMending() {
        if (!mending) return;
        mending = false;
        mendTicks = 0;
        bot.setShiftKeyDown(false);
        // Only a hotbar index 0-8 is restored; -1 means none was saved.
        if (prevSelected >= 0 && prevSelected < 9) bot.getInventory().selected = prevSelected;
        prevSelected = -1;
    }

    private boolean anyMendingPieceDamaged() {
        for (EquipmentSlot slot : ARMOUR) {
            ItemStack s = bot.getItemBySlot(slot);
            if (s.getDamageValue() > 0 && EnchantmentUtils.hasEnchantAtLeast(s, "mending", 1)) return true;
        }
        return false;
    }

    /** Share of durability left, 1.0 for empty or unbreakable items. */
    private static double durabilityLeft(ItemStack s) {
        if (s.isEmpty() || s.getMaxDamage() <= 0) return 1.0;
        // Example: max 528, damage 317 gives 1 - 317/528 ≈ 0.40 left, under WANT_MEND_LEFT.
        return 1.0 - (double) s.getDamageValue() / s.getMaxDamage();
    }

    /** Hotbar first, then the main inventory; -1 when there are no bottles. */
    private int findBottle() {
        return MaceController.find(bot, s -> s.is(Items.EXPERIENCE_BOTTLE));
    }
}
