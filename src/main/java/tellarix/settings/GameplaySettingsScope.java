/*
 * Resolves the per-bot gameplay settings for the settings commands and writes them back, either
 * globally or for one named team. Each getter in the per-bot block passes a field accessor to
 * get(), which tries the scope's own Values, then BotSettings.gameplay, then Values.DEFAULTS. Each
 * setter writes into values(), which for a team creates the team and its Values holder on first
 * use. Reads never create a team. Technique values follow the same split: readTechniques() for
 * reading and techniqueConfig() for writing, and only the writing side makes the team copy. The
 * two subclasses supply these hooks, plus fastShieldCooldown and the nametag colour, which live
 * outside Values.
 */
package tellarix.settings;

import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

import tellarix.BotSettings;
import tellarix.SettingsPersistence;
import tellarix.team.TeamManager;
import tellarix.util.NameTagPainter;

/**
 * Where {@link SettingsCli} and {@link TechniquesCli} read and write: the {@link #global()} scope
 * (BotSettings and the global {@link TechniqueConfig}) or one team's scope ({@link #team}).
 *
 * <p>A team stores only the values set for it; every other value is read from the global scope,
 * so a later global change still reaches the team's bots. Keys marked GLOBAL (stats, gamelogs,
 * botdontleave) and the server-wide switches (kitpotiondosplash, advancedspawn, silent) always
 * read and write BotSettings, whichever scope is used. A team's techniques are a full copy of
 * the global ones, made the first time the team scope hands them out.
 */
public abstract class GameplaySettingsScope {

    /**
     * A single shared instance is enough because the global scope keeps no state of its own;
     * everything it reads or writes lives in BotSettings.
     */
    private static final GameplaySettingsScope GLOBAL = new GlobalScope();

    /** The global scope. */
    public static GameplaySettingsScope global() {
        return GLOBAL;
    }

    /** The scope of one team, by its exact name; the team need not exist yet. */
    public static GameplaySettingsScope team(String teamName) {
        // A new scope object is made on each call and only holds the name; the team is looked up
        // again on every access, so a team created or deleted in the meantime is seen.
        return new TeamScope(teamName);
    }

    /**
     * Per-bot gameplay values. A null field is unset: the team scope falls back to the global
     * value, and the global scope to {@link #DEFAULTS}. Saved as is by SettingsPersistence.
     */
    public static final class Values {
        /** The defaults named in the setting descriptions. */
        static final Values DEFAULTS = new Values();
        static {
            // The last fallback of get() reads from here, so a new Values field read through get()
            // needs a default in this block. fastShieldCooldown is the one field left unset,
            // because neither scope reads it through get().
            Values d = DEFAULTS;
            d.riptideAnywhere = false;
            d.equipArmor = true;
            d.revengeMode = true;
            d.bunnyHopMode = BotSettings.BunnyHopMode.SMART;
            d.retreat = true;
            d.retreatHealthHearts = 4.0;
            d.targetPlayers = true;
            d.autoTarget = true;
            d.targetBots = false;
            d.targetMobs = false;
            d.usePotions = true;
            d.useCarting = true;
            d.attackRange = 3.0;
            d.bridgeMode = BotSettings.BridgeMode.NINJA;
            d.cartMode = BotSettings.CartMode.SMART;
            d.wanderWhenIdle = false;
            d.ignoreCreative = true;
            d.useEnderPearl = true;
            d.pearlChasing = true;
            d.botLeaveOnDeath = true;
            d.useOrbitalStrike = false;
            d.useScaffolding = true;
            d.chorusEscape = true;
            d.fireEscape = false;
            d.enderChestRegear = true;
            d.shulkerSteal = true;
            d.webEscape = true;
            d.waterBucketClutch = true;
            d.useBows = true;
            d.pickupLoot = true;
            d.hitWeb = true;
            d.useSpearDash = true;
            d.stunSlamChance = 100;
            d.useWebDrain = true;
            d.webDrainChance = 100;
            d.jumpResetChance = 50;
            d.counterStunChance = 50;
            d.shieldOnMaceDive = true;
            d.usePearlCatch = true;
            d.elytraGlide = true;
            d.useCobwebs = true;
            d.useElytraMace = true;
            d.useElytraSpear = true;
        }

