/*
 * Moves the bot toward a distant target by boat, as a state machine advanced once per tick() call.
 * tick() starts a sequence only when the target is far enough, near the bot's height, the bot
 * stands on ground or in water, it carries a boat item and enough water lies ahead. Each call then
 * runs one phase handler: PLACE uses the boat item, MOUNT rides the nearest empty boat, DRIVE
 * steers until close, stalled or at shore, BREAK hits the boat, and PICKUP walks onto the dropped
 * item. finish and abort clear the phase and set a cooldown that tick() counts down before another
 * sequence may start.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Travel toward a distant target via a disposable boat. When open water lies
 * toward the target, the bot places a boat, drives toward the target
 * (disembarking when it gets close, stops making progress, or the boat nears
 * shore), breaks the boat and picks the item back up.
 */
public final class BoatTravelController {

    /**
     * Targets closer than this are left to normal movement.
     */
    private static final double MIN_DIST         = 5.0;
    private static final double MAX_DY           = 2.5;
    /**
     * Out of the seven points sampled 2 to 8 blocks ahead, at least this many must show water.
     */
    private static final int    MIN_WATER_SAMPLES = 5;
    private static final double ARRIVE_DIST      = 4.0;
    /**
     * DRIVE ticks without the distance shrinking by more than 0.25 blocks before the bot gives up
     * and disembarks.
     */
    private static final int    DRIVE_STUCK_TICKS = 80;
    private static final int    MOUNT_TIMEOUT    = 20;
    /**
     * Also bounds the BREAK phase: after this many BREAK ticks the boat is abandoned and PICKUP is
     * skipped.
     */
    private static final int    PICKUP_TIMEOUT   = 40;
    /**
     * A failed sequence waits longer than a completed one before a new attempt.
     */
    private static final int    ABORT_COOLDOWN   = 200;
    private static final int    DONE_COOLDOWN    = 60;

    private enum Phase { PLACE, MOUNT, DRIVE, BREAK, PICKUP }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /**
     * Null means idle; tick() reports ownership of movement as phase != null.
     */
    private Phase phase = null;
    private AbstractBoat boat = null;
    private int phaseTicks = 0;
    private int cooldown = 0;
    /**
     * Closest distance reached during DRIVE, with noProgress counting ticks since it last
     * improved; both are reset on mounting.
     */
    private double bestDist = Double.POSITIVE_INFINITY;
    private int noProgress = 0;

    public BoatTravelController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /** True while a travel sequence is in progress. */
    public boolean isActive() { return phase != null; }

    /** Abort any in-progress sequence and release the bot. */
    public void reset() {
        // Only an active sequence issues a stop command or destroys a boat, so resetting an idle
        // controller has no side effects.
        if (phase != null) {
            BotCommands.stopMoving(server, botName);
            // Dismounting before scuttling means the bot is not left in the boat as it breaks.
            if (bot.getVehicle() instanceof AbstractBoat b) { bot.stopRiding(); scuttle(b); }
            else if (boat != null && boat.isAlive()) scuttle(boat);
        }
        phase = null; boat = null; phaseTicks = 0; bestDist = Double.POSITIVE_INFINITY; noProgress = 0;
    }

    /**
     * Per-tick entry point. Returns true while the travel sequence owns
     * movement.
     */
    public boolean tick(LivingEntity target, double dist) {
        // Counts down on every call, so the cooldown set by finish or abort expires while the
        // controller is idle.
        if (cooldown > 0) cooldown--;
        // A lost target ends the sequence through reset, which sets no cooldown.
        if (target == null || !target.isAlive()) { reset(); return false; }

        if (phase == null) {
            if (cooldown > 0 || dist < MIN_DIST) return false;
            if (Math.abs(target.getY() - bot.getY()) > MAX_DY) return false;
            if (!bot.onGround() && !bot.isInWater()) return false;
            if (findBoatItemSlot() < 0) return false;
            if (!openWaterToward(target)) return false;
            phase = Phase.PLACE; phaseTicks = 0;
        }

        // Incremented before the handler, so the first tick of a phase sees phaseTicks == 1.
        phaseTicks++;
        switch (phase) {
            case PLACE  -> tickPlace(target);
            case MOUNT  -> tickMount();
            case DRIVE  -> tickDrive(target);
            case BREAK  -> tickBreak();
            case PICKUP -> tickPickup();
        }
        return phase != null;   // phase == null once the sequence finished or aborted
    }

    // ── Phase: PLACE ─────────────────────────────────────────────────────────

