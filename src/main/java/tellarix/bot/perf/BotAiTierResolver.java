package tellarix.bot.perf;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.compat.McCompat;

/**
 * Decides a bot's {@link BotAiTier} from what its brain is currently doing and
 * how far it is from players.
 *
 * <p>Priority order, highest first:
 * <ol>
 *   <li><b>Mace pvp active or a special pvp action executing</b> ⇒
 *       {@link BotAiTier#FULL} regardless of distance.</li>
 *   <li><b>No target</b> ⇒ {@link BotAiTier#LIGHT} while a human is within
 *       {@code NEARBY_PLAYER} blocks, otherwise {@link BotAiTier#SLEEP}.</li>
 *   <li><b>Airborne target close by</b> ⇒ {@link BotAiTier#FULL}.</li>
 *   <li><b>Otherwise</b> ⇒ tier by distance to its target.</li>
 * </ol>
 */
public final class BotAiTierResolver {

    /** &gt; this ⇒ SLEEP when pvping. */
    private static final double SLEEP_DIST = 48.0;
    /** ≤ this ⇒ FULL when pvping. (LIGHT in between.) */
    private static final double LIGHT_DIST = 40.0;
    /** no human within this while without a target ⇒ SLEEP. */
    private static final double NEARBY_PLAYER = 90.0;
    /** airborne target within this ⇒ FULL. */
    private static final double AIR_CHASE_DIST = 50.0;

    private BotAiTierResolver() {}

    /**
     * The dist argument is used as given and is not recomputed from the positions of bot and
     * target.
     */
    public static BotAiTier resolve(ServerPlayer bot, LivingEntity target, double dist,
                                    boolean macePvpActive, boolean specialPvpExecuting) {
        // Both flags win over the distance checks, so a bot in either state stays FULL even when
        // its target is far away.
        if (macePvpActive || specialPvpExecuting) return BotAiTier.FULL;
        if (target == null) {
            // With no human online, or no server, the distance is MAX_VALUE, so the bot sleeps.
            return nearestHumanDist(bot) > NEARBY_PLAYER ? BotAiTier.SLEEP : BotAiTier.LIGHT;
        }
        // Checked before the distance bands because AIR_CHASE_DIST is 50 and SLEEP_DIST is 48: an
        // airborne target at 49 is FULL here rather than SLEEP.
        if (isAirborneTarget(bot, target) && dist <= AIR_CHASE_DIST) {
            return BotAiTier.FULL;
        }
        // Bands are 0..40 FULL, over 40 up to 48 LIGHT, over 48 SLEEP.
        if (dist > SLEEP_DIST) return BotAiTier.SLEEP;
        if (dist > LIGHT_DIST) return BotAiTier.LIGHT;
        return BotAiTier.FULL;
    }

    /**
     * True when the target is off the ground and either elytra-flying,
     * riptide-spinning, or more than 4 blocks above the bot.
     */
    private static boolean isAirborneTarget(ServerPlayer bot, LivingEntity target) {
        // A grounded target is never airborne, even when it stands far above the bot.
        if (target.onGround()) return false;
        if (target.isFallFlying()) return true;
        if (target.isAutoSpinAttack()) return true;
        return target.getY() - bot.getY() > 4.0;
    }

    /** Distance to the nearest live non-bot player, {@code MAX_VALUE} if none. */
    private static double nearestHumanDist(ServerPlayer bot) {
        MinecraftServer server = bot.level().getServer();
        if (server == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        String self = bot.getName().getString();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            // Matched by name as well as by the tag check below.
            if (p.getName().getString().equals(self)) continue;
            // Players carrying the "tellarix" tag are not counted as humans.
            if (McCompat.tags(p).contains("tellarix")) continue; // skip other bots
            best = Math.min(best, bot.distanceTo(p));
        }
        return best;
    }
}
