package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;

/**
 * Bhop driven by the bot's bunny-hop mode:
 *   ON    - always
 *   OFF   - never
 *   SMART - only when the caller allows it
 * Hops only while sprinting.
 */
public final class BunnyHopController {

    private static final Random RNG = new Random();

    // Jitter the gap between jumps and randomly skip the odd hop so the
    // jump rhythm is not perfectly regular.
    private static final int MAX_HOP_DELAY = 4;   // re-jump 0..N ticks after landing
    private static final double SKIP_CHANCE = 0.18; // fraction of chances we skip

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private boolean wasAirborne = false;
    /** Ticks since we landed; jump only once it reaches nextHopDelay. */
    private int groundTicks = 0;
    /** Randomly drawn target gap (in landed-ticks) until the next jump. */
    private int nextHopDelay = 0;
    /** Whether the current hop cycle skips the jump entirely. */
    private boolean skipThisHop = false;

    public BunnyHopController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    private void startHopCycle() {
        groundTicks = 0;
        nextHopDelay = RNG.nextInt(MAX_HOP_DELAY + 1);
        skipThisHop = RNG.nextDouble() < SKIP_CHANCE;
    }

    /** @param smartAllowed whether SMART mode currently permits hopping */
    public void tick(boolean smartAllowed) {
        // never hop while using an item, unless it is a kinetic weapon
        if (bot.isUsingItem() && !bot.getMainHandItem().has(DataComponents.KINETIC_WEAPON)) return;

        // resolve the bot's effective mode
        boolean modeAllowed;
        switch (EffectiveSettings.of(bot.getName().getString()).bunnyHopMode()) {
            case OFF: modeAllowed = false; break;
            case ON: modeAllowed = true; break;
            case SMART: modeAllowed = smartAllowed; break;
            // The switch covers every mode, so this branch only runs if a new mode constant is
            // added.
            default: throw new MatchException(null, null);
        }
        // While airborne only the flag is set; the cycle is rolled on the first grounded tick.
        if (!bot.onGround()) {
            wasAirborne = true;
            return;
        }
        // just landed - start a fresh, randomly-timed hop cycle
        if (wasAirborne) {
            wasAirborne = false;
            startHopCycle();
        }
        // Counted before the check, so a delay of 0 or 1 both allow a jump on the first grounded
        // tick.
        groundTicks++;
        // still waiting out the jittered delay - don't hop yet
        if (groundTicks < nextHopDelay) return;
        // After a jump the cycle is not rolled again; the next landing rolls it. If the jump does
        // not leave the ground, the bot keeps trying on each following tick.
        if (modeAllowed && bot.isSprinting() && !skipThisHop) {
            BotCommands.jumpOnce(server, bot.getName().getString());
        } else {
            // hop suppressed (off / smart-blocked / not sprinting / skipped) - roll a fresh cycle
            startHopCycle();
        }
    }
}