    private void tickPlace(LivingEntity target) {
        // The bot stands still while placing so the boat lands where it faces.
        BotCommands.stopMoving(server, botName);
        int slot = findBoatItemSlot();
        if (slot < 0) { abort(); return; }
        faceToward(target.position(), 30f);

        net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
        // Slot 40 is the offhand value returned by findBoatItemSlot.
        if (slot == 40) {
            hand = net.minecraft.world.InteractionHand.OFF_HAND;
        } else {
            net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
            // The returned hotbar index becomes the selected slot, so getMainHandItem below sees
            // the boat.
            inv.selected = InventoryUtils.moveToHotbarSafe(inv, slot);
        }
        net.minecraft.world.item.ItemStack held = hand == net.minecraft.world.InteractionHand.OFF_HAND
                ? bot.getOffhandItem() : bot.getMainHandItem();
        // MOUNT is entered even if no boat was used; a failed placement then ends as a MOUNT
        // timeout abort.
        if (held.getItem() instanceof net.minecraft.world.item.BoatItem) {
            bot.swing(hand);
            bot.gameMode.useItem(bot, bot.level(), held, hand);
        }
        phase = Phase.MOUNT; phaseTicks = 0;
    }

    // ── Phase: MOUNT ─────────────────────────────────────────────────────────

    private void tickMount() {
        // Only boats within 4 blocks that have no passengers are candidates.
        AbstractBoat b = nearestEmptyBoat(4.0);
        if (b != null && bot.startRiding(b, true, true)) {
            boat = b; phase = Phase.DRIVE; phaseTicks = 0;
            bestDist = Double.POSITIVE_INFINITY; noProgress = 0;
            return;
        }
        // With no boat to ride after more than MOUNT_TIMEOUT ticks, the sequence aborts.
        if (phaseTicks > MOUNT_TIMEOUT) abort();
    }

    // ── Phase: DRIVE ─────────────────────────────────────────────────────────

    private void tickDrive(LivingEntity target) {
        // The bot is no longer in a boat: break the tracked boat if it still exists, otherwise end
        // the sequence with the abort cooldown.
        if (!(bot.getVehicle() instanceof AbstractBoat b)) {
            phase = (boat != null && boat.isAlive()) ? Phase.BREAK : null;
            if (phase == null) cooldown = ABORT_COOLDOWN;
            phaseTicks = 0; return;
        }
        boat = b;

        double dist = bot.distanceTo(target);
        // Progress must beat the best distance by 0.25; with bestDist 20, a distance of 19.8 still
        // counts as a tick without progress.
        if (dist < bestDist - 0.25) { bestDist = dist; noProgress = 0; }
        else if (++noProgress > DRIVE_STUCK_TICKS) { disembark(); return; }

        if (dist <= ARRIVE_DIST || shoreAhead(b, target)) { disembark(); return; }

        double dx = target.getX() - b.getX();
        double dz = target.getZ() - b.getZ();
        // Same yaw convention as faceToward: a target straight along +X (dx 1, dz 0) gives -90
        // degrees.
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float diff = Mth.wrapDegrees(desiredYaw - b.getYRot());
        // A 5-degree dead zone avoids steering jitter; outside it the sign of the yaw error picks
        // the strafe direction.
        float strafe = diff < -5f ? 1f : (diff > 5f ? -1f : 0f);
        BotCommands.setMovement(server, botName, 1f, strafe);
        faceToward(target.position(), 10f);
    }

    // ── Phase: BREAK ─────────────────────────────────────────────────────────

    private void tickBreak() {
        BotCommands.stopMoving(server, botName);
        // Once the boat is destroyed, recovery of the dropped item begins.
        if (boat == null || !boat.isAlive()) { phase = Phase.PICKUP; phaseTicks = 0; return; }
        faceToward(boat.position(), 25f);
        // Hit harder with an axe, less with a sword, least bare-handed.
        float dmg = 15f;
        int tool = findBoatBreakTool();
        if (tool >= 0) {
            net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
            inv.selected = InventoryUtils.moveToHotbarSafe(inv, tool);
            // An axe hits for 45 and a sword for 25; without a tool the damage stays 15.
            dmg = WeaponSelector.getType(inv.getItem(inv.selected)) == WeaponSelector.WeaponType.AXE ? 45f : 25f;
        }
        // One swing every fourth tick (phaseTicks 4, 8, 12, ...).
        if (phaseTicks % 4 == 0) {
            bot.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            boat.hurtServer(bot.level(),
                    bot.level().damageSources().playerAttack(bot), dmg);
        }
        // Setting boat to null first keeps finish from leaving a reference to a boat that may
        // still exist.
        if (phaseTicks > PICKUP_TIMEOUT) { boat = null; finish(); }   // timed out — skip recovery
    }

