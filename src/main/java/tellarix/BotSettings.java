package tellarix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tellarix.bot.loadout.RandomGearConfig;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.TechniqueConfig;

/**
 * The global settings. Server-wide switches are plain static fields read directly by the code
 * that needs them; the per-bot gameplay values are in {@link #gameplay} and {@link #techniques},
 * which a team may override (bots read them through {@link EffectiveSettings}). Written by the
 * settings commands through {@link GameplaySettingsScope#global()}, saved by
 * {@link SettingsPersistence}.
 */
public final class BotSettings {

    /**
     * Holds only static state and is never instantiated.
     */
    private BotSettings() {}

    /** How much TellaRix writes to the server log; warnings and errors always show. */
    public enum GameLogs { DETAILED, BRIEF, SIMPLE }

    /** Sprint-jumping: never, always, or when the fight allows it. */
    public enum BunnyHopMode { OFF, ON, SMART }

    /** How bots bridge a gap: crouching backwards, sprinting forwards, or sideways. */
    public enum BridgeMode { NINJA, GOD, MOONWALK }

    /** The TNT-minecart sequence; SMART picks one per cart. */
    public enum CartMode { PRE_CART, PRE_RAIL, INSTA_CART, XBOW_CART, SMART }

    /** A bot's fighting temper; ADAPTIVE is resolved per fight into one of the others. */
    public enum PlayStyle { SAFE, DEFENSIVE, BALANCED, AGGRESSIVE, ADAPTIVE, DEFAULT }

    // ---- settings that are global only ----

    /** Anonymous usage counts; off by default. */
    public static boolean statsEnabled = false;
    /**
     * Saved by constant name and read back with valueOf, so a name this enum no longer has stops
     * the load at that value.
     */
    public static GameLogs gameLogs = GameLogs.BRIEF;
    /** Bots are saved on exit and restored on the next start. */
    public static boolean botDontLeave = false;
    /** Kit Potions are thrown as splashes instead of restocking the user. */
    public static boolean kitPotionDoSplash = false;
    /** Enables spawning with a position and kit, and mass spawning. */
    public static boolean advancedSpawn = false;
    /** Swallows TellaRix command confirmations. */
    public static boolean silentCommands = false;
    /** Shield disable cooldown halved; for real players, and for bots on no team. */
    public static boolean fastShieldCooldown = false;
    /** Nametag colour name, or "none"; a team's own colour wins for its members. */
    public static String nameTagColour = "none";

    // ---- per-bot values a team may override ----

    /** Values set globally; unset ones use the defaults. */
    public static GameplaySettingsScope.Values gameplay = new GameplaySettingsScope.Values();
    /**
     * A team whose own techniques are null plays by this object.
     */
    public static TechniqueConfig techniques = new TechniqueConfig();

    // ---- no settings key ----

    /** Stops every bot's movement inputs. */
    public static boolean movementFrozen = false;
    /** Bots walking a path open doors in their way. */
    public static boolean openDoors = true;

    /** Dimension id of the spawn area; null or blank when none is set. */
    public static String spawnAreaDim = null;
    /** Corners of the spawn area, min in 1 and max in 2. */
    public static double spawnAreaX1, spawnAreaY1, spawnAreaZ1, spawnAreaX2, spawnAreaY2, spawnAreaZ2;

    /** Random gear for bots on no team. */
    public static RandomGearConfig randomGearConfig = new RandomGearConfig();
    /** What refilled loot chests may hold. */
    public static RandomGearConfig randomChestLootConfig = new RandomGearConfig();

    /** Play style chosen per bot; a bot not listed plays DEFAULT. */
    private static final Map<String, PlayStyle> PLAY_STYLES = new ConcurrentHashMap<>();
    /** What an ADAPTIVE bot currently plays as. */
    private static final Map<String, PlayStyle> ADAPTIVE_RESOLVED = new ConcurrentHashMap<>();

    /** The play style chosen for a bot, ADAPTIVE included. */
    public static PlayStyle playStyleFor(String botName) {
        // ConcurrentHashMap takes no null key, so a null botName throws. Names match exactly here,
        // unlike BotManager, which ignores case.
        return PLAY_STYLES.getOrDefault(botName, PlayStyle.DEFAULT);
    }

    /** Records what an ADAPTIVE bot plays as for now. */
    public static void setAdaptiveResolved(String botName, PlayStyle resolved) {
        // A null name or a null style throws, because ConcurrentHashMap rejects nulls.
        ADAPTIVE_RESOLVED.put(botName, resolved);
    }

    /** The style an ADAPTIVE bot resolved to, DEFAULT until its first fight. */
    static PlayStyle adaptiveResolved(String botName) {
        // Package-private so that only EffectiveSettings swaps an ADAPTIVE style for its resolved
        // one.
        return ADAPTIVE_RESOLVED.getOrDefault(botName, PlayStyle.DEFAULT);
    }
}
