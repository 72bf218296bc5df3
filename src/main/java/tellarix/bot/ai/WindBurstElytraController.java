package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.ElytraFlight;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Wind Burst elytra loop ("v4_windburst_loop"). With that rocket-mace variant, a landed smash
 * (elytra mace, rocketless dive, or the sword-to-Wind-Burst swap) arms it through
 * {@link #armAfterSmash}. When the Wind Burst launch is seen, the bot opens the elytra at the top
 * of it, glides back over the target and smashes again, which arms the next round. An armed state
 * with no launch expires after ARM_TICKS; with wc-reset's "selfreset" the bot then launches itself
 * with a wind charge.
 *
 * The flight itself is a {@link RocketlessElytraController} taking over the launch.
 */
public final class WindBurstElytraController {

    // Ticks after a smash to wait for the Wind Burst launch.
    private static final int ARM_TICKS = 12;
    // Upward speed that counts as a Wind Burst launch.
    private static final double LAUNCH_VY = 0.5;

    private boolean armed = false;
    private long armedAt = 0;

    private final RocketlessElytraController flight;
    private final ServerPlayer bot;
    private final MinecraftServer server;

    public WindBurstElytraController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.flight = new RocketlessElytraController(bot, server);
        // Each smash of the loop arms the next round.
        this.flight.setOnSmashLanded(this::armAfterSmash);
    }

    /** A smash just landed: watch for its Wind Burst launch (only with variant v4_windburst_loop). */
    public void armAfterSmash() {
        // The variant is read again at every smash, so switching it away ends the loop at the next
        // smash.
        armed = EffectiveSettings.of(bot.getName().getString()).techniques().rocketMaceVariant
                == TechniqueConfig.RocketMaceVariant.V4_WINDBURST_LOOP;
        if (armed) VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' Wind Burst loop armed after a smash", bot.getName().getString());
        // This is stamped even when not armed; tick ignores it until armed is true.
        armedAt = bot.level().getGameTime();
    }

    public boolean tick(LivingEntity target, double dist) {
        // While the flight runs, it owns the tick and the arm checks wait.
        if (flight.isExecuting()) return flight.tick(target, dist);
        // Idle: lets the flight put the chestplate back on after a landing.
        flight.reset();
        if (!armed) return false;
        if (target == null || !target.isAlive() || !ElytraFlight.hasElytra(bot)) { armed = false; return false; }

        // The launch is checked before the timeout. With armedAt 100, a launch seen on ticks 100
        // to 112 counts, and tick 112 without one expires.
        if (bot.getDeltaMovement().y > LAUNCH_VY) {
            armed = false;
            // The flight ticks in the same tick, so it steers from the first tick of the rise.
            flight.takeOver();
            return flight.tick(target, dist);
        }
        if (bot.level().getGameTime() - armedAt < ARM_TICKS) return false;

        // Wind Burst did not launch: selfreset launches the bot with a wind charge of its own.
        armed = false;
        TechniqueConfig tc = EffectiveSettings.of(bot.getName().getString()).techniques();
        // Both wc-reset and its selfreset must be on. Since armed is already false, a refusal here
        // or a failed charge below ends the round until the next smash.
        if (!tc.wcReset || !tc.wcSelfReset) return false;
        // A negative slot means there is no wind charge in the hotbar.
        int wc = MaceController.hotbarSlot(bot, s -> s.is(Items.WIND_CHARGE));
        if (wc < 0) return false;
        boolean fired = bot.onGround()
                ? SwapEngine.sameTickJumpAndWc(server, bot, wc)
                : SwapEngine.fireWindChargeDown(bot, wc);
        if (!fired) return false;
        // The flight takes over only once the charge fired; it first ticks on the next tick.
        flight.takeOver();
        return true;
    }

    public boolean isExecuting() { return flight.isExecuting(); }

    public void reset() {
        armed = false;
        // This also puts back whatever the flight had changed, as it does when idle.
        flight.reset();
    }
}
