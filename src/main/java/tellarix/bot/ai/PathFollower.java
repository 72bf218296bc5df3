package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;

/**
 * Entity following hybrid:
 *   1. LocalPlanner supplies a steering point around solid obstacles
 *   2. Simple direct movement toward the goal when the planner has none
 *   3. Opportunistic reactions to collisions / walls / cobwebs / ladders / holes / doors
 *
 * If the planner returns no steering point, the bot falls back to straight
 * steering + collision-based unstuck.
 */
public final class PathFollower {
    private static final float MAX_TURN_PER_TICK = 50.0f;
    private static final double DOOR_PROBE = 1.1;
    private static final double REACT_STUCK_DIST = 0.05;
    private static final int REACT_STUCK_TICKS = 6;
    private static final int REACT_ESCAPE_TICKS = 30;
    private static final int SIDE_PROBE_LEN = 4;
    private static final double REACT_KNOCKBACK_VEL = 0.6;
    private static final int SWIM_LOW_AIR = 80;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final LocalPlanner planner;

    private Vec3 lastPos = null;
    private int reactiveStuckTicks = 0;
    private int reactiveAvoidDir = 0;       // -1, 0, +1 sidestep for walls/cobwebs
    private int reactiveAvoidTicks = 0;
    private int reactiveJumpCd = 0;
    private int windChargeCd = 0;
    private int reactiveKnockTicks = 0;
    private boolean chasing = false;
    private boolean wasSwimming = false;
    private int buttonPressCd = 0;

    public PathFollower(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
        this.planner = new LocalPlanner(bot);
    }

    public void chase(Entity target) {
        reactiveChase(target.position(), null);
    }

    public void chase(Vec3 goalPos) {
        reactiveChase(goalPos, null);
    }

    /**
     * @param facePos optional position to keep looking at while moving;
     *                when non-null, yaw stays on this and movement uses forward/strafe input.
     */
    public void chase(Entity target, Vec3 facePos) {
        reactiveChase(target.position(), facePos);
    }

    public void chase(Vec3 goalPos, Vec3 facePos) {
        reactiveChase(goalPos, facePos);
    }

