package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.WebPlacer;

/**
 * Head-Cobweb combo. When the bot is fighting a target that stands against a wall, land a hit and
 * then place a cobweb at the target's head against that wall.
 *
 * <ol>
 *   <li>{@link #tick(LivingEntity)} — idle gate (setting / web / wall / melee reach / attack
 *       charge), then attacks the target and enters WAIT.</li>
 *   <li>WAIT — after a short settle, {@code predictHeadAgainstWall} picks an air block at head
 *       height against the wall; swaps in the web stack and enters PLACE.</li>
 *   <li>PLACE — after a short windup, places the web with {@link WebPlacer#placeAt} and restores
 *       the previous hotbar slot.</li>
 * </ol>
 *
 * <p>Gated by {@link EffectiveSettings#useCobwebs()}; the bot must also carry a web.
 */
public final class HeadWebController {
    // How far behind the target to search for a wall.
    private static final double WALL_MAX_DIST = 2.5;
    private static final int WALL_MIN_HEIGHT = 2;
    private static final double HIT_RANGE = 3.0;
    private static final int   SETTLE_TICKS = 2;
    private static final int HEAD_RISE = 1;
    private static final int WINDUP_TICKS = 2;
    private static final double PLACE_REACH = 4.5;
    // Cooldowns by outcome: longer after a successful placement, shorter after a failure.
    private static final int COOLDOWN_OK = 5 * 20;
    private static final int COOLDOWN_FAIL = 2 * 20;
    // Safety cap across the WAIT/PLACE phases. If anything stalls the whole cycle, we self-reset
    // rather than leaving the controller stuck in "isExecuting" forever.
    private static final int MAX_PHASE_TICKS = 20;

    private enum Phase { NONE, WAIT, PLACE }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private Phase phase = Phase.NONE;
    private int phaseTick = 0;
    private int cooldown = 0;
    private int windup = 0;
    private LivingEntity victim = null;
    private BlockPos headSpot = null;
    private int prevSlot = -1;

    public HeadWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean isExecuting() { return phase != Phase.NONE; }

    public void reset() {
        if (phase != Phase.NONE) {
            if (prevSlot >= 0 && prevSlot < 9) bot.getInventory().selected = prevSlot;
        }
        phase = Phase.NONE;
        phaseTick = 0;
        windup = 0;
        victim = null;
        headSpot = null;
        prevSlot = -1;
        cooldown = Math.max(cooldown, COOLDOWN_FAIL);
    }

    /**
     * Idle: looks for a melee-reachable target that is pinned against a wall and commits a hit.
     * Drive (cap phase ticks): WAIT → PLACE → back to idle.
     */
    public boolean tick(LivingEntity target) {
        // The cooldown counts down even while a combo runs, so a cooldown set on exit is already
        // partly used up.
        if (cooldown > 0) cooldown--;
        // While a combo runs, the target passed in is ignored; the stored victim drives the
        // phases.
        if (phase != Phase.NONE) return drive();
        if (target == null || !target.isAlive()) return false;
        if (cooldown > 0) return false;
        if (!bot.onGround()) return false;
        if (bot.distanceTo(target) > HIT_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;

        EffectiveSettings eff = EffectiveSettings.of(botName);
        if (!eff.useCobwebs()) return false;
        if (!WebPlacer.hasWeb(bot)) return false;
        // Checked before the attack so the hit is only spent when a web can follow it.
        if (wallBehind(target) == null) return false;                   // require a wall behind victim
        // At least 0.9 charge, so the opening hit is near full strength.
        if (bot.getAttackStrengthScale(0) < 0.9f) return false;         // require nearly full attack charge

        // Land the sprinting hit.
        lookAtEntity(target);
        bot.setSprinting(true);
        // Sprint is set both on the entity and through the bot command layer so they agree when
        // the hit lands.
        BotCommands.setSprinting(server, botName, true);
        // Equipment is synced right before attacking so the hit uses the current held item.
        EquipmentSync.syncNow(bot);
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);
        victim = target;
        phase = Phase.WAIT;
        phaseTick = 0;
        return true;
    }

