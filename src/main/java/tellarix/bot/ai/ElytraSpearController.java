package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Elytra + spear combo. Swaps an elytra into the chest slot, takes off, and works the
 * target with charged spear passes. The target can be airborne or grounded.
 *
 * The flight alternates two legs: RETREAT (climb away from the target with frequent
 * rocket boosts) and APPROACH (dive back at it, holding the spear charge only once
 * impact is near). One rocket boost is spent at the start of each charge window.
 * Climbs are guarded against flying into obstacles.
 *
 * After the run the bot glides down wearing the elytra and only restores the real
 * chestplate once it is on the ground.
 */
public final class ElytraSpearController {

    // ── Trigger / release ──
    private static final double TRIGGER_RANGE = 24.0;
    // Airborne targets are engaged from much further out.
    private static final double AIR_TRIGGER_RANGE = 60.0;
    private static final int MIN_ROCKETS = 2;

    // Rocket spacing: while RETREATING rockets are fired often to climb hard and gain
    // range; while APPROACHING they are spaced far apart so the dive stays controlled.
    private static final int APPROACH_ROCKET_INTERVAL = 60; // 3s between boosts on the way in
    private static final int RETREAT_ROCKET_INTERVAL = 12;  // climb hard on the way out

    // ── Timing ──
    private static final int EQUIP_SETTLE_TICKS = 3;
    // Upper bound on a whole flight; GLIDE_DOWN takes over if it is ever hit.
    private static final int FLY_MAX_TICKS = 1200;
    private static final int MAX_PHASE_TICKS = 60;
    private static final int COOLDOWN_TICKS = 60;

    // ── Single-pass spear attack ──
    // The spear is only charged in the final stretch of a dive: whenever the estimated
    // time to impact is within CHARGE_LEAD_TICKS, or the bot is within CLOSE_RANGE.
    // Before that, the bot runs out to RUN_UP_DIST with at least RUN_UP_ALT of ground
    // clearance, then turns back in.
    private static final int   CHARGE_LEAD_TICKS = 30;
    private static final double CLOSE_RANGE = 6.0;
    private static final double MIN_CLOSING_SPEED = 0.05;
    // Run-up: fly out this far horizontally — with at least this much ground
    // clearance — before swinging back.
    private static final double RUN_UP_DIST = 18.0;
    private static final double RUN_UP_ALT = 8.0;
    // Minimum ticks per leg before the mode may flip, so each leg commits to a real
    // range of motion instead of flip-flopping at the turn.
    private static final int MIN_MODE_TICKS = 8;
    // Backstop on the retreat leg: if the range/altitude exit never fires, swing back
    // after this many ticks anyway.
    private static final int RETREAT_MAX_TICKS = 70;
    // Within this distance the pass counts as a hit and the leg ends.
    private static final double PASS_REACH = 3.5;

    // ── Flight control ──
    // Nose-up pitch used while climbing.
    private static final float CLIMB_PITCH = -38f;
    // Max nose-down on the final dive.
    private static final float MAX_DIVE_PITCH = 35f;
    // Pull up whenever ground clearance drops below this.
    private static final double ALT_FLOOR = 5.0;
    // Per-tick steering caps — smooth arcs, never an instant snap.
    private static final float MAX_YAW_STEP = 13f;
    private static final float MAX_PITCH_STEP = 9f;

    // ── Post-flight recovery ──
    private static final int GLIDE_DOWN_MAX_TICKS = 400;
    // Gentle nose-down to lose altitude during GLIDE_DOWN — the elytra stays on until
    // the bot is on the ground.
    private static final float GLIDE_DOWN_PITCH = 20f;

    private enum Phase { IDLE, EQUIPPING, LAUNCHING, FLYING, GLIDE_DOWN }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldown = 0;
    /**
     * Starting far in the past lets the first boost of a flight fire at once: at phaseTick 1, 1 -
     * (-100) = 101 clears both rocket intervals.
     */
    private int lastRocketTick = -100;
    private boolean chargeBoostDone = false; // the once-per-charge-window boost is spent?

    // Per-pass flight state: the bot alternates RETREAT (climb up and away) and
    // APPROACH (dive onto the target).
    private enum FlyMode { RETREAT, APPROACH }
    private FlyMode flyMode = FlyMode.RETREAT;
    private int modeTick = 0;          // ticks since the last mode flip
    /**
     * This starts at the maximum value so the first distance of a pass always becomes the new
     * minimum.
     */
    private double minApproach = Double.MAX_VALUE; // closest the bot got this pass
    private boolean headingFrozen = false; // heading locked for the final stretch
    private float frozenYaw = 0f;
    private float frozenPitch = 0f;