    private void reactiveChase(Vec3 goalPos, Vec3 facePos) {
        if (BotSettings.movementFrozen) {
            BotCommands.stopMoving(server, botName);
            return;
        }
        chasing = true;

        Level level = bot.level();
        Vec3 botPos = bot.position();
        boolean combat = facePos != null;

        double moved = lastPos != null ? botPos.distanceTo(lastPos) : 0.0;
        if (reactiveJumpCd > 0) reactiveJumpCd--;
        if (windChargeCd > 0) windChargeCd--;
        if (reactiveAvoidTicks > 0) reactiveAvoidTicks--;

        // Wind-charge / explosion knockback: don't fight the velocity, but bound it.
        Vec3 vel = bot.getDeltaMovement();
        double horizVel = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Knockback is passive for at most 5 consecutive ticks. After that the counter blocks this
        // branch, so a sustained high velocity (for example a fast current) cannot freeze steering
        // forever. The counter resets on the first slow tick only.
        if (horizVel > REACT_KNOCKBACK_VEL && reactiveKnockTicks < 5) {
            reactiveKnockTicks++;
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            // lastPos must still be updated on early returns. Otherwise the next tick would
            // measure the knockback travel as "moved" and mis-detect progress or being stuck.
            lastPos = botPos;
            return;
        }
        if (horizVel <= REACT_KNOCKBACK_VEL) reactiveKnockTicks = 0;

        // Swimming: direct pitch-and-thrust toward the goal, climbing to keep air.
        if (bot.isInWater() && !bot.onGround()) {
            swimChase(goalPos, facePos);
            wasSwimming = true;
            lastPos = botPos;
            return;
        }
        // Sprinting is turned on while swimming, so it is cleared once on leaving the water.
        // Otherwise the bot would keep sprinting on land.
        if (wasSwimming) { // just surfaced
            bot.setSprinting(false);
            wasSwimming = false;
        }

        // --- Steering direction ---
        // Prefer the local-planner steering point when it has one. Otherwise steer
        // straight toward the goal (reactive jumps/sidesteps below still handle
        // the actual collisions).
        Vec3 toward = planner.tick(goalPos, combat);

        double dx, dz;
        if (toward != null) {
            dx = toward.x - botPos.x;
            dz = toward.z - botPos.z;
        } else {
            dx = goalPos.x - botPos.x;
            dz = goalPos.z - botPos.z;
        }
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // Below 0.1 blocks the vector is left unnormalized, so the probes further down stay close
        // to the bot instead of amplifying a tiny, noisy direction.
        if (horizDist > 0.1) { dx /= horizDist; dz /= horizDist; }

        // --- Reactive collision avoidance (works with planner output) ---
        // Stuck: no progress for several ticks while pressing against something.
        boolean pressing = (moved < REACT_STUCK_DIST || bot.horizontalCollision) && bot.onGround();
        // The null check skips the first tick after construction or reset, because moved is forced
        // to 0 there and would otherwise count as stuck.
        if (lastPos != null && pressing) {
            reactiveStuckTicks++;
            // Sidestepping triggers only once the bot has been stuck for more than
            // REACT_STUCK_TICKS ticks and no sidestep is already running. This keeps a running
            // escape from being re-aimed every tick.
            if (reactiveStuckTicks > REACT_STUCK_TICKS && reactiveAvoidTicks <= 0) {
                // The planner's steering point is dropped so that it does not keep steering back
                // into the same obstacle after the escape.
                planner.invalidate();
                // Pick sidestep toward greater openness.
                int openL = sideOpenness(level, botPos, dx, dz, 1);
                int openR = sideOpenness(level, botPos, dx, dz, -1);
                reactiveAvoidDir = openL >= openR ? 1 : -1;
                reactiveAvoidTicks = REACT_ESCAPE_TICKS;
                if (reactiveJumpCd <= 0) { BotCommands.jumpOnce(server, botName); reactiveJumpCd = 10; }
                reactiveStuckTicks = 0;
            }
        } else {
            reactiveStuckTicks = 0;
        }
        lastPos = botPos;

        // The sidestep ends early as soon as the 0.6-block cell ahead is free at both foot and
        // head height and there is no collision. Otherwise it runs for up to REACT_ESCAPE_TICKS
        // ticks.
        if (reactiveAvoidTicks > 0) {
            boolean frontOpen = !isSolidAt(level, BlockPos.containing(botPos.x + dx * 0.6, botPos.y, botPos.z + dz * 0.6))
                             && !isSolidAt(level, BlockPos.containing(botPos.x + dx * 0.6, botPos.y + 1, botPos.z + dz * 0.6));
            if (!bot.horizontalCollision && frontOpen) {
                reactiveAvoidTicks = 0; // path cleared, resume normal steering
            } else {
                // The perpendicular is (-dz, dx) for +1 and (dz, -dx) for -1. Adding half the
                // forward vector gives a diagonal, so the bot keeps some progress toward the goal
                // while sliding along the obstacle. For heading (0, 1) and dir +1 the result is
                // (-1, 0.5) before normalizing.
                double px = reactiveAvoidDir > 0 ? -dz : dz;
                double pz = reactiveAvoidDir > 0 ?  dx : -dx;
                dx = dx * 0.5 + px;
                dz = dz * 0.5 + pz;
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 1e-6) { dx /= len; dz /= len; }
            }
        }

        // Wall / ledge immediate reaction (even when steering already "solves" it).
        BlockPos feetAhead = BlockPos.containing(botPos.x + dx * 0.5, botPos.y, botPos.z + dz * 0.5);
        BlockPos headAhead = feetAhead.above();
        BlockPos aboveHead  = feetAhead.above(2);
        boolean blockFeet = isSolidAt(level, feetAhead);
        boolean blockHead  = isSolidAt(level, headAhead);
        boolean canJumpUp = blockFeet && !blockHead && !isSolidAt(level, aboveHead);
        // Solid feet AND head = a wall; with Wind Charges handy we fling ourselves
        // up instead of pathing around.
        boolean isWall = blockFeet && blockHead;

