package tellarix.bot.ai;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Raises the offhand shield when an incoming hit is expected. A predict window
 * keeps the shield up for a few ticks after a threat is read.
 */
public final class ShieldController {

    private static final int PREDICT_LEAD_TICKS = 5;
    private static final int PREDICT_HOLD_TICKS = 10;
    /**
     * Target's attack charge must be at least this before a rising charge counts as an incoming
     * hit.
     */
    private static final float MIN_BLOCK_CHARGE = 0.50f;
    /**
     * Maximum continuous hold in ticks before a forced drop and REBLOCK_COOLDOWN ticks of
     * shield-down.
     */
    private static final int MAX_BLOCK_TICKS = 40;
    private static final int REBLOCK_COOLDOWN = 2;
    private static final double SHIELD_RANGE = 4.5;
    private static final double RUSH_RANGE = 3.8;

    // Rush detection: target is moving toward us fast enough over consecutive
    // ticks to raise the shield early.
    private static final double APPROACH_DOT = 0.8;     // velocity cos vs bot direction
    private static final double APPROACH_MIN_SPEED = 0.12; // horizontal blocks/tick
    private static final double APPROACH_RAISE_RANGE = 6.0; // beyond this, not worth raising yet
    private static final int APPROACH_SUSTAIN = 2;      // smooths single-tick jitter

    /**
     * Fixed id, so applying the slow twice replaces the modifier instead of stacking it.
     */
    private static final Identifier SPEED_ID =
            Identifier.withDefaultNamespace("tellarix_shield_slow");
    /**
     * ADD_MULTIPLIED_TOTAL with -0.7 leaves 30% of movement speed while blocking.
     */
    private static final double SPEED_REDUCTION = -0.7;

    private final ServerPlayer bot;
    private boolean isBlocking = false;
    private int blockTicks = 0;
    private int cooldown = 0;
    private float prevTargCharge = 0f;
    private int predictHoldTicks = 0;
    private int blockhitTicksLeft = 0;
    private int blockhitRequested = 0;
    private boolean blockhitPunishPending = false;
    private static final int BLOCKHIT_MIN_HOLD = 14;
    private int approachTicks = 0;
    private int baitTicksLeft = 0;
    /** Sacrifice mode: keep the shield up regardless of threat, with a longer
     *  maximum hold. */
    private boolean sacrifice = false;
    private static final int SACRIFICE_MAX_TICKS = 100;

    public ShieldController(ServerPlayer bot) {
        this.bot = bot;
    }

    public void tick(LivingEntity target, boolean shieldInOffhand) {
        if (!shieldInOffhand || target == null) {
            if (isBlocking) stopBlocking();
            return;
        }

        // A disabled shield cannot be used; let go so the speed penalty is removed.
        if (bot.getCooldowns().isOnCooldown(bot.getOffhandItem())) {
            if (isBlocking) stopBlocking();
            return;
        }

        // During the cooldown the shield stays down even under bait or sacrifice.
        if (cooldown > 0) {
            cooldown--;
            if (isBlocking) stopBlocking();
            return;
        }

        double dist = bot.distanceTo(target);
        float botCharge = bot.getAttackStrengthScale(0f);
        // Non-players have no charge meter, so they are treated as fully charged.
        float targCharge = target instanceof Player p ? p.getAttackStrengthScale(0f) : 1.0f;
        boolean wantBlock = shouldBlock(dist, botCharge, targCharge, target);

        // Bait: hold the shield up for a few ticks regardless of threat read.
        if (baitTicksLeft > 0) {
            baitTicksLeft--;
            wantBlock = true;
        }
        // Sacrifice: keep the shield up regardless.
        if (sacrifice) wantBlock = true;

        if (wantBlock) {
            if (!isBlocking) {
                startBlocking();
            } else if (!bot.isUsingItem()) {
                // Item use was interrupted; re-arm the shield.
                bot.startUsingItem(InteractionHand.OFF_HAND);
                applySpeedPenalty();
            }
        } else if (isBlocking) {
            stopBlocking();
        }

        if (isBlocking) {
            blockTicks++;
            // Sacrifice holds far longer.
            if (blockTicks >= (sacrifice ? SACRIFICE_MAX_TICKS : MAX_BLOCK_TICKS)) {
                stopBlocking();
                cooldown = REBLOCK_COOLDOWN;
            }
        }
    }

    /**
     * The blockhit request length and the last-seen target charge are left as they are.
     */
    public void reset() {
        if (isBlocking) stopBlocking();
        cooldown = 0;
        blockhitTicksLeft = 0;
        blockhitPunishPending = false;
        predictHoldTicks = 0;
        approachTicks = 0;
        baitTicksLeft = 0;
        sacrifice = false;
    }