        /**
         * The fields are boxed types so that null can mean unset; a team holder starts with every
         * field null and only the keys set for the team are filled in.
         */
        Boolean riptideAnywhere;
        Boolean equipArmor;
        Boolean revengeMode;
        BotSettings.BunnyHopMode bunnyHopMode;
        Boolean retreat;
        Double retreatHealthHearts;
        Boolean targetPlayers;
        Boolean autoTarget;
        Boolean targetBots;
        Boolean targetMobs;
        Boolean usePotions;
        Boolean useCarting;
        Double attackRange;
        BotSettings.BridgeMode bridgeMode;
        BotSettings.CartMode cartMode;
        Boolean wanderWhenIdle;
        Boolean ignoreCreative;
        Boolean useEnderPearl;
        Boolean pearlChasing;
        Boolean botLeaveOnDeath;
        Boolean useOrbitalStrike;
        Boolean useScaffolding;
        Boolean chorusEscape;
        Boolean fireEscape;
        Boolean enderChestRegear;
        Boolean shulkerSteal;
        Boolean webEscape;
        Boolean waterBucketClutch;
        Boolean useBows;
        Boolean pickupLoot;
        Boolean hitWeb;
        /** Team scopes only; the global value is {@code BotSettings.fastShieldCooldown}. */
        Boolean fastShieldCooldown;
        Boolean useSpearDash;
        Integer stunSlamChance;
        Boolean useWebDrain;
        Integer webDrainChance;
        Integer jumpResetChance;
        Integer counterStunChance;
        Boolean shieldOnMaceDive;
        Boolean usePearlCatch;
        Boolean elytraGlide;
        Boolean useCobwebs;
        Boolean useElytraMace;
        Boolean useElytraSpear;
    }

    // ---- what differs between the global and a team scope ----

    /** Always true for the global scope; for a team scope, whether the team exists. */
    public abstract boolean teamExists();

    /** The team's name, or null for the global scope. */
    public abstract String teamName();

    /** "global" or "team &lt;name&gt;", used in headers and confirmations. */
    public abstract String scopeLabel();

    /**
     * True only for TeamScope; callers use it instead of checking teamName() for null.
     */
    public abstract boolean isTeamScope();

    /** Creates the team and its settings holder before a write; nothing to do for the global scope. */
    public abstract void ensureTeam();

    /** The mutable techniques of this scope. */
    public abstract TechniqueConfig techniqueConfig();

    /** The values this scope writes, created when missing. */
    abstract Values values();

    /** The values this scope reads first, or null when it has none of its own. */
    abstract Values ownValues();

    /** The techniques to read, without creating a team copy. */
    abstract TechniqueConfig readTechniques();

    /**
     * Each scope resolves this itself rather than through get(): the global value lives in
     * BotSettings.fastShieldCooldown, not in Values.
     */
    public abstract boolean fastShieldCooldown();

    public abstract void setFastShieldCooldown(boolean on);

    /**
     * Kept on BotTeam for a team and in BotSettings for the global scope, outside Values, so each
     * subclass resolves it itself.
     */
    public abstract String nameTagColour();

    public abstract void setNameTagColour(String colour);

    /** Saves every setting and team to disk. */
    public void persist(MinecraftServer server) {
        // Saves the whole settings state, not only this scope, so calling it from a team scope
        // also writes global and other teams' changes.
        SettingsPersistence.save(server);
    }

    /** Autotarget may not stay on once targetplayers, targetbots and targetmobs are all off. */
    public void reconcileAutoTarget() {
        // This compares resolved values, so inherited ones count. Example: global targetplayers
        // and targetmobs are off, and a team turns targetbots off while autotarget is still
        // inherited as on; the check sees all three targets off and writes autotarget false into
        // the team's own values. Call it after changing any of the three target switches.
        if (autoTarget() && !targetPlayers() && !targetBots() && !targetMobs()) {
            setAutoTarget(false);
        }
    }

    /** A value from this scope, else from the global values, else the default. */
    private <T> T get(Function<Values, T> field) {
        // Global scope example for attackRange: own is BotSettings.gameplay; if its attackRange is
        // null, the second lookup reads the same object and also gets null, so DEFAULTS gives 3.0.
        Values own = ownValues();
        // A team with no holder yet, or a missing team, skips straight to the global values.
        T v = own != null ? field.apply(own) : null;
        // Team example: the team never set attackRange, so own gives null; global has it as 4.5,
        // so 4.5 is returned and follows later global changes.
        if (v == null) v = field.apply(BotSettings.gameplay);
        return v != null ? v : field.apply(Values.DEFAULTS);
    }

    // ---- per-bot values ----

