package tellarix;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.TechniqueConfig;
import tellarix.team.TeamManager;

/**
 * The settings one bot plays by: its team's scope when it is on a team, else the global one.
 * Values are read live from the scope, so a settings or technique change shows at once; only
 * the bot's team is fixed per instance. {@link #of} caches one instance per bot until
 * {@link #invalidate()}, which the settings commands and TeamManager's roster changes call.
 */
public final class EffectiveSettings {

    /**
     * Keyed by the exact bot name. A bot that changes team keeps its old view until invalidate().
     */
    private static final Map<String, EffectiveSettings> CACHE = new ConcurrentHashMap<>();
    /**
     * One generator is shared by every bot's rolls.
     */
    private static final Random RNG = new Random();

    /** Every bot plays at this difficulty until one can be chosen per bot. */
    private static final String DIFFICULTY = "normal";
    /**
     * Reactions are 2–4 ticks and shield reactions 3–6. Potions come every 4 ticks, web escape
     * after 6 and web drain after 5. Clutches pass 70% of the time and roll() 80%.
     */
    private static final DifficultyParams NORMAL = new DifficultyParams(
            25.0, 0.08, 0.8, -0.1, 0.9, true,
            2, 4, 3, 6, 4, 6, 5, 0.7);

    private final String botName;
    /** The bot's team when this was built, or null. */
    private final TeamManager.BotTeam team;
    private final GameplaySettingsScope scope;

    /** An uncached view; prefer {@link #of}. */
    public EffectiveSettings(String botName) {
        this.botName = botName;
        // The team is looked up once here. Later roster changes reach this bot only through a new
        // instance.
        this.team = TeamManager.getTeamForBot(botName);
        // Only the team's name is kept, so the scope reads whatever that team holds at each call.
        this.scope = team != null
                ? GameplaySettingsScope.team(team.getName()) : GameplaySettingsScope.global();
    }

    /** The cached view for this bot. */
    public static EffectiveSettings of(String botName) {
        // Built once per name. A null name throws, since ConcurrentHashMap takes no null key.
        return CACHE.computeIfAbsent(botName, EffectiveSettings::new);
    }

    /** Drops every cached view, so the next {@link #of} looks the bot's team up again. */
    public static void invalidate() {
        CACHE.clear();
    }

    public boolean fastShieldCooldown() { return scope.fastShieldCooldown(); }
    public boolean wanderWhenIdle() { return scope.wanderWhenIdle(); }
    public BotSettings.BunnyHopMode bunnyHopMode() { return scope.bunnyHopMode(); }
    public double attackRange() { return scope.attackRange(); }
    public double retreatHealthHearts() { return scope.retreatHealthHearts(); }
    public boolean retreat() { return scope.retreat(); }
    public boolean autoTarget() { return scope.autoTarget(); }
    public boolean revengeMode() { return scope.revengeMode(); }
    public boolean targetPlayers() { return scope.targetPlayers(); }
    public boolean targetBots() { return scope.targetBots(); }
    public boolean targetMobs() { return scope.targetMobs(); }
    public boolean ignoreCreative() { return scope.ignoreCreative(); }
    public boolean fireEscape() { return scope.fireEscape(); }
    public boolean shieldOnMaceDive() { return scope.shieldOnMaceDive(); }
    public boolean useElytraMace() { return scope.useElytraMace(); }
    public boolean useElytraSpear() { return scope.useElytraSpear(); }
    public boolean useCarting() { return scope.useCarting(); }
    public boolean useScaffolding() { return scope.useScaffolding(); }
    public boolean useOrbitalStrike() { return scope.useOrbitalStrike(); }
    public boolean pearlChasing() { return scope.pearlChasing(); }
    public boolean useEnderPearl() { return scope.useEnderPearl(); }
    public boolean pickupLoot() { return scope.pickupLoot(); }
    public boolean equipArmor() { return scope.equipArmor(); }
    public boolean usePotions() { return scope.usePotions(); }
    public boolean useBows() { return scope.useBows(); }
    public boolean chorusEscape() { return scope.chorusEscape(); }
    public boolean webEscape() { return scope.webEscape(); }
    public boolean waterBucketClutch() { return scope.waterBucketClutch(); }
    public boolean useWebDrain() { return scope.useWebDrain(); }
    public boolean hitWeb() { return scope.hitWeb(); }
    public boolean useCobwebs() { return scope.useCobwebs(); }
    public BotSettings.BridgeMode bridgeMode() { return scope.bridgeMode(); }
    public boolean enderChestRegear() { return scope.enderChestRegear(); }
    public boolean shulkerSteal() { return scope.shulkerSteal(); }
    public boolean riptideAnywhere() { return scope.riptideAnywhere(); }
    public BotSettings.CartMode cartMode() { return scope.cartMode(); }
    public boolean usePearlCatch() { return scope.usePearlCatch(); }
    public boolean elytraGlide() { return scope.elytraGlide(); }
    public boolean useSpearDash() { return scope.useSpearDash(); }
    public TechniqueConfig.PearlCatchVariant pearlCatchType() { return scope.pearlCatchType(); }
    public boolean botLeaveOnDeath() { return scope.botLeaveOnDeath(); }