    public boolean isBlocking() {
        return isBlocking;
    }

    public float getPrevTargetCharge() {
        return prevTargCharge;
    }

    public void requestBlockhit(int ticks) {
        this.blockhitTicksLeft = ticks;
        this.blockhitRequested = ticks;
    }

    /** Bait: hold the shield for {@code ticks} ticks. Ignored mid-cooldown. */
    public void requestBait(int ticks) {
        // Bait is ignored during the cooldown; a call in that time is lost, not queued.
        if (cooldown == 0) this.baitTicksLeft = ticks;
    }

    /** Sacrifice mode: true = stay shielded regardless of threat. */
    public void setSacrifice(boolean on) {
        this.sacrifice = on;
    }

    private boolean shouldBlock(double dist, float botCharge, float targCharge, LivingEntity target) {
        // Per-tick change of the target's attack charge.
        float chargeVel = targCharge - prevTargCharge;
        prevTargCharge = targCharge;

        // Approach read runs every tick, before any early return, so the
        // streak of consecutive approaching ticks is kept up to date.
        Vec3 tv = target.getDeltaMovement();
        double hs = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        double tx = bot.getX() - target.getX();
        double tz = bot.getZ() - target.getZ();
        double td = Math.sqrt(tx * tx + tz * tz);
        boolean closingFast = hs >= APPROACH_MIN_SPEED && td > 0.001
                && (tv.x * tx + tv.z * tz) / (hs * td) >= APPROACH_DOT;
        approachTicks = closingFast ? approachTicks + 1 : 0;

        // Blockhit window: hold the shield, dropping it early once a punish is
        // armed (their charge dropped close by) and our attack is charged.
        if (blockhitTicksLeft > 0) {
            // A charge drop of 0.4 or more in one tick within 3.5 blocks means they just swung.
            if (chargeVel <= -0.4f && dist <= 3.5) blockhitPunishPending = true;
            if (blockhitPunishPending && botCharge >= 0.95f) {
                blockhitTicksLeft = 0;
                blockhitPunishPending = false;
                return false;
            }
            // Minimum hold elapsed and our attack is charged: drop the shield.
            int held = blockhitRequested - blockhitTicksLeft;
            if (held >= BLOCKHIT_MIN_HOLD && botCharge >= 0.95f) {
                blockhitTicksLeft = 0;
                blockhitPunishPending = false;
                return false;
            }
            blockhitTicksLeft--;
            return true;
        }
        blockhitPunishPending = false;

        // With our own attack charged we prefer striking over blocking; this skips every threat
        // read below.
        if (botCharge >= 0.95f) return false;

        // Contesting a rush: raise the shield before they're on us, gated on a
        // sustained approach.
        if (dist <= APPROACH_RAISE_RANGE && approachTicks >= APPROACH_SUSTAIN) {
            predictHoldTicks = PREDICT_HOLD_TICKS;
            return true;
        }
        if (dist > SHIELD_RANGE) return false;

        if (predictHoldTicks > 0) { predictHoldTicks--; return true; }

        // direct signals: they're blocking, or their charge will be full soon.
        if (target.isBlocking()) return true;
        if (targCharge >= MIN_BLOCK_CHARGE && chargeVel > 0.001f) {
            // Ticks until their charge is full at the current rate; e.g. 0.8 rising 0.05/tick
            // gives 4, within the 5-tick lead.
            float remaining = (1.0f - targCharge) / chargeVel;
            if (remaining <= PREDICT_LEAD_TICKS) {
                predictHoldTicks = PREDICT_HOLD_TICKS;
                return true;
            }
        }
        // sprinting player at close range
        if (dist <= RUSH_RANGE && target instanceof Player p && p.isSprinting()) return true;

        // near-full charge at close range: incoming hit.
        return targCharge >= 0.85f;
    }

    private void startBlocking() {
        // Starts nothing if the bot is already using an item, so blocking never cuts off another
        // use; the next tick tries again.
        if (bot.isUsingItem()) return;
        isBlocking = true;
        blockTicks = 0;
        bot.startUsingItem(InteractionHand.OFF_HAND);
        applySpeedPenalty();
    }

    private void stopBlocking() {
        isBlocking = false;
        blockTicks = 0;
        // Only an offhand use is stopped, so a main-hand use in progress is left alone.
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND) {
            bot.stopUsingItem();
        }
        removeSpeedPenalty();
    }

    private void applySpeedPenalty() {
        AttributeInstance attr = bot.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        attr.removeModifier(SPEED_ID);
        attr.addOrUpdateTransientModifier(new AttributeModifier(
                SPEED_ID, SPEED_REDUCTION, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void removeSpeedPenalty() {
        AttributeInstance attr = bot.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) attr.removeModifier(SPEED_ID);
    }
}