        // Ladder / vine: can't jump, just move up. Attached if the block we're in
        // OR the one above the feet is climbable.
        BlockPos here = bot.blockPosition();
        boolean onLadder = isClimbableAt(level, here) || isClimbableAt(level, here.above());

        // Hole ahead: no floor in front within two blocks down.
        BlockPos groundFront = BlockPos.containing(botPos.x + dx * 1.2, botPos.y - 1, botPos.z + dz * 1.2);
        boolean holeAhead = !isSolidAt(level, groundFront) && !isSolidAt(level, groundFront.below());

        // Cobweb: movement/jumping don't carry us — the web eats our velocity. Sweep the
        // heading blocks and the cell beyond, then sidestep instead.
        double goalHoriz = Math.hypot(goalPos.x - botPos.x, goalPos.z - botPos.z);
        BlockPos feetFar = BlockPos.containing(botPos.x + dx * 1.4, botPos.y, botPos.z + dz * 1.4);
        // The web check is skipped within 1.6 blocks of the goal, so a target standing next to a
        // web does not trigger a detour away from it.
        boolean webAhead = goalHoriz > 1.6
            && (isWebAt(level, feetAhead) || isWebAt(level, headAhead)
                || isWebAt(level, feetFar) || isWebAt(level, feetFar.above()));

        maybeOpenDoorAhead(botPos, new Vec3(botPos.x + dx, botPos.y, botPos.z + dz));

        // The reactions are mutually exclusive and in priority order: web, step-up, ladder, hole,
        // wall. All of them require ground contact and an expired jump cooldown.
        if (bot.onGround() && reactiveJumpCd <= 0) {
            if (webAhead && reactiveAvoidTicks <= 0) {
                int openL = sideOpenness(level, botPos, dx, dz, 1);
                int openR = sideOpenness(level, botPos, dx, dz, -1);
                reactiveAvoidDir = openL >= openR ? 1 : -1;
                reactiveAvoidTicks = REACT_ESCAPE_TICKS;
                reactiveJumpCd = 10;
            } else if (canJumpUp) {
                BotCommands.jumpOnce(server, botName);
                reactiveJumpCd = 8;
            } else if (onLadder) {
                BotCommands.jumpOnce(server, botName);
                reactiveJumpCd = 5;
            } else if (holeAhead) {
                // Walk off the edge and hop the gap.
                BotCommands.jumpOnce(server, botName);
                reactiveJumpCd = 12;
            } else if (isWall && reactiveAvoidTicks <= 0) {
                // The wind charge is tried only against a full-height wall. It must report true
                // before the sidestep is skipped.
                if (tryWindChargeOverWall(feetAhead, goalPos.y - botPos.y)) {
                    reactiveJumpCd = 12; // launched over on the charge's velocity
                } else {
                    int openL = sideOpenness(level, botPos, dx, dz, 1);
                    int openR = sideOpenness(level, botPos, dx, dz, -1);
                    reactiveAvoidDir = openL >= openR ? 1 : -1;
                    reactiveAvoidTicks = REACT_ESCAPE_TICKS;
                    BotCommands.jumpOnce(server, botName);
                    reactiveJumpCd = 10;
                }
            }
        }

