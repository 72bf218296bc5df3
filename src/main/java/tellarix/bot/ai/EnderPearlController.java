package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Handles ender pearl throws for both escape AND offense.
 *
 * ── Escape use ────────────────────────────────────────────────────────────
 *   tryThrow(threat) — standard escape pearl, full COOLDOWN_TICKS cooldown.
 *   Chain-through: if a pearl is on cooldown, the threat is still within
 *   CHAIN_THREAT_DIST and CHAIN_MIN_ELAPSED–CHAIN_MAX_ELAPSED ticks have
 *   passed, one more pearl is fired away from it.
 *
 * ── Offensive use ─────────────────────────────────────────────────────────
 *   tryThrowToward(target) — pearl toward the enemy for a close-range combo.
 *   Fires only when target.onGround(). When the bot is on the ground and the
 *   target is at least JUMP_BOOST_MIN_DIST away, the bot jumps first.
 *   Uses its own OFFENSIVE_COOLDOWN_TICKS cooldown.
 *   Speed lead: predicts the target's movement over the pearl travel time,
 *   falling back to a 2-block look lead when the target is stationary.
 *
 * tickPearlState() — called EVERY server tick.
 *   Resolves the pending jump-queue timer and fires the throw when
 *   velocity.y > 0.05 (bot has jumped) or JUMP_QUEUE_MAX_TICKS elapses.
 */
public final class EnderPearlController {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Pearl");

    /** Upward pitch for escape throws. */
    private static final float THROW_PITCH           = -22f;
    private static final int   COOLDOWN_TICKS         = 120;   // escape pearls
    private static final int OFFENSIVE_COOLDOWN_TICKS = 44;    // offensive pearls
    private static final int POST_LAND_WEB_BLOCK_TICKS = 20;      // after pearl lands: block webs to allow chasing
    /** Max ticks to watch for abnormal flight / landing before clearing. */
    private static final int PEARL_FLIGHT_MAX_TICKS    = 60;

    /**
     * Max ticks to wait for the queued jump before throwing anyway.
     */
    private static final int JUMP_QUEUE_MAX_TICKS     = 4;
    private static final double JUMP_BOOST_MIN_DIST   = 20.0;

    /** Chain window: seconds 1–4.5 of first-pearl cooldown (ticks 20–90 elapsed). */
    private static final int    CHAIN_MIN_ELAPSED     = 20;
    private static final int    CHAIN_MAX_ELAPSED     = 90;
    private static final double CHAIN_THREAT_DIST     = 9.0;

    /** Assumed ender pearl travel speed in blocks/tick. */
    private static final double PEARL_SPEED_BPT       = 1.5;
    /** Below this speed the target is treated as stationary. */
    private static final double LEAD_MIN_SPEED        = 0.08;
    /** Maximum position prediction offset in blocks. */
    private static final double LEAD_MAX_BLOCKS       = 6.0;

    private final ServerPlayer   bot;
    private final MinecraftServer server;
    private final String          botName;

    // ── Cooldown state ────────────────────────────────────────────────────
    private int     cooldownLeft          = 0;
    private int     offensiveCooldownLeft = 0;  // independent of escape cooldown
    private boolean chainUsed             = false;

    // ── Pending throw state ───────────────────────────────────────────────
    private int           pendingTicks   = 0;
    private LivingEntity  pendingEntity  = null;
    private boolean       pendingToward  = false; // true = offensive (toward), false = escape

    // ── Post-offensive-pearl state ────────────────────────────────────────
    // offensivePearlInFlight — true between firing an offensive pearl and it landing/teleporting.
    //   Suppresses webs while the pearl is in the air.
    // postLandWebBlock — countdown after landing; suppresses webs briefly.
    private boolean offensivePearlInFlight = false;
    private int     postLandWebBlock       = 0;

    // ── Pearl flight tracking ─────────────────────────────────────────────
    private int  flightTicks  = 0;
    private Vec3 prevBotPos   = null;

