package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Pearl catch ("pearlcatch"): an ender pearl and a wind-charge launch stacked for a bigger mace
 * fall. The bot catches its own pearl in the air (the teleport is seen as a jump of more than
 * TELEPORT_DIST in one tick; a pearl that hits a wall counts the same), then smashes on the way
 * down.
 *
 * "pearlcatchtype": standard = pearl straight up, then the charge; higher = charge its own feet
 * first and throw at the peak of that launch; instant = both throws back to back on one tick
 * (from the hotbar); angle = the pearl aimed out over the target instead of straight up; smart =
 * standard right on top of a grounded target, angle far out (the descent then starts with a
 * spear dash), higher the rest of the time. With "elytraglide" and "pearl-catch-glide" on, a far
 * target after the catch gets a rocketless glide onto it before the smash.
 */
public final class PearlCatchController {

    // smart: a grounded target this close gets the standard catch.
    private static final double CLOSE_RANGE = 3.0;
    // Engage distance of the straight-up catches.
    private static final double RANGE = 8.0;
    // smart: beyond this the catch is angled.
    private static final double FAR_RANGE = 12.0;
    /**
     * Engage distance of the angle catch. smart only picks angle past FAR_RANGE, so smart's angle
     * runs from 12 to 20 blocks.
     */
    private static final double ANGLE_RANGE = 20.0;
    // angle: the pearl is aimed this far above the target.
    private static final double ANGLE_AIM_HEIGHT = 6.0;
    /**
     * A target more than this many blocks above the bot is not engaged.
     */
    private static final double MAX_TARGET_ABOVE = 4.0;
    // After the catch, a target this far away (horizontally) calls for the glide.
    private static final double GLIDE_MIN = 6.0;
    /**
     * Airborne with vertical speed at or below this counts as the apex. Falling speeds are
     * negative, so every tick past the peak counts too.
     */
    private static final double APEX_VY = 0.05;
    /**
     * Moving more than this in one tick is taken as the pearl's teleport.
     */
    private static final double TELEPORT_DIST = 3.0;
    // Longest wait on the ground for the pearl to come down.
    private static final int PEARL_WAIT_TICKS = 80;
    /**
     * Ticks LAUNCH keeps retrying the wind charge before the catch is dropped.
     */
    private static final int LAUNCH_TRIES = 5;
    /**
     * Wait after an opening throw could not be made.
     */
    private static final int RETRY_TICKS = 10;
    /**
     * Longest the AIR phase may run before the catch is dropped.
     */
    private static final int MAX_AIR_TICKS = 200;
    /**
     * Cooldown after every finish, smash or not.
     */
    private static final int COOLDOWN_TICKS = 100;
    /**
     * Pitch -90 looks straight up.
     */
    private static final float STRAIGHT_UP = -90f;

    private enum Phase { IDLE, LAUNCH, AIR, GLIDE }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private long readyAt = 0;
    private boolean pearlThrown = false;
    private boolean caught = false;
    private boolean dashDescent = false;
    private boolean dashed = false;
    private Vec3 lastPos = null;

