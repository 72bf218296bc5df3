package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stops a grounded bot from pushing into a wall: when there is solid collision
 * directly ahead (forward axis) or to the side (strafe axis) within a short
 * probe distance, that axis of its movement is zeroed. Nothing is remembered
 * between calls.
 */
public final class MeleeWallGuard {
    /** Probe distance from the bot's position along the movement axis. */
    private static final double PROBE = 0.55;

    private MeleeWallGuard() {}

    /**
     * Returns a new {@code {forward, strafe}} pair with any blocked axis zeroed.
     */
    public static float[] deflect(ServerPlayer bot, float forward, float strafe) {
        // Only grounded bots are deflected.
        if (!bot.onGround()) return new float[] {forward, strafe};
        // With no input there is nothing to deflect, so block lookups are skipped.
        if (forward == 0.0f && strafe == 0.0f) return new float[] {forward, strafe};

        double yaw = Math.toRadians(bot.getYRot());
        // Forward vector for the yaw, where yaw 0 faces +Z; the strafe vector is its left-hand
        // perpendicular, matching positive strafe as left.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double sx = Math.cos(yaw), sz = Math.sin(yaw);

        // The signum of the input flips the probe so backward or rightward movement tests the
        // opposite side.
        boolean blockForward =
                forward != 0.0f && blocked(bot, fx * Math.signum(forward), fz * Math.signum(forward));
        boolean blockStrafe =
                strafe != 0.0f && blocked(bot, sx * Math.signum(strafe), sz * Math.signum(strafe));

        if (!blockForward && !blockStrafe) return new float[] {forward, strafe};

        // Axes are judged independently, so a bot blocked ahead can still slide sideways along the
        // wall.
        return new float[] {blockForward ? 0.0f : forward, blockStrafe ? 0.0f : strafe};
    }

    /**
     * Returns {@code true} if there is solid collision at foot level OR head level
     * in the given direction within {@link #PROBE} blocks.
     */
    private static boolean blocked(ServerPlayer bot, double dx, double dz) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-4) return false;
        // 0.55 reaches just past the player's 0.3 half-width, so it only detects blocks the bot is
        // nearly touching.
        double nx = (dx / len) * PROBE;
        double nz = (dz / len) * PROBE;

        Level level = bot.level();
        Vec3 p = bot.position();
        // Both foot and head height are probed because a two-block-tall player is stopped by
        // either.
        return solid(level, p.x + nx, p.y, p.z + nz) || solid(level, p.x + nx, p.y + 1.0, p.z + nz);
    }

    private static boolean solid(Level level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
