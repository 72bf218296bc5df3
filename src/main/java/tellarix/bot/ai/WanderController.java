package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.LedgeGuard;

/**
 * Idle wandering. Picks a random standable point within a small radius of
 * spawn, walks to it, pauses briefly on arrival, and repeats. Also does
 * gentle head-drift while standing still.
 *
 * {@link #tick} returns true if it took the frame.
 */
public final class WanderController {
    /**
     * Wander targets are sampled from a square of side 2 * WANDER_RADIUS centred on the position
     * captured at construction, not on the bot's current position, so the bot stays leashed to
     * where it first stood.
     */
    private static final int    WANDER_RADIUS  = 10;       // blocks from spawn
    private static final double ARRIVE_DIST    = 1.5;
    /**
     * Passed to LedgeGuard as the drop tolerance; a step whose drop LedgeGuard judges dangerous
     * against this value cancels the walk.
     */
    private static final int    SAFE_DROP      = 4;
    private static final Random RNG            = new Random();

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final Vec3 spawnPos;

    private Vec3 wanderTarget = null;
    private int pauseTicksLeft = 0;
    private float idleYawTarget = 0f;
    private float lookPitch = 0f;        // 0 = level; final value handed to player.setXRot
    private float lookPitchTarget = 0f;
    private int driftReroll = 0;
    private int jumpCd = 0;

    public WanderController(ServerPlayer bot, MinecraftServer server) {
        this.bot     = bot;
        this.server  = server;
        this.botName = bot.getName().getString();
        // Captured once here, so every later pick stays near this point even after the bot has
        // wandered or been moved.
        this.spawnPos = bot.position();
    }

    /** @return true if this controller did work this frame. */
    public boolean tick() {
        // Toggle check — disabling wandering drops the current walk immediately.
        if (!EffectiveSettings.of(botName).wanderWhenIdle()) {
            // Both fields are cleared so that turning wandering back on starts with a fresh pick
            // instead of resuming an old target or pause.
            wanderTarget = null;
            pauseTicksLeft = 0;
            return false;
        }

        // The jump cooldown counts down even during pauses, so a jump is ready as soon as walking
        // resumes.
        if (jumpCd > 0) jumpCd--;

        if (pauseTicksLeft > 0) {
            pauseTicksLeft--;
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            idleLookDrift();
            return true;
        }

        if (wanderTarget != null) {
            double dx = wanderTarget.x - bot.getX();
            double dz = wanderTarget.z - bot.getZ();
            // Only horizontal distance is measured, so a target one block above or below still
            // counts as reached.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < ARRIVE_DIST) {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                wanderTarget = null;
                // nextInt(61) yields 0..60, so the pause lasts 40..100 ticks, which is 2 to 5
                // seconds at 20 ticks per second.
                pauseTicksLeft = 40 + RNG.nextInt(61); // 2-5s pause
                return true;
            }
            // Safety gate before walking
            if (LedgeGuard.wouldFallDangerously(bot, dx, dz, SAFE_DROP)) {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                wanderTarget = null;
                pauseTicksLeft = 20 + RNG.nextInt(20);
                return true;
            }

            // Forward unit vector in target direction
            double nlen = (dist > 1e-6) ? dist : 1.0;
            double fx = dx / nlen;
            double fz = dz / nlen;
            // Probe body (2 high) at advance distance. Require BOTH tiles to be
            // solid before deciding the way is blocked — a single solid tile at
            // foot is just a step.
            BlockPos feetAhead = BlockPos.containing(bot.getX() + fx * 0.6,bot.getY(),bot.getZ() + fz * 0.6);
            boolean blockFeet = solidAt(feetAhead);
            boolean blockHead = solidAt(feetAhead.above());

            if (blockFeet && (blockHead || solidAt(feetAhead.above(2)))) {
                // Real wall (or 2-high obstacle, or a step with no room above it): bail and force
                // a new pick.
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                wanderTarget = null;
                pauseTicksLeft = 10 + RNG.nextInt(20);
                return true;
            } else if (blockFeet && !solidAt(feetAhead.above(2))) {
                // Single-block step.
                if (bot.onGround() && jumpCd <= 0) {
                    BotCommands.jumpOnce(server, botName);
                    // Ten ticks between jumps stops repeated jump commands while the bot is still
                    // rising.
                    jumpCd = 10; // 0.5s
                }
            }

            // Body turns at a leisurely clip; head follows the body yaw.
            float bearing = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float yaw = BotMath.smoothYawToward(bot.getYRot(), bearing, 9f);
            advancePitchDrift(6.0);
            bot.setYRot(yaw);
            bot.yHeadRot = yaw;
            bot.setXRot(lookPitch);
            // Speed scales with distance and is clamped to 0.4..1.0; for example, 1.8 blocks left
            // gives 0.6, and 3 or more blocks gives 1.0.
            float fwd = (float) Math.max(0.4, Math.min(1.0, dist / 3.0));
            BotCommands.setMovement(server, botName, fwd, 0f);
            bot.setSprinting(false);
            return true;
        }

