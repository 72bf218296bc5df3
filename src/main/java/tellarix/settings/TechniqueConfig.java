package tellarix.settings;

/**
 * On/off switches, sub-options and variants of the combat techniques, bound one to one by
 * {@link TechniquesCli}. One instance is global ({@code BotSettings.techniques}); a team gets its
 * own copy the first time its scope is used (see {@link GameplaySettingsScope#techniqueConfig}).
 *
 * <p>Backstab and stun slam are alternatives: {@link #setBackstab} and {@link #setStunSlam}
 * switch the other one off when turning theirs on.
 */
public final class TechniqueConfig implements Cloneable {

    /** Which way the wind-charge mace launch is aimed. */
    public enum HitPreference { VERTICAL, HORIZONTAL, AUTO }

    /** Timing of the axe hit and the mace hit in a stun slam. */
    public enum StunSlamVariant { OPTIMAL, EASY, LEGACY_1TICK }

    /** The implementations of the rocket-powered mace dive. */
    public enum RocketMaceVariant { V1_CLIMB_DROP, V2_BOOST_TURN_HIT, V3_UNEQUIP_TURN_REEQUIP, V4_WINDBURST_LOOP }

    /** Which pearl catch the bot does (the {@code pearlcatchtype} setting). */
    public enum PearlCatchVariant { SMART, STANDARD, HIGHER, INSTANT, ANGLE }

    // ---- core swaps ----
    public boolean maceSwap = true;
    public boolean spearMaceSwap = true;
    public boolean swordWbSwap = true;
    public boolean breachSwap = true;
    public boolean spearReachSwap = true;
    // ---- fundamentals ----
    public boolean windchargeMace = true;
    public boolean wcCrouchBoost = true;
    public boolean wcFullCooldownDiscipline = true;
    public HitPreference wcHitPreference = HitPreference.AUTO;
    public boolean hotbarShieldTracking = true;
    public boolean elytraWcBoost = true;
    // ---- movement ----
    public boolean spearDash = true;
    public boolean dashChain = true;
    public boolean spearMacing = true;
    public boolean wcReset = true;
    public boolean wcSelfReset = true;
    // ---- pearl ----
    public boolean pearlCatchGlide = true;
    public boolean pearlGrapple = true;
    // ---- elytra ----
    public boolean diveBomb = true;
    public boolean elytraStunSlam = true;
    public boolean elytraPreserve = true;
    // ---- anti-shield ----
    public boolean groundBackstab = false;
    public boolean elytraBackstab = false;
    public boolean stunSlam = true;
    public StunSlamVariant stunSlamVariant = StunSlamVariant.OPTIMAL;
    public boolean spearStunSlam = true;
    /** Off by default: relentless shield chipping. */
    public boolean shieldDrain = false;
    // ---- finishers ----
    public boolean detapSpearMace = true;
    public boolean detapBreach = true;
    public boolean spearDoublePop = true;
    /** Experimental, so off by default. */
    public boolean spearDoublePopOffhand = false;
    public boolean wcCancel = true;
    // ---- rocket ----
    /** Off makes every bot rocketless. */
    public boolean rocketMace = true;
    public RocketMaceVariant rocketMaceVariant = RocketMaceVariant.V1_CLIMB_DROP;

    /** Read and written through the {@code pearlcatchtype} setting of a scope. */
    PearlCatchVariant pearlCatchType = PearlCatchVariant.SMART;

    /** Ground and elytra backstab together; turning them on turns stun slam off. */
    public void setBackstab(boolean on) {
        // Turning backstab off leaves stun slam unchanged, so both may end up off. The public
        // fields can still be set directly, which bypasses this exclusion.
        groundBackstab = on;
        elytraBackstab = on;
        if (on) stunSlam = false;
    }

    /** Ground stun slam; turning it on turns both backstabs off. */
    public void setStunSlam(boolean on) {
        // Turning stun slam off leaves both backstabs off or on as they were.
        stunSlam = on;
        if (on) {
            groundBackstab = false;
            elytraBackstab = false;
        }
    }

    /** Whether the ground stun slam is on (the backstab path steps aside for it). */
    public boolean stunSlamEnabled() {
        return stunSlam;
    }

    /** A field-by-field copy; every field is a primitive or an enum, so a shallow clone is enough. */
    TechniqueConfig copy() {
        try {
            // A shallow clone. A mutable field such as an array or a collection, added later,
            // would be shared between a team's copy and the global instance.
            return (TechniqueConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
