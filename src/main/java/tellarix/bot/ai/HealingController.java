package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.LedgeGuard;
import tellarix.util.VexLog;

/**
 * Healing mode: eat when health or hunger is low, optionally retreat from the
 * target while eating, and re-engage once healed.
 *
 * Trigger:
 *   HP ≤ {@link #lowHpThreshold()} (raised by 2 when the target has clearly more HP),
 *   hunger ≤ {@link #HUNGER_EAT_THRESHOLD}, a requested sync heal while hurt, or a
 *   hurt bot with the target at least 10 blocks away.
 *
 * Behavior while healing:
 *   - Swaps to the best food in inventory and holds right-click to eat.
 *   - Retreats only when the heal was triggered by low HP in combat and retreat
 *     is enabled in the settings.
 *
 * Re-engage:
 *   - HP ≥ {@link #safeHp()} (or hunger above the eat threshold for hunger-only
 *     heals), after a single gap in one-gap mode, or when the heal times out.
 */
public final class HealingController {

    /** HP at or below which the bot heals: twice the configured retreat hearts. */
    private float  lowHpThreshold()      { return (float)(EffectiveSettings.of(botName).retreatHealthHearts() * 2.0); }
    /** HP at which the bot feels "fully healed" and re-engages. */
    private float  safeHp()              { return Math.max(SAFE_HP, lowHpThreshold() + 4.0f); }
    /** Hunger level at or below which a food heal triggers. */
    private static final int    HUNGER_EAT_THRESHOLD   = 10;
    /** Starving level — only this hunger blocks combat re-entry. */
    private static final int    STARVING_LEVEL         = 6;
    /** Hunger level considered "full enough" to re-enter combat. */
    private static final int    HUNGER_FULL_THRESHOLD  = 16;
    /** Distance at which the bot feels safe enough to stop fleeing and stand still to eat. */
    private static final double RETREAT_SAFE_DIST      = 12.0;

    // ── Constants ─────────────────────────────────────────────────────────────
    private static final float  LOW_HP             = 10.0f;
    /** Lower bound for the re-engage HP. */
    private static final float  SAFE_HP            = 14.0f;
    /** Largest drop the bot is willing to walk off. */
    private static final int    SAFE_DROP          = 4;
    /** Within this distance of a far or fleeing target the bot stands still to eat instead of pursuing. */
    private static final double PURSUE_HOLD_DIST   = 6.0;
    /** Distance beyond which the target counts as far away. */
    private static final double PURSUE_FAR_DIST    = 12.0;
    /** Consecutive ticks the target must move away before it counts as giving up. */
    private static final int    FLEE_CONFIRM_TICKS = 4;

    // ── Fields ────────────────────────────────────────────────────────────────
    private static final java.util.Random RNG = new java.util.Random();
    private final ServerPlayer      bot;
    private final MinecraftServer   server;
    private final String            botName;
    private boolean isHealing      = false;
    /** True when THIS heal was kicked off by hunger while HP was in good shape.
     *  Such heals end as soon as hunger is above the eat threshold — they don't need to wait for HP. */
    private boolean hungerOnlyHeal = false;
    /** True when we're healing so we can take ONE gap, then resume combat
     *  immediately. Triggered when ahead on HP or healing at a distance. */
    private boolean oneGapMode     = false;
    /** Whether this heal flees from the target. */
    private boolean retreatEnabled = false;
    private int     healTicks      = 0;
    /** Slot being eaten from and ticks spent eating it. */
    private int     eatingSlot     = -1;
    private int     eatingTicks    = 0;
    private int     eatingStartCount = 0;
    private int     reentryCd      = 0;
    private boolean forceConsumed  = false;
    /** Post-eat cooldown: ticks to wait before considering re-healing. */
    private int     eatCooldownLeft = 0;
    /** Hard ceiling on heal duration before re-engaging regardless of HP. */
    private static final int    MAX_HEAL_TICKS = 400;   // 20s
    /** Hard ceiling on a single eat action — falls back to a different slot if stuck. */
    private static final int    EAT_TIMEOUT    = 80;    // 4s
    /** Ticks after consuming before re-healing decision (absorption tick). */
    private static final int    EAT_COOLDOWN_TICKS = 20; // 1s
    /** Ticks to wait before force-consuming. */
    private static final int    FORCE_CONSUME_TICKS = 40;  // 2s