    public boolean riptideAnywhere() { return get(v -> v.riptideAnywhere); }
    /**
     * Setters take primitives and write through values(), so they can't return a key to unset. For
     * a team, a value set equal to the global one stays pinned and stops following later global
     * changes.
     */
    public void setRiptideAnywhere(boolean on) { values().riptideAnywhere = on; }

    public boolean equipArmor() { return get(v -> v.equipArmor); }
    public void setEquipArmor(boolean on) { values().equipArmor = on; }

    public boolean revengeMode() { return get(v -> v.revengeMode); }
    public void setRevengeMode(boolean on) { values().revengeMode = on; }

    public BotSettings.BunnyHopMode bunnyHopMode() { return get(v -> v.bunnyHopMode); }
    public void setBunnyHopMode(BotSettings.BunnyHopMode mode) { values().bunnyHopMode = mode; }

    public boolean retreat() { return get(v -> v.retreat); }
    public void setRetreat(boolean on) { values().retreat = on; }

    public double retreatHealthHearts() { return get(v -> v.retreatHealthHearts); }
    public void setRetreatHealthHearts(double hearts) { values().retreatHealthHearts = hearts; }

    public boolean targetPlayers() { return get(v -> v.targetPlayers); }
    public void setTargetPlayers(boolean on) { values().targetPlayers = on; }

    public boolean autoTarget() { return get(v -> v.autoTarget); }
    public void setAutoTarget(boolean on) { values().autoTarget = on; }

    public boolean targetBots() { return get(v -> v.targetBots); }
    public void setTargetBots(boolean on) { values().targetBots = on; }

    public boolean targetMobs() { return get(v -> v.targetMobs); }
    public void setTargetMobs(boolean on) { values().targetMobs = on; }

    public boolean usePotions() { return get(v -> v.usePotions); }
    public void setUsePotions(boolean on) { values().usePotions = on; }

    public boolean useCarting() { return get(v -> v.useCarting); }
    public void setUseCarting(boolean on) { values().useCarting = on; }

    public double attackRange() { return get(v -> v.attackRange); }
    public void setAttackRange(double blocks) { values().attackRange = blocks; }

    public BotSettings.BridgeMode bridgeMode() { return get(v -> v.bridgeMode); }
    public void setBridgeMode(BotSettings.BridgeMode mode) { values().bridgeMode = mode; }

    public BotSettings.CartMode cartMode() { return get(v -> v.cartMode); }
    public void setCartMode(BotSettings.CartMode mode) { values().cartMode = mode; }

    public boolean wanderWhenIdle() { return get(v -> v.wanderWhenIdle); }
    public void setWanderWhenIdle(boolean on) { values().wanderWhenIdle = on; }

    public boolean ignoreCreative() { return get(v -> v.ignoreCreative); }
    public void setIgnoreCreative(boolean on) { values().ignoreCreative = on; }

    public boolean useEnderPearl() { return get(v -> v.useEnderPearl); }
    public void setUseEnderPearl(boolean on) { values().useEnderPearl = on; }

    public boolean pearlChasing() { return get(v -> v.pearlChasing); }
    public void setPearlChasing(boolean on) { values().pearlChasing = on; }

    public boolean botLeaveOnDeath() { return get(v -> v.botLeaveOnDeath); }
    public void setBotLeaveOnDeath(boolean on) { values().botLeaveOnDeath = on; }

    public boolean useOrbitalStrike() { return get(v -> v.useOrbitalStrike); }
    public void setUseOrbitalStrike(boolean on) { values().useOrbitalStrike = on; }

    public boolean useScaffolding() { return get(v -> v.useScaffolding); }
    public void setUseScaffolding(boolean on) { values().useScaffolding = on; }

    public boolean chorusEscape() { return get(v -> v.chorusEscape); }
    public void setChorusEscape(boolean on) { values().chorusEscape = on; }

    public boolean fireEscape() { return get(v -> v.fireEscape); }
    public void setFireEscape(boolean on) { values().fireEscape = on; }

    public boolean enderChestRegear() { return get(v -> v.enderChestRegear); }
    public void setEnderChestRegear(boolean on) { values().enderChestRegear = on; }

    public boolean shulkerSteal() { return get(v -> v.shulkerSteal); }
    public void setShulkerSteal(boolean on) { values().shulkerSteal = on; }

    public boolean webEscape() { return get(v -> v.webEscape); }
    public void setWebEscape(boolean on) { values().webEscape = on; }

    public boolean waterBucketClutch() { return get(v -> v.waterBucketClutch); }
    public void setWaterBucketClutch(boolean on) { values().waterBucketClutch = on; }