    private int spearSlot = -1;
    private int chestSaveSlot = -1;
    private int elytraFromSlot = -1;
    private int prevSelected = 0;
    private boolean hadOriginalChestplate = false;

    private final ElytraObstacleGuard.CrashDetector crashGuard = new ElytraObstacleGuard.CrashDetector();
    private final ServerPlayer bot;
    private final MinecraftServer server;

    public ElytraSpearController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /**
     * Returns true while the combo is driving the bot this tick, and false when it declined to
     * start or has just handed control back.
     */
    public boolean tick(LivingEntity target, double dist) {
        // The cooldown counts down on every call, whatever the phase, but only IDLE reads it.
        if (cooldown > 0) cooldown--;

        return switch (phase) {
            case IDLE        -> tickIdle(target, dist);
            case EQUIPPING   -> tickEquipping();
            case LAUNCHING   -> tickLaunching();
            case FLYING      -> tickFlying(target);
            case GLIDE_DOWN  -> tickGlideDown();
        };
    }

    public void reset() {
        if (phase != Phase.IDLE) abort();
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    /** True if the bot has a spear, a usable elytra and enough rockets in its inventory. */
    public boolean hasGearForCombo() {
        // These are the same three checks tickIdle makes before starting, without the range,
        // ground and cooldown conditions.
        return findSpearAnywhere() >= 0
                && findElytraInInventory() >= 0
                && countItem(Items.FIREWORK_ROCKET) >= MIN_ROCKETS;
    }

    // ================================================================
    //  Phase 1 — IDLE
    // ================================================================

    private boolean tickIdle(LivingEntity target, double dist) {
        // This runs every idle tick, so a bot that landed still wearing the elytra gets its
        // chestplate back even outside the combo.
        ensureChestplateOnGround();

        if (target == null || !target.isAlive()) return false;
        if (cooldown > 0) return false;
        // The combo only starts from the ground and within range
        if (!bot.onGround()) return false;

        boolean targetAir = isTargetAirborne(target);
        if (targetAir) {
            if (dist > AIR_TRIGGER_RANGE) return false;
        } else {
            if (dist > TRIGGER_RANGE) return false;
        }

        if (countItem(Items.FIREWORK_ROCKET) < MIN_ROCKETS) return false;
        if (findSpearAnywhere() < 0) return false;

        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // The combo does not start when an elytra is already worn, because then there would be no
        // real chestplate to record and restore.
        if (chest.is(Items.ELYTRA)) return false;

        elytraFromSlot = findElytraInInventory();
        if (elytraFromSlot < 0) return false;

        // This is recorded before the swap. restoreChest only uses chestSaveSlot when this is
        // true.
        hadOriginalChestplate = !chest.isEmpty();
        prevSelected = bot.getInventory().selected;
        enterPhase(Phase.EQUIPPING);
        return true;
    }

    // ================================================================
    //  Phase 2 — EQUIPPING (swap the elytra straight into the chest slot)
    // ================================================================

    private boolean tickEquipping() {
        phaseTick++;
        if (phaseTick > MAX_PHASE_TICKS) { abort(); return false; }

        if (elytraFromSlot == -1) {
            enterPhase(Phase.LAUNCHING);
            return true;
        }

        if (phaseTick == 1) {
            ItemStack currentChest = bot.getItemBySlot(EquipmentSlot.CHEST);
            // The elytra is copied out and its inventory slot is cleared before equipping, so the
            // item is never in both places at once.
            ItemStack elytra = bot.getInventory().getItem(elytraFromSlot).copy();
            bot.getInventory().setItem(elytraFromSlot, ItemStack.EMPTY);
            bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            if (!currentChest.isEmpty()) {
                chestSaveSlot = findFreeHotbarSlot();
                // With no free hotbar slot, the worn chestplate goes into the slot the elytra was
                // just taken from, which is now empty.
                if (chestSaveSlot < 0) chestSaveSlot = elytraFromSlot;
                bot.getInventory().setItem(chestSaveSlot, currentChest.copy());
            } else {
                chestSaveSlot = -1;
            }
        }

        // The swap happens on tick 1. The chest slot is checked from tick EQUIP_SETTLE_TICKS
        // onward, once the equipment change has settled.
        if (phaseTick < EQUIP_SETTLE_TICKS) return true;

        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) { abort(); return false; }

        enterPhase(Phase.LAUNCHING);
        return true;
    }

