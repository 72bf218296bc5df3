/*
 * Places a cobweb in the path of a target that is running toward the bot. tick checks cooldown,
 * range, line of sight and web supply, then projects the target's horizontal velocity ahead to
 * find a spot within reach. It selects the web, stores the spot, and on later calls stops the bot
 * and looks at the spot for a short windup before placing it. The earlier hotbar slot is then
 * restored, and the cooldown is longer after a placement than after a failure. isExecuting and
 * reset let a caller check or cancel a windup.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.WebPlacer;

public final class PredictionWebController {

    /**
     * Lead times are tried from 11 ticks down to 5, so the farthest spot in reach wins.
     */
    private static final int LEAD_TICKS_MIN = 5;
    private static final int LEAD_TICKS_MAX = 11;
    /**
     * Minimum horizontal speed and minimum speed toward the bot, both in blocks per tick.
     */
    private static final double MIN_SPEED = 0.12;
    private static final double MIN_CLOSING = 0.04;
    private static final double MIN_RANGE = 3.0;
    private static final double MAX_RANGE = 14.0;
    private static final double PLACE_REACH = 4.5;
    private static final int WINDUP_TICKS = 2;
    /**
     * Cooldowns in calls to tick: 90 after a placement, 30 after a failure or a reset.
     */
    private static final int COOLDOWN_OK = 90;
    private static final int COOLDOWN_FAIL = 30;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private int cooldown = 0;
    private int windup = 0;
    private BlockPos pendingPos = null;
    private int prevSlot = -1;

    public PredictionWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean isExecuting() { return windup > 0; }

    /**
     * The slot is only restored mid-windup; the cooldown is raised to at least 30 and never
     * shortened.
     */
    public void reset() {
        if (windup > 0 && prevSlot >= 0 && prevSlot < 9) {
            bot.getInventory().selected = prevSlot;
        }
        cooldown = Math.max(cooldown, COOLDOWN_FAIL);
        windup = 0;
        pendingPos = null;
        prevSlot = -1;
    }

    public boolean tick(LivingEntity target) {
        // The cooldown keeps counting during a windup, which sets a fresh cooldown when it ends.
        if (cooldown > 0) cooldown--;

        if (windup > 0) return tickWindup();

        if (target == null || !target.isAlive()) return false;
        if (cooldown > 0) return false;
        if (!bot.onGround()) return false;

        EffectiveSettings eff = EffectiveSettings.of(botName);
        if (!eff.useCobwebs()) return false;

        double dist = bot.distanceTo(target);
        if (dist < MIN_RANGE || dist > MAX_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        if (!WebPlacer.hasWeb(bot)) return false;

        BlockPos spot = predictLane(target);
        if (spot == null) return false;
        if (bot.position().distanceTo(Vec3.atCenterOf(spot)) > PLACE_REACH) return false;

        // A negative result means no web could be equipped, so nothing changes.
        int slot = WebPlacer.equipWeb(bot);
        if (slot < 0) return false;

        prevSlot = bot.getInventory().selected;
        bot.getInventory().selected = slot;
        pendingPos = spot;
        windup = WINDUP_TICKS;
        return true;
    }

    /**
     * With a windup of 2, the first call goes 2 to 1 and only aims; the second goes 1 to 0 and
     * places.
     */
    private boolean tickWindup() {
        windup--;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);

        if (pendingPos != null) WebPlacer.lookAt(bot, pendingPos);

        if (windup > 0) return true;

        // A null spot counts as a failed placement.
        boolean placed = pendingPos != null && WebPlacer.placeAt(bot, pendingPos);

        if (prevSlot >= 0 && prevSlot < 9) bot.getInventory().selected = prevSlot;

        cooldown = placed ? COOLDOWN_OK : COOLDOWN_FAIL;
        pendingPos = null;
        prevSlot = -1;
        return placed;
    }

    private BlockPos predictLane(LivingEntity target) {
        Vec3 vel = target.getDeltaMovement();
        double speed = Math.hypot(vel.x, vel.z);
        if (speed < MIN_SPEED) return null;

        Vec3 toBot = new Vec3(
            bot.getX() - target.getX(), 0,
            bot.getZ() - target.getZ()
        );
        // Speed toward the bot is velocity dotted with the unit vector to the bot; moving 0.2
        // straight at it gives 0.2, sideways gives 0 and is rejected. Math.max guards against a
        // zero length.
        double closing = (toBot.x * vel.x + toBot.z * vel.z) / Math.max(0.001, toBot.length());
        if (closing < MIN_CLOSING) return null;

        Level level = bot.level();
        for (int lead = LEAD_TICKS_MAX; lead >= LEAD_TICKS_MIN; lead--) {
            double px = target.getX() + vel.x * lead;
            double pz = target.getZ() + vel.z * lead;
            // The small Y offset keeps a target standing exactly on a block edge in its feet
            // block.
            BlockPos feet = BlockPos.containing(px, target.getY() + 0.1, pz);
            if (!level.getBlockState(feet).isAir()) continue;
            // A spot needs air at feet level and a non-air block below. The target's current block
            // is skipped.
            if (level.getBlockState(feet.below()).isAir()) continue;
            if (feet.equals(target.blockPosition())) continue;
            if (bot.position().distanceTo(Vec3.atCenterOf(feet)) > PLACE_REACH) continue;
            return feet;
        }
        return null;
    }
}
