package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;

/**
 * Tracks when the bot should react to a target's raised shield with an axe
 * disable, and how long the follow-up punish window stays open.
 *
 * The reaction delay is re-rolled on each shield state transition
 * (false → true), so a shield toggle off/on produces a fresh pause before
 * the bot reacts again.
 */
public final class AxeController {

    /**
     * Punish window length in ticks, opened by onDisableSwung.
     */
    private static final int SHIELD_PUNISH_TICKS = 30;

    /** Shared RNG for reaction-delay rolls. */
    private static final Random RNG = new Random();

    private final ServerPlayer bot;
    private final String botName;

    /** Countdown before the reaction fires. -1 = disarmed; 0 = reaction window open
     *  (fire when physically ready); > 0 = still thinking. Re-rolled whenever
     *  the target transitions into the blocking state. */
    private int shieldReactionCountdown = -1;

    private int shieldPunishWindow = 0;

    public AxeController(ServerPlayer bot) {
        this.bot = bot;
        this.botName = bot.getName().getString();
    }

    /** Called each tick. Returns true when the target is blocking and the
     *  reaction delay has run out. */
    public boolean tickSeesShield(LivingEntity target) {
        // A null target counts as not blocking and disarms the clock.
        boolean targetBlocking = target != null && target.isBlocking();
        if (!targetBlocking) {
            // Target's shield dropped — disarm the reaction clock.
            shieldReactionCountdown = -1;
        } else if (shieldReactionCountdown < 0) {
            // Just sighted the shield — start the reaction clock.
            shieldReactionCountdown = rollShieldReactionDelay();
        } else if (shieldReactionCountdown > 0) {
            // Stays at 0 once reached, so the reaction stays available every tick until the shield
            // drops.
            shieldReactionCountdown--;
        }
        // If the roll returns 0, this reports true on the very tick the shield is first seen.
        return targetBlocking && shieldReactionCountdown == 0;
    }

    /** Called every tick to age the punish window. */
    public void tickWindows() {
        if (shieldPunishWindow > 0) shieldPunishWindow--;
    }

    /** True when the attack charge reaches the difficulty's shield-disable threshold. */
    public boolean shouldDisableNow(float charge, EffectiveSettings es) {
        // The threshold is read from the settings passed in for every call, so difficulty changes
        // apply immediately.
        return charge >= (float) es.difficultyParams().shieldDisableCharge;
    }

    /** Reaction window is open (awareness timer expired). */
    public boolean seesShieldNow() {
        return shieldReactionCountdown == 0;
    }

    public void onDisableSwung() { shieldPunishWindow = SHIELD_PUNISH_TICKS; }
    public boolean punishActive() { return shieldPunishWindow > 0; }

    public void reset() {
        shieldReactionCountdown = -1;
        shieldPunishWindow = 0;
    }

    /** Rolls a per-bot reaction delay using the bot's difficulty band. */
    private int rollShieldReactionDelay() {
        // Settings are looked up by name for each roll, so a difficulty change affects the next
        // shield sighting.
        return EffectiveSettings.of(botName).difficultyParams().rollShieldReactionTicks(RNG);
    }
}
