package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Rocketless elytra mace dive, for bots without fireworks (or with rocket-mace off): a wind
 * charge at the bot's feet launches it, the elytra opens at the top of the launch, the bot
 * glides onto the target and over it stops gliding to fall the last blocks and smash with the
 * mace. "elytra-wc-boost" throws a wind charge behind the bot when the glide gets slow.
 *
 * Gear upkeep keeps running during this flight (SwordPvpController does not suspend it), so every
 * glide tick puts the elytra back on if something swapped it off.
 *
 * {@link #takeOver} starts the flight from a launch someone else made (Wind Burst, pearl catch).
 */
public final class RocketlessElytraController {

    private static final double MIN_RANGE = 8.0;
    private static final double TRIGGER_RANGE = 35.0;
    // A glide cannot climb, so a target this far above the bot is out of reach.
    private static final double MAX_TARGET_ABOVE = 2.0;
    // Vertical speed below which the launch counts as at its top and the elytra opens.
    private static final double APEX_VY = 0.1;
    private static final int RISE_MAX_TICKS = 40;
    private static final int GLIDE_MAX_TICKS = 400;
    private static final double DROP_RADIUS = 2.0;
    private static final double DROP_LEAD_TICKS = 6.0;
    // Best-glide pitch; the bot only dives steeper when the target's angle below demands it.
    private static final float GLIDE_PITCH = 12f;
    // The glide aims this high over the target, so the drop at the end is a fall the mace counts.
    private static final double ARRIVE_HEIGHT = 3.0;
    private static final float MAX_DIVE_PITCH = 70f;
    // elytraWcBoost: boost below this horizontal speed while the target is still BOOST_MIN_DIST away.
    private static final double BOOST_SPEED = 0.6;
    private static final double BOOST_MIN_DIST = 8.0;
    private static final int BOOST_INTERVAL = 20;
    private static final int MAX_BOOSTS = 3;
    // Looking backwards and this far down, the boost charge bursts just behind the bot.
    private static final float BOOST_PITCH = 60f;
    private static final int COOLDOWN_TICKS = 80;
    private static final int RETRY_TICKS = 10;

    private enum Phase { IDLE, RISE, GLIDE, DROP, LAND }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private long readyAt = 0;
    private int boosts = 0;
    private int lastBoostTick = 0;
    private boolean chestToRestore = false;
    private Runnable onSmashLanded = () -> {};

    private final StunSlam stunSlam = new StunSlam();
    private final ElytraObstacleGuard.CrashDetector crashGuard = new ElytraObstacleGuard.CrashDetector();
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public RocketlessElytraController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /** Runs after each landed smash. */
    public void setOnSmashLanded(Runnable cb) {
        this.onSmashLanded = cb;
    }

    /**
     * Returns true while the dive drives the bot this tick; false once it is idle, refused or
     * aborted.
     */
    public boolean tick(LivingEntity target, double dist) {
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case RISE -> tickRise(target);
            case GLIDE -> tickGlide(target);
            case DROP -> tickDrop(target);
            case LAND -> tickLand();
        };
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    /**
     * Idle: only a pending chest swap is settled. LAND: one descent step is taken. Any other phase
     * aborts, which sends a bot that is still gliding into LAND rather than ending the flight.
     */
    public void reset() {
        if (phase == Phase.IDLE) settleChest();
        else if (phase == Phase.LAND) tickLand();
        else abort();
    }

    /** Starts the flight from a launch already under way: the elytra opens at its top. */
    void takeOver() {
        // A launch from elsewhere cannot restart a flight that is already running.
        if (phase != Phase.IDLE) return;
        boosts = 0;
        crashGuard.reset();
        enterPhase(Phase.RISE);
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        settleChest();
        if (target == null || !target.isAlive()) return false;
        // readyAt holds both the short retry delay and the cooldown after a flight. The launch
        // needs the bot on the ground.
        if (bot.level().getGameTime() < readyAt || !bot.onGround()) return false;
        if (dist < MIN_RANGE || dist > TRIGGER_RANGE) return false;
        if (target.getY() - bot.getY() > MAX_TARGET_ABOVE) return false;
        if (MaceController.find(bot, ItemEvaluator::isMace) < 0 || !ElytraFlight.hasElytra(bot)) return false;
        int wc = MaceController.hotbarSlot(bot, s -> s.is(Items.WIND_CHARGE));
        if (wc < 0 || !ElytraFlight.equip(bot)) return false;

        bot.setYRot(ElytraMaceController.yawTo(bot, target.getX(), target.getZ()));
        bot.yHeadRot = bot.getYRot();
        // A failed launch retries after RETRY_TICKS (10), not the full COOLDOWN_TICKS (80).
        if (!SwapEngine.sameTickJumpAndWc(server, bot, wc)) {
            ElytraMaceController.restoreChest(bot);
            readyAt = bot.level().getGameTime() + RETRY_TICKS;
            return false;
        }
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' wind-charge launch for a rocketless elytra dive on {}",
                botName, target.getName().getString());
        takeOver();
        return true;
    }

    private boolean tickRise(LivingEntity target) {
        phaseTick++;
        // RISE_MAX_TICKS is 40 ticks, two seconds, for the launch to reach its top.
        if (target == null || !target.isAlive() || phaseTick > RISE_MAX_TICKS) { abort(); return false; }
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        if (bot.onGround()) {
            // The launch may leave the ground a tick or two late; later on it has failed.
            if (phaseTick > 3) { abort(); return false; }
            return true;
        }
        // The launch left the bot looking down at its wind charge: the glide opens looking ahead.
        bot.setYRot(ElytraMaceController.yawTo(bot, target.getX(), target.getZ()));
        bot.setXRot(GLIDE_PITCH);
        bot.yHeadRot = bot.getYRot();
        if (bot.getDeltaMovement().y > APEX_VY) return true;
        // At the top: open the elytra; with none left, fall onto the target as it is.
        enterPhase(ElytraFlight.beginGlide(bot) ? Phase.GLIDE : Phase.DROP);
        return true;
    }

    private boolean tickGlide(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive() || phaseTick > GLIDE_MAX_TICKS) { abort(); return false; }
        // Glide is asserted again every tick; if it cannot be, the flight aborts.
        if (!ElytraFlight.beginGlide(bot)) { abort(); return false; }
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);

        double height = bot.getY() - target.getY();
        double horiz = MaceController.horizontalDist(bot, target);
        double hSpeed = Math.sqrt(bot.getDeltaMovement().horizontalDistanceSqr());
        // Dropped once the fall (the horizontal speed over DROP_LEAD_TICKS) would carry it onto the target.
        double lx = target.getX() - bot.getX() - bot.getDeltaMovement().x * DROP_LEAD_TICKS;
        double lz = target.getZ() - bot.getZ() - bot.getDeltaMovement().z * DROP_LEAD_TICKS;
        if (lx * lx + lz * lz <= DROP_RADIUS * DROP_RADIUS) {
            ElytraFlight.stopGlide(bot);
            // With diveBomb the chest armour goes back on before the fall. Otherwise it waits
            // until after the smash (chestToRestore).
            if (EffectiveSettings.of(botName).techniques().diveBomb) ElytraMaceController.restoreChest(bot);
            enterPhase(Phase.DROP);
            return true;
        }
        // At most MAX_BOOSTS boosts, BOOST_INTERVAL ticks apart, counted in glide ticks.
        if (EffectiveSettings.of(botName).techniques().elytraWcBoost && boosts < MAX_BOOSTS
                && phaseTick - lastBoostTick >= BOOST_INTERVAL
                && hSpeed < BOOST_SPEED && horiz > BOOST_MIN_DIST) {
            windBoost();
        }
        float yaw = ElytraMaceController.yawTo(bot, target.getX(), target.getZ());
        // Example: 13 blocks above, 10 away gives atan2(13 - 3, 10) = 45°. Below the arrival
        // height the angle is negative and clamps to GLIDE_PITCH.
        float pitch = Mth.clamp((float) Math.toDegrees(Math.atan2(height - ARRIVE_HEIGHT, horiz)),
                GLIDE_PITCH, MAX_DIVE_PITCH);
        ElytraMaceController.fly(bot, yaw, pitch);
        if (crashGuard.crashed(bot)) { abort(); return false; }
        return true;
    }

    /** A wind charge thrown backwards and down: its burst pushes the gliding bot forward. */
    private void windBoost() {
        int wc = MaceController.hotbarSlot(bot, s -> s.is(Items.WIND_CHARGE));
        if (wc < 0) return;
        float yaw = bot.getYRot();
        float pitch = bot.getXRot();
        // Faces backwards only for the throw. Heading and pitch are restored after it so the rest
        // of the tick keeps the flight's aim.
        bot.setYRot(Mth.wrapDegrees(yaw + 180f));
        if (SwapEngine.fireWindChargeSelf(bot, wc, BOOST_PITCH)) {
            boosts++;
            // Only a charge actually thrown counts toward MAX_BOOSTS.
            lastBoostTick = phaseTick;
        }
        bot.setYRot(yaw);
        bot.setXRot(pitch);
    }

    private boolean tickDrop(LivingEntity target) {
        if (target == null || !target.isAlive()) { abort(); return false; }
        TechniqueConfig tc = EffectiveSettings.of(botName).techniques();
        MaceController.Fall f = MaceController.fallToward(bot, server, target, stunSlam, tc.elytraStunSlam, 0f);
        if (f == MaceController.Fall.FALLING) return true;
        // Touching down without the smash aborts. Any other result counts as a landed smash.
        if (f == MaceController.Fall.LANDED) { abort(); return false; }
        onSmashLanded.run();
        // The chest swap waits until the bot stands on the ground; settleChest does it in idle
        // ticks.
        chestToRestore = true;
        finish();
        return true;
    }

    private boolean tickLand() {
        // Keeps driving the bot until glideDown reports it is down.
        if (!ElytraMaceController.glideDown(bot)) return true;
        finish();
        return false;
    }

    private void abort() {
        stunSlam.reset();
        // A bot still gliding in the air is brought down through LAND instead of having its glide
        // cut mid-air.
        if (!bot.onGround() && bot.isFallFlying()) {
            enterPhase(Phase.LAND);
            return;
        }
        ElytraFlight.stopGlide(bot);
        ElytraMaceController.restoreChest(bot);
        finish();
    }

    private void finish() {
        stunSlam.reset();
        crashGuard.reset();
        // The 80-tick cooldown follows both a smash and an abort.
        readyAt = bot.level().getGameTime() + COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    private void settleChest() {
        if (!chestToRestore || !bot.onGround()) return;
        chestToRestore = false;
        ElytraMaceController.restoreChest(bot);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }
}
