package tellarix.util;

import net.minecraft.util.Mth;

/** Rotation math for aiming and turning bots, in Minecraft's yaw/pitch convention. */
public final class BotMath {
    private BotMath() {}

    /**
     * Yaw and pitch (degrees) that look from one point to another: {@code [0]} = yaw, where yaw 0
     * faces +Z and 90 faces -X; {@code [1]} = pitch, negative when looking up.
     */
    public static float[] getAngles(double fromX, double fromY, double fromZ,
                                    double toX, double toY, double toZ) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw from atan2(-dx, dz): a target straight along +Z (dx 0, dz 1) gives 0, and one along
        // -X (dx -1, dz 0) gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Negated so that a target above gives a negative pitch. A target straight overhead (horiz
        // 0) gives -90.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horiz));
        return new float[]{yaw, pitch};
    }

    /**
     * Turns {@code current} toward {@code target} by at most {@code maxStep} degrees, the short
     * way round. The result is {@code current} plus the step, so it is not wrapped.
     */
    public static float smoothYawToward(float current, float target, float maxStep) {
        float diff = Mth.wrapDegrees(target - current);
        // With current 170, target -170 and step 5, the wrapped difference is 20, so the result is
        // 175. Repeated calls carry on past 180.
        return current + Mth.clamp(diff, -maxStep, maxStep);
    }

    /** The angle in degrees moved into [-180, 180). */
    public static float wrapDegrees(float deg) {
        return Mth.wrapDegrees(deg);
    }
}
