// Stand-in for Minecraft: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static int floor(double v) { return (int) Math.floor(v); }

    /** The angle in degrees moved into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }
}