    private final RocketlessElytraController glide;
    private final StunSlam stunSlam = new StunSlam();
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public PearlCatchController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
        this.glide = new RocketlessElytraController(bot, server);
    }

    /**
     * dist is only passed on to the glide. Returns true while the catch drives the bot this tick.
     */
    public boolean tick(LivingEntity target, double dist) {
        return switch (phase) {
            case IDLE -> tickIdle(target);
            case LAUNCH -> tickLaunch(target);
            case AIR -> tickAir(target, dist);
            case GLIDE -> tickGlide(target, dist);
        };
    }

    /**
     * Stays true while a glide is still landing after the catch has gone idle.
     */
    public boolean isExecuting() { return phase != Phase.IDLE || glide.isExecuting(); }

    public void reset() {
        // Idle, this only lets a glide that was broken off land and put the chestplate back.
        glide.reset();
        // Only a running catch is finished and starts the cooldown.
        if (phase != Phase.IDLE) finish();
    }

    private boolean tickIdle(LivingEntity target) {
        glide.reset();
        if (target == null || !target.isAlive()) return false;
        // Only from the ground, after the cooldown, and not while a glide is still landing.
        if (bot.level().getGameTime() < readyAt || !bot.onGround() || glide.isExecuting()) return false;
        EffectiveSettings effs = EffectiveSettings.of(botName);
        if (!effs.usePearlCatch()) return false;
        if (target.getY() - bot.getY() > MAX_TARGET_ABOVE) return false;
        if (MaceController.find(bot, ItemEvaluator::isMace) < 0
                || MaceController.find(bot, s -> s.is(Items.ENDER_PEARL)) < 0
                || MaceController.find(bot, s -> s.is(Items.WIND_CHARGE)) < 0) return false;

        double horiz = MaceController.horizontalDist(bot, target);
        TechniqueConfig.PearlCatchVariant v = effs.pearlCatchType();
        boolean smart = v == TechniqueConfig.PearlCatchVariant.SMART;
        if (smart) {
            // Example for smart: horiz 10 is neither close nor past 12, so the catch runs as
            // higher.
            if (horiz <= CLOSE_RANGE && target.onGround()) v = TechniqueConfig.PearlCatchVariant.STANDARD;
            else if (horiz > FAR_RANGE) v = TechniqueConfig.PearlCatchVariant.ANGLE;
            else v = TechniqueConfig.PearlCatchVariant.HIGHER;
        }
        // The range check comes after smart has picked a variant, so it uses the picked variant's
        // range.
        if (horiz > (v == TechniqueConfig.PearlCatchVariant.ANGLE ? ANGLE_RANGE : RANGE)) return false;

        // The opening throw: the pearl for standard, angle and instant; the launch for higher.
        boolean started = switch (v) {
            case HIGHER -> launch(target);
            case ANGLE -> throwPearl(target, true);
            default -> throwPearl(target, false);
        };
        if (!started) {
            readyAt = bot.level().getGameTime() + RETRY_TICKS;
            return false;
        }
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' pearl catch ({}) on {}",
                botName, v, target.getName().getString());
        // higher has not thrown its pearl yet; tickAir throws it at the apex of the launch.
        pearlThrown = v != TechniqueConfig.PearlCatchVariant.HIGHER;
        caught = false;
        // Only smart's angle dashes; a plain angle catch falls without one.
        dashDescent = smart && v == TechniqueConfig.PearlCatchVariant.ANGLE;
        dashed = false;
        // Seeds the teleport check, so the first AIR tick compares against the throw position.
        lastPos = bot.position();
        if (v == TechniqueConfig.PearlCatchVariant.INSTANT) {
            // Both throws on the same tick.
            enterPhase(launch(target) ? Phase.AIR : Phase.LAUNCH);
        } else {
            enterPhase(v == TechniqueConfig.PearlCatchVariant.HIGHER ? Phase.AIR : Phase.LAUNCH);
        }
        return true;
    }

    /** The wind-charge launch after the pearl, retried a few ticks if it will not fire. */
    private boolean tickLaunch(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive() || phaseTick > LAUNCH_TRIES) { finish(); return false; }
        if (launch(target)) enterPhase(Phase.AIR);
        return true;
    }

    private boolean tickAir(LivingEntity target, double dist) {
        phaseTick++;
        if (target == null || !target.isAlive() || phaseTick > MAX_AIR_TICKS) { finish(); return false; }
        Vec3 pos = bot.position();
        // lastPos moves every tick, so only a single-tick jump counts as the catch.
        if (lastPos != null && pos.distanceTo(lastPos) > TELEPORT_DIST) caught = true;
        lastPos = pos;

        // True on every descending tick, not only at the peak.
        boolean atApex = !bot.onGround() && bot.getDeltaMovement().y <= APEX_VY;
        // higher: the pearl goes up from the top of the launch.
        if (!pearlThrown && atApex) {
            pearlThrown = throwPearl(target, false);
            return true;
        }
        if (bot.onGround()) {
            // Landed before the catch: wait for the pearl to come down. A launch leaves the
            // ground a tick or two late.
            if (caught || phaseTick > PEARL_WAIT_TICKS || (!pearlThrown && phaseTick > 3)) {
                finish();
                return false;
            }
            MaceController.face(bot, target);
            BotCommands.stopMoving(server, botName);
            return true;
        }

        EffectiveSettings effs = EffectiveSettings.of(botName);
        TechniqueConfig tc = effs.techniques();
        double horiz = MaceController.horizontalDist(bot, target);
        // The glide takes over only after the catch, once past the apex, with the target over 6
        // blocks away horizontally.
        if (caught && atApex && horiz > GLIDE_MIN && effs.elytraGlide() && tc.pearlCatchGlide
                && ElytraFlight.hasElytra(bot)) {
            glide.takeOver();
            enterPhase(Phase.GLIDE);
            // Runs the first glide tick now, so this tick still drives the bot.
            return tickGlide(target, dist);
        }
        // smart's angle hands the descent to a spear dash.
        if (dashDescent && !dashed && atApex && horiz > effs.attackRange() + 1.0
                && MaceController.spearDash(bot, server)) {
            dashed = true;
            return true;
        }
        // Any result but FALLING ends the catch; only a smash reports this tick as driven.
        MaceController.Fall f = MaceController.fallToward(bot, server, target, stunSlam, tc.stunSlamEnabled(), 0f);
        if (f == MaceController.Fall.FALLING) return true;
        finish();
        return f == MaceController.Fall.SMASHED;
    }

    private boolean tickGlide(LivingEntity target, double dist) {
        boolean driving = glide.tick(target, dist);
        if (!glide.isExecuting()) finish();
        return driving;
    }

    /** Throws a pearl straight up, or for the angle catch out over the target. */
    private boolean throwPearl(LivingEntity target, boolean overTarget) {
        int slot = MaceController.hotbarSlot(bot, s -> s.is(Items.ENDER_PEARL));
        if (slot < 0) return false;
        bot.setYRot(ElytraMaceController.yawTo(bot, target.getX(), target.getZ()));
        if (overTarget) {
            // The 1e-3 floor keeps h above zero when the bot stands right over the target.
            double h = Math.max(MaceController.horizontalDist(bot, target), 1e-3);
            double dy = target.getY() + ANGLE_AIM_HEIGHT - bot.getEyeY();
            // Example: target 10 away at the bot's own height, eye 1.62 up: dy = 6 - 1.62 = 4.38,
            // pitch = -atan2(4.38, 10) ≈ -23.7°, upward.
            bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, h)));
        } else {
            bot.setXRot(STRAIGHT_UP);
        }
        bot.yHeadRot = bot.getYRot();
        return SwapEngine.throwPearl(bot, slot);
    }

    /** Jump and wind charge at the bot's feet on the same tick. */
    private boolean launch(LivingEntity target) {
        int wc = MaceController.hotbarSlot(bot, s -> s.is(Items.WIND_CHARGE));
        if (wc < 0) return false;
        bot.setYRot(ElytraMaceController.yawTo(bot, target.getX(), target.getZ()));
        bot.yHeadRot = bot.getYRot();
        return SwapEngine.sameTickJumpAndWc(server, bot, wc);
    }

    private void finish() {
        stunSlam.reset();
        readyAt = bot.level().getGameTime() + COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }
}
