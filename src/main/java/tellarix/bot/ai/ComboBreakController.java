/*
 * Reacts to an incoming combo on each tick. Once a fresh chain reaches two hits the bot may jump,
 * and at four it may throw an ender pearl through EnderPearlController. Each action has its own
 * cooldown and a random roll against the difficulty's accuracy. The pearl is tried first, and the
 * jump is still considered on the same tick if the throw fails.
 */
package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;

/** Combo breaking; only when being comboed. */
final class ComboBreakController {

    private static final int JUMP_AT = 2;
    private static final int PEARL_AT = 4;

    private static final int JUMP_COOLDOWN = 12;
    private static final int PEARL_COOLDOWN = 60;

    private static final int CHAIN_FRESH_TICKS = 12;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final Random rng = new Random();

    private int jumpCooldown = 0;
    private int pearlCooldown = 0;

    ComboBreakController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    void reset() {
        pearlCooldown = 0;
        jumpCooldown = 0;
    }

    /** Run the combo-break layer. Returns true when a pearl was thrown. */
    boolean tick(LivingEntity target, FightState fightState, EffectiveSettings settings,
                 EnderPearlController pearls) {
        // Cooldowns run down before any early return, so they expire even when no combo is going
        // on.
        if (jumpCooldown > 0) jumpCooldown--;
        if (pearlCooldown > 0) pearlCooldown--;

        if (target == null || !target.isAlive()) return false;

        if (!fightState.beingCombod()) return false;             // only on real combos
        // A chain whose last hit is more than 12 ticks old is ignored.
        if (fightState.ticksSinceHitTaken() > CHAIN_FRESH_TICKS) return false; // stale chain

        int chain = fightState.incomingComboHits();
        double accuracy = settings.difficultyParams().accuracy;

        // The pearl cooldown is set before the throw, so a failed tryThrow still waits 60 ticks.
        // With accuracy 0.7, each eligible tick has a 70% chance.
        if (chain >= PEARL_AT && pearlCooldown == 0
                && settings.useEnderPearl() && rng.nextDouble() < accuracy) {
            pearlCooldown = PEARL_COOLDOWN;
            if (pearls.tryThrow(target)) return true;
        }

        // Jumping needs the bot on the ground, and a successful pearl throw has already returned
        // before this point.
        if (chain >= JUMP_AT && jumpCooldown == 0
                && bot.onGround() && rng.nextDouble() < accuracy) {
            jumpCooldown = JUMP_COOLDOWN;
            BotCommands.jumpOnce(server, botName);
        }

        return false;
    }
}
