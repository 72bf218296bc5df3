package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.march.MarchTunneler;

/**
 * Digs toward a target the bot cannot reach on foot, with the same
 * state machine that carves a march lane (march/MarchTunneler). Within
 * {@link #MIN_TUNNEL_DIST} of a target in sight the fight is on and no
 * tunnel is needed; a walled-in target that close is still dug to.
 */
public final class TunnelController {

    /**
     * Below this distance a target in sight is fought rather than dug to.
     */
    private static final double MIN_TUNNEL_DIST = 4.0;

    private final ServerPlayer bot;
    private final MarchTunneler tunneler;

    public TunnelController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.tunneler = new MarchTunneler(bot, server);
    }

    /** True when digging or walking the dug lane took control of the bot this tick. */
    public boolean tick(LivingEntity target, double dist) {
        // && binds tighter than ||, so the close-range exit also needs line of sight; a walled-in
        // target stays a dig target.
        if (target == null || !target.isAlive() || dist <= MIN_TUNNEL_DIST && bot.hasLineOfSight(target)) {
            tunneler.reset();
            return false;
        }
        // The tunneler steers toward the target's current position each tick.
        return tunneler.tick(target.position(), dist);
    }

    public void reset() {
        tunneler.reset();
    }
}
