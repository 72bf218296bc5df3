package tellarix.bot.ai;

import java.util.Random;

/**
 * Circle-strafe around the target in melee. The offset is about the
 * difficulty's strafe angle, swells and shrinks a little over time, and
 * switches side after a few attacks or a few seconds so the circling
 * direction can't be predicted.
 */
public final class StrafeController {

    /** Attacks on one side before switching: 2 to 4. */
    private static final int FLIP_ATTACKS_MIN = 2;
    /**
     * nextInt(3) gives 0 to 2, so 2 to 4 attacks.
     */
    private static final int FLIP_ATTACKS_SPREAD = 3;
    /** Longest stay on one side without attacks: 40 to 80 ticks. */
    private static final int FLIP_TICKS_MIN = 40;
    /**
     * nextInt(41) gives 0 to 40, so 40 to 80 ticks.
     */
    private static final int FLIP_TICKS_SPREAD = 41;
    /** The angle wobbles by ±20% around the base. */
    private static final double WOBBLE = 0.2;

    private static final Random RNG = new Random();

    /** +1 = circle one way, -1 = the other. */
    private int side = RNG.nextBoolean() ? 1 : -1;
    /**
     * The first side and attack count are rolled per instance.
     */
    private int attacksLeft = rollAttacks();
    private int flipAtTick = -1;

    /**
     * Yaw offset in degrees from the straight line to the target. The caller
     * turns it into forward = cos and strafe = sin.
     */
    public float getYawOffset(int tickCount, float baseAngle) {
        // The side timer starts on the first call after a switch.
        if (flipAtTick < 0) flipAtTick = tickCount + FLIP_TICKS_MIN + RNG.nextInt(FLIP_TICKS_SPREAD);
        if (tickCount >= flipAtTick) flip();
        // A factor of 0.8 to 1.2 with a period of about 42 ticks. A base of 30 degrees swings
        // between 24 and 36.
        double wobble = 1.0 + WOBBLE * Math.sin(tickCount * 0.15);
        return (float) (side * baseAngle * wobble);
    }

    /** Counts attacks on the current side; enough of them switch sides. */
    public void onAttack() {
        // The count is decremented first, so the last allowed attack triggers the switch.
        if (--attacksLeft <= 0) flip();
    }

    private void flip() {
        side = -side;
        attacksLeft = rollAttacks();
        // -1 makes the next getYawOffset roll a fresh timer.
        flipAtTick = -1;
    }

    private static int rollAttacks() {
        return FLIP_ATTACKS_MIN + RNG.nextInt(FLIP_ATTACKS_SPREAD);
    }
}
