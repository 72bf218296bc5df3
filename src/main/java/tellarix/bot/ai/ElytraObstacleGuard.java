package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Omijanie przeszkod podczas lotu elytra: przed wyborem kierunku strzelamy kilka
 * raycastow (srodek + lekko w bok) w zadanym kierunku i wybieramy pierwszy wolny
 * wariant - wyzszy pitch, potem coraz wieksze odchylenia yaw w obie strony.
 *
 * {@link CrashDetector} wykrywa, ze bot przez kilka tickow prawie stoi albo
 * uderza w sciane.
 */
final class ElytraObstacleGuard {
    /**
     * Look-ahead limits in blocks; speed * 16 ticks is clamped to this range.
     */
    private static final double MAX_LOOK_AHEAD = 24.0;
    private static final double MIN_LOOK_AHEAD = 6.0;
    private static final int LOOK_AHEAD_TICKS = 16;
    private static final float CLIMB_TRY_PITCH = -35.0F;
    /**
     * Yaw offsets tried in order, each first to the right then to the left, on the desired pitch
     * and then climbing.
     */
    private static final float[] YAW_TRIES = {18.0F, 34.0F, 52.0F, 74.0F};
    private static final int CRASH_TICKS = 10;
    private static final double CRASH_SPEED = 0.08;
    private static final double HALF_WIDTH = 0.45;

    private ElytraObstacleGuard() {
    }

    /**
     * Zwraca {yaw, pitch}: zadany kierunek jesli droga wolna, inaczej pierwszy wolny
     * wariant omijajacy; gdy nic nie jest wolne - ostro w gore.
     */
    static float[] avoid(ServerPlayer bot, float desiredYaw, float desiredPitch) {
        double reach = lookAhead(bot);
        // 1) droga wolna -> bez zmian
        if (clear(bot, desiredYaw, desiredPitch, reach)) return new float[]{desiredYaw, desiredPitch};
        // 2) przeszkoda przed nami -> probujemy wzniesc sie
        if (clear(bot, desiredYaw, CLIMB_TRY_PITCH, reach)) return new float[]{desiredYaw, CLIMB_TRY_PITCH};
        // 3) coraz wieksze odchylenia w obie strony, na zadanym pitchu albo wznoszac sie
        for (float off : YAW_TRIES) {
            for (int side = 0; side < 2; side++) {
                float yaw = Mth.wrapDegrees(desiredYaw + (side == 0 ? off : -off));
                if (clear(bot, yaw, desiredPitch, reach)) return new float[]{yaw, desiredPitch};
                if (clear(bot, yaw, CLIMB_TRY_PITCH, reach)) return new float[]{yaw, CLIMB_TRY_PITCH};
            }
        }
        // wszystko zablokowane -> ostro w gore
        return new float[]{desiredYaw, -80f};
    }

    /**
     * Sprawdza czy promienie w danym kierunku (srodek i oba boki) nie trafiaja w blok.
     */
    private static boolean clear(ServerPlayer bot, float yaw, float pitch, double reach) {
        Vec3 from = bot.getEyePosition();
        Vec3 dir = fromAngles(yaw, pitch);
        double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Horizontal perpendicular to the flight direction; when flying straight up or down an
        // arbitrary X axis is used.
        Vec3 side = len < 0.0001 ? new Vec3(1, 0, 0) : new Vec3(-dir.z / len, 0, dir.x / len);
        // 3 promienie: centrum + bok lewy/prawy o pol szerokosci
        for (double off : new double[]{0.0, HALF_WIDTH, -HALF_WIDTH}) {
            Vec3 origin = from.add(side.scale(off));
            BlockHitResult hit = bot.level().clip(new ClipContext(origin, origin.add(dir.scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));
            if (hit.getType() != HitResult.Type.MISS) return false;
        }
        return true;
    }

    /**
     * Zasieg patrzenia: droga pokonana w LOOK_AHEAD_TICKS tickow, w granicach MIN..MAX.
     */
    private static double lookAhead(ServerPlayer bot) {
        Vec3 v = bot.getDeltaMovement();
        double speed = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        // Example: 1.0 block per tick gives 16 blocks; 2.0 is capped at 24; standing still gives
        // 6.
        return Mth.clamp(speed * LOOK_AHEAD_TICKS, MIN_LOOK_AHEAD, MAX_LOOK_AHEAD);
    }

    /**
     * Wektor kierunku z yaw/pitch w konwencji minecrafta.
     */
    private static Vec3 fromAngles(float yaw, float pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        double cosP = Math.cos(p);
        return new Vec3(-Math.sin(y) * cosP, -Math.sin(p), Math.cos(y) * cosP);
    }

    /**
     * Zglasza zderzenie, gdy przez CRASH_TICKS tickow pod rzad bot przesuwa sie
     * mniej niz CRASH_SPEED albo ma kolizje pozioma.
     */
    static final class CrashDetector {
        private Vec3 lastPos;
        private int stuckTicks;

        void reset() {
            lastPos = null;
            stuckTicks = 0;
        }

        boolean crashed(ServerPlayer bot) {
            Vec3 pos = bot.position();
            // The first call only stores the position, so stuck counting starts on the second
            // tick.
            if (lastPos == null) {
                lastPos = pos;
                return false;
            }
            double moved = pos.distanceTo(lastPos);
            lastPos = pos;
            boolean going = moved >= CRASH_SPEED;
            // Any movement with horizontal collision still counts as stuck; the counter resets
            // only on clean movement.
            if (going && !bot.horizontalCollision) {
                stuckTicks = 0;
                return false;
            }
            // The counter keeps rising after the threshold, so crashed stays true until the bot
            // moves freely or reset() is called.
            return ++stuckTicks >= CRASH_TICKS;
        }
    }
}
