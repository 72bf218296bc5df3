package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;

/**
 * Gates on the mace's smash: whether a mace swing now can earn, or at least does not waste, the
 * fall bonus.
 */
public final class MaceSmashGates {
    private MaceSmashGates() {}

    /**
     * False while the bot glides on an elytra or spins in a riptide. The smash needs a plain fall
     * (no smash while gliding), so a swing there would spend the mace's charge on a plain hit; the
     * elytra and trident dives take the swing once the bot is really falling. On the ground, or in
     * an ordinary jump or fall, the swing is allowed.
     */
    public static boolean botMayUseSmashFallBonus(ServerPlayer bot) {
        // A riptide spin counts the same as gliding: not a plain fall, so a swing there would land
        // as a plain hit.
        if (bot.isFallFlying()) return false;
        return !bot.isAutoSpinAttack();
    }
}
