/*
 * Runs a bot's potion use one call to tick at a time: resistance and instant health at low health,
 * honey while poisoned, and a queue of combat buffs that are thrown at the bot's own feet or
 * drunk. tick checks its steps in a fixed order: an ongoing splash windup, an ongoing drink,
 * honey, resistance, instant health, queue upkeep, and then the queue itself. It returns true when
 * it starts or continues a throw or a drink. Splash throws crouch and look straight down over
 * several calls, and queued splash potions chain one after another. All progress lives in fields,
 * and every counter counts calls to tick.
 */
package tellarix.bot.ai;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

import tellarix.EffectiveSettings;
import tellarix.util.InventoryUtils;

public final class PotionController {

    /**
     * These buffs are queued when a target first appears, on each rescan and when one wears off,
     * but only if the inventory holds a matching potion.
     */
    private static final List<Holder<MobEffect>> BUFF_EFFECTS = List.of(
        MobEffects.STRENGTH,
        MobEffects.SPEED,
        MobEffects.FIRE_RESISTANCE,
        MobEffects.REGENERATION,
        MobEffects.INVISIBILITY
    );

    /**
     * Health at or below 6.0, which is three hearts, makes tick try instant health.
     */
    private static final float INSTANT_HEAL_HP = 6.0f;
    /**
     * Health strictly below 4.0 without resistance makes tick try resistance before instant
     * health; at 3.5 with no resistance potion it falls through to instant health, since 3.5 <=
     * 6.0.
     */
    private static final float TURTLE_MASTER_HP = 4.0f;
    /**
     * Calls to wait after a drink or a throw before the buff queue is worked again.
     */
    private static final int QUEUE_GAP_TICKS = 5;

    /**
     * While a target exists, buffs are re-enqueued every 60 calls.
     */
    private static final int REBUFF_RESCAN_TICKS = 60;

    /**
     * Calls a drink lasts; a drink also ends as soon as the bot stops using the item.
     */
    private static final int DRINK_TICKS             = 32;
    private static final int HONEY_DRINK_TICKS       = 40;
    private static final int SPLASH_WINDUP_TICKS     = 3;
    /**
     * A pitch of 90 degrees looks straight down, so a thrown splash lands at the bot's feet.
     */
    private static final float THROW_PITCH_SELF      = 90.0f;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    /**
     * FIFO of wanted buff effects; the contains checks before each add keep out duplicates.
     */
    private final Deque<Holder<MobEffect>> potionQueue = new ArrayDeque<>();
    private int queueGapTicks = 0;

    private boolean isDrinking   = false;
    private int drinkTicksLeft   = 0;

    /**
     * splashWindup counts down to the throw, splashSlot is the hotbar slot or -1, and
     * splashChaining starts the next queued splash right after each throw.
     */
    private int splashWindup  = 0;
    private int splashSlot    = -1;
    private boolean splashChaining = false;

    private boolean hadTarget = false;
    private int rescanTicks   = 0;

    /**
     * Effect state from the previous call, compared by checkEffectExpiry to catch buffs that just
     * wore off.
     */
    private boolean prevStrength = false;
    private boolean prevSpeed = false;
    private boolean prevFireRes = false;
    private boolean prevRegen = false;
    private boolean prevInvis = false;

