package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * All per-bot FIGHT STATE — what's happening and whether we're winning.
 * Pure mechanical facts: combo tracking, hit timing and encounter lifecycle.
 * No opinion about which weapon was used.
 */
final class FightState {

    /** Ticks since the last exchange for which the encounter still counts as active. */
    static final int ENCOUNTER_GAP_TICKS = 70;
    /** How long we stay in "opening" mode waiting for first blood. */
    static final int OPENING_MAX_TICKS     = 100;
    /** A hit counts as part of a combo if within this many ticks of the last. */
    static final int COMBO_LINK_TICKS      = 20;
    /** Hits before a chain counts as a combo. */
    static final int COMBO_MIN_HITS        = 2;

    // ── Encounter ─────────────────────────────────────────────────────────
    private int     targetId;
    private boolean inFight;
    private boolean firstHitDone;
    /**
     * MIN_VALUE means no exchange yet this encounter; inEncounter checks it so the subtraction is
     * never reached.
     */
    private int     lastExchangeTick = Integer.MIN_VALUE;

    // ── Timing ────────────────────────────────────────────────────────────
    private int tick;
    private int fightStartTick;
    private int lastTargetHurt;
    private int lastSelfHurt;

    // ── Combo counters ────────────────────────────────────────────────────
    private int ourChain;
    private int ourLastHitTick    = Integer.MIN_VALUE;
    private int theirChain;
    private int theirLastHitTick  = Integer.MIN_VALUE;
    private int ourLongestChain;

    FightState() {
        targetId      = -1;
        inFight       = false;
        firstHitDone  = false;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Tick — called every tick
    // ──────────────────────────────────────────────────────────────────────

    void tick(ServerPlayer bot, LivingEntity target) {
        // The counter is local to this object and is not tied to the server tick count.
        tick++;

        if (target == null) {
            inFight       = false;
            targetId      = -1;
            resetChains();
            return;
        }

        // New target → reset all encounter state
        if (target.getId() != targetId) {
            // The hurtTime baselines are taken here so a hit already in progress when the target
            // changes is not counted as new.
            targetId      = target.getId();
            inFight       = true;
            firstHitDone  = false;
            fightStartTick = tick;
            lastExchangeTick = Integer.MIN_VALUE;
            lastTargetHurt  = target.hurtTime;
            lastSelfHurt    = bot.hurtTime;
            resetChains();
            return;
        }

        inFight = true;

        // Detect new hits via hurtTime edge
        boolean theyGotHit = target.hurtTime > lastTargetHurt;
        boolean weGotHit   = bot.hurtTime   > lastSelfHurt;
        lastTargetHurt = target.hurtTime;
        lastSelfHurt   = bot.hurtTime;

        if (theyGotHit || weGotHit) {
            lastExchangeTick = tick;
            firstHitDone     = true;
        }

        // Expire combo chains with no recent hits
        if (tick - ourLastHitTick   > COMBO_LINK_TICKS) ourChain   = 0;
        if (tick - theirLastHitTick > COMBO_LINK_TICKS) theirChain = 0;

        // Trade exchange: both got hit in the same window → reset both
        if (theyGotHit && weGotHit) {
            ourChain   = 0;
            theirChain = 0;
            ourLastHitTick = theirLastHitTick = tick;
        } else if (theyGotHit) {
            ourChain++;
            ourLastHitTick = tick;
            theirChain     = 0;
            if (ourChain > ourLongestChain) ourLongestChain = ourChain;
        } else if (weGotHit) {
            theirChain++;
            theirLastHitTick = tick;
            ourChain         = 0;
        }
    }

    private void resetChains() {
        // The longest chain is also reset, so longestCombo covers only the current target.
        ourChain = theirChain = ourLongestChain = 0;
        ourLastHitTick = theirLastHitTick = Integer.MIN_VALUE;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Readers — one concern each
    // ──────────────────────────────────────────────────────────────────────

    boolean inFight()      { return inFight; }
    boolean firstHitDone() { return firstHitDone; }

    /**
     * An encounter is active even between hits (attack-speed cooldown),
     * as long as an exchange happened within ENCOUNTER_GAP_TICKS.
     */
    boolean inEncounter()  { return inFight && lastExchangeTick != Integer.MIN_VALUE && tick - lastExchangeTick <= ENCOUNTER_GAP_TICKS; }

    /** True during the window before any damage has been exchanged. */
    boolean isOpening()    { return inFight && !firstHitDone && tick - fightStartTick <= OPENING_MAX_TICKS; }

    // ── Combo counters ────────────────────────────────────────────────────

    /** Consecutive hits WE are landing (decays after COMBO_LINK_TICKS). */
    int     comboHits()          { return ourChain; }

    /** Consecutive hits THEY are landing on us. */
    int     incomingComboHits()  { return theirChain; }

    /** We are in a committed outgoing combo. */
    boolean comboing()           { return ourChain   >= COMBO_MIN_HITS; }

    /** The enemy is landing a combo on us. */
    boolean beingCombod()        { return theirChain >= COMBO_MIN_HITS; }

    /** Ticks since our last hit connected. */
    int     ticksSinceOurHit()   { return ourLastHitTick   == Integer.MIN_VALUE ? Integer.MAX_VALUE : tick - ourLastHitTick; }

    /** Ticks since we last took a hit. */
    int     ticksSinceHitTaken() { return theirLastHitTick == Integer.MIN_VALUE ? Integer.MAX_VALUE : tick - theirLastHitTick; }

    /** Longest outgoing combo this encounter. */
    int     longestCombo()       { return ourLongestChain; }
}
