package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Spear-mace combo ("spear-macing"): closes the gap sprinting in, with Lunge dashes on the
 * spear ("spear-dash": swap to the spear, attack, swap back; "dash-chain" keeps dashing in the
 * air instead of once per approach), then launches off a wind charge next to the target and
 * smashes with the mace on the way down.
 *
 * On the way down: "detap-spear-mace" jabs a totem holder with the spear to pop the totem before
 * the mace lands, "spear-double-pop" always lands the spear's falling hit first (its "offhand"
 * then parks the spear in the offhand until the run ends, so the mace is back in hand within the
 * jab's tick), and "spear-stun-slam" stun-slams a blocking target finishing with the spear. With
 * "backstab" on a blocking target is approached from behind.
 */
public final class SpearMaceController {

    // Furthest a run starts from; also the gap the combo claims it can close (SwordPvpController's
    // spear-mace opener window ends here).
    private static final double MAX_RANGE = 30.0;
    /**
     * A run never starts on a target standing more than this many blocks above the bot's feet.
     */
    private static final double MAX_TARGET_ABOVE = 4.0;
    // Horizontal distance to the goal at which the bot launches.
    private static final double LAUNCH_RANGE = 3.5;
    // Dashes are only worth it this far out.
    private static final double DASH_MIN_GAP = 6.0;
    /**
     * Approach ticks between two dashes. The start value of lastDashTick lets the first dash go
     * out on the approach's first tick: 1 - (-10) = 11 >= 10.
     */
    private static final int DASH_INTERVAL = 10;
    /**
     * Dash budget per approach with dash-chain on; without it the budget is one dash.
     */
    private static final int CHAIN_DASHES = 3;
    /**
     * Blocks behind a blocking target's facing, on the horizontal plane, where the backstab goal
     * is set.
     */
    private static final double BACKSTAB_OFFSET = 3.0;
    /**
     * An approach that has not launched after this many ticks ends with the full cooldown.
     */
    private static final int APPROACH_MAX_TICKS = 160;
    private static final int MAX_AIR_TICKS = 100;
    private static final int COOLDOWN_TICKS = 60;
    /**
     * Short cooldown after a failed launch, e.g. no wind charge in the hotbar.
     */
    private static final int RETRY_TICKS = 10;

    private enum Phase { IDLE, APPROACH, AIR }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private long readyAt = 0;
    private int dashesLeft = 0;
    /**
     * Kept a full interval in the past so the first dash is not held back.
     */
    private int lastDashTick = -DASH_INTERVAL;
    private boolean jabbed = false;
    // spear-double-pop.offhand: the slot the spear left for the offhand, or -1.
    private int parkedFrom = -1;