    public boolean isHealing() { return isHealing; }

    /**
     * Ask the next tick() to enter sync heal mode if HP is more than 2 below max.
     */
    private boolean syncHealRequested = false;

    /** Request a heal tick — the bot will eat/heal if HP is more than 2 below max. */
    public void requestSyncHeal() { syncHealRequested = true; }

    /** True when hunger has dropped to "starving" — hard combat-disable gate. */
    public boolean starving() { return bot.getFoodData().getFoodLevel() <= STARVING_LEVEL; }

    /**
     * @param bot the bot player
     * @param server server for command dispatch
     */
    public HealingController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot; this.server = server;
        this.botName = bot.getName().getString();
    }

    /**
     * This returns true for any heal, including heals where retreatEnabled is false.
     */
    public boolean isRetreating() { return isHealing; }

    public void abortHealing() { exitHealing(); }

    /** Like abortHealing, but blocks re-entry for {@code ticks} so the eat
     *  isn't restarted right away. */
    public void forceAbortWithLockout(int ticks) {
        // Math.max keeps a longer lockout that is already running instead of shortening it.
        reentryCd = Math.max(reentryCd, ticks);
        exitHealing();
    }

    // ── Main tick ─────────────────────────────────────────────────────────────

    /** Tick the controller, returning {@code true} when the bot is healing. */
    public boolean tick(boolean inCombat, LivingEntity target, boolean crystalling) {
        float hp   = bot.getHealth();
        int   food = bot.getFoodData().getFoodLevel();

        // While crystalling with at least one totem and not starving, skip
        // healing entirely and let the totem cover the bot instead of eating.
        if (crystalling && countTotems() >= 1 && !starving()) {
            if (isHealing) exitHealing();
            return false;
        }

        if (reentryCd > 0) reentryCd--;

        if (!isHealing) {
            // While the re-entry lockout runs, a new heal can still start if HP drops to 6 or
            // below or the bot is starving, so the lockout never blocks an emergency eat.
            if (reentryCd > 0 && hp > 6f && !starving()) return false;

            // Heal earlier when the enemy has clearly more HP than us; when we
            // are ahead on HP, a heal is just a single gap.
            float enemyHp = (target != null && target.isAlive()) ? target.getHealth() : 20f;
            float thresholdBoost = 0f;          // 0 or 2
            boolean aheadOnHp   = false;
            if (target != null && target.isAlive()) {
                // When the target has more than 4 HP over us (e.g. our 8 vs its 14), the low-HP
                // threshold rises by 2; when we lead by more than 2 (e.g. 15 vs 12), the heal
                // becomes a one-gap heal instead.
                if (hp + 4f < enemyHp) thresholdBoost = 2.0f;
                else if (hp > enemyHp + 2f) aheadOnHp = true;
            }

            // With 4 retreat hearts the threshold is 8 HP, or 10 with the boost, and the
            // comparison is inclusive.
            boolean lowHp = hp <= (lowHpThreshold() + thresholdBoost);
            boolean lowHunger = food <= HUNGER_EAT_THRESHOLD;
            boolean sync = syncHealRequested && hp < bot.getMaxHealth() - 2f;
            // The sync request is consumed on every non-healing tick that gets this far, whether
            // or not it caused a heal, so one request triggers at most one check.
            syncHealRequested = false;

            // Finisher: stay on offense instead of healing when the target is
            // already near death and we still have more than 6 hp.
            boolean finisherLock = target != null && target.isAlive()
                    && target.getHealth() <= 4f && hp > 6f
                    && !lowHunger; // skip finisher if we are hungry
            // The finisher check runs after the heal triggers are computed but before any of them
            // is acted on, so a near-dead target suppresses even a low-HP heal unless we are
            // hungry or at 6 HP or less.
            if (finisherLock) return false;

            // Distance-safe heal: when the target is ≥10 blocks away, heal up
            // even if HP is not low. Only applies when not already triggered
            // by low hp, hunger or a sync request.
            boolean distanceHeal = !lowHp && !lowHunger && !sync
                    && target != null && target.isAlive()
                    && bot.distanceTo(target) >= 10.0
                    && hp <= (bot.getMaxHealth() - 4.0f); // only top off if actually hurt

            // Hunger-only heal: HP is fine but food has dropped to the eat
            // threshold. Eat the best regular food rather than a gapple, so
            // gapples stay in reserve.
            boolean hungerOnly = lowHunger && !lowHp && !sync;

            if (lowHp || lowHunger || sync || distanceHeal) {
                // Hunger-only heals look for regular food first so gapples are kept for low-HP
                // heals.
                int slot = hungerOnly ? findBestRegularFood(-1) : findBestFood();
                // A hunger-only heal with no regular food still eats a gapple instead of not
                // eating at all.
                if (hungerOnly && slot < 0) slot = findBestFood(); // gapple fallback
                // With no food at all nothing is entered, and the same triggers are checked again
                // next tick.
                if (slot >= 0) {
                    // Retreat only when healing for low HP in combat; other
                    // heals are mid-fight eats and shouldn't break the chase.
                    boolean retreat = lowHp && EffectiveSettings.of(botName).retreat() && inCombat;
                    this.hungerOnlyHeal = hungerOnly;
                    // aheadOnHp / distanceHeal both imply "safe to take ONE
                    // gap and resume" — no sustained retreat. So does a heal that
                    // starts at the re-engage HP already (a sync or distance top-off).
                    this.oneGapMode = (aheadOnHp || distanceHeal || hp >= safeHp()) && !hungerOnly;
                    // One-gap and distance heals never retreat, even when low HP and the retreat
                    // setting would allow it.
                    enterHealing(slot, retreat && !aheadOnHp && !distanceHeal);
                }
            }
        }

        if (!isHealing) return false;

        healTicks++;

        // The completion check runs before the timeout and before any movement or eating, so a
        // heal that has already reached its goal exits without acting again this tick. A one-gap
        // heal ends after its gap instead (see tickEating).
        boolean done = hungerOnlyHeal ? food > HUNGER_EAT_THRESHOLD : hp >= safeHp() && !oneGapMode;
        if (done) {
            exitHealing();
            return false;
        }

        // Hard ceiling — re-engage regardless of HP if we've been healing too long.
        if (healTicks > MAX_HEAL_TICKS) {
            TellaRix.LOGGER.warn("[TellaRix] '{}' heal timed out.", botName);
            // After a timeout, only HP at 6 or below or starving can restart healing during the
            // next 60 ticks.
            reentryCd = 60; // 3s cooldown before retry
            exitHealing();
            return false;
        }

        tickRetreat(target);
        tickEating();

        // True while still healing — combat / chase should be skipped this tick.
        return isHealing;
    }

    /** Force-reset this controller (disconnect cleanup). */
    public void reset() { exitHealing(); }

    /** Total Totem of Undying count in inventory slots 0–40 (including armor and offhand). */
    private int countTotems() {
        var inv   = bot.getInventory();
        int count = 0;
        // Slots 0–40 cover the hotbar, the main inventory, armor and the offhand.
        for (int i = 0; i <= 40; i++) {
            if (inv.getItem(i).is(Items.TOTEM_OF_UNDYING)) count++;
        }
        return count;
    }

    /** Flee a nearby threat; close back in once it is far away or running off. */
    private void tickRetreat(LivingEntity target) {
        // Without retreat, or without a target, the bot is stopped every tick, so it stands still
        // while eating.
        if (!retreatEnabled || target == null) { BotCommands.stopMoving(server, botName); clearSprint(); return; }

        if (isTargetFleeing(target)) targetFleeingTicks++;
        else                         targetFleeingTicks = 0;

        double dist = bot.distanceTo(target);
        boolean safe = dist > RETREAT_SAFE_DIST;
        // The target must move away for FLEE_CONFIRM_TICKS ticks in a row, so one step backwards
        // doesn't end the retreat.
        boolean targetGivingUp = targetFleeingTicks >= FLEE_CONFIRM_TICKS;

        // Here the bot closes back in: it walks toward a target that is farther than
        // PURSUE_HOLD_DIST and stays in place when the target is closer.
        if (safe || targetGivingUp) {
            if (dist > PURSUE_HOLD_DIST) pursueToward(target);
            else {
                // Already inside the pursue bubble — stand still and eat.
                // Drop any lingering forward input from a previous flee tick
                // so the bot stops drifting past the target.
                BotCommands.stopMoving(server, botName);
                clearSprint();
            }
            return;
        }

        if (dist >= RETREAT_SAFE_DIST) {
            // Hit safe distance while healing — stand still. Otherwise the bot
            // keeps drifting forward from the last flee tick.
            BotCommands.stopMoving(server, botName);
            clearSprint();
        } else {
            fleeFrom(target);
        }
    }

    /** Consecutive ticks the target has been moving away from the bot. */
    private int targetFleeingTicks = 0;

    private boolean isTargetFleeing(LivingEntity target) {
        Vec3 v = target.getDeltaMovement();
        double speed = Math.hypot(v.x, v.z);
        // Speeds below 0.08 blocks per tick count as standing still, so drift and knockback jitter
        // don't count as fleeing.
        if (speed < 0.08) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        // When the two positions nearly overlap there is no away direction, and this guard also
        // keeps the division below from dividing by zero.
        if (len < 0.01) return false;
        // target counts as fleeing if its velocity points within ~60° of straight away from us
        double dot = (v.x * dx + v.z * dz) / (speed * len);
        return dot > 0.5;
    }

    /** Walk toward the target without sprinting. */
    private void pursueToward(LivingEntity target) {
        clearSprint();
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // This uses the Minecraft yaw convention: a target straight along +Z gives atan2(0, 1) =
        // 0°, and one along +X gives -90°.
        float  yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw); bot.yHeadRot = yaw;
        // SAFE_DROP is passed to the ledge check, so the bot won't chase the target off a ledge.
        if (LedgeGuard.wouldFallDangerously(bot, dx, dz, SAFE_DROP)) {
            BotCommands.stopMoving(server, botName); return;
        }
        maybeStepJump(yaw);
        BotCommands.moveForward(server, botName);
    }

    /** Flee-angle offsets tried, in order, when the ideal straight-back direction
     *  is blocked. 0 = straight away, then ±25°, ±50°, ±75°, ±105°, ±135°. */
    private static final float[] FLEE_OFFSETS = {0f, 25f, -25f, 50f, -50f, 75f, -75f, 105f, -105f, 135f, -135f};

    /** Heal-retreat movement: head straight away from the threat, sweeping
     *  outward from there until a walkable direction is found.
     *  If the bot is trapped, it jumps once and stops. */
    private void fleeFrom(LivingEntity target) {
        clearSprint();
        double awayX = bot.getX() - target.getX();
        double awayZ = bot.getZ() - target.getZ();
        float  idealYaw = (float) Math.toDegrees(Math.atan2(-awayX, awayZ));

        float chosen = idealYaw;
        boolean foundOpen = false;
        // Offsets are tried from the smallest outward, so the first open direction is the one
        // closest to straight away, and the exact reverse (180°) is never tried.
        for (float off : FLEE_OFFSETS) {
            float yaw = idealYaw + off;
            // If no direction is open, chosen stays at idealYaw, so the bot still faces away from
            // the target while it is trapped.
            if (isDirectionOpen(yaw)) { chosen = yaw; foundOpen = true; break; }
        }

        bot.setYRot(chosen); bot.yHeadRot = chosen;
        if (!foundOpen) {
            // Trapped. Jump once if on the ground and stop walking so the
            // bot doesn't push into a wall forever.
            if (bot.onGround()) BotCommands.jumpOnce(server, botName);
            BotCommands.stopMoving(server, botName);
            return;
        }
        maybeStepJump(chosen);
        BotCommands.moveForward(server, botName);
    }

    /** True when a step in the given yaw direction has no dangerous drop and
     *  is either clear at feet and head height or a one-block step-up. */
    private boolean isDirectionOpen(float yaw) {
        double rad = Math.toRadians(yaw);
        // Unit step one block ahead in the facing direction: yaw 0 gives (dx, dz) = (0, 1).
        double dx = -Math.sin(rad), dz = Math.cos(rad);
        if (LedgeGuard.wouldFallDangerously(bot, dx, dz, SAFE_DROP)) return false;
        var level = bot.level();
        var feet  = BlockPos.containing(bot.getX() + dx, bot.getY(), bot.getZ() + dz);
        var head  = feet.above();
        var above = feet.above(2);
        boolean feetBlocked = isSolid(level, feet);
        boolean headBlocked = isSolid(level, head);
        if (!feetBlocked && !headBlocked) return true;             // open
        // A step-up needs the block ahead to be solid with two free blocks above it, so the bot
        // has room to stand after jumping up.
        return feetBlocked && !headBlocked && !isSolid(level, above); // step-up available
    }

    private void maybeStepJump(float yaw) {
        if (!bot.onGround()) return;
        double rad = Math.toRadians(yaw);
        double dx = -Math.sin(rad), dz = Math.cos(rad);
        var level = bot.level();
        var feet = BlockPos.containing(bot.getX() + dx, bot.getY(), bot.getZ() + dz);
        // The jump condition matches the step-up case in isDirectionOpen, so a direction accepted
        // only because of a step-up gets the jump it needs.
        if (isSolid(level, feet) && !isSolid(level, feet.above())) BotCommands.jumpOnce(server, botName);
    }

    private static boolean isSolid(net.minecraft.world.level.Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Drop sprint — write the field AND push sprint=false through the
     *  bot commands. */
    private void clearSprint() {
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    // ── Eating ────────────────────────────────────────────────────────────────

    private void tickEating() {
        var inv = bot.getInventory();
        // Keep the hotbar selection on the slot being eaten.
        if (eatingSlot >= 0 && eatingSlot < 9) inv.selected = eatingSlot;

        ItemStack held = inv.getSelectedItem();

        // Detect consumption: our tracked slot is now empty or has fewer items.
        boolean consumedOne = eatingSlot >= 0
                && (!isFoodItem(held) || held.getCount() < eatingStartCount);

        if (consumedOne) {
            playFinishEatSounds();
            stopEatAction();
            // One-gap mode: take a single gap and get back to the fight
            // instead of continuing the heal cycle.
            if (oneGapMode) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' one-gap heal done — back to pressure.", botName);
                // One-gap mode ends the heal right after one item, without checking HP.
                exitHealing();
                return;
            }
            // Prediction counts regeneration and absorption that have not applied yet, so the bot
            // re-engages without waiting for the effects to tick out.
            float predictedHp = predictHpFromEffects();
            if (predictedHp >= safeHp()) {
                // Predicted HP covers safeHp — stop eating.
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' food consumed, predicted hp={} — re-engaging.",
                        botName, predictedHp);
                exitHealing();
                return;
            }
            // Not yet safe — enter cooldown for re-heal decision.
            eatCooldownLeft = EAT_COOLDOWN_TICKS;
            return;
        }

        // Post-eat cooldown — wait 1s for absorption tick before re-healing.
        if (eatCooldownLeft > 0) {
            eatCooldownLeft--;
            return;
        }

        // Not currently eating — find best food and start, also when the rest of the last stack
        // is still held, so the slot is tracked again.
        if (eatingSlot < 0) {
            int next = findBestFood();
            if (next < 0) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' out of food (hp={}).", botName, bot.getHealth());
                // Out of food, only HP at 6 or below or starving can start a new heal during the
                // next 100 ticks.
                reentryCd = 100;
                exitHealing();
                return;
            }
            beginEatSlot(next, inv);
            return;
        }

        // Mid-eat progress.
        eatingTicks++;
        // Sound and particles play every fourth tick (5 times a second), not every tick.
        if (eatingTicks % 4 == 0 && !held.isEmpty()) {
            // Eat feedback — randomized volume + pitch + item particles.
            if (bot.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                var particle = tellarix.compat.McCompat.itemParticle(held.copy());
                sl.sendParticles(particle,
                        bot.getX() + (RNG.nextDouble() - 0.5) * 0.3,
                        bot.getEyeY() - 0.15,
                        bot.getZ() + (RNG.nextDouble() - 0.5) * 0.3,
                        3, 0.05, 0.05, 0.05, 0.05);
                float eatVol = 0.5f + (float) (RNG.nextDouble() * 0.5);
                float eatPitch = 0.8f + (float) (RNG.nextDouble() * 0.4f);
                sl.playSound(null, bot.getX(), bot.getY(), bot.getZ(),
                        net.minecraft.sounds.SoundEvents.GENERIC_EAT,
                        net.minecraft.sounds.SoundSource.PLAYERS,
                        eatVol, eatPitch);
            }
        }

        // Hard timeout — eating is stuck; try another slot.
        if (eatingTicks > EAT_TIMEOUT) {
            TellaRix.LOGGER.warn("[TellaRix] '{}' eat hard-timeout on {}.",
                    botName, held.getHoverName().getString());
            int stuckSlot = eatingSlot;
            stopEatAction();
            // The stuck slot is excluded from this one search only; later searches may choose it
            // again.
            int alt = findBestFoodExcl(stuckSlot);
            // With no other food available, the heal ends under a 60-tick lockout.
            if (alt < 0) { reentryCd = 60; exitHealing(); return; }
            beginEatSlot(alt, inv);
            return;
        }

        // Force-consume after FORCE_CONSUME_TICKS.
        if (eatingTicks >= FORCE_CONSUME_TICKS && !forceConsumed) {
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consuming {} (vanilla didn't eat).",
                    botName, held.getHoverName().getString());
            forceConsumeFood(held, inv);
            forceConsumed = true;
            return;
        }

        // Continue eating.
        if (!bot.isUsingItem())
            bot.gameMode.useItem(bot, bot.level(), held, InteractionHand.MAIN_HAND);
        if (!bot.isUsingItem())
            bot.startUsingItem(InteractionHand.MAIN_HAND);
    }

    /**
     * Finish using the item, which applies the food's nutrition.
     */
    private void forceConsumeFood(ItemStack food, Inventory inv) {
        var foodProps = food.get(DataComponents.FOOD);
        // A stack without a food component is left alone, and the caller still marks it
        // force-consumed, so this is not tried again.
        if (foodProps == null) return;

        // finishUsingItem applies the nutrition itself, so it is applied by hand only in the
        // fallback.
        try {
            food.finishUsingItem(bot.level(), bot);
        } catch (Exception e) {
            // Fallback: apply the nutrition and remove one item.
            bot.getFoodData().eat(foodProps);
            food.shrink(1);
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consumed (fallback shrink).", botName);
        }

        playFinishEatSounds();

        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' force-consumed food (hp={}, hunger={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    /**
     * Predict HP after regen and absorption effects complete — used to decide
     * re-heal before effects finish ticking.
     */
    private float predictHpFromEffects() {
        float hp       = bot.getHealth();
        int   hunger   = bot.getFoodData().getFoodLevel();
        float sat      = bot.getFoodData().getSaturationLevel();

        // Saturation heal (if hunger + saturation good).
        if (hunger >= 18 && sat > 0f) {
            // The saturation heal is capped at missing HP; e.g. 15 HP of 20 with saturation 8 adds
            // 5.
            hp += Math.min(sat, bot.getMaxHealth() - hp);
        }

        // Regeneration effect — approximate remaining heals.
        MobEffectInstance regen = bot.getEffect(MobEffects.REGENERATION);
        if (regen != null) {
            int ticks = regen.getDuration();
            int amplifier = regen.getAmplifier();
            // The interval is 50 ticks at amplifier 0 and 25 at amplifier 1, with a minimum of 1;
            // e.g. 100 ticks left at amplifier 1 gives 4 HP.
            int interval = Math.max(1, 50 / (amplifier + 1));
            float heals = (float) ticks / interval;
            hp += heals; // rough healing projection
        }

        float absorption = bot.getAbsorptionAmount();
        hp += absorption; // absorption adds to effective HP

        // The result is capped at max health plus the current absorption, so a long regeneration
        // effect can't predict more than that.
        return Math.min(bot.getMaxHealth() + absorption, hp);
    }

    /**
     * Predict HP after eating a given food item.
     */
    private float predictHpAfterEating(ItemStack food) {
        float hp = bot.getHealth();
        if (food.isEmpty()) return hp;
        var foodProps = food.get(DataComponents.FOOD);
        if (foodProps == null) return hp;

        int nutrition = foodProps.nutrition();
        float saturation = foodProps.saturation();
        int curHunger = bot.getFoodData().getFoodLevel();
        float curSat   = bot.getFoodData().getSaturationLevel();

        int newHunger = Math.min(20, curHunger + nutrition);
        // Saturation can never exceed the hunger level; e.g. hunger 16 + 4 = 20 and saturation 3 +
        // 9.6 gives 12.6.
        float newSat   = Math.min(newHunger, curSat + saturation);

        // Saturation heal (instant, no effect needed).
        if (newHunger >= 18 && newSat > 0f) {
            // Unlike predictHpFromEffects, the saturation gain here is not capped at missing HP;
            // only the cap at the end limits it.
            hp += newSat;
        }

        // Gapple estimates.
        if (food.is(Items.GOLDEN_APPLE)) {
            hp += 4f; // absorption
            hp += 4f; // regeneration estimate
        } else if (food.is(Items.ENCHANTED_GOLDEN_APPLE)) {
            hp += 20f; // absorption
            hp += 8f;  // regeneration estimate
        }

        // The prediction is capped at max health + 16.
        return Math.min(bot.getMaxHealth() + 16f, hp);
    }

    /**
     * Start eating from the given slot, moving it to the hotbar first if needed.
     */
    private void beginEatSlot(int slot, Inventory inv) {
        // Slots 9 and above are moved into the hotbar, and slot now holds the hotbar index that
        // was returned.
        if (slot >= 9) slot = moveToHotbar(slot, inv);
        eatingSlot   = slot;
        eatingTicks  = 0;
        // This count is the baseline tickEating compares against to detect that one item was
        // eaten.
        eatingStartCount = inv.getItem(slot).getCount();
        forceConsumed = false;
        inv.selected = slot;
        // Any use in progress is cancelled so the new use starts with the new item.
        if (bot.isUsingItem()) bot.stopUsingItem();
        var food = inv.getSelectedItem();
        bot.gameMode.useItem(bot, bot.level(), food, InteractionHand.MAIN_HAND);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' eating {} (hp={}, hunger={}).",
                botName, inv.getSelectedItem().getHoverName().getString(),
                bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    /** Clean up eating state. */
    private void stopEatAction() {
        if (bot.isUsingItem()) bot.stopUsingItem();
        eatingSlot    = -1;
        eatingTicks   = 0;
        forceConsumed = false;
    }

    /** Finish-eating sound + burp — randomized pitch for variety. */
    private void playFinishEatSounds() {
        if (!(bot.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        double x = bot.getX(), y = bot.getY(), z = bot.getZ();
        float gapPitch = 0.6f + (float) (RNG.nextDouble() * 0.8f);
        sl.playSound(null, x, y, z,
                net.minecraft.sounds.SoundEvents.GENERIC_EAT,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1.0f, gapPitch);
        float burpPitch = 0.9f + (float) (RNG.nextDouble() * 0.1f);
        sl.playSound(null, x, y, z,
                net.minecraft.sounds.SoundEvents.PLAYER_BURP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, burpPitch);
    }

    /** Best food overall — enchanted golden apple, then golden apple, then
     *  regular food sorted by saturation. */
    private int findBestFood() { return findBestFoodExcl(-1); }

    private int findBestFoodExcl(int exclude) {
        int ega = findItemExcl(Items.ENCHANTED_GOLDEN_APPLE, exclude);
        if (ega >= 0) return ega;
        int ga = findItemExcl(Items.GOLDEN_APPLE, exclude);
        if (ga >= 0) return ga;
        return findBestRegularFood(exclude);
    }

    /** Best non-gapple food by saturation, hotbar first. Excludes gapples. */
    private int findBestRegularFood(int exclude) {
        var inv   = bot.getInventory();
        int best  = -1;
        float bestSat = -1f;
        // Pass 0 scans the hotbar and pass 1 the main inventory; any food in the hotbar wins, even
        // when the main inventory holds food with more saturation.
        for (int pass = 0; pass < 2; pass++) {
            int from = pass == 0 ? 0 : 9;
            int to   = pass == 0 ? 9 : 36;
            for (int i = from; i < to; i++) {
                if (i == exclude) continue;
                var s = inv.getItem(i);
                if (!isFoodItem(s)) continue;
                if (s.is(Items.GOLDEN_APPLE) || s.is(Items.ENCHANTED_GOLDEN_APPLE)) continue;
                var foodProps = s.get(DataComponents.FOOD);
                if (foodProps == null) continue;
                float sat = foodProps.saturation();
                // The strict comparison keeps the lowest slot when saturation ties.
                if (sat > bestSat) { bestSat = sat; best = i; }
            }
            if (best >= 0) break;
        }
        return best;
    }

    /** Find a specific item in the hotbar or main inventory, skipping {@code exclude}. */
    private int findItemExcl(Item item, int exclude) {
        var inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (i == exclude) continue;
            if (inv.getItem(i).is(item)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (i == exclude) continue;
            if (inv.getItem(i).is(item)) return i;
        }
        return -1;
    }

    private static boolean isFoodItem(ItemStack stack) {
        return !stack.isEmpty() && stack.get(DataComponents.FOOD) != null;
    }

    // ── State transitions ─────────────────────────────────────────────────────

    private void enterHealing(int foodSlot, boolean retreat) {
        isHealing      = true;
        retreatEnabled = retreat;
        healTicks      = 0;
        // Stop any current item use and drop sprint before starting to eat.
        if (bot.isUsingItem()) bot.stopUsingItem();
        clearSprint();
        beginEatSlot(foodSlot, bot.getInventory());
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' heal start (hp={}, hunger={}, retreat={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel(), retreat);
    }

    private void exitHealing() {
        // oneGapMode is cleared before the early return because tick() sets it before
        // enterHealing, and the crystal skip can call this while not healing.
        oneGapMode = false; // always clear, even when not healing
        if (!isHealing) return;
        stopEatAction();
        isHealing      = false;
        retreatEnabled = false;
        healTicks      = 0;
        eatCooldownLeft = 0;
        targetFleeingTicks = 0;
        // Stand still / drop any lingering flee momentum.
        BotCommands.stopMoving(server, botName);
        clearSprint();
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' heal done (hp={}, hunger={}).",
                botName, bot.getHealth(), bot.getFoodData().getFoodLevel());
    }

    /** Move an item from the main inventory to the hotbar; returns the hotbar slot. */
    private int moveToHotbar(int slot, Inventory inv) {
        return InventoryUtils.moveToHotbarSafe(inv, slot);
    }
}
