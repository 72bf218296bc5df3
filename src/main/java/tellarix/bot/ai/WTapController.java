package tellarix.bot.ai;

import java.util.Random;

/**
 * W-tap sprint reset. After each attack the bot lets go of sprint for a
 * short window, measured on its own attack-charge meter, so the next hit is
 * a fresh sprint hit with full knockback. The window's end is re-rolled per
 * attack so the rhythm is not perfectly regular.
 */
public final class WTapController {

    /** Charge at which sprinting resumes after an attack: 0.20 to 0.35 of the meter. */
    private static final float RELEASE_MIN = 0.20f;
    /**
     * nextFloat is below 1, so release falls between 0.20 and 0.35.
     */
    private static final float RELEASE_SPREAD = 0.15f;

    private static final Random RNG = new Random();

    /** True between an attack and the charge reaching {@link #releaseAt}. */
    private boolean tapping = false;
    /**
     * Only a starting value; each attack re-rolls it.
     */
    private float releaseAt = RELEASE_MIN;

    /** Called on every swing; opens the stop-sprint window. */
    public void onAttack() {
        tapping = true;
        // An attack inside an open window restarts it with a new release point.
        releaseAt = RELEASE_MIN + RNG.nextFloat() * RELEASE_SPREAD;
    }

    /**
     * True while sprint should stay off. The window closes for good once the
     * charge passes the rolled release point, so a later low charge (e.g. an
     * item swap) does not reopen it.
     */
    public boolean shouldStopSprint(float charge) {
        if (tapping && charge >= releaseAt) tapping = false;
        return tapping;
    }
}
