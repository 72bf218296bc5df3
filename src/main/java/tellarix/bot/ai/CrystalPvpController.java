package tellarix.bot.ai;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;

/**
 * Crystal PvP: puts an end crystal on obsidian (or bedrock) beside the target, placing the
 * obsidian first when the floor there is not already a base, then hits the crystal to blow it
 * up, for up to MAX_CYCLES crystals a run. Obsidian and crystals are only placed, and a crystal
 * only blown, while the target is nearer to it than the bot and the bot holds a totem or has the
 * health to take the blast.
 *
 * {@link #tickDetap} runs every tick: a totem pop of the last crystal target opens a short
 * double-tap window in which the next crystal goes down with no delay.
 *
 * The package-private statics (placement spot, block use, aiming, blast safety) are shared with
 * the anchor and cart controllers; the aiming and block use also with other controllers.
 */
public final class CrystalPvpController {

    /**
     * Engage distance (the dist the caller passes). Past it no run starts, and a run in progress
     * ends.
     */
    private static final double RANGE = 5.0;
    // Eye-to-block reach for placing.
    static final double PLACE_REACH = 4.5;
    /**
     * Crystals hit per run before the COOLDOWN_TICKS pause.
     */
    private static final int MAX_CYCLES = 6;
    // Ticks between one crystal going off and the next being placed (none in a detap window).
    private static final int CYCLE_TICKS = 3;
    // Ticks a placed crystal is looked for before the cycle counts as failed.
    private static final int BREAK_WAIT_TICKS = 4;
    /**
     * Ticks after a totem pop in which tickCrystal skips the CYCLE_TICKS wait.
     */
    private static final int DETAP_WINDOW = 10;
    // Without a totem in the offhand the bot only takes a blast above this health.
    private static final float SAFE_HP = 14.0f;
    /**
     * Pause after a run ends, whether it finished or broke off.
     */
    private static final int COOLDOWN_TICKS = 40;
    /**
     * Shorter pause after a failed obsidian placement, a lost target or a reset.
     */
    private static final int RETRY_TICKS = 10;

    /**
     * CRYSTAL waits out the cycle delay and places; BREAK looks for the crystal and hits it.
     */
    private enum Phase { IDLE, CRYSTAL, BREAK }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private long readyAt = 0;
    private int cycles = 0;
    /**
     * Obsidian or bedrock block the crystal sits on. It is set on leaving IDLE and cleared by
     * finish, so findCrystal only runs with it set.
     */
    private BlockPos base = null;

