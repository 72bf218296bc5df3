package tellarix.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;
import tellarix.settings.TechniqueConfig;

/**
 * Stun-slam: axe hit on a blocking target followed by a mace slam. Variants:
 * <ul>
 *   <li>{@link TechniqueConfig.StunSlamVariant#LEGACY_1TICK}: axe and mace attack in the same server tick.</li>
 *   <li>{@link TechniqueConfig.StunSlamVariant#OPTIMAL}: tick 0 axe hit + mace selected, tick 1 mace attack
 *       if the bot is falling.</li>
 *   <li>Other variants: tick 0 axe hit, tick 2 mace swap, tick 3 mace attack if the bot is falling.</li>
 * </ul>
 */
public final class StunSlam {

    public enum Result { HOLD, SMASHED, PLAIN }

    private int  step = 0;
    private long pendingTick = -1L;

    /**
     * Advance the stun-slam state machine.
     *
     * @return HOLD      stun-slam engaged or waiting: caller must NOT overwrite selectedSlot or attack;
     *         SMASHED   mace slam fired this tick — caller should skip the normal axe/no-block path;
     *         PLAIN     not active this tick — caller should run its normal axe path.
     */
    public Result tick(ServerPlayer bot, LivingEntity target,
                       int axeSlot, int maceSlot,
                       TechniqueConfig.StunSlamVariant variant, boolean enabled,
                       EffectiveSettings effs) {
        // Losing the target or the mace aborts any engagement in progress, not just an idle one.
        if (target == null || !target.isAlive() || maceSlot < 0) {
            reset(); return Result.PLAIN;
        }

        long now = bot.level().getGameTime();

        if (step > 0) {
            // While a follow-up is pending, HOLD keeps the caller off the selected slot until the
            // scheduled game tick.
            if (now < pendingTick) return Result.HOLD;
            return advance(bot, target, axeSlot, maceSlot, variant);
        }

        // Idle: engage on a fresh block confirmation.
        if (!enabled || axeSlot < 0) return Result.PLAIN;
        if (!target.isBlocking()) return Result.PLAIN;
        // Wait while the target is still damage-immune.
        if (target.invulnerableTime > 10) return Result.HOLD;
        // Chance roll, exactly once per engagement attempt.
        if (!effs.rollStunSlamChanceOnly()) return Result.PLAIN;

        if (variant == TechniqueConfig.StunSlamVariant.LEGACY_1TICK) {
            // 1-tick combo: axe + mace in the same server tick.
            SwapEngine.syncedAttack(bot, axeSlot, target);   // breaks the block shield
            // Both swings land in one tick; the axe swing must come first to disable the shield
            // before the mace hits.
            SwapEngine.syncedAttack(bot, maceSlot, target);  // mace lands in same tick
            reset();
            return Result.SMASHED; // mace fired this tick — caller skips axe path
        }

        // OPTIMAL: axe now, mace next tick. Others: axe now, mace swap two ticks later.
        SwapEngine.syncedAttack(bot, axeSlot, target);
        if (variant == TechniqueConfig.StunSlamVariant.OPTIMAL) {
            // The mace is selected now without a sync; the follow-up attack syncs it before it
            // lands.
            bot.getInventory().selected = maceSlot;
            step = 1; pendingTick = now + 1;
        } else {
            // For example, an axe hit at game time 100 gives a mace swap at 102 and a slam at 103.
            step = 1; pendingTick = now + 2;
        }
        return Result.HOLD;
    }

    /** Follow-up state machine (OPTIMAL: single mace tick; others: step 1 = mace swap, then mace slam). */
    private Result advance(ServerPlayer bot, LivingEntity target,
                           int axeSlot, int maceSlot, TechniqueConfig.StunSlamVariant variant) {
        long now = bot.level().getGameTime();
        if (variant == TechniqueConfig.StunSlamVariant.OPTIMAL) {
            // Reset comes first so the machine is idle whatever the fall check decides.
            reset(); // single follow-up tick
            // A slam needs the bot airborne with more than 1.5 blocks fallen; otherwise the caller
            // takes its normal path.
            if (!bot.onGround() && !(bot.fallDistance <= 1.5)) {
                SwapEngine.syncedAttack(bot, maceSlot, target);
                return Result.SMASHED;
            }
            return Result.PLAIN;
        }
        switch (step) {
            case 1: {
                // Swap to the mace and sync it; the slam follows next tick.
                bot.getInventory().selected = maceSlot;
                EquipmentSync.syncNow(bot);
                step = 2; pendingTick = now + 1;
                return Result.HOLD;
            }
            default: {
                // Mace slam, only while falling far enough.
                reset();
                if (!bot.onGround() && !(bot.fallDistance <= 1.5)) {
                    SwapEngine.syncedAttack(bot, maceSlot, target);
                    return Result.SMASHED;
                }
                // Not falling — fall through to the engine's normal swap + hit.
                return Result.PLAIN;
            }
        }
    }

    public boolean isRunning() { return step > 0; }
    public void reset() { step = 0; pendingTick = -1L; }
}
