package tellarix.bot.perf;

/**
 * How much of its brain a bot runs this tick; picked by {@link BotAiTierResolver}.
 */
public enum BotAiTier {
    /** Everything, including the special attacks (mace, elytra, carts, crystals). */
    FULL,
    /** Plain fighting and upkeep without the special attacks. */
    LIGHT,
    /** Nobody near: target search is throttled and idle subsystems are skipped. */
    SLEEP
}