    /**
     * Written on every tick with a live target, even when idle, so the detap watch follows whoever
     * was passed in last.
     */
    private LivingEntity lastTarget = null;
    /**
     * The target's offhand totem state on the previous tickDetap.
     */
    private boolean targetHadTotem = false;
    private int detapTicks = 0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public CrystalPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /**
     * Returns true while the controller drives the bot this tick. A dead or null target ends a run
     * with only RETRY_TICKS of pause.
     */
    public boolean tick(LivingEntity target, double dist) {
        if (target == null || !target.isAlive()) {
            if (phase != Phase.IDLE) finish(RETRY_TICKS);
            return false;
        }
        lastTarget = target;
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case CRYSTAL -> tickCrystal(target, dist);
            case BREAK -> tickBreak(target, dist);
        };
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        // Clearing this stops the detap watch until the next tick with a target.
        lastTarget = null;
        if (phase != Phase.IDLE) finish(RETRY_TICKS);
    }

    /**
     * Double-tap watch: the last crystal target losing its offhand totem while alive (a pop)
     * opens DETAP_WINDOW ticks of crystals with no delay between them.
     */
    public void tickDetap() {
        // Decremented before a pop can refill it, so a fresh window lasts a full DETAP_WINDOW of
        // later ticks.
        if (detapTicks > 0) detapTicks--;
        LivingEntity t = lastTarget;
        if (t == null || !t.isAlive()) {
            // Forgetting the totem means a dead target, or the first tick of a new one, can never
            // read as a pop.
            targetHadTotem = false;
            return;
        }
        boolean hasTotem = t.getOffhandItem().is(Items.TOTEM_OF_UNDYING);
        // Only a change from holding to not holding opens the window. A target that never held a
        // totem never opens it.
        if (targetHadTotem && !hasTotem) detapTicks = DETAP_WINDOW;
        targetHadTotem = hasTotem;
    }

    /** True when every side of the target's feet block is solid: it sits in a hole. */
    public boolean targetInHole(LivingEntity target) {
        ServerLevel level = bot.level();
        BlockPos feet = target.blockPosition();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos p = feet.relative(dir);
            // Any block with a collision shape counts, partial blocks included. The floor and the
            // block above the head are not checked.
            if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
        }
        return true;
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        if (bot.level().getGameTime() < readyAt || dist > RANGE) return false;
        // find only checks that a crystal exists; nothing is moved until placing.
        if (MaceController.find(bot, s -> s.is(Items.END_CRYSTAL)) < 0) return false;
        base = existingBase(target);
        if (base == null) {
            // No obsidian floor beside the target: put a block of obsidian down there.
            BlockPos spot = spotBeside(bot, target, true);
            int obsidian = MaceController.hotbarSlot(bot, s -> s.is(Items.OBSIDIAN));
            // Blast safety is checked at the obsidian spot before anything is placed.
            if (spot == null || obsidian < 0 || !safeToBlow(bot, target, Vec3.atCenterOf(spot))) return false;
            // Clicks the top of the block under the spot, so the obsidian lands in the spot
            // itself.
            useOn(bot, obsidian, spot.below());
            // The block is read back on the same tick. If placing failed, the bot waits
            // RETRY_TICKS without entering CRYSTAL.
            if (!bot.level().getBlockState(spot).is(Blocks.OBSIDIAN)) {
                readyAt = bot.level().getGameTime() + RETRY_TICKS;
                return false;
            }
            base = spot;
        }
        cycles = 0;
        stopAndFace(target);
        enterPhase(Phase.CRYSTAL);
        return true;
    }

    private boolean tickCrystal(LivingEntity target, double dist) {
        phaseTick++;
        // Checked every tick: range, the base still obsidian or bedrock, and blast safety where
        // the crystal will sit.
        if (dist > RANGE || !isBase(base)
                || !safeToBlow(bot, target, Vec3.atCenterOf(base.above()))) { finish(COOLDOWN_TICKS); return false; }
        stopAndFace(target);
        // phaseTick is 1 on the first tick after enterPhase, so normally ticks 1-3 wait and the
        // crystal goes down on tick 4. In a detap window it goes down on tick 1.
        if (phaseTick <= (detapTicks > 0 ? 0 : CYCLE_TICKS)) return true;
        int crystal = MaceController.hotbarSlot(bot, s -> s.is(Items.END_CRYSTAL));
        if (crystal < 0) { finish(COOLDOWN_TICKS); return false; }
        // A crystal already sitting on the base is simply hit.
        if (findCrystal() == null) useOn(bot, crystal, base);
        // BREAK is entered even if the placement did not take; BREAK_WAIT_TICKS covers that case.
        enterPhase(Phase.BREAK);
        return true;
    }

    private boolean tickBreak(LivingEntity target, double dist) {
        phaseTick++;
        Entity crystal = findCrystal();
        if (crystal == null) {
            // With BREAK_WAIT_TICKS = 4 the cycle fails on the fifth tick with no crystal seen.
            if (phaseTick > BREAK_WAIT_TICKS) { finish(COOLDOWN_TICKS); return false; }
            return true;
        }
        // Safety is checked again at the crystal's actual position.
        if (!safeToBlow(bot, target, crystal.position())) { finish(COOLDOWN_TICKS); return false; }
        lookAt(bot, crystal.position());
        bot.attack(crystal);
        bot.swing(InteractionHand.MAIN_HAND);
        // Counts hits, not confirmed explosions.
        cycles++;
        // Returns true on the last cycle, because the bot acted this tick.
        if (cycles >= MAX_CYCLES || dist > RANGE) { finish(COOLDOWN_TICKS); return true; }
        enterPhase(Phase.CRYSTAL);
        return true;
    }

    /** An obsidian or bedrock floor block beside the target with air on top, if there is one. */
    private BlockPos existingBase(LivingEntity target) {
        BlockPos feet = target.blockPosition();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos p = feet.relative(dir);
            // The crystal spot must be air and within reach. Reach is measured to the crystal
            // spot, not to the base block.
            if (isBase(p.below()) && bot.level().getBlockState(p).isAir()
                    && bot.getEyePosition().distanceTo(Vec3.atCenterOf(p)) <= PLACE_REACH) {
                return p.below();
            }
        }
        return null;
    }

    private boolean isBase(BlockPos p) {
        return bot.level().getBlockState(p).is(Blocks.OBSIDIAN) || bot.level().getBlockState(p).is(Blocks.BEDROCK);
    }

    private Entity findCrystal() {
        // Box of 2 blocks a side around the centre of the block above the base. The first live end
        // crystal in it is returned.
        Vec3 c = Vec3.atCenterOf(base.above());
        List<Entity> found = bot.level().getEntitiesOfClass(Entity.class,
                new AABB(c.subtract(1, 1, 1), c.add(1, 1, 1)),
                e -> e.isAlive() && e.getType() == EntityType.END_CRYSTAL);
        return found.isEmpty() ? null : found.get(0);
    }

    private void stopAndFace(LivingEntity target) {
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        MaceController.face(bot, target);
    }

    private void finish(int cooldown) {
        base = null;
        readyAt = bot.level().getGameTime() + cooldown;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }

    // ================================================================
    //  Shared placement steps (crystal, anchor, cart)
    // ================================================================

    /**
     * An air block beside the target's feet, on solid ground and within reach (with air above it
     * too when needAirAbove), preferring the side away from the bot so the blast lands nearer
     * the target; null when there is none.
     */
    static BlockPos spotBeside(ServerPlayer bot, LivingEntity target, boolean needAirAbove) {
        ServerLevel level = bot.level();
        BlockPos feet = target.blockPosition();
        BlockPos best = null;
        // Starting at -1 lets any in-reach spot win first. A later side replaces it only if
        // strictly farther, so on a tie the earlier direction is kept.
        double bestDist = -1;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos p = feet.relative(dir);
            if (!level.getBlockState(p).isAir()) continue;
            // The block below needs a collision shape for the placed block to rest on.
            if (level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) continue;
            if (needAirAbove && !level.getBlockState(p.above()).isAir()) continue;
            double d = bot.getEyePosition().distanceTo(Vec3.atCenterOf(p));
            if (d > PLACE_REACH || d <= bestDist) continue;
            best = p;
            bestDist = d;
        }
        return best;
    }

    /** Holds the hotbar slot and uses its item on the top face of the clicked block, as a right click. */
    static void useOn(ServerPlayer bot, int slot, BlockPos clicked) {
        MaceController.hold(bot, slot);
        // Centre of the top face. For example, clicked (10, 64, -3) gives (10.5, 65.0, -2.5).
        Vec3 hitVec = new Vec3(clicked.getX() + 0.5, clicked.getY() + 1.0, clicked.getZ() + 0.5);
        lookAt(bot, hitVec);
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, clicked, false);
        // Uses the main hand, so it relies on hold having selected the slot just above.
        bot.gameMode.useItemOn(bot, bot.level(), bot.getInventory().getItem(slot), InteractionHand.MAIN_HAND, hit);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * A blast at this point is worth setting off: the target is nearer to it than the bot, and
     * the bot has a totem in the offhand or more than SAFE_HP health.
     */
    static boolean safeToBlow(ServerPlayer bot, LivingEntity target, Vec3 blast) {
        // On a tie the blast is refused: the bot must be strictly farther from the blast than the
        // target.
        if (bot.position().distanceTo(blast) <= target.position().distanceTo(blast)) return false;
        return bot.getOffhandItem().is(Items.TOTEM_OF_UNDYING)
                || bot.getHealth() + bot.getAbsorptionAmount() > SAFE_HP;
    }

    static void lookAt(ServerPlayer bot, Vec3 p) {
        Vec3 eye = bot.getEyePosition();
        double dx = p.x - eye.x;
        double dy = p.y - eye.y;
        double dz = p.z - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z and -90 faces +X. When the point is almost straight above or below, yaw
        // is left as is.
        if (horiz > 1e-3) bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Positive pitch looks down. The 1e-3 floor gives a pitch near ±90 for a point straight
        // above or below.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 1e-3))));
        bot.yHeadRot = bot.getYRot();
    }
}
