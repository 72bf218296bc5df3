/*
 * Aims and shoots a bow or crossbow at a target on each call. tick turns the bot toward the target
 * with a pitch raised for projectile drop, then runs the bow or crossbow routine by weapon type;
 * past MAX_RANGE it stops drawing and returns false. The bow draws for a fixed count and releases
 * only when facing the target closely enough. The crossbow loads by holding use, fires through
 * CrossbowHelper, and waits out a cooldown. tickPreload loads a crossbow in the main hand without
 * aiming or firing. All routines share isDrawing and the counters, which reset clears.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RangedController {

    /**
     * The bow is released after 20 calls of drawing; the crossbow's use is held for 30 calls and
     * then released.
     */
    private static final int FULL_DRAW_TICKS = 20;
    private static final int CROSSBOW_LOAD_TICKS = 30;

    /**
     * Largest yaw error, in degrees, at which a shot is released.
     */
    private static final float SHOOT_FACING_TOL = 15f;
    /**
     * Blocks. Any target beyond this range makes the bot stop drawing its bow or crossbow and hand
     * control back.
     */
    public static final double MAX_RANGE = 35.0;

    private final ServerPlayer bot;

    /**
     * drawTicks counts bow draws and loadTicks crossbow loads; isDrawing is shared by both.
     */
    private int drawTicks = 0;
    private boolean isDrawing = false;

    private int loadTicks = 0;
    private int crossbowCooldown = 0;

    public RangedController(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * Returns false past MAX_RANGE or for any weapon type other than bow and crossbow, and true
     * otherwise.
     */
    public boolean tick(LivingEntity target, WeaponSelector.WeaponType type) {
        double dist = bot.distanceTo(target);
        if (dist > MAX_RANGE) {
            stopUsing();
            return false;
        }

        aimAtTarget(target);

        return switch (type) {
            case BOW -> tickBow(target);
            case CROSSBOW -> tickCrossbow(target);
            default -> false;
        };
    }

    public void reset() {
        stopUsing();
    }

    public void tickPreload() {
        ItemStack held = bot.getMainHandItem();
        if (!held.is(Items.CROSSBOW)) return;

        // A crossbow that is already charged is kept loaded, so the preload holds until it is
        // fired.
        if (CrossbowItem.isCharged(held)) {
            return;
        }

        // If item use stopped elsewhere, the load count starts over.
        if (isDrawing && !bot.isUsingItem()) {
            isDrawing = false;
            loadTicks = 0;
        }

        if (!isDrawing) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            isDrawing = true;
            loadTicks = 0;
        }

        loadTicks++;
        // After 30 calls of holding, use is released so the crossbow charges.
        if (loadTicks >= CROSSBOW_LOAD_TICKS) {
            bot.releaseUsingItem();
            isDrawing = false;
            loadTicks = 0;
        }
    }

    private boolean tickBow(LivingEntity target) {
        if (!isDrawing) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            isDrawing = true;
            drawTicks = 0;
        }

        drawTicks++;

        // Release waits until the bot faces the target while the count keeps rising, so at 25 draw
        // ticks it still fires once facing.
        if (drawTicks >= FULL_DRAW_TICKS && isFacingTarget(target, SHOOT_FACING_TOL)) {
            bot.releaseUsingItem();
            isDrawing = false;
            drawTicks = 0;
        }

        return true;
    }

    private boolean tickCrossbow(LivingEntity target) {
        // During the cooldown, CrossbowHelper.clearCharge is called on each call and nothing is
        // loaded.
        if (crossbowCooldown > 0) {
            crossbowCooldown--;
            CrossbowHelper.clearCharge(bot);
            return true;
        }

        // The stack comes from CrossbowHelper, not straight from the main hand.
        ItemStack held = CrossbowHelper.selectedStack(bot);

        if (!CrossbowItem.isCharged(held)) {
            if (isDrawing && !bot.isUsingItem()) {
                isDrawing = false;
                loadTicks = 0;
            }
            if (!isDrawing) {
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                isDrawing = true;
                loadTicks = 0;
            }
            loadTicks++;
            if (loadTicks >= CROSSBOW_LOAD_TICKS) {
                bot.releaseUsingItem();
                isDrawing = false;
                loadTicks = 0;
            }
            return true;
        }

        // A charged crossbow ends any load in progress.
        isDrawing = false;
        loadTicks = 0;

        if (isFacingTarget(target, SHOOT_FACING_TOL)) {
            // A failed fire calls clearCharge instead of starting a cooldown.
            if (CrossbowHelper.fireIfCharged(bot)) {
                crossbowCooldown = CrossbowHelper.POST_FIRE_COOLDOWN_TICKS;
            } else {
                CrossbowHelper.clearCharge(bot);
            }
        }

        return true;
    }

    private void aimAtTarget(LivingEntity target) {
        double eyeX = bot.getEyePosition().x;
        double eyeY = bot.getEyePosition().y;
        double eyeZ = bot.getEyePosition().z;

        double dx = target.getX() - eyeX;
        double dz = target.getZ() - eyeZ;
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        // A yaw of atan2(-dx, dz) is 0 for a target straight along +Z and -90 for one along +X.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

        // Raise the aim point to compensate for projectile drop over the flight time
        double arrowSpeed = 3.0;
        double gravity = 0.05;
        // At 30 blocks the flight time is 30 / 3 = 10, so the aim rises 0.5 * 0.05 * 100 = 2.5
        // blocks above the target's eye; a positive rise gives a negative pitch, which looks up.
        double flightTime = horizDist / arrowSpeed;
        double gravComp = 0.5 * gravity * flightTime * flightTime;
        double adjustedDy = (target.getEyeY() - eyeY) + gravComp;
        float pitch = (float) -Math.toDegrees(Math.atan2(adjustedDy, horizDist));
        pitch = Mth.clamp(pitch, -90f, 90f);

        bot.setYRot(yaw);
        bot.setXRot(pitch);
        // The head yaw is set too, so the head turns with the body.
        bot.yHeadRot = yaw;
    }

    /**
     * Compares yaw from feet positions, wrapped into [-180, 180); a yaw of 350 against a required
     * -5 wraps to -5, within 15.
     */
    private boolean isFacingTarget(LivingEntity target, float toleranceDeg) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        float requiredYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return Math.abs(Mth.wrapDegrees(bot.getYRot() - requiredYaw)) < toleranceDeg;
    }

    private void stopUsing() {
        // Resets the crossbow cooldown too, so after a reset the next charged shot can fire at
        // once.
        // Only the bow or crossbow is stopped, so a raised shield or a drink goes on.
        if (bot.getUseItem().is(Items.BOW) || bot.getUseItem().is(Items.CROSSBOW)) bot.stopUsingItem();
        isDrawing = false;
        drawTicks = 0;
        loadTicks = 0;
        crossbowCooldown = 0;
    }
}