    // ================================================================
    //  Phase 3 — LAUNCHING (jump until the glide opens, then take over)
    // ================================================================

    private boolean tickLaunching() {
        phaseTick++;
        // If the glide has not opened within 30 ticks of jumping, the bot aborts. That lands it in
        // GLIDE_DOWN or IDLE, depending on whether it is airborne.
        if (phaseTick > 30) { abort(); return false; }

        String name = bot.getName().getString();
        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);

        // The first jump leaves the ground. Further jumps while airborne are what open the elytra
        // glide.
        if (bot.onGround()) {
            BotCommands.jumpOnce(server, name);
            return true;
        }

        if (!bot.isFallFlying()) {
            BotCommands.jumpOnce(server, name);
            return true;
        }

        // The spear is pulled into the hotbar only once the glide is confirmed, so a launch that
        // fails never reshuffles the inventory.
        spearSlot = ensureSpearInHotbar();
        if (spearSlot < 0) { abort(); return false; }

        // Open each flight by climbing out to range before swinging back in.
        flyMode = FlyMode.RETREAT;
        modeTick = 0;
        minApproach = Double.MAX_VALUE;
        headingFrozen = false;
        chargeBoostDone = false;
        lastRocketTick = -100;
        enterPhase(Phase.FLYING);
        return true;
    }

    // ================================================================
    //  Phase 4 — FLYING (alternate retreat and charged dive passes)
    // ================================================================

    private boolean tickFlying(LivingEntity target) {
        phaseTick++;

        if (target == null || !target.isAlive()) { abort(); return false; }
        if (phaseTick > FLY_MAX_TICKS) { abort(); return false; }

        spearSlot = ensureSpearInHotbar();
        if (spearSlot < 0) { abort(); return false; }
        // Keep the spear in hand.
        bot.getInventory().selected = spearSlot;
        EquipmentSync.syncNow(bot);

        String name = bot.getName().getString();
        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);
        // Seed the heading once when the flight begins, so the first pass climbs AWAY
        // from the target.
        if (phaseTick == 1) {
            float yaw = yawAwayFrom(target);
            bot.setYRot(yaw);
            bot.yHeadRot = yaw;
            bot.setXRot(CLIMB_PITCH);
        }

        int rockets = countItem(Items.FIREWORK_ROCKET);
        double dist = bot.distanceTo(target);
        double speed = bot.getDeltaMovement().length();
        double clearance = groundClearance();

        // Keep the glide engaged; jump off again if the bot touched down.
        engageFallFlying();
        if (bot.onGround()) BotCommands.jumpOnce(server, name);
        boolean gliding = bot.isFallFlying() && !bot.onGround();

        // Decide this tick's heading: climb out when retreating, dive in when
        // approaching. Each leg lasts at least MIN_MODE_TICKS.
        modeTick++;
        // Low clearance overrides both legs. It blocks the RETREAT to APPROACH flip, and further
        // down it forces CLIMB_PITCH even mid-dive.
        boolean climbing = clearance < ALT_FLOOR; // too low to dive — must gain altitude
        float desiredYaw, desiredPitch;

        if (flyMode == FlyMode.RETREAT) {
            if (bot.isUsingItem()) bot.stopUsingItem();  // no charging while retreating
            chargeBoostDone = false;
            headingFrozen = false;
            desiredYaw = yawAwayFrom(target);
            desiredPitch = CLIMB_PITCH;

            // Frequent rockets on the way out to climb steeply and gain range.
            if (gliding && rockets > 0
                    && phaseTick - lastRocketTick >= RETREAT_ROCKET_INTERVAL) {
                fireRocket();
                lastRocketTick = phaseTick;
            }

            // Turn back in once there is enough horizontal range AND ground clearance,
            // or the retreat has lasted too long.
            double horiz = horizontalDist(target);
            // MIN_MODE_TICKS applies to both exits. The range-and-altitude exit needs both
            // conditions together. RETREAT_MAX_TICKS is the fallback if they never line up.
            boolean ready = modeTick >= MIN_MODE_TICKS
                    && ((horiz >= RUN_UP_DIST && clearance >= RUN_UP_ALT) || modeTick > RETREAT_MAX_TICKS);
            if (ready && !climbing) {
                flyMode = FlyMode.APPROACH;
                modeTick = 0;
                minApproach = Double.MAX_VALUE;
                headingFrozen = false;
            }
        } else {
            // APPROACH — dive at the target, charging only when impact is near.
            // Closing speed is the relative velocity projected onto the line to the
            // target; it gives an estimated time to impact.
            minApproach = Math.min(minApproach, dist);
            Vec3 rel = bot.getDeltaMovement().subtract(target.getDeltaMovement());
            Vec3 toT = target.position().subtract(bot.position());
            double len = toT.length();
            // Closing speed is in blocks per tick along the line to the target. It is zero when
            // the two positions nearly coincide, so there is no divide by a tiny length. Example:
            // if the bot moves at 0.8 toward the target and the target moves away at 0.2, closing
            // is 0.6.
            double closing = len > 1e-4 ? rel.dot(toT.scale(1.0 / len)) : 0;
            // At or below MIN_CLOSING_SPEED, or when moving apart, the ETA is treated as infinite,
            // so only CLOSE_RANGE can trigger a charge. Example: dist 12 at closing 0.6 gives 20
            // ticks, which is within CHARGE_LEAD_TICKS (30), so the bot charges.
            double etaTicks = closing > MIN_CLOSING_SPEED ? dist / closing : Double.MAX_VALUE;
            boolean chargeNow = etaTicks <= CHARGE_LEAD_TICKS || dist <= CLOSE_RANGE;

            // Within close range, lock the heading once and hold it through the hit;
            // otherwise track the target live.
            if (!headingFrozen && dist <= CLOSE_RANGE) {
                headingFrozen = true;
                frozenYaw = yawToward(target);
                frozenPitch = clampPitch(pitchToward(target), MAX_DIVE_PITCH);
            }
            if (headingFrozen) {
                desiredYaw = frozenYaw;
                desiredPitch = frozenPitch;
            } else {
                desiredYaw = yawToward(target);
                desiredPitch = clampPitch(pitchToward(target), MAX_DIVE_PITCH);
            }

            if (chargeNow) {
                // The boost is fired on the first tick of the window and the charge starts on the
                // next tick. The use is stopped first because fireRocket uses the rocket through
                // the main hand.
                if (!chargeBoostDone) {
                    // The one boost of the charge window: fire now, charge next tick.
                    if (bot.isUsingItem()) bot.stopUsingItem();
                    if (gliding && rockets > 0) {
                        fireRocket();
                        lastRocketTick = phaseTick;
                    }
                    chargeBoostDone = true;
                } else {
                    // Hold the spear in use and apply its charge damage.
                    if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
                    doSpearChargeDamage();
                }
            } else {
                if (bot.isUsingItem()) bot.stopUsingItem();
                // Leaving the window re-arms the boost, so each new entry into charge range spends
                // exactly one rocket.
                chargeBoostDone = false;     // the charge window is still ahead
                // Sparse rockets on the way in to keep speed without overshooting.
                if (gliding && rockets > 0
                        && phaseTick - lastRocketTick >= APPROACH_ROCKET_INTERVAL) {
                    fireRocket();
                    lastRocketTick = phaseTick;
                }
            }

            // The pass ends on contact, or once the bot got close and is moving away
            // again — then turn for the next climb.
            boolean passed = modeTick >= MIN_MODE_TICKS
                    && (dist <= PASS_REACH || (minApproach < 7.0 && dist > minApproach + 3.0));
            if (passed) {
                if (bot.isUsingItem()) bot.stopUsingItem();
                flyMode = FlyMode.RETREAT;
                modeTick = 0;
                headingFrozen = false;
            }
        }

        // Too low — pull the nose up regardless of the leg.
        if (climbing) {
            desiredPitch = CLIMB_PITCH;
        }
        // Let the obstacle guard deflect the heading away from geometry.
        float[] safe = ElytraObstacleGuard.avoid(bot, desiredYaw, desiredPitch);
        desiredYaw = safe[0];
        desiredPitch = safe[1];

        steer(desiredYaw, desiredPitch);

        // Crashed into something — break off the run.
        if (crashGuard.crashed(bot)) {
            VexLog.brief(TellaRix.LOGGER,
                    "[TellaRix] '{}' flew into something — breaking off the elytra run",
                    bot.getName().getString());
            abort();
            return false;
        }

        // Ammo gone and gliding slowly → recover.
        if (rockets == 0 && speed < 0.6) { abort(); return false; }

        return true;
    }

    /**
     * Steer the current heading toward the desired one with a per-tick cap — yaw
     * rotates at most MAX_YAW_STEP° and pitch at most MAX_PITCH_STEP° toward it,
     * so the flight path is a smooth arc instead of a lock-on snap.
     * Pitch is finally clamped to [-90°, 90°].
     */
    private void steer(float desiredYaw, float desiredPitch) {
        float curYaw = bot.getYRot();
        // degreesDifference gives the shortest signed turn, so a change from 170° to -170° is
        // +20°, not -340°.
        float yawDiff = Mth.degreesDifference(curYaw, desiredYaw);
        float yawStep = Mth.clamp(yawDiff, -MAX_YAW_STEP, MAX_YAW_STEP);
        float newYaw = Mth.wrapDegrees(curYaw + yawStep);

        float curPitch = bot.getXRot();
        // Pitch is not wrapped, so the difference is taken directly and the result is clamped to
        // the vanilla range [-90, 90].
        float pitchDiff = desiredPitch - curPitch;
        float pitchStep = Mth.clamp(pitchDiff, -MAX_PITCH_STEP, MAX_PITCH_STEP);
        float newPitch = Mth.clamp(curPitch + pitchStep, -90f, 90f);

        bot.setYRot(newYaw);
        bot.setXRot(newPitch);
        bot.yHeadRot = newYaw;
    }

    /** Yaw that points the bot's nose at the target. vanilla yaw: 0° = +Z, yaw = atan2(-dx, dz). */
    private float yawToward(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // When directly above or below the target, the horizontal direction is undefined, so the
        // current yaw is kept.
        if (dx * dx + dz * dz < 1e-4) return bot.getYRot();
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Yaw for the climb-out leg: point AWAY from the target so the bot gains range before swinging back. */
    private float yawAwayFrom(LivingEntity target) {
        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        if (dx * dx + dz * dz < 1e-4) return bot.getYRot();
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Pitch that points the bot's nose at the target's eye (negative = up). */
    private float pitchToward(LivingEntity target) {
        double dx = target.getX() - bot.getEyePosition().x;
        double dy = target.getEyeY() - bot.getEyePosition().y;
        double dz = target.getZ() - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The sign is flipped because vanilla pitch is negative when looking up.
        return (float) -Math.toDegrees(Math.atan2(dy, horiz));
    }

    /** Clamps pitch between straight up and maxDown degrees nose-down. */
    private static float clampPitch(float pitch, float maxDown) {
        return Mth.clamp(pitch, -90f, maxDown);
    }

    /** Blocks between the bot and the ground below it (scans down up to 24). */
    private double groundClearance() {
        ServerLevel level = bot.level();
        BlockPos base = bot.blockPosition();
        for (int i = 0; i < 24; i++) {
            BlockPos p = base.below(i);
            if (!level.getBlockState(p).isAir()) {
                // Clearance is measured from the bot's feet to the top face of the first non-air
                // block. Example: at feet Y 70.0 with solid ground at block Y 64, clearance is 70
                // - 65 = 5.
                return bot.getY() - (p.getY() + 1);
            }
        }
        // Nothing solid within 24 blocks below is reported as exactly 24. That is enough to pass
        // both ALT_FLOOR and RUN_UP_ALT.
        return 24;
    }

    /**
     * Applies the held spear's kinetic charge damage directly, using the use-tick
     * count of a full charge.
     */
    private void doSpearChargeDamage() {
        ItemStack spear = bot.getInventory().getItem(spearSlot);
        if (!spear.is(ItemTags.SPEARS)) return;
        KineticWeapon kw = spear.get(DataComponents.KINETIC_WEAPON);
        if (kw == null) return;
        int useDur = spear.getUseDuration(bot);
        // Example: with a use duration of 100 and delayTicks 10, remainingTicks = 100 - 11 = 89.
        // A negative result (delay longer than the use) is floored to 0.
        int remainingTicks = useDur - (kw.delayTicks() + 1); // remaining use ticks right after the charge delay
        if (remainingTicks < 0) remainingTicks = 0;
        kw.damageEntities(spear, remainingTicks, bot, EquipmentSlot.MAINHAND);
    }

    // ================================================================
    //  Abort / cleanup — airborne bots glide down wearing the elytra
    // ================================================================

    private void abort() {
        crashGuard.reset();
        // Stop using the spear.
        if (bot.isUsingItem()) bot.stopUsingItem();

        // An airborne abort only switches to GLIDE_DOWN. Restoring the selected slot and setting
        // the cooldown are left to forceGroundReset when it lands.
        if (!bot.onGround()) {
            // Still airborne: keep the elytra on and glide down first.
            enterPhase(Phase.GLIDE_DOWN);
            return;
        }

        // Already on the ground — restore the real chestplate immediately.
        restoreChest();
        bot.getInventory().selected = prevSelected;
        cooldown = COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    /**
     * Glide down while KEEPING the elytra in the chest slot. Only once the bot is on
     * the ground is the real chestplate put back.
     */
    private boolean tickGlideDown() {
        phaseTick++;
        if (bot.isUsingItem()) bot.stopUsingItem();

        // Safety net: never hang airborne forever.
        if (phaseTick > GLIDE_DOWN_MAX_TICKS) { forceGroundReset(); return false; }

        if (bot.onGround()) {
            // Touched down — swap the real chestplate back in and go idle.
            forceGroundReset();
            return false;
        }

        // Still airborne but not wearing an elytra: put one back on, parking the
        // worn chest item in the inventory.
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // This re-equips an elytra mid-air if the chest slot changed during the flight. The worn
        // item is parked only when a store slot exists.
        if (!chest.is(Items.ELYTRA)) {
            int elytraSlot = findElytraInInventory();
            if (elytraSlot >= 0) {
                ItemStack worn = chest.copy();
                ItemStack elytra = bot.getInventory().getItem(elytraSlot).copy();
                bot.getInventory().setItem(elytraSlot, ItemStack.EMPTY);
                bot.setItemSlot(EquipmentSlot.CHEST, elytra);
                if (!worn.isEmpty()) {
                    int store = findElytraStoreSlot();
                    if (store >= 0) bot.getInventory().setItem(store, worn);
                }
            }
        }
        // Keep the glide alive and lose altitude gently.
        engageFallFlying();
        // A fixed nose-down pitch each tick makes the descent steady. Yaw is left as it was.
        bot.setXRot(GLIDE_DOWN_PITCH);
        bot.yHeadRot = bot.getYRot();
        BotCommands.stopMoving(server, bot.getName().getString());
        bot.setSprinting(false);
        return true;
    }

    /** Stop any glide, swap the real chest back, go idle. */
    private void forceGroundReset() {
        if (bot.isUsingItem()) bot.stopUsingItem();
        if (bot.isFallFlying()) bot.stopFallFlying();
        // On the ground this swaps in the best-scored chestplate. When the glide timeout fires
        // while still airborne, restoreChest prefers the slot saved at equip time instead.
        if (bot.onGround()) ensureChestplateOnGround(); else restoreChest();
        bot.getInventory().selected = prevSelected;
        cooldown = COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }

    /** Starts the glide if the bot isn't already fall-flying. */
    private void engageFallFlying() {
        if (!bot.isFallFlying()) {
            ElytraFlight.beginGlide(bot);
        }
    }

    /** Horizontal (X/Z) distance to the target, ignoring altitude. */
    private double horizontalDist(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void fireRocket() {
        Inventory inv = bot.getInventory();
        int slot = -1;
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) { slot = i; break; }
        }
        if (slot < 0) {
            for (int i = 9; i < 36; i++) {
                if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) { slot = i; break; }
            }
            if (slot < 0) return;
            // A rocket found only in the main inventory is moved into the hotbar first, because
            // use goes through the selected hotbar slot.
            slot = InventoryUtils.moveToHotbarSafe(inv, slot);
        }
        // The selected slot is switched only for the use call and then restored, so the spear
        // stays the held item.
        int prev = inv.selected;
        inv.selected = slot;
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        inv.selected = prev;
    }

    /** Move the worn elytra back into the inventory and put the real chestplate on. */
    private void restoreChest() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // This does nothing unless an elytra is worn, so calling it twice is harmless.
        if (!chest.is(Items.ELYTRA)) return;

        ItemStack elytra = chest.copy();
        if (hadOriginalChestplate && chestSaveSlot >= 0) {
            ItemStack toWear = bot.getInventory().getItem(chestSaveSlot).copy();
            // chestSaveSlot may have been reused since the swap. An empty slot or an elytra there
            // falls through to the inventory search.
            if (!toWear.isEmpty() && !toWear.is(Items.ELYTRA)) {
                bot.setItemSlot(EquipmentSlot.CHEST, toWear);
                bot.getInventory().setItem(chestSaveSlot, elytra);
                return;
            }
        }
        // Fallback: best-scored real chestplate anywhere in inventory
        int plateSlot = findBestChestplateInInventory();
        if (plateSlot >= 0) {
            bot.setItemSlot(EquipmentSlot.CHEST, bot.getInventory().getItem(plateSlot).copy());
            bot.getInventory().setItem(plateSlot, elytra);
        } else {
            // No plate available — still take the elytra off the chest and park it.
            int elytraStore = findElytraStoreSlot();
            // With no store slot the elytra stays worn rather than being lost.
            if (elytraStore >= 0) {
                bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                bot.getInventory().setItem(elytraStore, elytra);
            }
        }
    }

    /** Safety net: if grounded in elytra, swap back to the best chestplate. */
    private void ensureChestplateOnGround() {
        if (!bot.onGround()) return;
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;
        // Also disengage gliding so the flag doesn't stay set after the swap.
        if (bot.isFallFlying()) bot.stopFallFlying();
        int plateSlot = findBestChestplateInInventory();
        ItemStack elytra = chest.copy();
        if (plateSlot >= 0) {
            bot.setItemSlot(EquipmentSlot.CHEST, bot.getInventory().getItem(plateSlot).copy());
            bot.getInventory().setItem(plateSlot, elytra);
        } else {
            int store = findElytraStoreSlot();
            if (store >= 0) {
                bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                bot.getInventory().setItem(store, elytra);
            }
        }
    }

    private int ensureSpearInHotbar() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(ItemTags.SPEARS)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(ItemTags.SPEARS)) {
                return InventoryUtils.moveToHotbarSafe(inv, i);
            }
        }
        return -1;
    }

    private int findSpearAnywhere() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(ItemTags.SPEARS)) return i;
        }
        return -1;
    }

    private int findBestChestplateInInventory() {
        Inventory inv = bot.getInventory();
        int best = -1;
        double bestScore = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (ArmorEvaluator.getSlot(s) == EquipmentSlot.CHEST) {
                double score = ArmorEvaluator.score(s);
                if (score > bestScore) { bestScore = score; best = i; }
            }
        }
        return best;
    }

    private int findElytraInInventory() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            // An elytra worn down to its maximum damage cannot glide, so it is skipped.
            if (s.is(Items.ELYTRA) && s.getDamageValue() < s.getMaxDamage()) return i;
        }
        return -1;
    }

    private int findFreeHotbarSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Slot to park an item in during inventory<->chest swaps: a free hotbar slot,
     * else the last unprotected hotbar slot (its item moved to a free slot), else a
     * free main-inventory slot.
     */
    private int findElytraStoreSlot() {
        int free = findFreeHotbarSlot();
        if (free >= 0) return free;
        Inventory inv = bot.getInventory();
        // The scan runs from slot 8 down, so the parked item takes the rightmost hotbar slot that
        // holds no protected item. That item moves to a free slot first; with none, nothing is
        // overwritten.
        for (int i = 8; i >= 0; i--) {
            if (!InventoryUtils.isProtected(inv.getItem(i))) {
                int spare = inv.getFreeSlot();
                if (spare < 0) break;
                inv.setItem(spare, inv.getItem(i));
                inv.setItem(i, ItemStack.EMPTY);
                return i;
            }
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).isEmpty()) return i;
        }
        return -1;
    }

    /** Is the target off the ground and fall-flying, riptiding, or well above the bot? */
    private boolean isTargetAirborne(LivingEntity target) {
        if (target == null || target.onGround()) return false;
        if (target.isFallFlying()) return true;
        if (target.isAutoSpinAttack()) return true; // trident riptide in progress
        // A target that is not fall-flying or riptiding counts as airborne only when it is more
        // than 4 blocks above the bot's feet.
        return target.getY() - bot.getY() > 4.0;
    }

    private int countItem(Item item) {
        int total = 0;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) total += s.getCount();
        }
        return total;
    }
}
