package tellarix.fakeplayer.bot.connection;

import tellarix.fakeplayer.bot.BotPlayerActionPack;

/**
 * A server player whose controls can be driven through an action pack; implemented by bots.
 */
public interface ServerPlayerInterface
{
    /**
     * The pack whose actions this player's controls follow.
     */
    BotPlayerActionPack getActionPack();
}