        // No target and not paused — pick a new one.
        wanderTarget = pickWanderTarget();
        if (wanderTarget == null) {
            // No viable pick — back off briefly before trying again.
            pauseTicksLeft = 20;
        }
        return true;
    }

    /**
     * idleYawTarget is left unchanged here, because driftReroll = 0 forces it to be re-rolled on
     * the next idle drift.
     */
    public void reset() {
        wanderTarget = null;
        pauseTicksLeft = 0;
        driftReroll = 0;
        jumpCd = 0;
        lookPitch = 0f;
        lookPitchTarget = 0f;
    }

    /** Slow random head-turn so the bot reads as alive while paused. */
    private void idleLookDrift() {
        if (driftReroll <= 0) {
            driftReroll = 30 + RNG.nextInt(40);
            // The yaw target lies within ±35 degrees of the current body yaw, and the pitch target
            // within ±8 degrees of level.
            idleYawTarget = bot.getYRot() + (float) ((RNG.nextDouble() * 2 - 1) * 35);
            lookPitchTarget = (float) ((RNG.nextDouble() * 2 - 1) * 8);
        }
        driftReroll--;
        float yaw = BotMath.smoothYawToward(bot.getYRot(), idleYawTarget, 3f);
        // Each tick the pitch closes 5% of the remaining gap, so the head eases toward the target
        // instead of snapping.
        lookPitch += (lookPitchTarget - lookPitch) * 0.05f;
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(lookPitch);
    }

    /** Pitch-only drift, used while walking — body steers, head just bobs. */
    private void advancePitchDrift(double band) {
        // This shares driftReroll and lookPitchTarget with idleLookDrift, so pitch changes
        // continue smoothly when switching between walking and pausing.
        if (driftReroll <= 0) {
            driftReroll = 30 + RNG.nextInt(40);
            lookPitchTarget = (float) ((RNG.nextDouble() * 2 - 1) * band);
        }
        driftReroll--;
        lookPitch += (lookPitchTarget - lookPitch) * 0.05f;
    }

    /** "Solid for navigation" — block has a non-empty collision shape. */
    private boolean solidAt(BlockPos pos) {
        ServerLevel level = bot.level();
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Picks a random XZ point within WANDER_RADIUS of spawn with a non-air
     * block to stand on and two air blocks of headroom above it.
     * Tries up to 20 random candidates before giving up.
     */
    private Vec3 pickWanderTarget() {
        ServerLevel level = bot.level();
        for (int attempt = 0; attempt < 20; attempt++) {
            double dx = (RNG.nextDouble() * 2 - 1) * WANDER_RADIUS;
            double dz = (RNG.nextDouble() * 2 - 1) * WANDER_RADIUS;
            int bx = (int) Math.floor(spawnPos.x + dx);
            int bz = (int) Math.floor(spawnPos.z + dz);
            // Search from 4 above to 8 below spawn Y for a valid standing spot
            int startY = (int) spawnPos.y;
            // The scan runs from the top down, so the highest qualifying block in the 13-block
            // column wins.
            for (int y = startY + 4; y >= startY - 8; y--) {
                BlockPos ground = new BlockPos(bx, y, bz);
                BlockPos feet = ground.above();
                // Only the ground block is tested for non-air; it is not checked for solidity or for
                // liquid, unlike solidAt.
                if (level.getBlockState(ground).isAir()) continue;
                if (!level.getBlockState(feet).isAir()) continue;
                if (!level.getBlockState(feet.above()).isAir()) continue;
                // Found it — return a point near the block center, on top of it.
                double ox = (RNG.nextDouble() - 0.5) * 0.7;
                double oz = (RNG.nextDouble() - 0.5) * 0.7;
                return new Vec3(bx + 0.5 + ox, y + 1.0, bz + 0.5 + oz);
            }
        }
        return null;
    }
}
