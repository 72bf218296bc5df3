package tellarix.util;

import org.slf4j.Logger;

import tellarix.BotSettings;

/**
 * Info-level log lines gated by the {@code gamelogs} setting ({@link BotSettings#gameLogs}).
 * Warnings and errors do not go through here: callers write them to the logger directly, so they
 * show at every level.
 */
public final class VexLog {
    private VexLog() {}

    /** A play-by-play line; written only at {@link BotSettings.GameLogs#DETAILED}. */
    public static void detail(Logger log, String fmt, Object... args) {
        // A null setting is not DETAILED, so nothing is written.
        if (BotSettings.gameLogs == BotSettings.GameLogs.DETAILED) log.info(fmt, args);
    }

    /** A line for something that actually happened; written at DETAILED and BRIEF, not SIMPLE. */
    public static void brief(Logger log, String fmt, Object... args) {
        // A null setting is not SIMPLE, so the line is written.
        if (BotSettings.gameLogs != BotSettings.GameLogs.SIMPLE) log.info(fmt, args);
    }
}