    public PotionController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean tick(LivingEntity target, double dist, boolean allowDrinking) {
        // With potions off, a pending throw is cancelled and the crouch released; clearing
        // hadTarget makes a target count as new once potions are on again.
        if (!EffectiveSettings.of(bot.getName().getString()).usePotions()) {
            hadTarget = false;
            if (splashWindup > 0 || splashChaining) {
                bot.setShiftKeyDown(false);
                splashWindup = 0;
                splashSlot = -1;
                splashChaining = false;
            }
            return false;
        }

        if (splashWindup > 0) {
            Inventory inv = bot.getInventory();
            // Keeps the potion slot selected for the whole windup; only hotbar indices 0 to 8 are
            // set.
            if (splashSlot >= 0 && splashSlot < 9) inv.selected = splashSlot;
            bot.setShiftKeyDown(true);
            bot.setXRot(THROW_PITCH_SELF);
            splashWindup--;
            if (splashWindup == 0) {
                // The stack is checked again at throw time; if the potion is gone, nothing is
                // thrown but the windup still ends.
                if (splashSlot >= 0 && inv.getItem(splashSlot).is(Items.SPLASH_POTION)) {
                    bot.gameMode.useItem(bot, bot.level(), inv.getItem(splashSlot),
                        InteractionHand.MAIN_HAND);
                    bot.swing(InteractionHand.MAIN_HAND);
                }
                splashSlot = -1;
                // When chaining, the next queued splash starts at once with a windup from the
                // difficulty settings; otherwise the crouch ends and the queue gap begins.
                if (!splashChaining || !beginNextSplashFromQueue()) {
                    splashChaining = false;
                    bot.setShiftKeyDown(false);
                    queueGapTicks = QUEUE_GAP_TICKS;
                }
            }
            return true;
        }

        if (isDrinking) {
            drinkTicksLeft--;
            // The drink counts as active only while both the counter and the bot's own item use
            // last.
            if (drinkTicksLeft > 0 && bot.isUsingItem()) return true;
            isDrinking = false;
            queueGapTicks = QUEUE_GAP_TICKS;
        }

        // Honey is only drunk when drinking is allowed, and it takes priority over both healing
        // steps.
        if (allowDrinking && bot.hasEffect(MobEffects.POISON)) {
            int honeySlot = findItem(Items.HONEY_BOTTLE, bot.getInventory());
            if (honeySlot >= 0) {
                drinkItem(honeySlot, bot.getInventory(), HONEY_DRINK_TICKS);
                return true;
            }
        }

        float hp = bot.getHealth();

        if (hp < TURTLE_MASTER_HP && !hasEffect(MobEffects.RESISTANCE)) {
            if (tryUsePotionNow(MobEffects.RESISTANCE, target, allowDrinking)) {
                queueGapTicks = QUEUE_GAP_TICKS;
                return isDrinking || splashWindup > 0;
            }
        }

        if (hp <= INSTANT_HEAL_HP) {
            if (tryUsePotionNow(MobEffects.INSTANT_HEALTH, target, allowDrinking)) {
                queueGapTicks = QUEUE_GAP_TICKS;
                return isDrinking || splashWindup > 0;
            }
        }

        boolean hasTarget = target != null;
        // A target that was absent on the last call fills the queue and restarts the rescan
        // counter.
        if (hasTarget && !hadTarget) {
            enqueueAvailableBuffs();
            rescanTicks = REBUFF_RESCAN_TICKS;
        }
        hadTarget = hasTarget;

        // The rescan counter only counts down while a target exists.
        if (hasTarget && --rescanTicks <= 0) {
            enqueueAvailableBuffs();
            rescanTicks = REBUFF_RESCAN_TICKS;
        }

        // Runs before the gap check, so a buff that wears off during the gap is still caught.
        checkEffectExpiry();

        if (queueGapTicks > 0) {
            queueGapTicks--;
            return false;
        }

        // Drops queued effects the bot already has.
        potionQueue.removeIf(this::hasEffect);

        // Queued buffs are thrown before any are drunk; this first throw waits
        // SPLASH_WINDUP_TICKS, overriding the chain interval set inside beginNextSplashFromQueue,
        // while later throws in the chain use that interval.
        if (beginNextSplashFromQueue()) {
            bot.setShiftKeyDown(true);
            bot.setXRot(THROW_PITCH_SELF);
            splashWindup = SPLASH_WINDUP_TICKS;
            splashChaining = true;
            return true;
        }

        if (allowDrinking) {
            // Every effect checked here leaves the queue even if no drinkable potion is found for
            // it; a later rescan or expiry adds it back.
            Iterator<Holder<MobEffect>> it = potionQueue.iterator();
            while (it.hasNext()) {
                Holder<MobEffect> effect = it.next();
                int slot = findPotion(Items.POTION, effect, bot.getInventory());
                it.remove();
                if (slot >= 0) {
                    drinkPotion(slot, bot.getInventory());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds each missing buff that has a matching potion, skipping effects already active or
     * queued.
     */
    private void enqueueAvailableBuffs() {
        for (Holder<MobEffect> effect : BUFF_EFFECTS) {
            if (hasEffect(effect)) continue;
            if (potionQueue.contains(effect)) continue;
            if (hasPotionInInventory(effect)) {
                potionQueue.add(effect);
            }
        }
    }

    /**
     * Requeues a buff only when it goes from present on the last call to absent on this one.
     */
    private void checkEffectExpiry() {
        boolean curStrength = hasEffect(MobEffects.STRENGTH);
        boolean curSpeed = hasEffect(MobEffects.SPEED);
        boolean curFireRes = hasEffect(MobEffects.FIRE_RESISTANCE);
        boolean curRegen = hasEffect(MobEffects.REGENERATION);
        boolean curInvis = hasEffect(MobEffects.INVISIBILITY);

        maybeRequeue(MobEffects.STRENGTH, prevStrength, curStrength);
        maybeRequeue(MobEffects.SPEED, prevSpeed, curSpeed);
        maybeRequeue(MobEffects.FIRE_RESISTANCE, prevFireRes, curFireRes);
        maybeRequeue(MobEffects.REGENERATION, prevRegen, curRegen);
        maybeRequeue(MobEffects.INVISIBILITY, prevInvis, curInvis);

        prevStrength = curStrength;
        prevSpeed    = curSpeed;
        prevFireRes  = curFireRes;
        prevRegen    = curRegen;
        prevInvis    = curInvis;
    }

    private void maybeRequeue(Holder<MobEffect> effect, boolean hadIt, boolean hasIt) {
        if (hadIt && !hasIt && !potionQueue.contains(effect) && hasPotionInInventory(effect)) {
            potionQueue.add(effect);
        }
    }

    /**
     * A splash potion is used even when drinking is not allowed; a drinkable potion is only the
     * fallback.
     */
    private boolean tryUsePotionNow(Holder<MobEffect> wantedEffect, LivingEntity target, boolean allowDrinking) {
        Inventory inv = bot.getInventory();
        int slot = findPotion(Items.SPLASH_POTION, wantedEffect, inv);
        if (slot >= 0) {
            throwSplashPotion(slot, inv, target);
            return true;
        }
        if (allowDrinking) {
            slot = findPotion(Items.POTION, wantedEffect, inv);
            if (slot >= 0) {
                drinkPotion(slot, inv);
                return true;
            }
        }
        return false;
    }

    private boolean hasPotionInInventory(Holder<MobEffect> effect) {
        Inventory inv = bot.getInventory();
        return findPotion(Items.SPLASH_POTION, effect, inv) >= 0
            || findPotion(Items.POTION, effect, inv) >= 0;
    }

    /**
     * Searches the hotbar (0 to 8) first, then the main inventory (9 to 35), and matches any
     * potion whose effects include the wanted one; with strength in slots 20 and 3 it returns 3.
     */
    private int findPotion(Item potionItem, Holder<MobEffect> wantedEffect, Inventory inv) {
        for (int pass = 0; pass < 2; pass++) {
            int from = pass == 0 ? 0 : 9;
            int to   = pass == 0 ? 9 : 36;
            for (int i = from; i < to; i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.is(potionItem)) continue;
                PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
                if (contents == null) continue;
                for (MobEffectInstance inst : contents.getAllEffects()) {
                    if (inst.getEffect().equals(wantedEffect)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Starts a single throw with no chaining and clears the drinking flag.
     */
    private void throwSplashPotion(int slot, Inventory inv, LivingEntity target) {
        slot = ensureHotbar(slot, inv);
        inv.selected = slot;
        bot.setShiftKeyDown(true);
        bot.setXRot(THROW_PITCH_SELF);
        splashSlot    = slot;
        splashWindup  = SPLASH_WINDUP_TICKS;
        splashChaining = false;
        isDrinking    = false;
    }

    /**
     * Drops queued effects that are already active, skips those with no splash potion so they stay
     * for drinking, and removes and selects the first one that can be thrown.
     */
    private boolean beginNextSplashFromQueue() {
        Inventory inv = bot.getInventory();
        Iterator<Holder<MobEffect>> it = potionQueue.iterator();
        while (it.hasNext()) {
            Holder<MobEffect> effect = it.next();
            if (hasEffect(effect)) {
                it.remove();
                continue;
            }
            int slot = findPotion(Items.SPLASH_POTION, effect, inv);
            if (slot < 0) continue;
            it.remove();
            slot = ensureHotbar(slot, inv);
            inv.selected = slot;
            splashSlot = slot;
            splashWindup = potChainTicks();
            return true;
        }
        return false;
    }

    /**
     * Calls between chained throws, taken from the bot's difficulty settings.
     */
    private int potChainTicks() {
        return EffectiveSettings.of(bot.getName().getString())
            .difficultyParams().potIntervalTicks();
    }

    private void drinkPotion(int slot, Inventory inv) {
        drinkItem(slot, inv, DRINK_TICKS);
    }

    private void drinkItem(int slot, Inventory inv, int ticks) {
        // The returned hotbar index is what gets selected, not the original slot.
        slot = ensureHotbar(slot, inv);
        inv.selected = slot;
        bot.startUsingItem(InteractionHand.MAIN_HAND);
        isDrinking     = true;
        drinkTicksLeft = ticks;
    }

    /**
     * Scans slots 0 to 35 in order, so a hotbar match wins.
     */
    private int findItem(Item item, Inventory inv) {
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) return i;
        }
        return -1;
    }

    private int ensureHotbar(int slot, Inventory inv) {
        return InventoryUtils.moveToHotbarSafe(inv, slot);
    }

    private boolean hasEffect(Holder<MobEffect> effect) {
        return bot.hasEffect(effect);
    }
}
