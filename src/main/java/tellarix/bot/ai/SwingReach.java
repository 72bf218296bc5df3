package tellarix.bot.ai;

import java.util.Random;

/**
 * Per-swing reach. When the difficulty's {@code reachFlips} is on, each swing
 * cycle rolls how far in the bot lets the target come before it swings:
 * mostly right at the attack range (minus a small jitter), now and then a
 * clearly shorter reach, the way a player sometimes waits for a surer hit;
 * that wait ends after {@link #SHORT_WAIT_MAX} ticks at full charge, so a
 * target holding just outside the short reach is still swung at.
 * With it off the reach is the full attack range. Never more than the attack
 * range, which is also the server's reach attribute.
 */
public final class SwingReach {

    /** Chance per cycle of a short reach. */
    private static final double SHORT_CHANCE = 0.3;
    /** Jitter taken off the full reach on a normal cycle, in blocks. */
    private static final double JITTER = 0.15;
    /** Cut on a short-reach cycle: 0.4 to 0.9 blocks. */
    private static final double SHORT_CUT_MIN = 0.4;
    /**
     * The cut is 0.4 plus up to 0.5, so 0.4 to 0.9 blocks.
     */
    private static final double SHORT_CUT_SPREAD = 0.5;
    /** The reach never drops below this fraction of the attack range. */
    private static final double MIN_FRACTION = 0.6;
    /** A charge drop larger than this since the last call means a new swing cycle. */
    private static final float CYCLE_DROP = 0.05f;
    /** Ticks at full charge a short-reach cycle waits before its cut shrinks to the jitter. */
    private static final int SHORT_WAIT_MAX = 10;

    private static final Random RNG = new Random();

    private float lastCharge = 0f;
    private boolean rolled = false;
    private double cut = 0.0;
    private int fullChargeTicks = 0;

    /**
     * @param reachFlips whether the reach wavers from swing to swing
     */
    public void tick(float charge, double attackRange, boolean reachFlips) {
        // The charge falls after every swing, so a drop starts the next cycle's roll.
        if (charge + CYCLE_DROP < lastCharge) rolled = false;
        lastCharge = charge;
        // With flips off the cut is zero, and the next cycle rolls fresh once they are back on.
        if (!reachFlips) { cut = 0.0; rolled = false; return; }
        if (!rolled) {
            rolled = true;
            fullChargeTicks = 0;
            // 30% of cycles roll a short cut; the rest take off under 0.15 blocks.
            cut = RNG.nextDouble() < SHORT_CHANCE
                    ? SHORT_CUT_MIN + RNG.nextDouble() * SHORT_CUT_SPREAD
                    : RNG.nextDouble() * JITTER;
        }
        // The full-charge wait is counted only on a rolled cycle; after 10 ticks the cut shrinks
        // to at most the jitter.
        if (charge >= 1f && ++fullChargeTicks > SHORT_WAIT_MAX) cut = Math.min(cut, JITTER);
    }

    /** Reach allowed for this cycle's swing, at most {@code attackRange}. */
    public double get(double attackRange) {
        // Range 3.0 with cut 0.7 gives 2.3. The floor is 3.0 * 0.6 = 1.8, so no cut goes below
        // that.
        return Math.max(attackRange * MIN_FRACTION, attackRange - cut);
    }
}