    private final StunSlam stunSlam = new StunSlam();
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public SpearMaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /**
     * Called up to twice a tick by SwordPvpController, so idle checks have no side effects and
     * the cooldown is a game time, not a counter.
     */
    public boolean tick(LivingEntity target, double dist) {
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case APPROACH -> tickApproach(target);
            case AIR -> tickAir(target);
        };
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        // Only a running run is finished, with no cooldown, so a reset never delays the next
        // start. finish also puts a parked spear back.
        if (phase != Phase.IDLE) finish(0);
    }

    /** True while a run goes on, or when one could start and cover this distance. */
    public boolean canCloseGap(double dist) {
        if (isExecuting()) return true;
        // Checks only range, cooldown and gear. tickIdle also needs the bot on the ground and the
        // target low enough, so true here does not promise a start.
        return dist <= MAX_RANGE && bot.level().getGameTime() >= readyAt && hasGear();
    }

    private boolean hasGear() {
        return EffectiveSettings.of(botName).techniques().spearMacing
                && MaceController.find(bot, MaceController::isLungeSpear) >= 0
                && MaceController.find(bot, ItemEvaluator::isMace) >= 0
                && MaceController.find(bot, s -> s.is(Items.WIND_CHARGE)) >= 0;
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        if (target == null || !target.isAlive()) return false;
        if (dist > MAX_RANGE || !bot.onGround()) return false;
        if (target.getY() - bot.getY() > MAX_TARGET_ABOVE) return false;
        if (bot.level().getGameTime() < readyAt || !hasGear()) return false;
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' opens a spear-mace run on {} ({} blocks)",
                botName, target.getName().getString(), String.format("%.1f", dist));
        // The dash budget and timer are set per run, not per phase.
        dashesLeft = EffectiveSettings.of(botName).techniques().dashChain ? CHAIN_DASHES : 1;
        lastDashTick = -DASH_INTERVAL;
        enterPhase(Phase.APPROACH);
        // Runs the first approach tick at once, so the opening tick is not spent idle.
        return tickApproach(target);
    }

    private boolean tickApproach(LivingEntity target) {
        phaseTick++;
        // phaseTick counts up before this check, so the limit includes the current tick.
        if (target == null || !target.isAlive() || phaseTick > APPROACH_MAX_TICKS) { finish(COOLDOWN_TICKS); return false; }
        EffectiveSettings effs = EffectiveSettings.of(botName);
        TechniqueConfig tc = effs.techniques();
        Vec3 goal = target.position();
        // "backstab" (kept in the techniques as groundBackstab): come down behind a blocker.
        if (tc.groundBackstab && target.isBlocking()) {
            Vec3 look = target.getLookAngle();
            // Goal moved against the target's look. Facing +x (look 1,0,0), the goal lands 3
            // blocks on the -x side.
            goal = goal.subtract(look.x * BACKSTAB_OFFSET, 0, look.z * BACKSTAB_OFFSET);
        }
        double gx = goal.x - bot.getX();
        double gz = goal.z - bot.getZ();
        // Horizontal gap only; height is left to the launch.
        double gap = Math.sqrt(gx * gx + gz * gz);

        // Launches only from the ground, since the jump and wind charge go out together.
        if (gap <= LAUNCH_RANGE && bot.onGround()) {
            int wc = MaceController.hotbarSlot(bot, s -> s.is(Items.WIND_CHARGE));
            MaceController.face(bot, target);
            // A missing hotbar wind charge or a failed jump ends the run with the retry cooldown,
            // not the full one.
            if (wc < 0 || !SwapEngine.sameTickJumpAndWc(server, bot, wc)) { finish(RETRY_TICKS); return false; }
            // The jab is allowed once per air phase.
            jabbed = false;
            enterPhase(Phase.AIR);
            return true;
        }

        bot.setYRot(ElytraMaceController.yawTo(bot, goal.x, goal.z));
        bot.setXRot(0f);
        bot.yHeadRot = bot.getYRot();
        BotCommands.setSprinting(server, botName, true);
        BotCommands.moveForward(server, botName);
        // Hops when a block stops the sprint.
        if (bot.onGround() && bot.horizontalCollision) BotCommands.jumpOnce(server, botName);
        // The tick after a dash the mace goes back in hand.
        if (phaseTick == lastDashTick + 1) MaceController.hold(bot, MaceController.maceSlot(bot));
        if (tc.spearDash && dashesLeft > 0 && gap > DASH_MIN_GAP
                && phaseTick - lastDashTick >= DASH_INTERVAL
                && (bot.onGround() || tc.dashChain)
                && MaceController.spearDash(bot, server)) {
            dashesLeft--;
            lastDashTick = phaseTick;
        }
        return true;
    }

    private boolean tickAir(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive() || phaseTick > MAX_AIR_TICKS) { finish(COOLDOWN_TICKS); return false; }
        // The launch may still touch ground for the first ticks; waiting here keeps fallToward
        // from treating it as a landing.
        if (bot.onGround() && phaseTick <= 3) return true;
        EffectiveSettings effs = EffectiveSettings.of(botName);
        TechniqueConfig tc = effs.techniques();
        // Falling means moving down with more than 1.5 blocks fallen, the smash threshold.
        boolean falling = !bot.onGround() && bot.getDeltaMovement().y < 0 && bot.fallDistance > 1.5;
        boolean inReach = bot.distanceTo(target) <= effs.attackRange();
        int spear = MaceController.hotbarSlot(bot, MaceController::isLungeSpear);

        if (falling && spear >= 0) {
            // Spear stun slam: axe the shield, the spear's falling hit finishes.
            if (tc.spearStunSlam && (inReach || stunSlam.isRunning())) {
                // The axe slot may be -1; the spear is the finishing weapon.
                StunSlam.Result r = stunSlam.tick(bot, target, MaceController.hotbarSlot(bot, s -> s.is(ItemTags.AXES)),
                        spear, tc.stunSlamVariant, true, effs);
                if (r == StunSlam.Result.SMASHED) { finish(COOLDOWN_TICKS); return true; }
                if (r == StunSlam.Result.HOLD) return true;
            }
            // Spear first: pops a totem (detap) or lands the spear's own falling hit (double pop).
            boolean jabFirst = tc.spearDoublePop || (tc.detapSpearMace && holdsTotem(target));
            // jabbed limits the spear hit to one per air phase; only in reach.
            if (jabFirst && !jabbed && inReach) {
                SwapEngine.syncedAttack(bot, spear, target);
                if (tc.spearDoublePop && tc.spearDoublePopOffhand) {
                    VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' parks the spear in the offhand, the mace in hand", botName);
                    OffhandManager.swapIntoOffhand(bot, spear);
                    // Recorded so finish swaps the spear back out of the offhand.
                    parkedFrom = spear;
                    MaceController.hold(bot, MaceController.maceSlot(bot));
                }
                jabbed = true;
                return true;
            }
        }
        MaceController.Fall f = MaceController.fallToward(bot, server, target, stunSlam,
                !tc.spearStunSlam && tc.stunSlamEnabled(), 0f);
        if (f == MaceController.Fall.FALLING) return true;
        finish(COOLDOWN_TICKS);
        // Any non-falling result ends the run; only a smash reports success.
        return f == MaceController.Fall.SMASHED;
    }

    private void finish(int cooldown) {
        stunSlam.reset();
        // The spear goes back before parkedFrom is cleared, on every exit.
        if (parkedFrom >= 0) OffhandManager.swapIntoOffhand(bot, parkedFrom);
        parkedFrom = -1;
        // A game-time deadline, so a second tick call in the same game tick does not shorten it.
        readyAt = bot.level().getGameTime() + cooldown;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }

    private static boolean holdsTotem(LivingEntity target) {
        // A totem in either hand counts.
        return target.getOffhandItem().is(Items.TOTEM_OF_UNDYING)
                || target.getMainHandItem().is(Items.TOTEM_OF_UNDYING);
    }
}
