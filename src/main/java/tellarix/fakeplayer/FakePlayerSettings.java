/*
 * Fixed settings for the fake-player code, each a static final constant, so a value can only
 * change by editing it and rebuilding. A single method, isCreativeNoClipFlying, ignores its entity
 * argument and returns creativeNoClip. The nested ExplosionNoDmgMode enum turns a three-way choice
 * into the yes/no answer given by enabled().
 */
package tellarix.fakeplayer;

import net.minecraft.world.entity.Entity;

/**
 * Game-wide settings as hard-coded defaults. To change any value, edit its
 * constant and rebuild.
 */
public final class FakePlayerSettings
{
    private FakePlayerSettings() {}

    public static final boolean creativeNoClip = false;
    public static final double creativeFlySpeed = 1.0;
    public static final double creativeFlyDrag = 0.09;
    /**
     * The entity is ignored, so with creativeNoClip false this returns false for every entity.
     */
    public static boolean isCreativeNoClipFlying(Entity entity) { return creativeNoClip; }

    public static final boolean allowSpawningOfflinePlayers = true;
    public static final boolean allowListingBotPlayers = true;

    public static final int botPingToTicks = 25;
    public static final boolean botLagAttacks = false;
    public static final boolean botLagUses = false;
    public static final boolean shieldStunning = false;
    public static final int shieldStunningWindow = 3;
    public static final int shieldDelayTicks = 5;

    public enum ExplosionNoDmgMode
    {
        TRUE,
        FALSE,
        MOST;

        public boolean enabled()
        {
            // TRUE and MOST both count as enabled; only FALSE does not.
            return this != FALSE;
        }
    }
    /**
     * With FALSE here, explosionNoBlockDamage.enabled() returns false.
     */
    public static final ExplosionNoDmgMode explosionNoBlockDamage = ExplosionNoDmgMode.FALSE;
    public static final boolean explosionNoFire = false;
    public static final boolean windChargeNoTrigger = false;

    public static final boolean editablePlayerNbt = false;
    public static final boolean clientsIgnoreSlowTickRate = false;
    public static final boolean xpNoCooldown = false;
    public static final boolean noProjectileRandom = false;
    public static final boolean deleteChunkEntities = false;
    public static final boolean rainThroughMovingPiston = false;
    public static final boolean shulkerBoxAlwaysDrops = false;
    public static final boolean disableExperimentalScreen = false;
}