    public boolean useBows() { return get(v -> v.useBows); }
    public void setUseBows(boolean on) { values().useBows = on; }

    public boolean pickupLoot() { return get(v -> v.pickupLoot); }
    public void setPickupLoot(boolean on) { values().pickupLoot = on; }

    public boolean hitWeb() { return get(v -> v.hitWeb); }
    public void setHitWeb(boolean on) { values().hitWeb = on; }

    public boolean useSpearDash() { return get(v -> v.useSpearDash); }
    public void setUseSpearDash(boolean on) { values().useSpearDash = on; }

    public int stunSlamChance() { return get(v -> v.stunSlamChance); }
    public void setStunSlamChance(int percent) { values().stunSlamChance = percent; }

    public boolean useWebDrain() { return get(v -> v.useWebDrain); }
    public void setUseWebDrain(boolean on) { values().useWebDrain = on; }

    public int webDrainChance() { return get(v -> v.webDrainChance); }
    public void setWebDrainChance(int percent) { values().webDrainChance = percent; }

    public int jumpResetChance() { return get(v -> v.jumpResetChance); }
    public void setJumpResetChance(int percent) { values().jumpResetChance = percent; }

    public int counterStunChance() { return get(v -> v.counterStunChance); }
    public void setCounterStunChance(int percent) { values().counterStunChance = percent; }

    public boolean shieldOnMaceDive() { return get(v -> v.shieldOnMaceDive); }
    public void setShieldOnMaceDive(boolean on) { values().shieldOnMaceDive = on; }

    public boolean usePearlCatch() { return get(v -> v.usePearlCatch); }
    public void setUsePearlCatch(boolean on) { values().usePearlCatch = on; }

    public boolean elytraGlide() { return get(v -> v.elytraGlide); }
    public void setElytraGlide(boolean on) { values().elytraGlide = on; }

    public boolean useCobwebs() { return get(v -> v.useCobwebs); }
    public void setUseCobwebs(boolean on) { values().useCobwebs = on; }

    public boolean useElytraMace() { return get(v -> v.useElytraMace); }
    public void setUseElytraMace(boolean on) { values().useElytraMace = on; }

    public boolean useElytraSpear() { return get(v -> v.useElytraSpear); }
    public void setUseElytraSpear(boolean on) { values().useElytraSpear = on; }

    // ---- kept in the scope's techniques ----

    public boolean useBackstab() { return readTechniques().groundBackstab; }
    /**
     * Writes go through techniqueConfig(), so the first write on a team copies the global
     * techniques. The setter also turns stun slam off when it turns backstab on, while the getter
     * reports only groundBackstab.
     */
    public void setUseBackstab(boolean on) { techniqueConfig().setBackstab(on); }

    public boolean useStunSlam() { return readTechniques().stunSlam; }
    /**
     * Turning stun slam on also turns both backstabs off in the same TechniqueConfig.
     */
    public void setUseStunSlam(boolean on) { techniqueConfig().setStunSlam(on); }

    public TechniqueConfig.PearlCatchVariant pearlCatchType() { return readTechniques().pearlCatchType; }
    /**
     * The pearlCatchType field is package-private and has no setter in TechniqueConfig, so it is
     * assigned directly here.
     */
    public void setPearlCatchType(TechniqueConfig.PearlCatchVariant type) { techniqueConfig().pearlCatchType = type; }

    // ---- always global ----

    public boolean statsEnabled() { return BotSettings.statsEnabled; }
    /**
     * These keys ignore the scope: writing them from a team scope changes BotSettings and so
     * reaches every bot.
     */
    public void setStatsEnabled(boolean on) { BotSettings.statsEnabled = on; }

    public BotSettings.GameLogs gameLogs() { return BotSettings.gameLogs; }
    public void setGameLogs(BotSettings.GameLogs level) { BotSettings.gameLogs = level; }

    public boolean botDontLeave() { return BotSettings.botDontLeave; }
    public void setBotDontLeave(boolean on) { BotSettings.botDontLeave = on; }

    public boolean kitPotionDoSplash() { return BotSettings.kitPotionDoSplash; }
    public void setKitPotionDoSplash(boolean on) { BotSettings.kitPotionDoSplash = on; }

    public boolean advancedSpawn() { return BotSettings.advancedSpawn; }
    public void setAdvancedSpawn(boolean on) { BotSettings.advancedSpawn = on; }

    public boolean silentCommands() { return BotSettings.silentCommands; }
    public void setSilentCommands(boolean on) { BotSettings.silentCommands = on; }

