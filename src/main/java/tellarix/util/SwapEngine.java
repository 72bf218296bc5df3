package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Swap + attack emission: a stale (server-only slot change) mode and a synced mode. */
public final class SwapEngine {
    private SwapEngine() {}

    /**
     * Stale swap+attack — server-side selected-slot mutation only, without an equipment sync,
     * then attack and swing.
     */
    public static void staleSwapAttack(ServerPlayer bot, int postSlot, LivingEntity target) {
        bot.getInventory().selected = postSlot;
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * {@link #staleSwapAttack} that also opens a 1-tick {@link MeleeWeaponGuard} stale window
     * around the attack and clears it immediately afterwards.
     */
    public static void staleSwapAttackWindowed(ServerPlayer bot, int postSlot, LivingEntity target) {
        MeleeWeaponGuard.allowStaleWindow(bot, 1);
        staleSwapAttack(bot, postSlot, target);
        // Clearing right after the attack means the stale window covers only this one synchronous
        // attack.
        MeleeWeaponGuard.clearStaleWindow(bot); // single-tick window — gone the instant the attack lands
    }

    /**
     * Synced swap+attack — selects the slot, syncs equipment, then attacks and swings.
     */
    public static void syncedAttack(ServerPlayer bot, int slot, LivingEntity target) {
        bot.getInventory().selected = slot;
        // Syncing before attacking means the hit is made and seen with the newly selected item.
        EquipmentSync.syncNow(bot); // barrier before any packet
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Wind-charge throw at pitch {@code pitch} (80° = down, −90° = up, 0° = forward) via
     * {@code gameMode.useItem}. Refuses while on cooldown or when a living entity is in the throw cone.
     */
    public static boolean fireWindCharge(ServerPlayer bot, int wcSlot, float pitch) {
        // Only hotbar slots 0 to 8 are accepted.
        if (wcSlot < 0 || wcSlot > 8) return false;
        // No wind charge on a CD — don't re-fire every tick.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        bot.getInventory().selected = wcSlot;
        bot.setXRot(pitch);
        ItemStack wc = bot.getMainHandItem();
        // The slot and pitch are already changed when this check fails; the selection is not
        // restored.
        if (!wc.is(Items.WIND_CHARGE)) return false;
        if (!(bot.level() instanceof ServerLevel level)) return false;
        // Never launch at an entity in front of the bot.
        if (aimedAtSomeone(bot)) return false;
        try {
            bot.gameMode.useItem(bot, level, wc, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) {
            // Any exception from useItem is reported as a failed throw rather than propagated into
            // the tick.
            return false; // can't throw
        }
    }

    /** Eye-view cone check: does any {@link LivingEntity} sit inside the bot's throw cone? */
    private static boolean aimedAtSomeone(ServerPlayer bot) {
        final double WC_SAFE_RADIUS = 8.0;   // blocks
        // An entity counts as aimed at when the angle between the look vector and the direction to
        // its centre is 30° or less, that is, a dot product of at least 0.866.
        final double WC_SAFE_COS    = 0.866; // cos(30°) — the aim cone
        Vec3 eye  = bot.getEyePosition();
        Vec3 look = bot.getViewVector(1f).normalize();
        for (LivingEntity e : bot.level().getEntitiesOfClass(LivingEntity.class,
                bot.getBoundingBox().inflate(WC_SAFE_RADIUS))) {
            if (e == bot) continue;
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // Entities under 0.1 blocks away are skipped because normalizing such a short vector
            // gives an unreliable direction. The inflated box reaches corners beyond 8 blocks, so
            // distance is checked again.
            if (d < 0.1 || d > WC_SAFE_RADIUS) continue;
            if (look.dot(to.normalize()) >= WC_SAFE_COS) return true;
        }
        return false;
    }

    /**
     * Self-aimed wind-charge throw: like {@link #fireWindCharge} but without the cone guard.
     */
    public static boolean fireWindChargeSelf(ServerPlayer bot, int wcSlot, float pitch) {
        if (wcSlot < 0 || wcSlot > 8) return false;
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        bot.getInventory().selected = wcSlot;
        bot.setXRot(pitch);
        ItemStack wc = bot.getMainHandItem();
        if (!wc.is(Items.WIND_CHARGE)) return false;
        if (!(bot.level() instanceof ServerLevel level)) return false;
        try {
            bot.gameMode.useItem(bot, level, wc, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Throw the held wind charge downwards. */
    public static boolean fireWindChargeDown(ServerPlayer bot, int wcSlot) {
        // Pitch 80° aims almost straight down, so the charge bursts close beneath the bot.
        return fireWindCharge(bot, wcSlot, 80f);
    }

    /** Throw the held wind charge straight up. */
    public static boolean fireWindChargeUp(ServerPlayer bot, int wcSlot) {
        return fireWindCharge(bot, wcSlot, -90f);
    }

    /**
     * Throw the held ender pearl: select the slot and fire {@code gameMode.useItem} at the current pitch.
     */
    public static boolean throwPearl(ServerPlayer bot, int pearlSlot) {
        if (pearlSlot < 0 || pearlSlot > 8) return false;
        bot.getInventory().selected = pearlSlot;
        ItemStack p = bot.getMainHandItem();
        if (!p.is(Items.ENDER_PEARL)) return false;
        if (!(bot.level() instanceof ServerLevel level)) return false;
        try {
            bot.gameMode.useItem(bot, level, p, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) {
            return false; // can't throw
        }
    }

    /**
     * Combos:
     *  - {@link #sameTickJumpAndWc} — the bot jumps and throws a wind charge down on the same tick.
     *  - {@link #crouchBoostFire} — throw a wind charge down while crouched.
     */
    public static boolean sameTickJumpAndWc(MinecraftServer server, ServerPlayer bot, int wcSlot) {
        // The jump and the throw must happen in the same tick so the burst adds to the jump's
        // upward motion.
        BotCommands.jumpOnce(server, bot.getName().getString()); // jump THIS tick
        return fireWindChargeDown(bot, wcSlot);                  // + wind charge THIS tick
    }

    public static boolean crouchBoostFire(ServerPlayer bot, int wcSlot) {
        // Crouching stays set after the throw; this method never releases it.
        bot.setShiftKeyDown(true); // crouch
        return fireWindChargeDown(bot, wcSlot);
    }

    /** Begin using the item in the given hand (e.g. start of shield-raise). */
    public static void useDown(ServerPlayer bot, InteractionHand hand) {
        bot.startUsingItem(hand);
    }

    /** Release use (e.g. end of shield-raise). */
    public static void useUp(ServerPlayer bot) {
        bot.stopUsingItem();
    }
}
