package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Human-like opening walk toward the target, before first blood. The goal is
 * the target's position turned aside by up to the difficulty's strafe angle,
 * flipping side every few ticks, so the bot closes in on a zig-zag curve;
 * the offset fades out near melee range so the last steps go straight in.
 * Against a standing target at mid range it now and then hesitates for a few
 * ticks. It sprints when far or when heading nearly straight in, and only
 * allows bunny hops when far.
 */
public final class ApproachStyle {

    /** Ticks per zig-zag leg: 8 to 19. */
    private static final int LEG_MIN = 8;
    private static final int LEG_SPREAD = 12;
    /** Offset is full beyond FADE_FAR and zero at FADE_NEAR. */
    private static final double FADE_NEAR = 3.5;
    private static final double FADE_FAR = 8.0;
    /** The goal lies at most this far ahead of the bot. */
    private static final double GOAL_LEAD = 6.0;

    /** Hesitation: only between these distances, against a standing target. */
    private static final double PAUSE_MIN_DIST = 5.0;
    private static final double PAUSE_MAX_DIST = 12.0;
    private static final double PAUSE_CHANCE = 0.02;   // per tick
    private static final int PAUSE_MIN_TICKS = 3;
    private static final int PAUSE_SPREAD = 6;
    private static final int PAUSE_COOLDOWN = 60;

    /** Always sprint beyond this distance. */
    private static final double SPRINT_DIST = 8.0;
    /** Hops are allowed only beyond this distance. */
    private static final double HOP_DIST = 6.0;

    private static final Random RNG = new Random();

    private int side = RNG.nextBoolean() ? 1 : -1;
    private int legTicks = 0;
    private int pauseTicks = 0;
    private int pauseCooldown = 0;
    /** Current signed offset in degrees. */
    private double offsetDeg = 0.0;

    public void tick(double dist, double approachStrafe, boolean targetMoving) {
        // The cooldown also runs down during a pause, so its 60 ticks count from the pause's
        // start. offsetDeg stays frozen while paused.
        if (pauseCooldown > 0) pauseCooldown--;
        if (pauseTicks > 0) { pauseTicks--; return; }
        if (pauseCooldown == 0 && !targetMoving
                && dist > PAUSE_MIN_DIST && dist < PAUSE_MAX_DIST
                && RNG.nextDouble() < PAUSE_CHANCE) {
            // Pause length is 3 to 8 ticks.
            pauseTicks = PAUSE_MIN_TICKS + RNG.nextInt(PAUSE_SPREAD);
            pauseCooldown = PAUSE_COOLDOWN;
            return;
        }
        // legTicks starts at 0, so the first call flips side and sets a leg of 8 to 19 ticks.
        if (--legTicks <= 0) {
            side = -side;
            legTicks = LEG_MIN + RNG.nextInt(LEG_SPREAD);
        }
        // For example, dist 5.75 gives fade (5.75 - 3.5) / 4.5 = 0.5, so a 30-degree strafe
        // becomes a 15-degree offset.
        double fade = Math.clamp((dist - FADE_NEAR) / (FADE_FAR - FADE_NEAR), 0.0, 1.0);
        offsetDeg = side * approachStrafe * fade;
    }

    /** True during a hesitation pause. */
    public boolean paused() { return pauseTicks > 0; }

    /** Walk goal: the line to the target turned by the current offset, at most GOAL_LEAD ahead. */
    public Vec3 goal(LivingEntity target, Vec3 botPos, double dist) {
        double dx = target.getX() - botPos.x;
        double dz = target.getZ() - botPos.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Bot straight above or below the target: there is no direction to turn, and dividing by
        // len would blow up.
        if (len < 1.0e-3) return target.position();
        double rad = Math.toRadians(offsetDeg);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        // Scales the goal vector to min(dist, 6) blocks. With len 10 and dist 10, the goal lies 6
        // blocks from the bot.
        double scale = Math.min(dist, GOAL_LEAD) / len;
        // Standard 2D rotation of (dx, dz) by offsetDeg.
        double gx = (dx * cos - dz * sin) * scale;
        double gz = (dx * sin + dz * cos) * scale;
        return new Vec3(botPos.x + gx, target.getY(), botPos.z + gz);
    }

    public boolean shouldSprint(double dist, double approachStrafe) {
        // While weaving wide the bot walks; heading nearly straight in it sprints.
        return dist > SPRINT_DIST || Math.abs(offsetDeg) <= approachStrafe * 0.5;
    }

    public boolean shouldHop(double dist) {
        // Never hops during a hesitation pause.
        return dist > HOP_DIST && pauseTicks == 0;
    }
}