    /** Inventory slot of the best boat-breaking tool (prefers axe, then sword), or -1 for fists. */
    private int findBoatBreakTool() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        int sword = -1;
        for (int i = 0; i < 36; i++) {
            WeaponSelector.WeaponType t = WeaponSelector.getType(inv.getItem(i));
            // The first axe wins at once; only the first sword is remembered as a fallback.
            if (t == WeaponSelector.WeaponType.AXE) return i;
            if (t == WeaponSelector.WeaponType.SWORD && sword < 0) sword = i;
        }
        return sword;
    }

    // ── Phase: PICKUP ────────────────────────────────────────────────────────

    private void tickPickup() {
        ItemEntity drop = nearestBoatDrop(6.0);
        // PICKUP ends when no boat item lies within 6 blocks or the timeout passes.
        if (drop == null || phaseTicks > PICKUP_TIMEOUT) { finish(); return; }
        Vec3 dpos = drop.position();
        // The bot walks until within 1.1 blocks of the item, then stands still.
        if (bot.position().distanceTo(dpos) > 1.1) {
            faceToward(dpos, 20f);
            BotCommands.setMovement(server, botName, 1f, 0f);
        } else {
            BotCommands.stopMoving(server, botName);   // item auto-collects on overlap
        }
    }

    // ── Transitions ──────────────────────────────────────────────────────────

    private void disembark() {
        // The boat actually ridden takes precedence over the tracked one.
        AbstractBoat b = (bot.getVehicle() instanceof AbstractBoat vb) ? vb : boat;
        BotCommands.stopMoving(server, botName);
        bot.stopRiding();
        boat = b;
        phase = Phase.BREAK; phaseTicks = 0;
    }

    /**
     * Successful completion; the shorter cooldown lets the bot reuse a boat sooner.
     */
    private void finish() {
        phase = null; boat = null; cooldown = DONE_COOLDOWN;
        BotCommands.stopMoving(server, botName);
    }

    private void abort() {
        phase = null; boat = null; cooldown = ABORT_COOLDOWN;
        BotCommands.stopMoving(server, botName);
    }

    /**
     * A 100-damage hit is meant to destroy the boat in one call; any exception is swallowed so
     * reset always completes its field clearing.
     */
    private void scuttle(AbstractBoat b) {
        try {
            b.hurtServer(bot.level(),
                    bot.level().damageSources().playerAttack(bot), 100f);
        } catch (Throwable ignored) {}
        boat = null;
    }

    // ── Fluid / scans ────────────────────────────────────────────────────────

    private boolean openWaterToward(LivingEntity target) {
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A target straight above or below gives no horizontal direction, so no water test is
        // made.
        if (len < 0.001) return false;
        dx /= len; dz /= len;
        int water = 0;
        for (int i = 2; i <= 8; i++) {
            BlockPos p = BlockPos.containing(bot.getX() + dx * i, bot.getY(), bot.getZ() + dz * i);
            // Each sample point checks the bot's level and the two blocks below it.
            if (isWaterAt(p) || isWaterAt(p.below()) || isWaterAt(p.below(2))) water++;
        }
        return water >= MIN_WATER_SAMPLES;
    }

    private boolean shoreAhead(AbstractBoat b, LivingEntity target) {
        double dx = target.getX() - b.getX(), dz = target.getZ() - b.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return false;
        dx /= len; dz /= len;
        // Looks 2 blocks ahead of the boat toward the target.
        BlockPos ahead = BlockPos.containing(b.getX() + dx * 2.0, b.getY(), b.getZ() + dz * 2.0);
        // Land means neither that block nor the one below holds water and the block below is
        // solid.
        boolean landAhead = !isWaterAt(ahead) && !isWaterAt(ahead.below())
                && !bot.level().getBlockState(ahead.below()).getCollisionShape(bot.level(), ahead.below()).isEmpty();
        // A horizontal collision also counts as shore, so the bot leaves a boat pressed against an
        // obstacle.
        return landAhead || b.horizontalCollision;
    }

    private boolean isWaterAt(BlockPos p) {
        return bot.level().getFluidState(p).is(net.minecraft.tags.FluidTags.WATER);
    }

    private int findBoatItemSlot() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        // Main inventory slots are searched before the offhand.
        for (int i = 0; i < 36; i++)
            if (inv.getItem(i).getItem() instanceof net.minecraft.world.item.BoatItem) return i;
        if (bot.getOffhandItem().getItem() instanceof net.minecraft.world.item.BoatItem) return 40;
        return -1;
    }

    private AbstractBoat nearestEmptyBoat(double r) {
        java.util.List<AbstractBoat> boats = bot.level().getEntitiesOfClass(AbstractBoat.class,
                bot.getBoundingBox().inflate(r), b -> b.isAlive() && b.getPassengers().isEmpty());
        AbstractBoat best = null; double bestD = Double.MAX_VALUE;
        // Squared distances are enough for picking the nearest.
        for (AbstractBoat b : boats) { double d = bot.distanceToSqr(b); if (d < bestD) { bestD = d; best = b; } }
        return best;
    }

    private ItemEntity nearestBoatDrop(double r) {
        java.util.List<ItemEntity> items = bot.level().getEntitiesOfClass(ItemEntity.class,
                bot.getBoundingBox().inflate(r),
                it -> it.isAlive() && it.getItem().getItem() instanceof net.minecraft.world.item.BoatItem);
        ItemEntity best = null; double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) { double d = bot.distanceToSqr(it); if (d < bestD) { bestD = d; best = it; } }
        return best;
    }

    private void faceToward(Vec3 pos, float pitch) {
        double dx = pos.x - bot.getX(), dz = pos.z - bot.getZ();
        // Yaw and head yaw are set directly with no smoothing; callers pick the pitch to look down
        // at the water, boat or item.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw); bot.yHeadRot = yaw; bot.setXRot(pitch);
    }
}