    private boolean drive() {
        phaseTick++;
        // A dead or lost victim aborts, restoring the hotbar and setting the short cooldown.
        if (victim == null || !victim.isAlive()) { fail(); return false; }
        // Caps each phase at 20 ticks; phaseTick resets on entering PLACE, so the whole cycle can
        // take up to about 40.
        if (phaseTick > MAX_PHASE_TICKS) { fail(); return false; }

        switch (phase) {
            case WAIT -> {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                // The head spot is chosen only after the knockback settles, since the victim moves
                // after the hit.
                if (phaseTick < SETTLE_TICKS) return true;
                headSpot = predictHeadAgainstWall(victim);
                if (headSpot == null) { fail(); return false; }
                if (bot.position().distanceTo(Vec3.atCenterOf(headSpot)) > PLACE_REACH) {
                    fail(); return false;
                }
                int slot = WebPlacer.equipWeb(bot);
                if (slot < 0) { fail(); return false; }
                // The slot in hand is saved before swapping in the web so PLACE or fail can put it
                // back.
                prevSlot = bot.getInventory().selected;
                bot.getInventory().selected = slot;
                windup = WINDUP_TICKS;
                phase = Phase.PLACE; phaseTick = 0;
                return true;
            }
            case PLACE -> {
                BotCommands.stopMoving(server, botName);
                WebPlacer.lookAt(bot, headSpot);
                // Looks at the spot every tick during the windup so the aim has turned before the
                // web is placed.
                if (windup > 0) { windup--; return true; }
                boolean placed = WebPlacer.placeAt(bot, headSpot);
                // Only a saved hotbar index 0-8 is restored; -1 means nothing was swapped.
                if (prevSlot >= 0 && prevSlot < 9) bot.getInventory().selected = prevSlot;
                cooldown = placed ? COOLDOWN_OK : COOLDOWN_FAIL;
                phase = Phase.NONE;
                victim = null; headSpot = null; prevSlot = -1;
                return placed;
            }
            default -> { fail(); return false; }
        }
    }

    private void fail() {
        if (prevSlot >= 0 && prevSlot < 9) bot.getInventory().selected = prevSlot;
        phase = Phase.NONE;
        windup = 0;
        victim = null; headSpot = null; prevSlot = -1;
        cooldown = COOLDOWN_FAIL;
    }

    /**
     * Looks along the bot→target direction, at the target's eye height, for a wall at least
     * {@link #WALL_MIN_HEIGHT} blocks tall behind the target. Returns the wall block, or null if
     * the target is not pinned to a wall.
     */
    private BlockPos wallBehind(LivingEntity target) {
        Level level = bot.level();
        double fx = target.getX() - bot.getX(), fz = target.getZ() - bot.getZ();
        double len = Math.hypot(fx, fz);
        if (len < 0.001) return null;
        fx /= len; fz /= len;
        // Samples every half block from 0.6 to 2.5 blocks past the target along the bot-to-target
        // direction.
        for (double d = 0.6; d <= WALL_MAX_DIST; d += 0.5) {
            BlockPos at = BlockPos.containing(
                    target.getX() + fx * d, target.getEyeY(), target.getZ() + fz * d);
            if (!isWall(level, at)) continue;
            boolean tall = true;
            // h=0 re-tests the block just found, so a 2-tall wall means it and the block above it.
            for (int h = 0; h < WALL_MIN_HEIGHT; h++) {
                if (!isWall(level, at.above(h))) { tall = false; break; }
            }
            if (tall) return at;
        }
        return null;
    }

    private boolean isWall(Level level, BlockPos pos) {
        // A block counts as wall when its top face is sturdy, not by its side facing the target.
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * When the target is pinned to a wall, the web spot is the air block on the bot's side of
     * that wall, one block above eye level or else at eye level. Returns null if neither is air.
     */
    private BlockPos predictHeadAgainstWall(LivingEntity target) {
        Level level = bot.level();
        BlockPos wall = wallBehind(target);
        if (wall == null) return null;
        double fx = target.getX() - bot.getX(), fz = target.getZ() - bot.getZ();
        double len = Math.hypot(fx, fz);
        if (len < 0.001) return null;
        fx /= len; fz /= len;
        BlockPos against = BlockPos.containing(
                wall.getX() + 0.5 - fx, target.getEyeY(), wall.getZ() + 0.5 - fz);
        // Prefer the spot one cell up; fall back to eye level.
        BlockPos high = against.above(HEAD_RISE);
        if (level.getBlockState(high).isAir()) return high;
        if (level.getBlockState(against).isAir()) return against;
        return null;
    }

    private void lookAtEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dy = target.getEyeY() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw 0 faces +Z, so atan2(-dx, dz) turns the offset into degrees of yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, h)));
        // Head rotation is set along with body yaw so the look direction matches at once.
        bot.yHeadRot = yaw;
    }
}