        // --- Movement ---
        if (onLadder) {
            faceMovement(dx, dz, facePos);
            BotCommands.setMovement(server, botName, 1.0f, 0.0f);
            bot.setSprinting(false);
        } else if (combat) {
            // Pursuit / strafing: yaw is eased toward facePos inside steerStrafe, so we
            // drive with forward/strafe input (always set, so lateral strafe actually works).
            Vec3 steer = new Vec3(botPos.x + dx, botPos.y, botPos.z + dz);
            steerStrafe(botPos, steer, facePos);
        } else {
            // Open direct pursuit: face the movement direction and walk forward.
            faceMovement(dx, dz, null);
            BotCommands.moveForward(server, botName);
        }
    }

    /**
     * Drive via forward and strafe input together toward a world-space steer point,
     * while the body is eased toward the look point.
     */
    private void steerStrafe(Vec3 botPos, Vec3 steer, Vec3 facePos) {
        // Ease yaw toward the facing dir (rate-limited instead of snapping) and
        // align the body with it.
        double fdx = facePos.x - botPos.x;
        double fdz = facePos.z - botPos.z;
        if (fdx * fdx + fdz * fdz > 1e-6) {
            // Minecraft yaw is 0 toward +Z and grows toward -X, hence atan2(-dx, dz) rather than
            // the usual atan2(dz, dx). For example, dx = -1 and dz = 0 gives 90 degrees.
            float faceYaw = (float) Math.toDegrees(Math.atan2(-fdx, fdz));
            bot.setYRot(BotMath.smoothYawToward(bot.getYRot(), faceYaw, MAX_TURN_PER_TICK));
        }
        bot.setYBodyRot(bot.getYRot());

        double tdx = steer.x - botPos.x;
        double tdz = steer.z - botPos.z;
        double tlen = Math.sqrt(tdx * tdx + tdz * tdz);
        if (tlen < 0.05) {
            BotCommands.stopMoving(server, botName);
            return;
        }
        tdx /= tlen; tdz /= tlen;

        double yawRad = Math.toRadians(bot.getYRot());
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        // Project the steer direction onto the bot's forward/strafe axes.
        float forward = (float) (-sin * tdx + cos * tdz);
        float strafe = (float) (cos * tdx + sin * tdz);
        BotCommands.setMovement(server, botName, forward, strafe);
    }

    /**
     * Swim straight at the goal: head yaw + pitch eased toward it, auto-jump to
     * stay up. While underwater and low on air, force pitch steeply up so the
     * bot heads for the surface wherever it is.
     */
    private void swimChase(Vec3 goalPos, Vec3 facePos) {
        Vec3 botPos = bot.position();
        boolean combat = facePos != null;
        // Air supply is checked only when the head is submerged. At the surface the bot can
        // breathe, so the forced climb would be wasted.
        boolean lowAir = bot.isUnderWater() && bot.getAirSupply() < SWIM_LOW_AIR;
        Vec3 aim = combat ? facePos : goalPos;

        double dx = aim.x - botPos.x;
        double dz = aim.z - botPos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);

        if (horiz > 1e-4) {
            float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float yaw = BotMath.smoothYawToward(bot.getYRot(), wantYaw, MAX_TURN_PER_TICK);
            bot.setYRot(yaw);
            bot.setYBodyRot(yaw);
            bot.setYHeadRot(yaw);
        }

        if (lowAir) {
            // A negative pitch looks up in Minecraft. At -70 degrees forward thrust is mostly
            // vertical.
            bot.setXRot(-70.0f); // bee-line up to breathe, regardless of where the surface is
        } else if (!combat) {
            // Dive/climb to the goal's depth (0 = level with target).
            double dyEye = goalPos.y - bot.getEyeY();
            // The pitch is negated because positive pitch looks down. A goal below eye level
            // (dyEye < 0) gives a positive, downward pitch. The clamp to ±85 degrees avoids a
            // straight-vertical view. Horizontal distance is floored at 1e-4 to avoid division by
            // zero.
            float want = (float) -Math.toDegrees(Math.atan2(dyEye, Math.max(horiz, 1e-4)));
            bot.setXRot(Math.max(-85.0f, Math.min(85.0f, want)));
        }

        bot.setSprinting(true);
        BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        // Swim up: air is critical, goal above us, or a wall to clear.
        double dyGoal = goalPos.y - botPos.y;
        // Holding jump makes the bot rise in water. It is held while air is low, while the goal is
        // more than 0.3 blocks above, or while the bot is pressed against a wall.
        bot.setJumping(lowAir || dyGoal > 0.3 || bot.horizontalCollision);
    }

    /** Ease yaw toward the movement direction (rate-limited) and make
     *  the body follow the head. */
    private void faceMovement(double dx, double dz, Vec3 facePos) {
        if (dx * dx + dz * dz > 1e-6) {
            float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float smoothed = BotMath.smoothYawToward(bot.getYRot(), wantYaw, MAX_TURN_PER_TICK);
            bot.setYRot(smoothed);
            // Keep the head with the body unless we're already aimed at a target.
            if (facePos == null) bot.setYHeadRot(smoothed);
        }
        // The body follows the head rather than the new yaw. When facePos is set, the head keeps
        // its aim and the body turns with it.
        bot.setYBodyRot(bot.getYHeadRot());
    }

    /**
     * Count how many consecutive steps in a diagonal sidestep direction are navigable
     * (free space with ground under them). Used to pick the side that still leads.
     */
    private int sideOpenness(Level level, Vec3 botPos, double dx, double dz, int sign) {
        double px = sign > 0 ? -dz : dz;
        double pz = sign > 0 ?  dx : -dx;
        // Uses the same diagonal as the sidestep in reactiveChase, so the openness count scores
        // the exact heading the bot will take. If the two formulas diverge, the chosen side no
        // longer matches the probed one.
        double hx = dx * 0.5 + px;
        double hz = dz * 0.5 + pz;
        double len = Math.sqrt(hx * hx + hz * hz);
        if (len > 1e-6) { hx /= len; hz /= len; }

        int open = 0;
        for (int d = 1; d <= SIDE_PROBE_LEN; d++) {
            BlockPos f = BlockPos.containing(botPos.x + hx * d, botPos.y, botPos.z + hz * d);
            if (isSolidAt(level, f) || isSolidAt(level, f.above())) break;
            // A step counts only if it has floor within two blocks down. A side that leads into a
            // drop scores lower, even when its air space is open.
            if (!isSolidAt(level, f.below()) && !isSolidAt(level, f.below().below())) break;
            open++;
        }
        return open;
    }

    private static boolean isWebAt(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.COBWEB);
    }

    /** True if the space at pos blocks movement (full or partial shape). */
    private static boolean isSolidAt(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Wall-height escape via a Wind Charge: select a hotbar charge, pitch the view
     * 80° down, jump, and use the charge so it launches the bot up.
     * Returns true if a charge was used.
     */
    private boolean tryWindChargeOverWall(BlockPos wallFeet, double goalDy) {
        if (windChargeCd > 0) return false;
        // The goal must be at least 2 blocks above the feet. Walls on the way to a goal at the
        // same level are handled by the sidestep instead.
        if (goalDy < 2.0) return false;           // only when the goal really is up there
        if (!bot.onGround()) return false;
        int wcSlot = findWindChargeHotbarSlot();
        if (wcSlot < 0) return false;
        int prev = bot.getInventory().getSelectedSlot();
        // The previous hotbar slot is restored after use, so the item in hand outside this call is
        // unchanged. The cooldown is set even if the held item turned out not to be a wind charge.
        bot.getInventory().selected = wcSlot;
        // Pitch 80 points the charge nearly straight down, so its burst pushes the bot upward.
        bot.setXRot(80.0f);                       // look near-straight down
        BotCommands.jumpOnce(server, botName);
        ItemStack wc = bot.getMainHandItem();
        if (wc.is(Items.WIND_CHARGE) && bot.level() instanceof ServerLevel sl) {
            wc.use(sl, bot, InteractionHand.MAIN_HAND);
        }
        bot.getInventory().selected = prev;
        windChargeCd = 40;
        return true;
    }

    private int findWindChargeHotbarSlot() {
        Inventory inv = bot.getInventory();
        // Only hotbar slots 0 to 8 are searched, because the charge must be selectable as the
        // main-hand item.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.WIND_CHARGE)) return i;
        }
        return -1;
    }

    private static boolean isClimbableAt(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(BlockTags.CLIMBABLE);
    }

    /**
     * This reports true from the first chase call until reset, regardless of whether the goal was
     * reached.
     */
    public boolean hasPath() { return chasing; }

    /**
     * This clears all tick state and planner state, so the next chase starts without a stale
     * lastPos. Otherwise the first tick would measure a large jump and misjudge whether the bot is
     * stuck.
     */
    public void reset() {
        chasing = false;
        lastPos = null;
        reactiveStuckTicks = 0;
        reactiveAvoidTicks = 0;
        reactiveAvoidDir = 0;
        reactiveJumpCd = 0;
        windChargeCd = 0;
        reactiveKnockTicks = 0;
        wasSwimming = false;
        planner.reset();
        BotCommands.stopMoving(server, botName);
    }

    /**
     * If a closed door lies at the bot or in the travel direction, open it.
     * Doors that can't be opened by hand fall back to pressing a nearby button.
     */
    private void maybeOpenDoorAhead(Vec3 botPos, Vec3 steer) {
        if (!BotSettings.openDoors) return;
        // The button cooldown counts down only while door opening is enabled and this method runs.
        if (buttonPressCd > 0) buttonPressCd--;
        Level level = bot.level();
        // The +0.1 offset puts the probe inside the block the feet stand in, even when the bot
        // sits fractionally below an integer height.
        int fy = (int) Math.floor(botPos.y + 0.1);
        // Door we're standing in.
        openDoorAt(level, BlockPos.containing(botPos.x, fy, botPos.z));
        // Door one probe-step ahead along the steering path.
        double dx = steer.x - botPos.x;
        double dz = steer.z - botPos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz > 0.01) {
            double ax = botPos.x + (dx / horiz) * DOOR_PROBE;
            double az = botPos.z + (dz / horiz) * DOOR_PROBE;
            openDoorAt(level, BlockPos.containing(ax, fy, az));
        }
    }

    private void openDoorAt(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof DoorBlock door)) return;
        if (!st.hasProperty(DoorBlock.OPEN) || st.getValue(DoorBlock.OPEN)) return;
        // Door state is read and written through the lower half. Both halves must be closed doors
        // before anything changes, so a mismatched pair is left alone.
        BlockPos lower = st.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        BlockState lowerSt = level.getBlockState(lower);
        if (!(lowerSt.getBlock() instanceof DoorBlock) || !lowerSt.hasProperty(DoorBlock.OPEN)
            || lowerSt.getValue(DoorBlock.OPEN)) return;

        // Doors that can't be hand-opened: try a nearby button instead.
        if (!door.type().canOpenByHand()) {
            pressButtonNear(level, lower);
            return;
        }

        level.setBlock(lower, lowerSt.setValue(DoorBlock.OPEN, true), 10);
        BlockState upperSt = level.getBlockState(lower.above());
        if (upperSt.getBlock() instanceof DoorBlock && upperSt.hasProperty(DoorBlock.OPEN)) {
            level.setBlock(lower.above(), upperSt.setValue(DoorBlock.OPEN, true), 10);
        }
        level.playSound(null, lower, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 1.0f);
        level.gameEvent(bot, GameEvent.BLOCK_OPEN, lower);
    }

    /**
     * Press the nearest button around a door that can't be hand-opened, unless a
     * button there is already powered. Uses the button like a right-click and swings.
     */
    private void pressButtonNear(Level level, BlockPos doorLower) {
        if (buttonPressCd > 0) return;
        BlockPos best = null;
        // Only buttons strictly closer than 5 blocks to the eye are eligible. If none qualify,
        // nothing is pressed.
        double bestSqr = 25.0; // 5-block reach
        Vec3 eye = bot.getEyePosition();
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos cand = doorLower.offset(dx, dy, dz);
                    BlockState cs = level.getBlockState(cand);
                    if (!cs.is(BlockTags.BUTTONS)) continue;
                    if (cs.hasProperty(BlockStateProperties.POWERED)
                        && cs.getValue(BlockStateProperties.POWERED)) return; // already lit
                    double sqr = eye.distanceToSqr(Vec3.atCenterOf(cand));
                    if (sqr < bestSqr) { bestSqr = sqr; best = cand; }
                }
        if (best == null) return;
        BlockState btn = level.getBlockState(best);
        btn.useWithoutItem(level, bot, new BlockHitResult(
            Vec3.atCenterOf(best), Direction.UP, best, false));
        bot.swing(InteractionHand.MAIN_HAND);
        buttonPressCd = 20; // cooldown so we never spam-toggle
    }
}