    /** The team's techniques once it has its own, else the global ones. */
    public TechniqueConfig techniques() {
        // Read live from the captured team, so a team that gains its own techniques takes effect
        // without invalidate().
        return team != null && team.techniques != null ? team.techniques : BotSettings.techniques;
    }

    /** The bot's play style, with ADAPTIVE replaced by what it resolved to in the current fight. */
    public BotSettings.PlayStyle playStyle() {
        BotSettings.PlayStyle style = BotSettings.playStyleFor(botName);
        // An ADAPTIVE bot that has not resolved yet plays DEFAULT.
        return style == BotSettings.PlayStyle.ADAPTIVE ? BotSettings.adaptiveResolved(botName) : style;
    }

    // ---- rolls ----

    /** A skill check: passes as often as the difficulty's accuracy. */
    public boolean roll() { return RNG.nextDouble() < difficultyParams().accuracy; }
    public boolean rollCounterStun() { return percent(scope.counterStunChance()); }
    public boolean rollJumpReset() { return percent(scope.jumpResetChance()); }
    public boolean rollWebDrain() { return percent(scope.webDrainChance()); }
    /** The stun slam chance alone; whether stun slam is on is the caller's check. */
    public boolean rollStunSlamChanceOnly() { return percent(scope.stunSlamChance()); }
    /** Whether a water-bucket clutch succeeds, at the difficulty's clutch rate. */
    public boolean rollClutch() { return RNG.nextDouble() < difficultyParams().clutchChance; }

    /**
     * Chance is a whole percent: 0 never passes and 100 or more always does. At 30, draws 0–29
     * pass, which is 30 of 100.
     */
    private static boolean percent(int chance) {
        return RNG.nextInt(100) < chance;
    }

    // ---- difficulty ----

    /** The difficulty's name, for log lines. */
    public String difficulty() { return DIFFICULTY; }

    /**
     * Every bot shares the same params, whatever its team.
     */
    public DifficultyParams difficultyParams() { return NORMAL; }

    /** The skill numbers of a difficulty, read by the combat controllers. */
    public static final class DifficultyParams {
        /** Degrees the bot circles off the straight line to its target. */
        public final double strafeAngle;
        /** Chance (0–1) that a swing is aimed off the target. */
        public final double missChance;
        /** Chance (0–1) of taking a skilled option (combo breaks, crit jumps, {@link EffectiveSettings#roll}). */
        public final double accuracy;
        /** Vertical speed the bot must fall below before a crit swing. */
        public final double critThreshold;
        /** Attack charge (0–1) at which the axe swings to disable a shield. */
        public final double shieldDisableCharge;
        /** Whether the swing reach wavers from swing to swing. */
        public final boolean reachFlips;
        private final int reactionMin;
        private final int reactionMax;
        private final int shieldReactionMin;
        private final int shieldReactionMax;
        private final int potInterval;
        private final int webEscapeDelay;
        private final int webDrainDelay;
        private final double clutchChance;

        private DifficultyParams(double strafeAngle, double missChance, double accuracy,
                                 double critThreshold, double shieldDisableCharge, boolean reachFlips,
                                 int reactionMin, int reactionMax, int shieldReactionMin, int shieldReactionMax,
                                 int potInterval, int webEscapeDelay, int webDrainDelay, double clutchChance) {
            this.strafeAngle = strafeAngle;
            this.missChance = missChance;
            this.accuracy = accuracy;
            this.critThreshold = critThreshold;
            this.shieldDisableCharge = shieldDisableCharge;
            this.reachFlips = reachFlips;
            this.reactionMin = reactionMin;
            this.reactionMax = reactionMax;
            this.shieldReactionMin = shieldReactionMin;
            this.shieldReactionMax = shieldReactionMax;
            this.potInterval = potInterval;
            this.webEscapeDelay = webEscapeDelay;
            this.webDrainDelay = webDrainDelay;
            this.clutchChance = clutchChance;
        }

        /** Ticks between being ready to swing and swinging. */
        public int rollReactionTicks(Random rng) {
            // An inclusive range, which needs max >= min; otherwise nextInt gets a bound of 0 or
            // less and throws. With 2 and 4 this is 2 + nextInt(3), giving 2, 3 or 4.
            return reactionMin + rng.nextInt(reactionMax - reactionMin + 1);
        }

        /** Ticks between seeing a raised shield and reacting to it. */
        public int rollShieldReactionTicks(Random rng) {
            // With 3 and 6 this is 3 + nextInt(4), giving 3 to 6 ticks.
            return shieldReactionMin + rng.nextInt(shieldReactionMax - shieldReactionMin + 1);
        }

        /** Ticks between chained splash potions. */
        public int potIntervalTicks() { return potInterval; }

        /** Ticks a webbed bot waits before escaping. */
        public int webEscapeDelayTicks() { return webEscapeDelay; }

        /** Ticks before draining a webbed target's water. */
        public int webDrainDelayTicks() { return webDrainDelay; }
    }
}