    public EnderPearlController(ServerPlayer bot, MinecraftServer server) {
        this.bot    = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean isThrowPending() { return pendingEntity != null; }

    // ─── Escape pearl ──────────────────────────────────────────────────────

    /**
     * Throw an escape pearl away from {@code threat}.
     * Full COOLDOWN_TICKS cooldown. One chained throw allowed per cooldown.
     */
    public boolean tryThrow(LivingEntity threat) {
        // Already have a throw in the queue
        if (pendingEntity != null) return false;

        // ── Cooldown check ────────────────────────────────────────────────
        if (cooldownLeft > 0) {
            // The escape cooldown only counts down on calls to tryThrow, not in tickPearlState, so
            // it runs slower if tryThrow is not called every tick.
            cooldownLeft--;

            // Elapsed ticks since the first pearl. With COOLDOWN_TICKS 120, the window opens at
            // cooldownLeft 100 and closes at cooldownLeft 30.
            boolean inChainWindow = !chainUsed
                    && (COOLDOWN_TICKS - cooldownLeft) >= CHAIN_MIN_ELAPSED
                    && (COOLDOWN_TICKS - cooldownLeft) <= CHAIN_MAX_ELAPSED;

            boolean chainValid = inChainWindow
                    && threat != null && threat.isAlive()
                    && bot.distanceTo(threat) <= CHAIN_THREAT_DIST;

            if (!chainValid) {
                // The chain flag resets only when the cooldown reaches zero on this path, so one
                // chained throw is allowed per full cooldown.
                if (cooldownLeft == 0) chainUsed = false;
                return false;
            }

            // A chained throw falls through and resets cooldownLeft to COOLDOWN_TICKS below,
            // starting a fresh 120-tick cooldown.
            chainUsed = true;
            VexLog.detail(LOGGER, "[Pearl] {} double-pearls — {} chased through the first",
                    botName, threat.getName().getString());
        }

        // ── Need a pearl ──────────────────────────────────────────────────
        if (findInInventory() < 0) return false;

        // The cooldown is set before the throw is attempted, so a throw that fails later still
        // costs the full cooldown.
        cooldownLeft = COOLDOWN_TICKS;

        if (bot.onGround()) {
            // Boost: jump first, fire when velocity.y > 0.05 or timer expires
            BotCommands.jumpOnce(server, botName);
            // The pending throw is resolved by tickPearlState, which fires when the bot is rising
            // or after JUMP_QUEUE_MAX_TICKS ticks.
            pendingEntity = threat;
            pendingToward = false;
            pendingTicks  = JUMP_QUEUE_MAX_TICKS;
            return true;
        }

        return fireEscape(threat);
    }

    // ─── Offensive pearl ───────────────────────────────────────────────────

    /**
     * Throw a pearl TOWARD {@code target} for a close-range combo.
     *
     * Conditions enforced here (all must be true):
     *   • offensive cooldown expired
     *   • target alive and target.onGround()
     *   • a pearl in the inventory
     * The bot jumps first when it is on the ground and the target is at
     * least JUMP_BOOST_MIN_DIST away.
     *
     * Predicts target movement (up to LEAD_MAX_BLOCKS) so the pearl lands
     * where the enemy will be, not where they were when you clicked.
     */
    public boolean tryThrowToward(LivingEntity target) {
        // Only one queued throw at a time; escape and offensive throws share the pending slot.
        if (pendingEntity != null) return false;   // already queuing

        // Cooldown check
        if (offensiveCooldownLeft > 0) {
            // Like the escape cooldown, this counts down only when tryThrowToward is called.
            offensiveCooldownLeft--;
            // No chain for offensive pearls — they have their own short cooldown
            return false;
        }

        if (target == null || !target.isAlive()) return false;
        if (!target.onGround())  return false;

        if (findInInventory() < 0) return false;

        // Cooldown is charged before the throw, even if aiming or using the pearl fails.
        offensiveCooldownLeft = OFFENSIVE_COOLDOWN_TICKS;

        // The jump is only used for long throws; closer targets are fired at immediately.
        if (bot.onGround() && bot.distanceTo(target) >= JUMP_BOOST_MIN_DIST) {
            BotCommands.jumpOnce(server, botName);
            pendingEntity = target;
            pendingToward = true;
            pendingTicks  = JUMP_QUEUE_MAX_TICKS;
            return true;
        }

        return fireOffensive(target);
    }

    // ─── Throw mechanics ───────────────────────────────────────────────────

    private boolean fireEscape(LivingEntity threat) {
        double dx  = bot.getX() - threat.getX();
        double dz  = bot.getZ() - threat.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Bot and threat share a column, so there is no away direction; +X is used as a fixed
        // fallback.
        if (len < 0.01) { dx = 1.0; dz = 0.0; }
        else             { dx /= len; dz /= len; }

        // Minecraft yaw: 0 faces +Z and 90 faces -X, hence atan2(-dx, dz).
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.setXRot(THROW_PITCH);
        bot.yHeadRot = yaw;

        // The throw still counts as fired for cooldown purposes even if this returns false.
        if (!useHeldPearl()) return false;

        VexLog.detail(LOGGER, "[Pearl] {} threw ender pearl away from {}",
                botName, threat.getName().getString());
        return true;
    }

    private boolean fireOffensive(LivingEntity target) {
        // ── Predict target position ───────────────────────────────────────
        double tx = target.getX();
        double tz = target.getZ();
        Vec3 vel  = target.getDeltaMovement();
        double horizV = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        double h0  = Math.sqrt((tx - bot.getX()) * (tx - bot.getX())
                             + (tz - bot.getZ()) * (tz - bot.getZ()));

        // The onGround checks here matter because a queued throw can reach this method several
        // ticks after tryThrowToward checked the target.
        if (horizV > LEAD_MIN_SPEED && target.onGround()) {
            // Moving target: lead by pearl travel time, capped at LEAD_MAX_BLOCKS
            double leadTicks = Math.min(h0 / PEARL_SPEED_BPT,
                                        LEAD_MAX_BLOCKS / Math.max(horizV, 0.01));
            // Lead time is the pearl travel time, capped so the offset is at most LEAD_MAX_BLOCKS.
            // Example: h0 30, speed 0.5 gives min(20, 12) = 12 ticks, so a 6-block lead.
            tx += vel.x * leadTicks;
            tz += vel.z * leadTicks;
        } else if (target.onGround()) {
            // Stationary / slow: aim 2 blocks in the direction they're facing
            Vec3 look = target.getLookAngle();
            double lh = Math.sqrt(look.x * look.x + look.z * look.z);
            // Skip the look lead when the target faces mostly up or down, where the horizontal
            // look vector is too short to give a direction.
            if (lh > 0.3) {
                tx += (look.x / lh) * 2.0;
                tz += (look.z / lh) * 2.0;
            }
        }

        double dx = tx - bot.getX();
        double dz = tz - bot.getZ();
        double h  = Math.sqrt(dx * dx + dz * dz);
        // The aim point is on the bot itself, so yaw would be undefined.
        if (h < 0.01) return false;

        float yaw       = (float) Math.toDegrees(Math.atan2(-dx, dz));

        // ── Vertical aim ──────────────────────────────────────────────────
        // Aim above the target's head, raising the aim point with distance.
        double headLead = 0.6 + (0.05 * h);
        // Example: at h 20, headLead is 1.6, so the aim point is 1.6 blocks above the top of the
        // target's bounding box.
        double aimY     = target.getY() + target.getBbHeight() + headLead;
        double dyAim    = aimY - bot.getEyeY();
        // Minecraft pitch is negative upward, so a higher aim point gives a more negative pitch.
        float  pitch    = (float) -Math.toDegrees(Math.atan2(dyAim, h));

        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;

        if (!useHeldPearl()) return false;

        // Track pearl flight + suppress webs while it's in the air
        offensivePearlInFlight = true;
        // Flight tracking restarts from the current bot position; tickPearlState compares against
        // it to spot the teleport.
        flightTicks = 0;
        prevBotPos  = bot.position();

        VexLog.detail(LOGGER, "[Pearl] {} pearled TOWARD {} (h={})",
                botName, target.getName().getString(), String.format("%.1f", h));
        return true;
    }

    private boolean useHeldPearl() {
        int pearlSlot = findInInventory();
        if (pearlSlot < 0) return false;
        pearlSlot = moveToHotbar(pearlSlot);
        // The selected slot must be the hotbar slot returned by moveToHotbar, because useItem is
        // called with the main hand.
        bot.getInventory().selected = pearlSlot;
        ItemStack stack = bot.getInventory().getItem(pearlSlot);
        // Checked again because the move to the hotbar may not have left a pearl in the returned
        // slot.
        if (!stack.is(Items.ENDER_PEARL)) return false;
        try {
            bot.gameMode.useItem(bot, bot.level(), stack, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) {
            LOGGER.warn("[Pearl] {} throw failed: {}", botName, e.getMessage());
            return false;
        }
    }

    // ─── Per-tick state resolver ───────────────────────────────────────────

    public void tickPearlState() {
        // ── Resolve pending jump-queue throw ────────────────────────────
        if (pendingEntity != null) {
            // Each call spends one tick of the jump wait, so a queued throw fires within
            // JUMP_QUEUE_MAX_TICKS calls.
            pendingTicks--;
            boolean rising = !bot.onGround() && bot.getDeltaMovement().y > 0.05;
            if (rising || pendingTicks <= 0) {
                LivingEntity e      = pendingEntity;
                boolean      toward = pendingToward;
                // Cleared before firing so a failed fire does not retry, and a dead or removed
                // entity drops the throw.
                pendingEntity       = null;
                if (e != null && e.isAlive()) {
                    if (toward) fireOffensive(e);
                    else        fireEscape(e);
                }
            }
        }

        // ── Post-land web block countdown ────────────────────────────────
        if (postLandWebBlock > 0) postLandWebBlock--;

        // ── Pearl landing detection ──────────────────────────────────────
        // Two landing signals:
        // a) Teleport: bot moved > 3 blocks in a single server tick
        // b) Timeout: after PEARL_FLIGHT_MAX_TICKS, assume landed
        if (!offensivePearlInFlight) return;

        flightTicks++;
        Vec3 now = bot.position();
        // A jump of more than 3 blocks in one tick is taken as the pearl teleport; normal movement
        // does not cover that distance.
        boolean teleported = prevBotPos != null && now.distanceTo(prevBotPos) > 3.0;

        if (teleported || flightTicks >= PEARL_FLIGHT_MAX_TICKS) {
            // Pearl landed (or we assume it did) — clear flight tracking,
            // start short post-land web block so we chase before surrounding
            offensivePearlInFlight = false;
            postLandWebBlock       = POST_LAND_WEB_BLOCK_TICKS;
        }

        // Updated every tick in flight so the teleport check compares consecutive positions only.
        prevBotPos = now;
    }

    /**
     * Returns true while an offensive pearl is in flight OR within the
     * short post-land window, so the bot can chase instead of placing webs.
     */
    public boolean suppressesWebs() {
        // Only offensive pearls set these flags; escape throws never suppress webs.
        return offensivePearlInFlight || postLandWebBlock > 0;
    }

    // ─── Inventory helpers ────────────────────────────────────────────────

    private int findInInventory() {
        Inventory inv = bot.getInventory();
        // The hotbar is searched first so a pearl already there needs no move.
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        for (int i = 9; i < 36; i++)
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        return -1;
    }

    private int moveToHotbar(int slot) {
        return InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }
}