    /** BotSettings and the global techniques. */
    private static final class GlobalScope extends GameplaySettingsScope {
        @Override public boolean teamExists() { return true; }
        @Override public String teamName() { return null; }
        @Override public String scopeLabel() { return "global"; }
        @Override public boolean isTeamScope() { return false; }
        @Override public void ensureTeam() { }
        /**
         * Write and read both use the live global TechniqueConfig, so no copy is ever made for the
         * global scope.
         */
        @Override public TechniqueConfig techniqueConfig() { return BotSettings.techniques; }
        /**
         * values() and ownValues() return the same object, so a global write is seen at once by
         * every team that has not set that key itself.
         */
        @Override Values values() { return BotSettings.gameplay; }
        @Override Values ownValues() { return BotSettings.gameplay; }
        @Override TechniqueConfig readTechniques() { return BotSettings.techniques; }

        @Override public boolean fastShieldCooldown() { return BotSettings.fastShieldCooldown; }
        @Override public void setFastShieldCooldown(boolean on) { BotSettings.fastShieldCooldown = on; }

        @Override public String nameTagColour() { return BotSettings.nameTagColour; }
        @Override
        public void setNameTagColour(String colour) {
            BotSettings.nameTagColour = colour;
            // Nametags are repainted at once so the new global colour shows on bots whose team has
            // no colour of its own.
            NameTagPainter.repaint();
        }
    }

    /** One team's own values, falling back to the global ones. */
    private static final class TeamScope extends GameplaySettingsScope {
        /**
         * The exact team name; TeamManager matches team names case-sensitively, so a differently
         * cased name is another team.
         */
        private final String name;

        TeamScope(String name) {
            this.name = name;
        }

        private TeamManager.BotTeam team() {
            // Looked up on each call, so this scope follows the team if it is created or deleted
            // after the scope was made.
            return TeamManager.get(name);
        }

        /**
         * For reads this only matters for display: a missing team reads entirely from the global
         * scope.
         */
        @Override public boolean teamExists() { return team() != null; }
        @Override public String teamName() { return name; }
        @Override public String scopeLabel() { return "team " + name; }
        @Override public boolean isTeamScope() { return true; }
        /**
         * Calls values() for its side effect: the team and an empty Values holder are created, and
         * no key is set.
         */
        @Override public void ensureTeam() { values(); }

        @Override
        public TechniqueConfig techniqueConfig() {
            TeamManager.BotTeam t = TeamManager.getOrCreate(name);
            // The copy is made once. After that, global technique changes no longer reach this
            // team, because readTechniques() then prefers the team's copy.
            if (t.techniques == null) t.techniques = BotSettings.techniques.copy();
            return t.techniques;
        }

        @Override
        Values values() {
            TeamManager.BotTeam t = TeamManager.getOrCreate(name);
            // An empty holder leaves every key null, so the team still reads everything from the
            // global scope until a setter fills a field.
            if (t.settings == null) t.settings = new Values();
            return t.settings;
        }

        @Override
        Values ownValues() {
            // Reading never creates a team, so listing a missing team's settings leaves
            // TeamManager unchanged.
            TeamManager.BotTeam t = team();
            return t != null ? t.settings : null;
        }

        @Override
        TechniqueConfig readTechniques() {
            TeamManager.BotTeam t = team();
            // Falls back to the global techniques without copying them, so viewing a team's
            // techniques does not freeze them.
            return t != null && t.techniques != null ? t.techniques : BotSettings.techniques;
        }

        @Override
        public boolean fastShieldCooldown() {
            Values own = ownValues();
            // The team fallback goes straight to BotSettings.fastShieldCooldown, since DEFAULTS
            // has no value for this key.
            return own != null && own.fastShieldCooldown != null
                    ? own.fastShieldCooldown : BotSettings.fastShieldCooldown;
        }

        @Override public void setFastShieldCooldown(boolean on) { values().fastShieldCooldown = on; }

        @Override
        public String nameTagColour() {
            TeamManager.BotTeam t = team();
            // Only a null team colour falls back here; any other string stored on the team is
            // returned as it is.
            return t != null && t.nameTagColour != null ? t.nameTagColour : BotSettings.nameTagColour;
        }

        @Override
        public void setNameTagColour(String colour) {
            // getOrCreate makes the team when missing, so setting a colour is enough to create a
            // team; the repaint then applies the colour to its bots' nametags.
            TeamManager.getOrCreate(name).nameTagColour = colour;
            NameTagPainter.repaint();
        }
    }
}
