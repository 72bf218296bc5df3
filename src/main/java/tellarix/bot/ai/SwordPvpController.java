/*
 * Runs one bot player's fight and travel logic on each call to tick() as a priority ladder. Look
 * orders, escort following and FFA looting come first. Then offhand upkeep, target choice, hazard
 * escapes, mending, potions, dodges, healing and retreats, special techniques and ranged play, and
 * last the melee movement and the attack. Any stage that handles the pass returns early, so order
 * in tick() sets precedence, while the finally block still adjusts sprint on every exit. Most int
 * fields are short windows armed by events and counted down each pass, which decideMove() reads to
 * choose one Move body.
 */
package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.perf.BotAiTier;
import tellarix.bot.perf.BotAiTierResolver;
import tellarix.compat.McCompat;
import tellarix.march.TeamMarch;
import tellarix.path.PathWalker;
import tellarix.settings.TechniqueConfig;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.LedgeGuard;
import tellarix.util.MeleeWallGuard;
import tellarix.util.MeleeWeaponGuard;
import tellarix.util.SwapEngine;
import tellarix.util.WebDetect;

/**
 * Each instance holds one of each sub-controller, all built against the same bot and server.
 * Windows and cooldowns here count calls to tick(), so their lengths read as server ticks only
 * when tick() runs once per tick.
 */
public class SwordPvpController {
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-AI");

    /**
     * Default melee reach. tick() overwrites it from the bot's effective settings on every combat
     * pass, and applyReachAttribute() then copies it into the interaction-range attribute, so 3.0
     * only holds until the first such pass.
     */
    private double attackRange = 3.0;

    /**
     * Pearl chasing needs the target farther than this and closer than FAR_PEARL_MAX. A target at
     * 20 blocks qualifies; one at 10 or at 40 does not.
     */
    private static final double FAR_PEARL_RANGE = 12.0;
    /**
     * In the melee chase the bot must have more than 6 health (three hearts) to pearl toward the
     * target. At 6 or less it keeps walking instead.
     */
    private static final float PEARL_ESCAPE_FLOOR = 6.0f;

    // Mace-opener engage window and the far limit for pearl chasing.
    private static final double SPEARMACE_OPENER_MIN = 10.0;
    /**
     * The first spear-mace attempt in tick() runs only when distance lies in (10, 30]. At exactly
     * 10 it is not offered there, so the later spear-mace attempts further down may still take it.
     */
    private static final double SPEARMACE_OPENER_MAX = 30.0;
    /**
     * Upper pearl limit shared by the crystal-mode chase and the melee chase; both also demand
     * line of sight to the target.
     */
    private static final double FAR_PEARL_MAX = 36.0;

    // Per-tick cap on head rotation while aiming in combat.
    private static final float AIM_HEAD_MAX_ROT_PER_TICK = 32.0f;

    // Gentler cap for idle / passive looking.
    private static final float IDLE_LOOK_MAX_ROT_PER_TICK = 14.0f;

    /**
     * Bow and crossbow spacing used by manageRangedPosition(): closer than 7 backs off, beyond 20
     * chases, and in between the bot stands still. RANGED_MIN also clamps the distance handed to
     * the weapon selector wherever a ranged choice must be avoided.
     */
    private static final double RANGED_MIN = 7.0;
    private static final double RANGED_MAX = 20.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final WTapController wTap;
    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final HealingController healingController;
    private final LoadoutManager loadoutManager;
    private final StrafeController strafeController;
    /**
     * These helpers take no bot or server, so they are built inline. fightState is refreshed with
     * the current target near the start of every combat pass.
     */
    private final ApproachStyle approachStyle = new ApproachStyle();
    private final FightState fightState = new FightState();
    private final SwingReach swingReach = new SwingReach();
    private final PotionController potionController;
    private final BunnyHopController bunnyHopController;
    private final CobwebEscapeController cobwebEscapeController;
    private final ChorusEscapeController chorusEscapeController;
    private final BubbleWebController bubbleWebController;
    private final RocketlessElytraController rocketlessElytraController;
    private final FireEscapeController fireEscapeController;
    private final CobwebTrapController cobwebTrapController;
    private final WaterBucketClutchController waterBucketClutchController;
    private final WebDrainController webDrainController;
    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;

    // True when spearMaceController fired last — the second spear-mace attempt
    // further down is skipped then.
    private boolean lastMaceComboWasSpear = false;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final MendingController mendingController;
    /**
     * Set to MEND_DISENGAGE_TICKS when a mend is wanted with the target inside 5 blocks, then
     * counted down once per pass. While it is positive the bot runs straight away from the target.
     */
    private int mendDisengageTicks = 0;
    private static final int MEND_DISENGAGE_TICKS = 30;
    private boolean mendIntent = false;
    /**
     * Mend intent requires at least 12 health (six hearts). Below that the flag drops, and healing
     * or retreat logic keeps priority.
     */
    private static final float MEND_INTENT_MIN_HP = 12.0f;
    private final ScaffoldController scaffoldController;
    private final BoatTravelController boatTravelController;
    private final TunnelController tunnelController;
    private final OrbitalStrikeController orbitalStrikeController;
    private final CartController cartController;
    private final SwapTechniques swapTechniques;

    /**
     * Reports the flag as computed during the most recent tick(), not a fresh evaluation.
     */
    public boolean isMendIntent() {
        return mendIntent;
    }

    // Special techniques may start only while no mend is wanted; one already
    // running keeps going.
    private boolean maySpecial(boolean alreadyExecuting) {
        // Example: with mendIntent true, a technique whose controller already reports
        // isExecuting() may continue, but an idle one may not start.
        return alreadyExecuting || !mendIntent;
    }

    /**
     * Consecutive passes the target has been blocking. The backstab waits for 8 and the axe shield
     * drain for 15, and the count returns to 0 on the first pass the target is not blocking.
     */
    private int blockingTicks = 0;

    /**
     * Returns the first hotbar slot (0 to 8) whose stack carries the tag, or -1. The main
     * inventory is not searched.
     */
    private int findHotbarTag(TagKey<Item> tag) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(tag)) return i;
        }
        return -1;
    }

    /**
     * Passes spent circling a blocker for a backstab, capped at 40. After that the backstab branch
     * stops matching and the shield-drain branch can run. It resets on a successful backstab or
     * when the target stops blocking.
     */
    private int backstabTicks = 0;
    /**
     * Remaining passes of the 10-pass hotbar-shield raise against a sprinting target. The item use
     * is stopped when it reaches 0.
     */
    private int shieldHoldTicks = 0;
    private final CrossbowChargeController crossbowChargeController;

    // ── Crystal PvP ────────────────────────────────────────────────────────
    private final CrystalPvpController crystalPvpController;
    private final AnchorPvpController anchorPvpController;
    private final EnderPearlController enderPearlController;
    private final ComboBreakController comboBreakController;
    private final ElytraFollowController elytraFollowController;
    private final RestockController restockController;
    private final ShulkerRaidController shulkerRaidController;
    private final WanderController wanderController;

    private LivingEntity target;
    /**
     * Both counters feed tickStanceWatchdog(): passes spent holding a consumable without using it,
     * and total passes spent holding one.
     */
    private int stanceStuckTicks = 0;
    private int consumableHeldTicks = 0;
    /**
     * Incremented at the top of every tick(). It schedules periodic work (every 20 passes, every
     * 100 for logging, and one pass in four while sleeping) and timestamps crit jumps and anchor
     * activity.
     */
    private int tickCount;

    // Edge detector for the end of a mace engagement.
    private boolean prevMacePvpActive = false;

    // ── FFA loot-mode state ────────────────────────────────────────────────
    private final Set<Long> ffaLooted = new HashSet<>();
    /**
     * Container being walked to or looted, or null. While it is set, this bot refreshes its claim
     * in ffaChestClaims on each loot pass. releaseChest() must run to drop the claim and close the
     * lid animation.
     */
    private BlockPos ffaChestTarget;
    /**
     * Passes left before the next chest scan. A scan that finds nothing waits 10 passes, so
     * findNearestLootChest() runs at most once per 11 calls while no chest is found.
     */
    private int ffaRescanCooldown = 0;
    private int ffaLootCooldown = 0;           // ticks between moved stacks
    /**
     * After each moved stack the cooldown is set to this and must count down to 0 first. As a
     * result, one stack moves every third loot pass.
     */
    private static final int FFA_LOOT_INTERVAL = 2;
    private boolean ffaChestOpened = false;    // matching open/close animation
    private int ffaBreakTicks = 0;             // swings spent breaking the chest
    /**
     * Swings with an inventory axe before the chest is destroyed with drops; the eighth
     * consecutive axe pass breaks it.
     */
    private static final int FFA_CHEST_BREAK_TICKS = 8;
    /**
     * The last non-null target. Once target becomes null, the no-target branch uses it to tell a
     * kill (the entity is no longer alive) from a target that was merely lost.
     */
    private LivingEntity lastCombatTarget = null;
    /**
     * Countdown for the post-kill pickup window. It is armed to 200 passes, centred on
     * killLootPos.
     */
    private int killLootTicks = 0;
    private Vec3 killLootPos = null;
    /**
     * Passes before maybeDeclutter() may scan again: 20 after a scan that dropped something, 100
     * after a scan that dropped nothing.
     */
    private int ffaDropCooldown = 0;
    /**
     * UUIDs of item entities this bot tossed, so the pickup searches ignore them. The set is
     * cleared when it grows past 64 entries.
     */
    private final Set<UUID> ownJunkDrops = new HashSet<>();
    /**
     * A chest already claimed by three other bots is skipped by the scan; this bot's own claim
     * never counts toward the limit.
     */
    private static final int MAX_BOTS_PER_CHEST = 3;
    /**
     * Static and concurrent, so every controller instance shares it. It maps a chest key to (bot
     * name to the game time its claim expires). A claim lasts 40 game ticks past the last loot
     * pass, so a bot that stops looting loses its hold even without releasing.
     */
    private static final Map<Long, Map<String, Long>> ffaChestClaims = new ConcurrentHashMap<>();

    /**
     * Counts unexpired claims held by other bots. Example: claims {A expires at 140, B expires at
     * 90} at now = 100 for bot C give 1, since B's claim has lapsed.
     */
    private static int ffaOtherClaimants(long key, long now, String me) {
        Map<String, Long> m = ffaChestClaims.get(key);
        if (m == null) return 0;
        int n = 0;
        for (Map.Entry<String, Long> e : m.entrySet()) {
            if (!e.getKey().equals(me) && e.getValue() != null && e.getValue() > now) n++;
        }
        return n;
    }

    // ── Stateful offhand: totem by default, shield on pure-sword kits ────────
    // Hysteresis on health so we don't thrash at the boundary.
    private boolean offhandWantShield = false;
    /**
     * Shield mode stays on while health is above the retreat mark and turns back on only 4 health
     * above it; tick() applies this hysteresis each pass.
     */
    private boolean offhandShieldMode = true;

    /**
     * Name of the player to retaliate against. It is declared volatile and written by
     * notifyHurtBy() as well as by target resolution. resolveRevenge() and resolveEscortThreat()
     * clear it when the player is offline, spectating, allied or out of reach.
     */
    private volatile String revengeTargetName = null;
    /**
     * Last non-player attacker; resolveMobRevenge() drops it once it is dead.
     */
    private LivingEntity revengeMobTarget = null;

    /**
     * Player attacking the bot while it escorts someone. When this is non-null, tick() skips
     * following and fights instead. A threat more than 32 blocks from the escorted player is
     * dropped.
     */
    private LivingEntity escortThreat = null;
    private static final double ESCORT_LEASH = 32.0;

    /**
     * True from the crit jump until the swing, or until a 15-pass timeout in doCritPhase2(). While
     * it is set, gear upkeep is suspended and weapon selection is pinned to SWORD.
     */
    private boolean jumpedForCrit = false;
    /**
     * tickCount at which the crit jump was issued.
     */
    private int critJumpTick = 0;
    /**
     * Passes for which the finally block of tick() keeps sprint off after a crit, sweep or pin
     * swing.
     */
    private int critSwingHold = 0;
    /**
     * Set by every swing. The next aimAtTarget() snaps body, head and movement yaw straight at the
     * target with a plain forward impulse, then clears it.
     */
    private boolean pendingAttack = false;

    /**
     * Result of the last pickSwingRotation() roll; true makes the swing a deliberate whiff.
     */
    private boolean swingIsMiss = false;

    /**
     * Movement pair computed in aimAtTarget() and used by updateCombatMovement() outside combos.
     * The two values are the cos and sin of the strafe angle, so their squares sum to 1.
     */
    private float meleeForwardImpulse = 1.0f;
    private float meleeStrafeImpulse = 0.0f;

    // Incoming mace dive detection.
    private static final double MACE_DIVE_HEIGHT_MIN = 3.0;
    /**
     * Squared horizontal radius, so the check needs no square root; it means within 3.5 blocks.
     */
    private static final double MACE_DIVE_HORIZ_SQR = 3.5 * 3.5;
    /**
     * Vertical velocity per tick must be below -0.3 for the target to count as diving.
     */
    private static final double MACE_DIVE_FALL_VEL = -0.3;

    // Shield held against a diving smash.
    private static final int FALL_SHIELD_TICKS = 10;
    /**
     * The shield stays raised while the diver is within 4.5 blocks horizontally, wider than the
     * 3.5 needed to detect the dive. It drops once the diver is on the ground or within 0.5 blocks
     * of the bot's height.
     */
    private static final double FALL_SHIELD_HOLD_HORIZ_SQR = 4.5 * 4.5;
    private static final double FALL_SHIELD_LAND_HEIGHT = 0.5;
    private static final int FALL_SHIELD_MAX_HOLD = 80; // ~4s stall guard

    // Dodge duration; the dodge is re-aimed once it has this few ticks left.
    private static final int MACE_DODGE_TICKS = 10;
    private static final int MACE_DODGE_REFRESH = 5;
    /**
     * Passes of dodge movement left. While this is positive and movement is not frozen, tick()
     * spends the whole pass dodging.
     */
    private int dodgeTicksLeft = 0;
    /**
     * Passes the fall shield remains requested; refreshed to FALL_SHIELD_TICKS on every pass the
     * diver stays in shield range.
     */
    private int fallShieldTicksLeft = 0;
    /**
     * True from dive detection until shouldHoldFallShield() fails or the hold exceeds
     * FALL_SHIELD_MAX_HOLD.
     */
    private boolean fallDiveActive = false;
    private int fallShieldHoldTicks = 0;
    /**
     * Yaw pointing directly away from the diver, taken when the dodge starts.
     */
    private float dodgeYaw = 0f;

    /**
     * Which hand the fall shield uses; the offhand is preferred whenever a shield sits there.
     */
    private boolean fallShieldUsesOffhand = false;

    /**
     * Hotbar slot of a shield raised in the main hand, or -1. When the shield was pulled from the
     * main inventory, mainHandShieldSrc keeps its origin so stopMainHandShield() can swap it back;
     * -1 there means the shield was already in the hotbar.
     */
    private int mainHandShieldSlot = -1;
    private int mainHandShieldSrc  = -1;

    // Per swing-cycle decisions, reset when the charge meter returns to ~0 so
    // they stay consistent across the ticks that make up a single cycle.
    private boolean wTapThisCycle  = true;
    private boolean critThisCycle  = true;
    private boolean comboThisCycle = false;

    /**
     * -1 means no reaction delay has been rolled yet. readyToFire() rolls one the first time
     * charge clears its threshold, and a new swing cycle resets it to -1.
     */
    private int reactionCountdown = -1;

    private final AxeController axeController;
    /**
     * Cleared at the start of each combat pass. It is set to 6 only on passes where the target
     * eats while the bot has more than 18 health, and doCritJump() treats a nonzero value as a
     * crit-now window.
     */
    private int healPunishWindow = 0;

    /**
     * Set to 20 while a player target within 36 blocks lacks two or more armour pieces, then
     * counted down. The punish therefore lasts 20 passes after the armour is restored.
     */
    private int armorPunishWindow = 0;

    /**
     * Target's connection latency in milliseconds (0 for non-players). Above 100 the target counts
     * as high ping, which raises the combo fire threshold and lengthens block-hit windows.
     */
    private int targetPingMs = 0;
    private boolean targetHighPing = false;

    /**
     * Four-pass window after the opponent's charge drops sharply, during which an answering sprint
     * hit is allowed.
     */
    private int answerSwingWindow = 0;

    /**
     * Target's charge on the previous pass. A drop of 0.4 or more between passes means the target
     * just swung.
     */
    private float prevTargCharge = 0f;

    /**
     * Hit-select hold counter, plus the per-cycle roll (45% chance) that allows holding at all.
     */
    private int hitSelectHold = 0;
    private boolean hitSelectThisCycle = false;

    /**
     * Observed opponent jump resets, capped at 5. Two or more turn on hit-select holds and the
     * random jitter.
     */
    private int oppJumpResets = 0;

    /**
     * Extra 0 to 3 passes added to the hit-select hold limit once the opponent has shown two jump
     * resets.
     */
    private int jrJitter = 0;

    /**
     * Passes the bot keeps walking forward through knockback after a crit; set to 5 on a passed
     * roll. It drains once kbYieldWindow has run out, and also each time it is used.
     */
    private int noKbHoldW = 0;

    /**
     * Target hurtTime on the previous pass, kept to detect a fresh hit.
     */
    private int prevTargetHurtTime = 0;
    /**
     * Three-pass window for watching how the target reacts to that hit.
     */
    private int targetHitObserve = 0;

    /**
     * Added to the 0.90 combo fire threshold and kept in 0 to 0.15. It rises by 0.05 when a hit
     * target stays grounded and falls by 0.05 when it pops up.
     */
    private float comboCadenceBoost = 0f;

    /**
     * Passes to stand still after a sprint hit. They start once sprintHitHold reaches 0 and are
     * skipped while the target flees.
     */
    private int releaseAfterHit = 0;

    /**
     * Passes for which the finally block forces a forward sprint after a sprint hit.
     */
    private int sprintHitHold = 0;

    /**
     * Sixty-pass lockout between shield baits.
     */
    private int shieldBaitCooldown = 0;

    /**
     * Forty-pass punish window, used in BALANCED style only. It is armed while an aggressive
     * target has more than 4 less health than the bot.
     */
    private int overextendWindow = 0;

    // Jump-reset gates: opponent charge, range and facing.
    private static final float JR_CHARGE_THRESHOLD = 0.85f;
    private static final double JR_RANGE = 3.5;
    // Dot product of the target's look and the direction to us (1 = straight at us).
    private static final double JR_FACING_DOT = 0.7;
    /**
     * A jump reset, whether taken or declined by its roll, blocks further attempts for 15 passes.
     */
    private static final int JR_COOLDOWN_TICKS = 15;
    private int jumpResetCooldown = 0;

    /**
     * One Random shared by every instance.
     */
    private static final Random RNG = new Random();

    private static final float COMBO_ATTACK_AT = 1.0f;
    /**
     * Combo mode flag. Each combo hit decrements comboHitsLeft, and combo mode ends when it
     * reaches 0. Example: an opener rolls 2 + nextInt(3), so 2 to 4 hits.
     */
    private boolean inCombo = false;
    private int comboHitsLeft = 0;
    // A fleeing target at or below this health is treated as finishable.
    private static final float FINISH_HP = 8.0f;
    /**
     * Inside a combo the bot walks forward only while farther than 2.7 blocks; closer than that it
     * stands its ground.
     */
    private static final double COMBO_SPACING = 2.7;
    /**
     * Maximum passes a swing waits for a descending target to land; after six passes the swing
     * goes ahead.
     */
    private static final int GOLDEN_RULE_MAX_WAIT = 6;
    /**
     * Passes already waited under that rule; reset when a swing fires.
     */
    private int swingHold = 0;

    /**
     * Target's on-ground state on the last pass. A false-to-true change opens the 3-pass landing
     * window in which doCritJump() may jump early.
     */
    private boolean prevTargetOnGround = true;
    private int targetLandWindow = 0;
    private static final int CRIT_DEFLECT_WINDOW = 3;

    // ── Mirror punish ──────────────────────────────────────────────────────
    private boolean prevTargetBlocking = false;
    /**
     * Opened for 5 passes (on a passed roll) when the target stops blocking while within reach +
     * 0.5.
     */
    private int mirrorPunishWindow = 0;
    private static final int MIRROR_PUNISH_TICKS = 5;

    // ── Auto-crit on shield disable ────────────────────────────────────────
    private boolean prevShieldDisabled = false;
    /**
     * Opened for 8 passes (on a passed roll) when the bot's own offhand shield goes on cooldown
     * with the target within reach + 1.
     */
    private int autoCritWindow = 0;
    private static final int AUTO_CRIT_TICKS = 8;

    /**
     * After a landed crit, a 12-pass window in which an airborne target within 2.6 blocks allows
     * an immediate second crit jump.
     */
    private int critFollowUpWindow = 0;
    private static final int CRIT_FOLLOWUP_TICKS = 12;
    private static final double CRIT_PUNISH_RANGE = 2.6;

    /**
     * After a landed crit, a 30-pass window in which the next crit jump may start at 0.55 charge
     * instead of 0.95, if the target is within 3.4 blocks.
     */
    private int critChainWindow = 0;
    private static final int CRIT_CHAIN_TICKS = 30;
    private static final double CRIT_CHAIN_RANGE = 3.4;
    private static final float CRIT_CHAIN_JUMP_CHARGE = 0.55f;
    /**
     * Minimum charge for the airborne swing in doCritPhase2().
     */
    private static final float CRIT_MIN_CHARGE = 0.92f;
    private static final double CRIT_ZONE_MAX = 2.0;

    /**
     * hurtTime on the previous pass; a rise means a new hit landed on the bot.
     */
    private int prevHurtTime = 0;
    private boolean jumpResetPending = false;

    /**
     * Passes of sneaking left. It is armed against a falling charged swing and cancelled in
     * crystal mode or during special techniques.
     */
    private int crouchDodgeTicks = 0;
    private static final int CROUCH_DODGE_TICKS = 3;

    private static final int KNOCKBACK_MAX_TICKS = 10;
    /**
     * Consecutive passes spent yielding to knockback. At 10 the bot stops yielding even if it is
     * still being pushed.
     */
    private int knockbackTicks = 0;

    private static final int GROUND_KB_YIELD_TICKS = 1;
    /**
     * Set to 1 on each fresh hit, so the window only covers the pass on which the hit registers.
     * After that, only measured knockback keeps the bot yielding.
     */
    private int kbYieldWindow = 0;

    private static final int COUNTER_STUN_TICKS = 8;
    /**
     * Eight passes after a hard hit (on a passed roll) in which the bot backs away while knocked
     * back.
     */
    private int counterStunWindow = 0;

    // Stunlock detector: received hits counted in a decaying window.
    private static final int COMBO_LOCK_HITS = 3;
    private static final int COMBO_LOCK_WINDOW = 40;
    /**
     * Example: hits at passes 0, 10 and 30 each re-arm the 40-pass decay, so the count reaches 3
     * and the bot counts as combo-locked. Forty passes without a hit reset the count to 0.
     */
    private int comboLockHits = 0;
    private int comboLockDecay = 0;
    /**
     * Cached once at construction; every BotCommands call and settings lookup here uses it.
     */
    private final String botName;

    /**
     * Refreshed at the start of each combat pass. afterAttackBlockhit(), totemSacrificeActive()
     * and decideMove() read this cached copy, while other helpers call EffectiveSettings.of()
     * afresh.
     */
    private EffectiveSettings effectiveSettings;
    /**
     * Starts at FULL and is re-resolved on each pass, except on skipped sleep passes.
     */
    private BotAiTier aiTier = BotAiTier.FULL;

    /**
     * Builds every sub-controller against the same bot and server. Both elytra smash controllers
     * report a landed smash to the wind-burst controller, and the restock controller shares the
     * ender pearl controller with the combat code.
     */
    public SwordPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.botName = bot.getName().getString();
        this.server = server;
        this.wTap = new WTapController();
        this.pathFollower = new PathFollower(bot, server);
        this.armorManager = new ArmorManager(bot, server);
        this.offhandManager = new OffhandManager(bot);
        this.shieldController = new ShieldController(bot);
        this.weaponSelector = new WeaponSelector(bot);
        this.rangedController = new RangedController(bot);
        this.crossbowChargeController = new CrossbowChargeController(bot);
        this.healingController = new HealingController(bot, server);
        this.loadoutManager = new LoadoutManager(bot);
        this.strafeController = new StrafeController();
        this.potionController = new PotionController(bot, server);
        this.bunnyHopController = new BunnyHopController(bot, server);
        this.axeController = new AxeController(bot);
        this.cobwebEscapeController = new CobwebEscapeController(bot);
        this.chorusEscapeController = new ChorusEscapeController(bot, server);
        this.bubbleWebController = new BubbleWebController(bot, server);
        this.fireEscapeController = new FireEscapeController(bot);
        this.cobwebTrapController = new CobwebTrapController(bot, server);
        this.waterBucketClutchController = new WaterBucketClutchController(bot);
        this.webDrainController = new WebDrainController(bot);
        this.elytraMaceController = new ElytraMaceController(bot, server);
        this.elytraSpearController = new ElytraSpearController(bot, server);
        this.windBurstElytraController = new WindBurstElytraController(bot, server);
        this.elytraMaceController.setOnSmashLanded(windBurstElytraController::armAfterSmash);
        this.rocketlessElytraController = new RocketlessElytraController(bot, server);
        this.rocketlessElytraController.setOnSmashLanded(windBurstElytraController::armAfterSmash);
        this.tridentMaceController = new TridentMaceController(bot, server);
        this.maceController = new MaceController(bot, server);
        this.spearMaceController = new SpearMaceController(bot, server);
        this.pearlCatchController = new PearlCatchController(bot, server);
        this.predictionWebController = new PredictionWebController(bot, server);
        this.headWebController = new HeadWebController(bot, server);
        this.mendingController = new MendingController(bot, server);
        this.scaffoldController = new ScaffoldController(bot, server);
        this.boatTravelController = new BoatTravelController(bot, server);
        this.tunnelController = new TunnelController(bot, server);
        this.orbitalStrikeController = new OrbitalStrikeController(bot, server);
        this.cartController = new CartController(bot, server);
        this.swapTechniques = new SwapTechniques(bot);

        this.crystalPvpController = new CrystalPvpController(bot, server);
        this.anchorPvpController = new AnchorPvpController(bot, server);
        this.enderPearlController = new EnderPearlController(bot, server);

        this.comboBreakController = new ComboBreakController(bot, server);

        this.elytraFollowController = new ElytraFollowController(bot, server);
        this.restockController = new RestockController(bot, server, enderPearlController);
        this.shulkerRaidController = new ShulkerRaidController(bot, server);

        this.wanderController = new WanderController(bot, server);
    }

    // ── Main tick ──────────────────────────────────────────────────────────

    public void tick() {
        // Counted before any early return, so schedules keyed on tickCount advance even on
        // look-order, follow or FFA passes.
        tickCount++;
        // Runs before the early exits, so the elytra guard applies while following or obeying a
        // look order too.
        ElytraFlight.guard(bot);

        // Movement is stopped here but the pass continues. Of the later steps, the mace dodge also
        // reads this flag.
        if (BotSettings.movementFrozen) {
            BotCommands.stopMoving(server, botName);
        }

        // A pending look order takes the whole pass: the bot stops, stops sprinting, turns, and
        // combat is skipped.
        if (BotManager.getLookOrder(botName) != null) {
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            BotManager.tickLookAt(bot, server);
            return;
        }

        // While following, combat runs only if an escort threat exists; otherwise tickFollow()
        // handles the pass. Before fighting, any elytra follow flight is landed.
        String followTarget = BotManager.getFollowTarget(botName);
        if (followTarget != null) {
            escortThreat = resolveEscortThreat(followTarget);
            if (escortThreat == null) {
                tickFollow(followTarget);
                return;
            }
            // Threat while escorting — land the elytra and fight.
            elytraFollowController.land();
        } else {
            escortThreat = null;
            elytraFollowController.land();
        }

        // In FFA mode an ungeared bot loots containers first. A geared bot drops its chest claim
        // without marking the chest done, so it stays available. Ground pickup may still claim the
        // pass before combat.
        if (BotManager.isInFfaLootMode(botName)) {
            boolean geared = ffaGeared();

            if (!geared && tickFfaLoot()) return;
            if (geared && ffaChestTarget != null) releaseChest(false);

            if (tickFfaPickup(geared)) return;
        } else if (ffaChestTarget != null) {
            releaseChest(false);
        }

        // The try/finally makes the sprint rules in the finally block apply to every return below.
        try {
            effectiveSettings = EffectiveSettings.of(botName);
            attackRange = effectiveSettings.attackRange();
            applyReachAttribute();

            // ── Resolve the offhand for this tick ──────────────────────
            {
                // Hysteresis example: retreatHealthHearts 4 gives a low mark of 8. Shield mode
                // turns off at 8 health or less and back on only at 12 or more, so health moving
                // between 8 and 12 leaves the mode unchanged.
                float offhandHp = bot.getHealth();
                float offhandLowHp = (float) (effectiveSettings.retreatHealthHearts() * 2.0);
                if (offhandShieldMode) {
                    if (offhandHp <= offhandLowHp) offhandShieldMode = false;
                } else {
                    if (offhandHp >= offhandLowHp + 4.0f) offhandShieldMode = true;
                }
                offhandWantShield = offhandShieldMode && isPureSwordKit();
                // Totem upkeep runs here only when no shield is wanted; the shield preference is
                // passed to offhandManager.tick() during gear upkeep.
                if (!offhandWantShield) offhandManager.tickTotem();
            }

            enderPearlController.tickPearlState();

            // Sleep-tier throttle: with no target and a hurtTime of 0, target search and tier
            // resolution run only when tickCount is a multiple of 4, which is one pass in four.
            boolean sleepSkip = aiTier == BotAiTier.SLEEP && target == null
                    && bot.hurtTime == 0 && (tickCount & 3) != 0;
            if (!sleepSkip) target = findTarget();
            // With no target, distance is Double.MAX_VALUE, so every range test below fails
            // without needing a null check.
            double dist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
            fightState.tick(bot, target);

            // ── AI tier evaluation ──────────────────────────────────────
            boolean macePvpActive = maceController.isExecuting()
                    || elytraMaceController.isExecuting() || tridentMaceController.isExecuting()
                    || elytraSpearController.isExecuting() || spearMaceController.isExecuting()
                    || pearlCatchController.isExecuting();
            // Covers the mace family plus cart, crystal, anchor and wind-burst techniques. It
            // blocks crouch dodges, mend disengages and swap attacks, and it feeds tier
            // resolution.
            boolean specialExecuting = macePvpActive
                    || cartController.isExecuting()
                    || crystalPvpController.isExecuting() || anchorPvpController.isExecuting()
                    || spearMaceController.isExecuting() || elytraMaceController.isExecuting()
                    || windBurstElytraController.isExecuting()
                    || tridentMaceController.isExecuting() || pearlCatchController.isExecuting();
            if (!sleepSkip) aiTier = BotAiTierResolver.resolve(
                    bot, target, dist, macePvpActive, specialExecuting);
            // Crystal mode needs the FULL tier and a crystal or anchor kit with a totem (see
            // inCrystalPvpMode()). Many melee-only steps below are skipped in this mode.
            boolean cpvpMode = aiTier == BotAiTier.FULL && inCrystalPvpMode(target);

            // ── Incoming-hit bookkeeping ────────────────────────────────
            boolean freshHit = bot.hurtTime > prevHurtTime;
            prevHurtTime = bot.hurtTime;
            if (freshHit) {
                kbYieldWindow = GROUND_KB_YIELD_TICKS;
                comboLockHits++;
                comboLockDecay = COMBO_LOCK_WINDOW;
                // A hard hit may start an 8-pass counter-stun, but only on a passed roll and
                // outside an active stun window. A grounded bot also jumps at once.
                if (counterStunWindow == 0 && isHardIncomingHit()
                        && EffectiveSettings.of(botName).rollCounterStun()) {
                    counterStunWindow = COUNTER_STUN_TICKS;
                    if (bot.onGround()) BotCommands.jumpOnce(server, botName);
                }
            } else if (kbYieldWindow > 0) {
                kbYieldWindow--;
            }
            if (counterStunWindow > 0) counterStunWindow--;
            if (noKbHoldW > 0 && kbYieldWindow == 0) noKbHoldW--;
            // The hit count survives while the 40-pass decay runs, and resets to 0 on the first
            // pass after the decay is spent.
            if (comboLockDecay > 0) comboLockDecay--; else comboLockHits = 0;
            jumpResetPending = false;

            // ── Crouch dodge ────────────────────────────────────────────
            if (cpvpMode || specialExecuting) crouchDodgeTicks = 0;
            // Sneak state mirrors the remaining crouch-dodge passes and is written every pass, so
            // the bot stands back up when they run out.
            bot.setShiftKeyDown(crouchDodgeTicks > 0);
            if (crouchDodgeTicks > 0) crouchDodgeTicks--;

            // ── 5-second status log for AI diagnostics ──────────────────
            if (aiTier != BotAiTier.SLEEP && tickCount % 100 == 0
                    && BotSettings.gameLogs == BotSettings.GameLogs.DETAILED) {
                LivingEntity lastHurtBy = bot.getLastHurtByMob();
                LOGGER.info("[TellaRix-AI] {} | hp={} | tier={} | revengeTarget={} | autoTarget={} | lastHurtBy={} | playerCount={}",
                        botName,
                        bot.getHealth(),
                        aiTier,
                        revengeTargetName,
                        effectiveSettings.autoTarget(),
                        lastHurtBy != null ? lastHurtBy.getName().getString() : "null",
                        bot.level().players().size());
            }

            // The fall right after a mace engagement ends gets no water-bucket clutch.
            if (prevMacePvpActive && !macePvpActive) {
                waterBucketClutchController.suppressThisFall();
            }
            prevMacePvpActive = macePvpActive;

            // Hazard escapes run in this order, and each claims the pass when its tick returns
            // true: water-bucket clutch (not during mace or crystal play), fire escape if enabled,
            // chorus and cobweb escape unless a bubble web is active, then web draining.
            if (!macePvpActive && !cpvpMode && waterBucketClutchController.tick()) return;
            if (effectiveSettings.fireEscape() && fireEscapeController.tick()) return;
            if (!bubbleWebController.isActive() && chorusEscapeController.tick()) return;
            if (!bubbleWebController.isActive() && cobwebEscapeController.tick()) return;
            if (webDrainController.tick(target)) return;

            if (aiTier != BotAiTier.SLEEP) crystalPvpController.tickDetap();

            // ── Mending ─────────────────────────────────────────────────
            // One mend-intent flag drives every consumer. With a critical armour
            // piece the thresholds for mending mid-fight are eased.
            boolean criticalArmour = mendingController.hasCriticalPiece();
            // Mend intent also gates maySpecial(), so new special techniques wait while a mend is
            // wanted.
            mendIntent = mendingController.wantsToMend()
                    && bot.getHealth() >= MEND_INTENT_MIN_HP
                    && !cpvpMode && !crystalPvpController.isExecuting();
            if (mendDisengageTicks > 0) mendDisengageTicks--;
            // Arms a 30-pass disengage only when the last one has run out. The target must be
            // alive within 5 blocks, no special technique may be running, and no mend may already
            // be in progress.
            if (mendIntent && target != null && target.isAlive()
                    && dist < 5.0 && bot.getHealth() >= MEND_INTENT_MIN_HP
                    && !specialExecuting && !mendingController.isMending()
                    && mendDisengageTicks == 0) {
                mendDisengageTicks = MEND_DISENGAGE_TICKS;
            }

            // While disengaging with at least 10 health, the bot turns directly away from the
            // target and sprints forward, claiming the pass.
            if (mendDisengageTicks > 0 && target != null && target.isAlive()
                    && dist < 5.0 && bot.getHealth() >= 10.0f
                    && !cpvpMode && !crystalPvpController.isExecuting()
                    && !specialExecuting) {
                double awayX = bot.getX() - target.getX();
                double awayZ = bot.getZ() - target.getZ();
                if (awayX * awayX + awayZ * awayZ > 1.0e-4) {
                    // Minecraft yaw from a direction is atan2(-x, z). Example: with the bot 5
                    // blocks east of the target, awayX is 5 and awayZ is 0, giving a yaw of -90,
                    // which faces +X, away from the target.
                    float awayYaw = (float) Math.toDegrees(Math.atan2(-awayX, awayZ));
                    double lookX = -Math.sin(Math.toRadians(awayYaw));
                    double lookZ = Math.cos(Math.toRadians(awayYaw));
                    // Never run off a dangerous ledge to disengage.
                    if (!LedgeGuard.wouldFallDangerously(bot, lookX, lookZ, 3)) {
                        bot.setYRot(awayYaw);
                        bot.yHeadRot = awayYaw;
                        bot.setXRot(0f);
                        BotCommands.setSprinting(server, botName, true);
                        BotCommands.moveForward(server, botName);
                        return;
                    }
                }
                // A dangerous ledge ahead, or a near-zero away vector, ends the disengage at once,
                // so the bot fights normally.
                mendDisengageTicks = 0;
            }

            // A critical armour piece eases every mend threshold. The bot mends from 4 blocks and
            // 10 health instead of 5 and 12, and aborts only inside 3 blocks or under 6 health
            // instead of 3.5 and 8.
            double mendGap = criticalArmour ? 4.0 : 5.0;
            float mendHp = criticalArmour ? 10.0f : 12.0f;
            double abortGap = criticalArmour ? 3.0 : 3.5;
            float abortHp = criticalArmour ? 6.0f : 8.0f;
            boolean combatMendLull = target != null && target.isAlive()
                    && dist >= mendGap && bot.getHealth() >= mendHp
                    && !specialExecuting;
            // Mending may run with no live target or during a combat lull. Otherwise an ongoing
            // mend is aborted when the target comes too close or health drops too low.
            if (target == null || !target.isAlive() || combatMendLull) {
                if (mendingController.tick(target)) return;
            } else if (mendingController.isMending()
                    && (dist < abortGap || bot.getHealth() < abortHp)) {
                mendingController.abortMending();
            }

            // ── Recovery watchdog ──────────────────────────────────────
            tickStanceWatchdog();

            // Gear upkeep (armour, crafting, offhand, loadout) pauses while healing, during the
            // special techniques listed, and during a crit jump.
            boolean suspendGearMaint = healingController.isHealing()
                    || cartController.isExecuting()
                    || crystalPvpController.isExecuting() || anchorPvpController.isExecuting()
                    || spearMaceController.isExecuting() || elytraMaceController.isExecuting()
                    || windBurstElytraController.isExecuting()
                    || tridentMaceController.isExecuting() || pearlCatchController.isExecuting()
                    || jumpedForCrit;

            if (!suspendGearMaint) {
                // Periodic work is spread over the 20-pass cycle: armour and wind charges on pass
                // 0, planks on pass 10.
                if (tickCount % 20 == 0) armorManager.equipFromInventory();
                if (tickCount % 20 == 0) craftWindChargesFromBreezeRods();
                if (tickCount % 20 == 10) craftPlanksFromLogs();
                offhandManager.tick(offhandWantShield);
                loadoutManager.tick();
            }

            // ── Potion usage (strength, speed, etc.) ────────────────────
            boolean isHealingNow = healingController.isHealing();
            double potDist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
            // While a potion is being drunk and no heal is running, the pass ends after ranged and
            // shield state are reset.
            boolean potDrinking = potionController.tick(target, potDist, !isHealingNow);
            if (potDrinking && !isHealingNow) {
                rangedController.reset();
                shieldController.reset();
                return;
            }

            // ── Mace-dive dodge and shield ──────────────────────────────
            boolean shieldDiveEnabled = effectiveSettings.shieldOnMaceDive();
            boolean movementFrozen = BotSettings.movementFrozen;
            // A detected dive restarts the shield hold counter. A new dodge starts only once the
            // current one has 5 or fewer passes left, so the dodge direction is re-aimed at that
            // point.
            if (target != null && isIncomingFallAttack(target)) {
                fallDiveActive = true;
                fallShieldHoldTicks = 0;
                if (!movementFrozen && dodgeTicksLeft <= MACE_DODGE_REFRESH) {
                    startMaceDodge(target);
                }
            }
            // Each pass the diver stays in range refreshes the 10-pass shield timer. Once the
            // diver is out of range, or after 80 passes of holding, the dive state clears and the
            // timer runs out on its own.
            if (fallDiveActive) {
                if (shieldDiveEnabled && shouldHoldFallShield(target)
                        && ++fallShieldHoldTicks <= FALL_SHIELD_MAX_HOLD) {
                    fallShieldTicksLeft = FALL_SHIELD_TICKS; // keep it alive while the dive nears
                } else {
                    fallDiveActive = false;
                    fallShieldHoldTicks = 0;
                }
            }
            if (!shieldDiveEnabled) {
                fallShieldTicksLeft = 0;
                stopFallAttackShield();
            }
            // The head turns toward the target before tickFallAttackShield() raises the shield.
            if (shieldDiveEnabled && fallShieldTicksLeft > 0) {
                if (target != null) lookAtTarget();
                tickFallAttackShield();
                fallShieldTicksLeft--;
            }
            if (!shieldDiveEnabled || fallShieldTicksLeft <= 0) {
                stopFallAttackShield();
            }

            // Dodge movement takes the whole pass. A frozen bot's dodge timer is left untouched.
            if (dodgeTicksLeft > 0 && !movementFrozen) {
                tickMaceDodgeMovement();
                dodgeTicksLeft--;
                return;
            }

            boolean inCombat  = target != null;
            boolean crystalling = crystalPvpController.isExecuting() || cpvpMode;
            boolean safeStyle = effectiveSettings.playStyle() == BotSettings.PlayStyle.SAFE;

            // Bubble-web escape starts only in SAFE style against a target outside crystal play,
            // when the bot is combo-locked (3 recent hits) or at retreat health. Once active, it
            // keeps running regardless of these conditions.
            boolean bubbleBadSpot = comboLockHits >= COMBO_LOCK_HITS
                    || bot.getHealth() <= (float) (effectiveSettings.retreatHealthHearts() * 2.0);
            if (bubbleWebController.isActive() || (target != null && !cpvpMode && !crystalling && safeStyle
                    && bubbleBadSpot && bubbleWebController.canStart())) {
                if (bubbleWebController.tick(target, healingController, enderPearlController)) return;
            }

            // An elytra-mace offense in progress (or ready while combo-locked)
            // takes precedence over the reactive healing below.
            boolean comboLocked = comboLockHits >= COMBO_LOCK_HITS;

            boolean elytraExecuting = elytraMaceController.isExecuting() || windBurstElytraController.isExecuting()
                    || rocketlessElytraController.isExecuting() || elytraSpearController.isExecuting();
            // Elytra offense requires the FULL tier, the setting on and no crystal mode. In
            // addition, an elytra technique must already be running, or the bot must be
            // combo-locked with gear for an elytra-mace combo.
            boolean elytraOffense = target != null && aiTier == BotAiTier.FULL && !cpvpMode
                    && effectiveSettings.useElytraMace()
                    && (elytraExecuting || (comboLocked && elytraMaceController.hasGearForCombo()));
            // Starvation always allows healing.
            boolean holdHealForOffense = elytraOffense
                    && offhandManager.hasTotemInOffhand() && (elytraExecuting || !targetIsEating())
                    && !healingController.starving();

            float retreatHp = (float) (effectiveSettings.retreatHealthHearts() * 2.0);
            // At retreat health, or with food at 10 or less, the shield controller is reset on
            // each such pass.
            if (bot.getHealth() <= retreatHp || bot.getFoodData().getFoodLevel() <= 10) {
                shieldController.reset();
            }

            // ── Combo break ─────────────────────────────────────────────
            if (target != null && !crystalling
                    && comboBreakController.tick(target, fightState, effectiveSettings, enderPearlController)) {
                return;
            }

            // ── Mid-fight pearl retreat ────────────────────────────────
            // An elytra offense holds the retreat, except at critical health.
            boolean criticalHp = bot.getHealth() <= 6.0f;
            // Pearl retreat at retreat health, unless the target is eating or a totem sacrifice is
            // on. An elytra offense holds it back, except at 6 health or less. A thrown pearl also
            // requests a synchronized heal.
            if (target != null && !crystalling && (!holdHealForOffense || criticalHp)
                    && bot.getHealth() <= retreatHp
                    && !targetIsEating() && !totemSacrificeActive(target)) {
                if (effectiveSettings.useEnderPearl() && enderPearlController.tryThrow(target)) {
                    healingController.requestSyncHeal();
                    return;
                }
            }

            boolean targetHealingNow = target != null && targetIsEating();
            // The punish window is recomputed every pass. Against a target that is eating or
            // drinking, the bot gets a 6-pass punish window when it has over 18 health; otherwise
            // it requests a synchronized heal of its own.
            healPunishWindow = 0;
            if (targetHealingNow && !crystalling && !holdHealForOffense) {
                if (bot.getHealth() > 18.0f) {
                    healPunishWindow = 6;
                } else {
                    healingController.requestSyncHeal();
                }
            }

            // Emergency web conditions: the bot is at retreat health, the target has 16 health or
            // more and is not healing, and no heal is already running.
            if (target != null && !crystalling && !holdHealForOffense
                    && bot.getHealth() <= retreatHp && !targetHealingNow
                    && target.getHealth() >= 16.0f && !healingController.isHealing()) {
                cobwebTrapController.tryEmergencyWeb(target);
            }

            // Starving and not yet eating: drop every mace/elytra technique so
            // feeding comes first.
            if (healingController.starving() && !healingController.isHealing()) {
                spearMaceController.reset();
                elytraMaceController.reset();
                windBurstElytraController.reset();
                rocketlessElytraController.reset();
                elytraSpearController.reset();
                pearlCatchController.reset();
                maceController.reset();
            }

            // An elytra offense or a totem sacrifice suppresses healing; starvation
            // still lets the sacrifice case heal.
            boolean healing;
            // Only the third branch lets healingController decide. The first two abort any heal in
            // progress.
            if (holdHealForOffense) {
                healingController.abortHealing();
                healing = false;
            } else if (totemSacrificeActive(target) && !healingController.starving()) {
                healingController.abortHealing();
                healing = false;
            } else {
                healing = healingController.tick(inCombat && !crystalling, target, crystalling);
            }

            // A retreating heal keeps bunny-hopping and claims the pass; crystal play is excluded.
            if (healing && healingController.isRetreating() && !crystalling) {
                bunnyHopController.tick(true);
                rangedController.reset();
                shieldController.reset();
                return;
            }

            if (TeamMarch.hasOrder(botName)) {
                if (TeamMarch.tick(bot, server, pathFollower::chase)) return;
            }

            // Restock during combat; a running restock keeps ticking even while healing.
            if (target != null && restockController.isExecuting()) {
                if (restockController.tick(target)) return;
            } else if (target != null && !healing && !crystalling) {
                if (restockController.tick(target)) return;
                if (!restockController.isExecuting()) {
                    if (shulkerRaidController.tick(target)) return;
                }
            }

            // ── Tier SLEEP, no target ──────────────────────────────────
            if (aiTier == BotAiTier.SLEEP && target == null) {
                inCombo        = false;
                comboHitsLeft  = 0;
                critChainWindow = 0;
                axeController.reset();
                elytraMaceController.reset();
                windBurstElytraController.reset();
                rocketlessElytraController.reset();
                elytraSpearController.reset();
                tridentMaceController.reset();
                maceController.reset();
                spearMaceController.reset();
                pearlCatchController.reset();
                cartController.reset();
                swapTechniques.reset();
                crystalPvpController.reset();
                anchorPvpController.reset();
                shieldController.reset();
                rangedController.reset();
                cobwebTrapController.reset();
                predictionWebController.reset();
                headWebController.reset();
                chorusEscapeController.reset();
                bubbleWebController.reset();
                scaffoldController.reset();
                boatTravelController.reset();
                tunnelController.reset();
                shulkerRaidController.reset();
                comboBreakController.reset();
                orbitalStrikeController.reset();
                pathFollower.reset();

                // Restock-only pass while idle.
                if (restockController.tick(null)) return;

                if (TeamMarch.tick(bot, server, pathFollower::chase)) return;
                if (PathWalker.tick(bot, server, pathFollower::chase)) return;

                boolean fetchingArmor = armorManager.tickNavigation();
                // Idle only when not fetching armor, which steers the bot itself.
                if (!fetchingArmor) idle();
                return;
            }

            // The same resets apply to an awake bot without a target. They are followed by FFA
            // kill looting, crossbow charging when carting is on, marching and path walking before
            // idling.
            if (target == null) {
                inCombo        = false;
                comboHitsLeft  = 0;
                critChainWindow = 0;
                axeController.reset();
                elytraMaceController.reset();
                windBurstElytraController.reset();
                rocketlessElytraController.reset();
                elytraSpearController.reset();
                tridentMaceController.reset();
                maceController.reset();
                spearMaceController.reset();
                pearlCatchController.reset();
                cartController.reset();
                swapTechniques.reset();
                crystalPvpController.reset();
                anchorPvpController.reset();
                shieldController.reset();
                rangedController.reset();
                cobwebTrapController.reset();
                predictionWebController.reset();
                headWebController.reset();
                chorusEscapeController.reset();
                bubbleWebController.reset();
                scaffoldController.reset();
                boatTravelController.reset();
                tunnelController.reset();
                shulkerRaidController.reset();
                orbitalStrikeController.reset();
                pathFollower.reset();

                // Restock-only pass while idle.
                if (restockController.tick(null)) return;

                // A remembered target that is no longer alive counts as a kill. For 200 passes,
                // drops within 10 blocks of its last position are collected while no enemy is
                // within 8 blocks.
                if (BotManager.isInFfaLootMode(botName)) {
                    if (lastCombatTarget != null) {
                        if (!lastCombatTarget.isAlive()) {
                            killLootPos = lastCombatTarget.position();
                            killLootTicks = 200;
                        }
                        lastCombatTarget = null;
                    }
                    if (killLootTicks > 0) {
                        killLootTicks--;
                        if (tickKillLootPickup()) return;
                    }
                } else {
                    lastCombatTarget = null;
                    killLootTicks = 0;
                    killLootPos = null;
                }

                if (effectiveSettings.useCarting() && crossbowChargeController.tick()) return;

                if (TeamMarch.tick(bot, server, pathFollower::chase)) return;
                if (PathWalker.tick(bot, server, pathFollower::chase)) return;

                boolean fetchingArmor = armorManager.tickNavigation();
                if (!fetchingArmor) idle();
                return;
            }

            armorManager.resetNavigation();
            // Remembered so that the next pass without a target can check for a kill.
            lastCombatTarget = target;

            updateAdaptiveStyle(target);

            // When not healing, travel helpers try to reach the target in this order: scaffolding
            // (if enabled), boats, tunnelling and orbital strikes. Each one claims the pass when
            // it acts.
            if (!healing && effectiveSettings.useScaffolding() && scaffoldController.tick(target)) return;
            if (!healing && boatTravelController.tick(target, dist)) return;
            if (!healing && tunnelController.tick(target, dist)) return;
            if (!healing && effectiveSettings.useOrbitalStrike()
                    && orbitalStrikeController.tick(target, dist)) return;

            // A swap attack that also sets the launch flag arms the wind-burst controller for its
            // follow-up.
            if (aiTier == BotAiTier.FULL && !healing && !specialExecuting && !cpvpMode && target != null) {
                if (swapTechniques.maybeSwapAttack(target, dist, effectiveSettings)) {
                    if (swapTechniques.consumeLaunchFlag()) {
                        windBurstElytraController.armAfterSmash();
                    }
                    return;
                }
            }

            // In SAFE style, carting needs 14 health; other styles skip this check.
            boolean cartHealthOk = effectiveSettings.playStyle() != BotSettings.PlayStyle.SAFE
                    || bot.getHealth() >= 14.0f;
            if (aiTier == BotAiTier.FULL && !healing && cartHealthOk
                    && maySpecial(cartController.isExecuting())
                    && cartController.tick(target, dist)) return;

            // ── Tier FULL: crystal and anchor PvP ─────
            if (aiTier == BotAiTier.FULL && !healing) {
                if (crystalPvpController.isExecuting()) {
                    if (crystalPvpController.tick(target, dist)) {
                        if (anchorPvpController.isExecuting()) lastAnchorActiveTick = tickCount;
                        return;
                    }
                } else if (anchorPvpController.isExecuting()) {
                    lastAnchorActiveTick = tickCount;
                    if (anchorPvpController.tick(target, dist)) return;
                } else if (preferAnchorOverCrystal(target)) {
                    if (anchorPvpController.tick(target, dist)) { lastAnchorActiveTick = tickCount; return; }
                    if (crystalPvpController.tick(target, dist)) return;
                } else {
                    if (crystalPvpController.tick(target, dist)) return;
                    if (anchorPvpController.tick(target, dist)) { lastAnchorActiveTick = tickCount; return; }
                }
            }

            // Crystal-mode melee: seek lower ground when the target stands above, pearl or chase
            // when out of reach, and otherwise stand still and hit at 0.9 charge. A blocking
            // target skips this whole block.
            if (cpvpMode && !target.isBlocking()) {
                Vec3 lowGround = target.getY() > bot.getY() + 0.5
                        ? findLowGroundNearTarget(target) : null;
                // Low ground counts as reached within 1.5 blocks.
                if (lowGround != null && bot.position().distanceTo(lowGround) > 1.5) {
                    pathFollower.chase(lowGround, target.position());
                    lookAtTarget();
                    bot.setSprinting(true);
                    return;
                }
                if (lowGround == null && dist > attackRange) {
                    if (effectiveSettings.techniques().pearlGrapple
                            && effectiveSettings.pearlChasing()
                            && !spearMaceController.canCloseGap(dist)
                            && dist > FAR_PEARL_RANGE && dist < FAR_PEARL_MAX
                            && bot.hasLineOfSight(target)
                            && !cobwebTrapController.placedWebRecently()
                            && enderPearlController.tryThrowToward(target)) {
                        lookAtTarget();
                        return;
                    }
                    // Second pearl case: a target sitting in a hole below the bot.
                    if (effectiveSettings.useEnderPearl()
                            && crystalPvpController.targetInHole(target)
                            && bot.getY() > target.getY() + 0.5
                            && dist < FAR_PEARL_MAX && bot.hasLineOfSight(target)
                            && enderPearlController.tryThrowToward(target)) {
                        lookAtTarget();
                        return;
                    }
                    pathFollower.chase(target, target.position());
                    lookAtTarget();
                    bot.setSprinting(true);
                    return;
                }
                pathFollower.reset();
                aimAtTarget();
                if (dist <= attackRange && bot.hasLineOfSight(target)
                        && bot.getAttackStrengthScale(0f) >= 0.9f) {
                    // Distance is clamped to RANGED_MIN before selection, the same clamp the FFA
                    // code uses to avoid ranged choices, and the chosen weapon is synced before
                    // the hit.
                    weaponSelector.selectWeapon(target, Math.min(dist, RANGED_MIN), target.isBlocking());
                    EquipmentSync.syncNow(bot);
                    bot.setSprinting(true);
                    bot.attack(target);
                    bot.swing(InteractionHand.MAIN_HAND);
                }
                // Movement stops after the attempt whether or not a hit was made, and the pass
                // ends.
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                return;
            }

            if (aiTier == BotAiTier.FULL && !healing && effectiveSettings.useCarting()
                    && crossbowChargeController.tick()) return;

            // ── Shield tracking ─────────────────────────────────────────
            boolean seesShield = axeController.tickSeesShield(target);
            if (effectiveSettings.techniques().hotbarShieldTracking && !healing && target != null) {
                // 1) With a sword in the hotbar, bring a shield from the main
                //    inventory into the hotbar too.
                if (tickCount % 20 == 0 && findHotbarTag(ItemTags.SWORDS) >= 0) {
                    Inventory inv = bot.getInventory();
                    boolean inHotbar = false;
                    for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.SHIELD)) { inHotbar = true; break; }
                    if (!inHotbar) {
                        for (int i = 9; i < 36; i++) {
                            if (inv.getItem(i).is(Items.SHIELD)) {
                                InventoryUtils.moveToHotbarSafe(inv, i);
                                break;
                            }
                        }
                    }
                }

                // 2) Against a close sprinting target, raise the hotbar shield
                //    for 10 ticks.
                int shieldSlot = -1;
                Inventory inv = bot.getInventory();
                for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.SHIELD)) { shieldSlot = i; break; }

                // Charging means a sprinting target within 4 blocks. The raise selects the shield
                // slot, so the main hand gives up its weapon for 10 passes.
                boolean charging = dist <= 4.0 && target.isSprinting();
                if (shieldSlot >= 0 && charging && !bot.isUsingItem() && shieldHoldTicks <= 0) {
                    inv.selected = shieldSlot;
                    bot.startUsingItem(InteractionHand.MAIN_HAND);
                    shieldHoldTicks = 10;
                    lookAtTarget();            // turn head at them while raising
                    return;
                }
                // While the hold lasts, the bot keeps facing a charging target and skips the rest
                // of the pass. When the hold ends, the use stops and melee resumes.
                if (shieldHoldTicks > 0) {
                    shieldHoldTicks--;
                    if (shieldHoldTicks == 0 && bot.isUsingItem()) {
                        bot.stopUsingItem();
                    } else if (charging) {
                        lookAtTarget();
                        return;
                    }
                }
            }

            if (target != null && target.isBlocking()) {
                blockingTicks++;

                // 1) Ground backstab: walk around behind the blocker, then hit
                //    with the sword. Skipped when stun-slam is enabled.
                TechniqueConfig asCfg = effectiveSettings.techniques();
                // Backstab needs a grounded bot within 4.5 blocks, 8 passes of blocking, and fewer
                // than 40 passes already spent circling.
                if (asCfg.groundBackstab && !asCfg.stunSlamEnabled()
                        && bot.onGround() && dist <= 4.5
                        && blockingTicks >= 8 && backstabTicks < 40) {
                    backstabTicks++;
                    // Direction the target is looking
                    Vec3 look = target.getLookAngle().normalize();
                    // Direction from target to bot
                    Vec3 toBot = bot.position().subtract(target.position()).normalize();
                    // Horizontal dot of the target's look and the direction to the bot; below
                    // -0.17 the bot counts as behind. Example: directly behind gives -1, beside
                    // gives 0.
                    double dot = look.x * toBot.x + look.z * toBot.z;
                    if (dot < -0.17) {
                        // We're behind — whack it
                        int sw = findHotbarTag(ItemTags.SWORDS);
                        if (sw >= 0 && bot.getAttackStrengthScale(0f) > 0.9f) {
                            SwapEngine.syncedAttack(bot, sw, target);
                            backstabTicks = 0;
                            return;
                        }
                    } else {
                        // Walk sideways behind them (strafe to one side)
                        Vec3 cross = look.cross(new Vec3(0, 1, 0));
                        boolean left = cross.x * toBot.x + cross.z * toBot.z > 0;
                        BotCommands.setMovement(server, botName, 0.6f, left ? 1.0f : -1.0f);
                        lookAtTarget();
                        return;
                    }
                }

                // 2) Shield drain: if they keep blocking, hit the shield with an axe.
                if (asCfg.shieldDrain && bot.onGround() && dist <= 3.0 && blockingTicks >= 15
                        && target.invulnerableTime <= 10) {
                    int axe = findHotbarTag(ItemTags.AXES);
                    if (axe >= 0) {
                        SwapEngine.syncedAttack(bot, axe, target);
                        return;
                    }
                }
            } else {
                blockingTicks  = 0;
                backstabTicks  = 0;
            }

            // ── Weapon selection ─────────────────────────────────────────
            WeaponSelector.WeaponType weapon = !healing
                    && !cartController.isExecuting() && !crystalPvpController.isExecuting()
                    && !anchorPvpController.isExecuting() && !spearMaceController.isExecuting()
                    && !tridentMaceController.isExecuting()
                    && !cobwebTrapController.isPlacing() && !jumpedForCrit
                    ? weaponSelector.selectWeapon(target, dist, seesShield)
                    : WeaponSelector.WeaponType.SWORD;

            // FFA: never pull ranged — reselect as if at melee distance.
            if ((weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)
                    && BotManager.isInFfaLootMode(botName)) {
                weapon = weaponSelector.selectWeapon(target, Math.min(dist, RANGED_MIN), seesShield);
            }

            // Carting may want the bot closer first, and that chase claims the pass.
            if (!healing && cartController.wantsToChaseForCart(target, dist)) {
                rangedController.reset();
                pathFollower.chase(target, target.position());
                lookAtTarget();
                bot.setSprinting(true);
                bunnyHopController.tick(true);
                return;
            }

            // spearMaceOffered records that the opener window already gave spear-mace its chance
            // this pass, which suppresses the later spear-mace attempts.
            boolean spearMaceOffered = false;
            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && dist > SPEARMACE_OPENER_MIN && dist <= SPEARMACE_OPENER_MAX && maySpecial(spearMaceController.isExecuting())) {
                spearMaceOffered = true;
                if (spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return; }
            }
            // A ranged pick outside crystal mode hands the pass to the ranged controller and the
            // spacing logic.
            if (!healing && !cpvpMode && (weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)) {
                shieldController.reset();
                rangedController.tick(target, weapon);
                manageRangedPosition(dist);
                return;
            }
            rangedController.reset();

            // Cobweb techniques: predicted-position web, head web, trap.
            if (!enderPearlController.suppressesWebs() && predictionWebController.tick(target)) return;
            if (!enderPearlController.suppressesWebs() && headWebController.tick(target)) return;
            if (cobwebTrapController.tick(target, critThisCycle, enderPearlController.suppressesWebs())) return;

            // Yield to knockback for up to 10 passes when hit this pass or when pushed away from
            // the target, except during a trident-mace or elytra offense.
            boolean knockedBack = knockbackTicks < KNOCKBACK_MAX_TICKS
                    && (kbYieldWindow > 0 || isKnockedBack()) && !tridentMaceController.isExecuting()
                    && !elytraOffense;
            if (knockedBack) {
                // After a crit, noKbHoldW keeps the bot walking forward through knockback, unless
                // the incoming hit is hard.
                if (noKbHoldW > 0 && !isHardIncomingHit()) {
                    noKbHoldW--;
                    knockbackTicks++;
                    inCombo = false;
                    aimAtTarget();
                    BotCommands.setMovement(server, botName, 1.0f, 0.0f);
                    if (critSwingHold == 0) {
                        bot.setSprinting(true);
                    }
                    return;
                }

                // Yielding cancels the combo, swing waits and crit follow-ups, and resets the mace
                // controllers.
                knockbackTicks++;
                inCombo         = false;
                swingHold       = 0;
                targetLandWindow = 0;
                critFollowUpWindow = 0;
                maceController.reset();
                tridentMaceController.reset();
                pathFollower.reset();
                aimAtTarget();
                // During a counter-stun the bot backs off while sprinting; otherwise it stands
                // still for the knockback.
                if (counterStunWindow > 0) {
                    BotCommands.moveBackward(server, botName);
                    bot.setSprinting(true);
                    return;
                }
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                return;
            }
            // Any pass without knockback resets the counter, so the 10-pass cap applies to each
            // knockback episode.
            knockbackTicks = 0;
            if (!cpvpMode) tryJumpReset();

            // Crouch for 3 passes against a charged player falling at the bot, while the bot's own
            // swing is under 0.95 charge.
            if (weapon == WeaponSelector.WeaponType.SWORD && !inCombo && bot.onGround() && crouchDodgeTicks == 0
                    && bot.getAttackStrengthScale(0f) < 0.95f && dist <= attackRange + 0.5 && incomingCritDive()) {
                crouchDodgeTicks = CROUCH_DODGE_TICKS;
            }

            boolean fireworksForElytraMace = elytraMaceController.hasFireworksForCombo();

            // Second spear-mace chance. It is skipped if the opener already offered it this pass,
            // or if spear-mace fired last.
            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && !spearMaceOffered
                    && !lastMaceComboWasSpear && maySpecial(spearMaceController.isExecuting()) && spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return; }

            // Special attacks continue in priority order: elytra mace, wind-burst elytra,
            // rocketless elytra (only without fireworks for the elytra mace), elytra spear,
            // trident mace, spear mace, pearl catch and plain mace. lastMaceComboWasSpear records
            // whether spear-mace fired last.
            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && effectiveSettings.useElytraMace() && maySpecial(elytraMaceController.isExecuting()) && elytraMaceController.tick(target, dist)) { lastMaceComboWasSpear = false; return; }
            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                    && effectiveSettings.useElytraMace()
                    && windBurstElytraController.tick(target, dist)) {
                lastMaceComboWasSpear = false;
                return;
            }

            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && effectiveSettings.useElytraMace() && !fireworksForElytraMace && maySpecial(rocketlessElytraController.isExecuting()) && rocketlessElytraController.tick(target, dist)) { lastMaceComboWasSpear = false; return; }
            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && effectiveSettings.useElytraSpear() && maySpecial(elytraSpearController.isExecuting()) && elytraSpearController.tick(target, dist)) { lastMaceComboWasSpear = false; return; }

            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                    && TridentMaceController.canAttempt(bot)
                    && maySpecial(tridentMaceController.isExecuting())
                    && tridentMaceController.tick(target, dist)) return;

            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && !spearMaceOffered && maySpecial(spearMaceController.isExecuting()) && spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return; }
            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && !fireworksForElytraMace && maySpecial(pearlCatchController.isExecuting()) && pearlCatchController.tick(target, dist)) return;

            if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && maySpecial(maceController.isExecuting()) && maceController.tick(target, dist)) return;

            boolean blocking = false;
            boolean swordFight = weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE;

            // Shield play applies only to sword or axe fights; with other weapons the shield
            // controller is reset.
            if (!healing && swordFight) {
                // No offhand shield while the main hand is in use.
                boolean usingMainHandItem = bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND;
                boolean shieldAvail = offhandManager.hasShieldInOffhand() && !usingMainHandItem;

                // A live combo forbids blocking until 20 passes after the bot's last hit.
                if (comboShieldLock()) {
                    shieldController.reset();
                    blocking = false;
                } else {
                    BotSettings.PlayStyle style = effectiveSettings.playStyle();
                    // A SAFE or DEFENSIVE bot facing an axe within 4.5 blocks marks its shield as
                    // a sacrifice.
                    boolean sacrificeNow = (style == BotSettings.PlayStyle.SAFE
                            || style == BotSettings.PlayStyle.DEFENSIVE)
                            && shieldAvail && dist <= 4.5 && !cpvpMode
                            && WeaponSelector.getType(target.getMainHandItem()) == WeaponSelector.WeaponType.AXE;
                    shieldController.setSacrifice(sacrificeNow);

                    // Shield bait: at mid charge against a charged opponent,
                    // briefly raise the shield.
                    if (shieldBaitCooldown > 0) {
                        shieldBaitCooldown--;
                    } else if (shieldAvail && dist <= 3.5 && !cpvpMode) {
                        float myCharge = bot.getAttackStrengthScale(0f);
                        float theirCharge = target instanceof Player pl
                                ? pl.getAttackStrengthScale(0f) : 1f;
                        // Bait example: own charge 0.45 against an opponent at 0.8 (non-players
                        // count as 1.0) within 3.5 blocks raises the shield for 4 to 7 passes,
                        // then waits 60 passes before the next bait.
                        if (myCharge >= 0.3f && myCharge <= 0.6f && theirCharge >= 0.6f
                                && effectiveSettings.roll()) {
                            shieldController.requestBait(4 + RNG.nextInt(4));
                            shieldBaitCooldown = 60;
                        }
                    }

                    shieldController.tick(target, shieldAvail);
                    blocking = shieldController.isBlocking();
                }
            } else shieldController.reset();

            boolean targetEating = targetIsEating();

            if (target != null) {
                // The target-state tracking below runs before the attack, so every window is
                // current when decideMove() reads it.
                boolean landedNow = !prevTargetOnGround && target.onGround();
                prevTargetOnGround = target.onGround();
                if (landedNow) targetLandWindow = CRIT_DEFLECT_WINDOW;
                else if (targetLandWindow > 0) targetLandWindow--;
                if (critFollowUpWindow > 0) critFollowUpWindow--;
                if (critChainWindow > 0) critChainWindow--;

                axeController.tickWindows();

                boolean targetBlockingNow = target.isBlocking();
                if (prevTargetBlocking && !targetBlockingNow
                        && bot.distanceTo(target) <= attackRange + 0.5
                        && EffectiveSettings.of(botName).roll()) {
                    mirrorPunishWindow = MIRROR_PUNISH_TICKS;
                }
                prevTargetBlocking = targetBlockingNow;
                if (mirrorPunishWindow > 0) mirrorPunishWindow--;

                ItemStack offh = bot.getOffhandItem();
                // The bot's own shield counts as disabled while its item is on cooldown; the
                // rising edge can open the auto-crit window.
                boolean shieldDisabledNow = offh.is(Items.SHIELD) && bot.getCooldowns().isOnCooldown(offh);
                if (shieldDisabledNow && !prevShieldDisabled
                        && bot.distanceTo(target) <= attackRange + 1.0
                        && EffectiveSettings.of(botName).roll()) {
                    autoCritWindow = AUTO_CRIT_TICKS;
                }
                prevShieldDisabled = shieldDisabledNow;
                if (autoCritWindow > 0) autoCritWindow--;

                if (targetArmorMissing(target)
                        && bot.distanceTo(target) <= 36.0) {
                    armorPunishWindow = 20;
                } else if (armorPunishWindow > 0) {
                    armorPunishWindow--;
                }

                targetPingMs = target instanceof ServerPlayer sp ? sp.connection.latency() : 0;
                targetHighPing = targetPingMs > 100;

                if (target instanceof Player tp) {
                    float tCharge = tp.getAttackStrengthScale(0f);
                    if (prevTargCharge - tCharge >= 0.4f
                            && bot.distanceTo(target) <= attackRange + 0.5
                            && EffectiveSettings.of(botName).roll()) {
                        answerSwingWindow = 4;
                    }
                    prevTargCharge = tCharge;
                }
                if (answerSwingWindow > 0) answerSwingWindow--;

                boolean balanced = effectiveSettings.playStyle()
                        == BotSettings.PlayStyle.BALANCED;
                if (balanced && target.getHealth() + 4.0f < bot.getHealth()
                        && opponentAggressive()) {
                    overextendWindow = 40;
                } else if (overextendWindow > 0) {
                    overextendWindow--;
                }

                // A fresh hit on the target starts a 3-pass watch of its reaction. A steep rise
                // with little horizontal drift counts as a jump reset, and any smaller upward pop
                // lowers the cadence boost. A target still grounded when the watch ends raises the
                // boost.
                boolean targetFreshHurt = target.hurtTime > prevTargetHurtTime;
                prevTargetHurtTime = target.hurtTime;
                if (targetFreshHurt) {
                    targetHitObserve = 3;
                } else if (targetHitObserve > 0) {
                    targetHitObserve--;
                    Vec3 tv = target.getDeltaMovement();
                    double drift = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
                    if (!target.onGround() && tv.y > 0.30 && drift < 0.15) {
                        if (oppJumpResets < 5) oppJumpResets++;
                        targetHitObserve = 0;
                    } else if (!target.onGround() && tv.y > 0.10) {
                        comboCadenceBoost = Math.max(0f, comboCadenceBoost - 0.05f);
                        targetHitObserve = 0;
                    } else if (targetHitObserve == 0 && target.onGround()) {
                        comboCadenceBoost = Math.min(0.15f, comboCadenceBoost + 0.05f);
                    }
                }
            }

            // A charge under 0.15 means a swing just reset the meter, so per-cycle choices and
            // rolls are renewed. This is skipped while the target eats.
            if (!targetEating) {
                float cycleCharge = bot.getAttackStrengthScale(0f);
                if (cycleCharge < 0.15f) {
                    wTapThisCycle  = true;
                    critThisCycle  = true;
                    comboThisCycle = true;
                    reactionCountdown = -1;
                    hitSelectThisCycle = RNG.nextInt(100) < 45;
                    jrJitter = oppJumpResets >= 2 ? RNG.nextInt(4) : 0;
                    hitSelectHold = 0;
                }
            }

            // Out of reach: the bot may pearl toward the target, and otherwise approaches. After a
            // pearl, health at least 4 below maximum also requests a synchronized heal.
            if (dist > attackRange) {
                if (effectiveSettings.techniques().pearlGrapple
                        && effectiveSettings.pearlChasing()
                        && !spearMaceController.canCloseGap(dist)
                        && dist > FAR_PEARL_RANGE
                        && dist < FAR_PEARL_MAX
                        && bot.getHealth() > PEARL_ESCAPE_FLOOR
                        && bot.hasLineOfSight(target)
                        && !cobwebTrapController.placedWebRecently()
                        && enderPearlController.tryThrowToward(target)) {
                    if (bot.getHealth() <= bot.getMaxHealth() - 4.0f) {
                        healingController.requestSyncHeal();
                    }
                    lookAtTarget();
                    return;
                }
                releaseAfterHit = 0;
                sprintHitHold   = 0;
                boolean punishWindow = targetEating
                        || armorPunishWindow > 0 || overextendWindow > 0;
                boolean maceStyleKit = weapon == WeaponSelector.WeaponType.MACE
                        || spearMaceController.isExecuting() || elytraMaceController.isExecuting()
                        || rocketlessElytraController.isExecuting() || elytraSpearController.isExecuting()
                        || windBurstElytraController.isExecuting()
                        || tridentMaceController.isExecuting() || maceController.isExecuting();
                // The opening approach uses ApproachStyle (strafe goal, pauses, hops) only with a
                // sword or axe, with no mace-style technique running and no punish window open.
                // Otherwise the bot chases straight.
                boolean openingWalk = fightState.isOpening() && !punishWindow && !maceStyleKit
                        && (weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE);
                releaseAfterHit = 0;
                sprintHitHold   = 0;

                if (openingWalk) {
                    double approachStrafe = EffectiveSettings.of(botName)
                            .difficultyParams().strafeAngle;
                    // 0.0025 is a squared horizontal speed, equal to 0.05 blocks per tick.
                    boolean targetMoving = target.getDeltaMovement().horizontalDistanceSqr() > 0.0025;
                    approachStyle.tick(dist, approachStrafe, targetMoving);
                    if (approachStyle.paused()) {
                        pathFollower.reset();
                        BotCommands.stopMoving(server, botName);
                        bot.setSprinting(false);
                        lookAtTarget();
                        return;
                    }
                    pathFollower.chase(approachStyle.goal(target, bot.position(), dist), target.position());
                } else {
                    pathFollower.chase(target, target.position());
                }

                lookAtTarget();

                if (punishWindow) {
                    bot.setSprinting(true);
                } else if (openingWalk) {
                    double approachStrafe = EffectiveSettings.of(botName)
                            .difficultyParams().strafeAngle;
                    bot.setSprinting(approachStyle.shouldSprint(dist, approachStrafe) && !blocking);
                } else {
                    float charge = bot.getAttackStrengthScale(0f);
                    boolean nearAttackZone = dist <= attackRange + 1.5;
                    // W-tap: near reach, the bot drops sprint when wTap says so and wTapThisCycle
                    // allows it.
                    boolean wtapping = nearAttackZone && wTap.shouldStopSprint(charge) && wTapThisCycle;
                    bot.setSprinting(!wtapping && !blocking);
                }

                if (!cpvpMode) {
                    bunnyHopController.tick(!openingWalk || approachStyle.shouldHop(dist));
                }

            } else if (bot.isInWater() && !bot.onGround()) {
                pathFollower.chase(target, target.position());
                lookAtTarget();

            } else {
                pathFollower.reset();
                aimAtTarget();

                // After a sprint hit the bot stands still for releaseAfterHit passes, unless the
                // target flees.
                if (releaseAfterHit > 0 && sprintHitHold == 0 && !targetFleeing()) {
                    releaseAfterHit--;
                    BotCommands.setMovement(server, botName, 0f, 0f);
                    bot.setSprinting(false);
                    BotCommands.setSprinting(server, botName, false);
                } else {
                    updateCombatMovement(blocking);
                }

                if (!cpvpMode) {
                    bunnyHopController.tick(false);
                }
            }

            // No attack while blocking or healing; in crystal mode only an axe attacks here.
            if (!blocking && !healing && (!cpvpMode || weapon == WeaponSelector.WeaponType.AXE)) {
                tryAttack(weapon);
            }

        } finally {
            // Applied on every exit path so no branch leaves the bot sprinting
            // while consuming.
            enforceConsumingMovementLimits();
            // Crit timing takes precedence over sprint-hit holds, so the two never both drive
            // sprint in the same pass.
            if (jumpedForCrit || critSwingHold > 0) {
                // Sprint stays off around a crit swing.
                sprintOffForCrit();
                if (critSwingHold > 0) critSwingHold--;
            } else if (sprintHitHold > 0) {
                meleeMove(botName, 1f, 0f);
                bot.setSprinting(true);
                BotCommands.setSprinting(server, botName, true);
                sprintHitHold--;
            }
        }
    }

    /**
     * While using an item that is not a kinetic weapon, force sprint off.
     */
    private void enforceConsumingMovementLimits() {
        // A main-hand item with the KINETIC_WEAPON component keeps sprint while in use. Any other
        // item in use forces sprint off, both on the entity and through commands.
        if (!bot.isUsingItem()) return;
        if (bot.getMainHandItem().has(DataComponents.KINETIC_WEAPON)) return;
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    // ── Target selection ───────────────────────────────────────────────────

    private LivingEntity findTarget() {
        // Resolution order: FFA scoring, escort threat, forced attack target, team rules (revenge
        // first, then team mode), then personal revenge, mob revenge and auto-targeting.
        if (BotManager.isInFfaLootMode(botName)) {
            return findFfaTarget(botName, EffectiveSettings.of(botName));
        }
        if (escortThreat != null) return escortThreat;

        EffectiveSettings es = EffectiveSettings.of(botName);

        String forcedAttack = BotManager.getAttackTarget(botName);
        // An invalid forced target (offline, dead, spectating, creative when ignored, the bot
        // itself, or allied) is cleared so it is not retried.
        if (forcedAttack != null) {
            ServerPlayer forced = BotManager.resolveNonBotPlayerByName(server, forcedAttack);
            if (forced != null && forced.isAlive() && !forced.isSpectator()
                    && (!es.ignoreCreative() || !forced.isCreative())
                    && !forced.getName().getString().equals(botName)
                    && !TeamManager.isAlliedWithBot(botName, forced.getName().getString())) {
                return forced;
            }
            BotManager.clearAttackTarget(botName);
        }

        // The last attacker is remembered: players by name for revenge, other living attackers as
        // a mob reference.
        LivingEntity lastHurtBy = bot.getLastHurtByMob();
        if (lastHurtBy instanceof ServerPlayer lastAttacker
                && lastAttacker.isAlive()
                && !lastAttacker.isSpectator()
                && (!es.ignoreCreative() || !lastAttacker.isCreative())
                && !lastAttacker.getName().getString().equals(botName)) {
            revengeTargetName = lastAttacker.getName().getString();
        } else if (lastHurtBy != null && !(lastHurtBy instanceof ServerPlayer) && lastHurtBy.isAlive()) {
            // A living mob hurt us last — remember it as the mob revenge target.
            revengeMobTarget = lastHurtBy;
        }
        // Drop the remembered attacker as soon as it turns out to be an ally.
        if (revengeTargetName != null && TeamManager.isAlliedWithBot(botName, revengeTargetName)) {
            revengeTargetName = null;
        }

        // With a team, its revenge mode and target mode decide, and the personal revenge and
        // auto-target settings below are not consulted.
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team != null) {
            if (team.isRevengeMode() && revengeTargetName != null) {
                ServerPlayer attacker = resolveRevenge(es);
                if (attacker != null) return attacker;
            }
            if (team.isRevengeMode()) {
                LivingEntity mob = resolveMobRevenge();
                if (mob != null) return mob;
            }

            return switch (team.getMode()) {
                case ALL_PLAYERS -> nearestPlayer(null, es, botName);
                case SPECIFIC -> resolveSpecificTeamTarget(team, es, botName);
                case SPECIFIC_TEAMS -> nearestFromTargetTeams(team.getName(), team.getTargetTeamNames(), es);
                case NONE -> es.autoTarget() ? findAutoTarget(es, botName) : null;
            };
        }

        if (es.revengeMode() && revengeTargetName != null) {
            ServerPlayer attacker = resolveRevenge(es);
            if (attacker != null) return attacker;
        }

        if (es.revengeMode()) {
            LivingEntity mob = resolveMobRevenge();
            if (mob != null) return mob;
        }

        if (es.autoTarget()) return findAutoTarget(es, botName);
        return null;
    }

    /**
     * Detects a bot stuck holding a consumable (food, potion, experience bottle)
     * in combat: either not using it for 50 ticks, or holding it for 300 ticks.
     * Then healing is aborted with a lockout, mending and web techniques are
     * reset and a melee weapon is put back in hand.
     */
    private void tickStanceWatchdog() {
        // With no live target both counters reset, so the watchdog only acts in combat.
        if (target == null || !target.isAlive()) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }
        ItemStack main = bot.getMainHandItem();
        boolean consumableHeld = main.has(DataComponents.FOOD)
                || main.is(Items.POTION) || main.is(Items.EXPERIENCE_BOTTLE);
        if (!consumableHeld) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }
        consumableHeldTicks++;
        if (bot.isUsingItem()) stanceStuckTicks = 0; else stanceStuckTicks++;
        // 50 = idle threshold (≈2.5s); 300 = overall hold limit.
        if (stanceStuckTicks < 50 && consumableHeldTicks < 300) return;
        TellaRix.LOGGER.warn("[TellaRix] '{}' wedged holding {} in combat ({} ticks idle, {} held) — forced recovery.",
                botName, main.getHoverName().getString(), stanceStuckTicks, consumableHeldTicks);
        stanceStuckTicks = 0;
        consumableHeldTicks = 0;
        healingController.forceAbortWithLockout(80);
        mendingController.abortMending();
        predictionWebController.reset();
        headWebController.reset();
        MeleeWeaponGuard.ensureWeapon(bot);
    }

    /**
     * Players and mobs compete on one score, and lower wins. Players are scored by
     * targetPriority(); hostile mobs by distance, minus 10 at 6 health or less. Example: a mob at
     * 8 blocks with 5 health (score -2) beats a full-health player 5 blocks away (score 5).
     */
    private LivingEntity findAutoTarget(EffectiveSettings es, String botName) {
        double bestScore = Double.MAX_VALUE;
        LivingEntity best = null;

        if (es.targetPlayers() || es.targetBots()) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!p.isAlive() || p.isSpectator()) continue;
                if (es.ignoreCreative() && p.isCreative()) continue;
                if (p.getName().getString().equals(botName)) continue;
                if (TeamManager.isAlliedWithBot(botName, p.getName().getString())) continue;

                // Bots are told apart from players by the "tellarix" tag.
                boolean isBot = McCompat.tags(p).contains("tellarix");
                if (isBot  && !es.targetBots())   continue;
                if (!isBot && !es.targetPlayers()) continue;

                double score = targetPriority(p);
                if (score < bestScore) {
                    bestScore = score;
                    best      = p;
                }
            }
        }

        // Only Enemy mobs count, searched in the bot's box inflated by 64 in every direction.
        if (es.targetMobs() && bot.level() instanceof ServerLevel sl) {
            List<Mob> mobs = sl.getEntitiesOfClass(
                    Mob.class,
                    bot.getBoundingBox().inflate(64.0),
                    mob -> mob.isAlive() && mob instanceof Enemy
            );
            for (Mob mob : mobs) {
                double score = bot.distanceTo(mob);
                if (mob.getHealth() <= 6.0f) {
                    score -= 10.0;
                }
                if (score < bestScore) {
                    bestScore = score;
                    best      = mob;
                }
            }
        }

        return best;
    }

    /**
     * FFA target selection: the best-scored non-allied player, with the same
     * scoring as auto-targeting but without mobs.
     */
    private LivingEntity findFfaTarget(String botName, EffectiveSettings es) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (es.ignoreCreative() && p.isCreative()) continue;
            if (p.getName().getString().equals(botName)) continue;
            if (TeamManager.isAlliedWithBot(botName, p.getName().getString())) continue;
            double score = targetPriority(p);
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    /** Geared for FFA: a melee weapon (sword, axe or mace) and at least two armour
     *  pieces, worn or carried. */
    private boolean ffaGeared() {
        // Worn armour counts, plus every carried armour item in slots 0 to 35. Example: a worn
        // helmet, carried boots and a sword make the bot geared.
        Inventory inv = bot.getInventory();
        boolean weapon = false;
        int armor = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!bot.getItemBySlot(s).isEmpty()) armor++;
        }
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.SWORD || t == WeaponSelector.WeaponType.AXE || t == WeaponSelector.WeaponType.MACE) {
                weapon = true;
            } else if (ArmorEvaluator.isArmor(st)) {
                armor++;
            }
        }
        return weapon && armor >= 2;
    }

    /** FFA container looting. Returns true while busy: walks to a container,
     *  opens it (animation), then either breaks it with an axe from the
     *  inventory or takes an axe / one stack per cooldown, and finally closes
     *  it and marks it looted. */
    private boolean tickFfaLoot() {
        // A target chest that became empty, was marked looted or is no longer a container is
        // released and marked done before a new scan.
        if (ffaChestTarget != null && !isLootableChest(ffaChestTarget)) releaseChest(true);

        if (ffaChestTarget == null) {
            if (ffaRescanCooldown > 0) ffaRescanCooldown--;
            else { ffaChestTarget = findNearestLootChest(); ffaRescanCooldown = 10; }
        }
        if (ffaChestTarget == null) return false;

        // The claim is refreshed on every loot pass to expire 40 game ticks later.
        long now = bot.level().getGameTime();
        ffaChestClaims.computeIfAbsent(ffaChestTarget.asLong(), k -> new ConcurrentHashMap<>())
                .put(botName, now + 40);

        Vec3 c = Vec3.atCenterOf(ffaChestTarget);
        // Looting starts within 2.6 blocks of the container centre.
        if (bot.position().distanceTo(c) > 2.6) {
            pathFollower.chase(c);
            bot.setSprinting(true);
            bunnyHopController.tick(true);
            return true;
        }
        pathFollower.reset();

        lookAtChest(ffaChestTarget);

        // The lid opens once per target; releaseChest() closes it.
        if (!ffaChestOpened) {
            setChestOpen(ffaChestTarget, true);
            ffaChestOpened = true;
        }

        maybeDeclutter();

        // With an axe in the inventory, break the chest (dropping its contents).
        int invAxe = findInvAxeSlot();
        // An inventory axe is pulled into the hotbar and swung each pass. On the eighth pass the
        // claim is released (marking the chest done) and the block is destroyed with drops,
        // spilling its contents for ground pickup.
        if (invAxe >= 0) {
            Inventory axInv = bot.getInventory();
            axInv.selected = InventoryUtils.moveToHotbarSafe(axInv, invAxe);
            bot.swing(InteractionHand.MAIN_HAND);
            if (++ffaBreakTicks >= FFA_CHEST_BREAK_TICKS) {
                BlockPos pos = ffaChestTarget;
                releaseChest(true);
                bot.level().destroyBlock(pos, true, bot);
                ffaBreakTicks = 0;
            }
            return true;
        }

        // Example: after a moved stack the cooldown is 2, the next two passes only count it down,
        // and the third pass moves another stack.
        if (ffaLootCooldown > 0) { ffaLootCooldown--; return true; }
        if (lootAxeFromChest(ffaChestTarget)) { ffaLootCooldown = FFA_LOOT_INTERVAL; return true; }
        if (lootOneStack(ffaChestTarget)) { ffaLootCooldown = FFA_LOOT_INTERVAL; return true; }
        // Nothing left to take, so the chest is closed and marked looted.
        releaseChest(true);
        return true;
    }

    private int findInvAxeSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (WeaponSelector.getType(inv.getItem(i)) == WeaponSelector.WeaponType.AXE) return i;
        }
        return -1;
    }

    /** Takes the first axe from the container; leftovers stay in the chest slot. */
    private boolean lootAxeFromChest(BlockPos pos) {
        // inv.add() shrinks the copy by what it stored, so whatever remains is written back to the
        // chest slot. The method returns true once an axe slot is processed, even if nothing fit.
        BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty() || WeaponSelector.getType(st) != WeaponSelector.WeaponType.AXE) continue;
            ItemStack moving = st.copy();
            inv.add(moving);
            c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
            c.setChanged();
            bot.swing(InteractionHand.MAIN_HAND);
            return true;
        }
        return false;
    }

    /** Stop looting the chest: close the animation and clear the claim. If
     *  {@code markLooted} the chest enters the done-set; otherwise it stays
     *  lootable. */
    private void releaseChest(boolean markLooted) {
        // Does nothing when no chest is targeted.
        if (ffaChestTarget == null) return;
        if (ffaChestOpened) {
            setChestOpen(ffaChestTarget, false);
            ffaChestOpened = false;
        }
        long key = ffaChestTarget.asLong();
        Map<String, Long> claim = ffaChestClaims.get(key);
        if (claim != null) {
            claim.remove(botName);
            // Empty inner maps are removed, so the shared map drops keys nobody claims.
            if (claim.isEmpty()) ffaChestClaims.remove(key);
        }
        if (markLooted) ffaLooted.add(key);
        ffaChestTarget = null;
        ffaLootCooldown = 0;
        ffaBreakTicks = 0;
    }

    /** Releases any chest claim still held and resets restocking. */
    public void shutdown() {
        // Releases without marking the chest done, so it stays lootable.
        releaseChest(false);
        restockController.reset();
    }

    /** Open/close the container animation. Any failure is swallowed — the loot
     *  itself never depends on it. */
    private void setChestOpen(BlockPos pos, boolean open) {
        BlockEntity be = bot.level().getBlockEntity(pos);
        if (be instanceof Container c) {
            try {
                if (open) c.startOpen(bot); else c.stopOpen(bot);
            } catch (Throwable t) { /* cosmetic only */ }
        }
    }

    private boolean isChestLike(BlockEntity be) {
        return be instanceof ChestBlockEntity
                || be instanceof BarrelBlockEntity
                || be instanceof ShulkerBoxBlockEntity;
    }

    private boolean isEmptyContainer(Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (!c.getItem(i).isEmpty()) return false;
        }
        return true;
    }

    /**
     * A looted mark, a block entity that is not a chest, barrel or shulker box, or an empty
     * container each make the position unlootable.
     */
    private boolean isLootableChest(BlockPos pos) {
        if (ffaLooted.contains(pos.asLong())) return false;
        BlockEntity be = bot.level().getBlockEntity(pos);
        return isChestLike(be) && be instanceof Container c && !isEmptyContainer(c);
    }

    /** Nearest non-empty, not yet looted container within 48 blocks (loaded
     *  chunks around the bot) that fewer than {@link #MAX_BOTS_PER_CHEST} other
     *  bots have claimed. */
    private BlockPos findNearestLootChest() {
        // Scans the 7x7 chunks around the bot's chunk; getChunkNow() skips unloaded ones. The
        // squared 48-block cap trims the corners of that square, which reach about 63 blocks out.
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        int cx = bot.blockPosition().getX() >> 4, cz = bot.blockPosition().getZ() >> 4;
        BlockPos botPos = bot.blockPosition();
        long now = sl.getGameTime();
        BlockPos best = null; double bestD = 48.0 * 48.0;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            LevelChunk chunk = sl.getChunkSource().getChunkNow(cx + dx, cz + dz);
            if (chunk == null) continue;
            for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                BlockPos p = e.getKey();
                long key = p.asLong();
                if (ffaLooted.contains(key)) continue;
                if (ffaOtherClaimants(key, now, botName) >= MAX_BOTS_PER_CHEST) continue;
                BlockEntity be = e.getValue();
                if (!isChestLike(be) || !(be instanceof Container c) || isEmptyContainer(c)) continue;
                double d = botPos.distSqr(p);
                if (d < bestD) { bestD = d; best = p.immutable(); }
            }
        }
        return best;
    }

    /** Moves the first non-empty stack via inventory.add; leftovers are written
     *  back to the container slot. Returns true if a stack was handled. */
    private boolean lootOneStack(BlockPos pos) {
        // Moves one stack per call and re-equips armour right away, so a looted piece is worn on
        // the same pass.
        BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty()) continue;
            ItemStack moving = st.copy();
            inv.add(moving);
            c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
            c.setChanged();
            bot.swing(InteractionHand.MAIN_HAND);
            armorManager.equipFromInventory();
            return true;
        }
        return false;
    }

    /** Snap the server-side rotation to the chest. */
    private void lookAtChest(BlockPos pos) {
        // Aims from the eye at the block centre: yaw from atan2(-dx, dz), and pitch negative when
        // the centre is above the eye.
        Vec3 eye = bot.getEyePosition();
        double dx = pos.getX() + 0.5 - eye.x;
        double dy = pos.getY() + 0.5 - eye.y;
        double dz = pos.getZ() + 0.5 - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    /** FFA ground pickup: walks to the nearest drop, but not while geared with
     *  an enemy within 8 blocks. Returns true while handling a drop. */
    private boolean tickFfaPickup(boolean geared) {
        // Pickup is skipped when the setting is off, when nothing is near, or when a geared bot
        // has an enemy within 8 blocks. Walking ends within 1.2 blocks; no explicit pickup call is
        // made, the bot simply stands at the drop.
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;

        ItemEntity drop = findNearbyDrop();
        if (drop == null) return false;

        if (geared && enemyWithin(8.0)) return false;

        Vec3 dpos = drop.position();
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            return true;
        }
        pathFollower.reset();

        maybeDeclutter();
        armorManager.equipFromInventory();
        return true;
    }

    /** When the inventory is full, drop junk on a cooldown: short after
     *  something was dropped, long after a dry scan. */
    private void maybeDeclutter() {
        // Example: a full inventory and a scan that drops two swords set a 20-pass wait; a scan
        // that drops nothing waits 100.
        if (ffaDropCooldown > 0) { ffaDropCooldown--; return; }
        if (bot.getInventory().getFreeSlot() >= 0) return;   // has room — skip the scan
        ffaDropCooldown = ffaDropJunk() ? 20 : 100;
    }

    /** One sort pass; returns true if it dropped anything. Keeps only the best
     *  weapon per class and drops carried armour that doesn't beat what's worn. */
    private boolean ffaDropJunk() {
        // Ties keep the earlier slot, because only a strictly higher score replaces the current
        // best.
        Inventory inv = bot.getInventory();
        boolean dropped = false;

        EnumMap<WeaponSelector.WeaponType, Integer> bestSlot = new EnumMap<>(WeaponSelector.WeaponType.class);
        EnumMap<WeaponSelector.WeaponType, Double> bestScore = new EnumMap<>(WeaponSelector.WeaponType.class);
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            double sc = t == WeaponSelector.WeaponType.MACE
                    ? ItemEvaluator.scoreMace(st) : ItemEvaluator.scoreWeapon(st);
            Double prev = bestScore.get(t);
            if (prev == null || sc > prev) { bestScore.put(t, sc); bestSlot.put(t, i); }
        }
        // The second pass tosses every weapon of a class except its best slot; OTHER and EMPTY
        // stacks are left alone.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            Integer keep = bestSlot.get(t);
            if (keep != null && keep != i) { tossSlot(i); dropped = true; }
        }

        // Carried armour is tossed when a piece is worn in its slot and the carried one scores no
        // higher. With nothing worn in that slot it is kept for equipping.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !ArmorEvaluator.isArmor(st)) continue;
            EquipmentSlot slot = ArmorEvaluator.getSlot(st);
            if (slot == null) continue;
            ItemStack worn = bot.getItemBySlot(slot);
            if (!worn.isEmpty() && ArmorEvaluator.score(st) <= ArmorEvaluator.score(worn)) {
                tossSlot(i);
                dropped = true;
            }
        }

        return dropped;
    }

    /** Drop a slot into the world, recording the toss so pickups never re-grab
     *  what we just threw. */
    private void tossSlot(int slot) {
        Inventory inv = bot.getInventory();
        ItemStack st = inv.getItem(slot);
        if (st.isEmpty()) return;
        inv.setItem(slot, ItemStack.EMPTY);
        // The slot is emptied before dropping, so the stack does not stay in the inventory as
        // well.
        ItemEntity ent = bot.drop(st, true, false);
        if (ent != null) {
            // The set is cleared wholesale past 64 entries, so older tosses may be picked up again
            // afterwards.
            if (ownJunkDrops.size() > 64) ownJunkDrops.clear();
            ownJunkDrops.add(ent.getUUID());
        }
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /** After a kill, pick up drops within 10 blocks of the kill position while
     *  no enemy is within 8 blocks. */
    private boolean tickKillLootPickup() {
        // A missing kill position, or no drop left within 10 blocks, ends the window at once.
        if (killLootPos == null) { killLootTicks = 0; return false; }
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        if (enemyWithin(8.0)) return false;

        ItemEntity drop = findDropNear(killLootPos, 10.0);
        if (drop == null) { killLootTicks = 0; killLootPos = null; return false; }

        Vec3 dpos = drop.position();
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            bot.setSprinting(true);
            return true;
        }
        pathFollower.reset();
        armorManager.equipFromInventory();
        return true;
    }

    /**
     * Nearest drop to the bot (not to the centre) among living items past their pickup delay, in a
     * cube of half-size r, excluding the bot's own tosses.
     */
    private ItemEntity findDropNear(Vec3 center, double r) {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(
                ItemEntity.class,
                new AABB(center.subtract(r, r, r), center.add(r, r, r)),
                it -> it.isAlive() && !it.hasPickUpDelay()
                        && !ownJunkDrops.contains(it.getUUID()));
        ItemEntity best = null; double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    /** Nearest pickable drop within 16 blocks; null = nothing on the ground. */
    private ItemEntity findNearbyDrop() {
        // Same filters as findDropNear(), searched in the bot's bounding box inflated by 16.
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(
                ItemEntity.class,
                bot.getBoundingBox().inflate(16.0),
                it -> it.isAlive() && !it.hasPickUpDelay()
                        && !ownJunkDrops.contains(it.getUUID()));
        ItemEntity best = null; double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    /** Any living non-allied player within r blocks. */
    private boolean enemyWithin(double r) {
        String name = botName;
        EffectiveSettings es = EffectiveSettings.of(name);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (es.ignoreCreative() && p.isCreative()) continue;
            if (p.getName().getString().equals(name)) continue;
            if (TeamManager.isAlliedWithBot(name, p.getName().getString())) continue;
            if (bot.distanceTo(p) <= r) return true;
        }
        return false;
    }

    /**
     * A dead mob reference is cleared so it is not retried.
     */
    private LivingEntity resolveMobRevenge() {
        if (revengeMobTarget == null) return null;
        if (!revengeMobTarget.isAlive()) {
            revengeMobTarget = null;
            return null;
        }
        return revengeMobTarget;
    }

    /**
     * An offline, spectating, ignored-creative or allied player clears the revenge name. A dead
     * player keeps it, so revenge resumes after respawn.
     */
    private ServerPlayer resolveRevenge(EffectiveSettings es) {
        if (revengeTargetName == null) return null;
        ServerPlayer sp = BotManager.resolveOtherPlayerByName(server, bot, revengeTargetName);
        if (sp == null || sp.isSpectator() || (es.ignoreCreative() && sp.isCreative())) {
            revengeTargetName = null;
            return null;
        }
        if (!sp.isAlive()) return null;
        if (TeamManager.isAlliedWithBot(botName, sp.getName().getString())) {
            revengeTargetName = null;
            return null;
        }
        return sp;
    }

    /**
     * Resolves a SPECIFIC-mode team target: a valid pinned target (alive, not
     * spectating, creative rule, not allied) is kept even if others are closer;
     * otherwise the nearest player from the team's target list.
     */
    private ServerPlayer resolveSpecificTeamTarget(TeamManager.BotTeam team,
                                                   EffectiveSettings es, String botName) {
        // The pinned name is resolved first as a non-bot player, then as any other player.
        String pinned = TeamManager.getAssignedTarget(botName);
        if (pinned != null) {
            ServerPlayer sp = BotManager.resolveNonBotPlayerByName(server, pinned);
            if (sp == null) sp = BotManager.resolveOtherPlayerByName(server, bot, pinned);
            if (sp != null
                    && sp.isAlive()
                    && !sp.isSpectator()
                    && (!es.ignoreCreative() || !sp.isCreative())
                    && !TeamManager.isAlliedWithBot(botName, sp.getName().getString())) {
                return sp;
            }
        }
        return nearestPlayer(team.getTargetNames(), es, botName);
    }

    /**
     * allowed == null means every player. Bots are skipped unless allowed names them, and allies
     * are skipped only when the bot has a team.
     */
    private ServerPlayer nearestPlayer(Set<String> allowed, EffectiveSettings es, String botName) {
        boolean ignoreCreative = es.ignoreCreative();
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
        ServerPlayer best = null;
        double bestPriority = Double.MAX_VALUE;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (ignoreCreative && p.isCreative()) continue;

            String pName = p.getName().getString();

            // Bots are skipped unless explicitly listed.
            if (McCompat.tags(p).contains("tellarix")
                    && (allowed == null || !TeamManager.targetNamesContains(allowed, pName))) continue;

            if (myTeam != null && TeamManager.isAlliedWithBot(botName, pName)) continue;

            if (allowed != null && !TeamManager.targetNamesContains(allowed, pName)) continue;

            double priority = targetPriority(p);
            if (priority < bestPriority) {
                bestPriority = priority;
                best         = p;
            }
        }
        return best;
    }

    /**
     * SPECIFIC_TEAMS-mode resolver: only players whose team name is in
     * {@code targetTeamNames}, never the bot's own team, ranked by
     * {@link #targetPriority(ServerPlayer)}.
     */
    private ServerPlayer nearestFromTargetTeams(String ownTeamName, Set<String> targetTeamNames, EffectiveSettings es) {
        // Players without a team, in the bot's own team, or outside the target-team list are
        // excluded; the rest are ranked with targetPriority().
        if (targetTeamNames == null || targetTeamNames.isEmpty()) return null;
        return server.getPlayerList().getPlayers().stream()
                .filter(p -> p.isAlive() && !p.isSpectator())
                .filter(p -> !p.getName().getString().equals(botName))
                .filter(p -> !es.ignoreCreative() || !p.isCreative())
                .filter(p -> {
                    TeamManager.BotTeam targetTeam = TeamManager.getTeamForMember(p.getName().getString());
                    if (targetTeam == null) return false;
                    if (targetTeam.getName().equals(ownTeamName)) return false;
                    return targetTeamNames.contains(targetTeam.getName());
                })
                .min(Comparator.comparingDouble(p -> targetPriority(p)))
                .orElse(null);
    }

    /**
     * Score a potential target for priority by combining distance and combat
     * vulnerability. Lower = better.
     */
    private double targetPriority(ServerPlayer p) {
        // Distance with bonuses, and lower wins. Example: a player 12 blocks away eating at 5
        // health scores 12 - 20 - 10 = -18 and beats a full-health player 3 blocks away.
        double score = bot.distanceTo(p);

        if (p.isUsingItem()) {
            ItemStack used = p.getUseItem();
            boolean isConsuming = used.get(DataComponents.FOOD) != null
                    || used.is(Items.POTION);
            if (isConsuming) score -= 20.0;
        }

        if (p.getHealth() <= 6.0f) score -= 10.0;

        return score;
    }

    // ── Look & movement ────────────────────────────────────────────────────

    // Straight-line aim at the target, written by aimAtTarget() and used for
    // the swing rotation.
    private float straightYaw   = 0f;
    private float straightPitch = 0f;

    // Strafeback feint
    private static final int FEINT_DURATION_MIN = 3;
    /**
     * A feint lasts 3 to 6 passes, followed by a 25-pass cooldown.
     */
    private static final int FEINT_DURATION_MAX = 6;
    private static final int FEINT_COOLDOWN = 25;

    /**
     * Turn the head toward the target: pitch is set directly, head yaw is
     * smoothed at the combat rotation cap. Body yaw is left alone.
     */
    private void lookAtTarget() {
        // Head only: pitch snaps, head yaw turns at most 32 degrees per pass, and body and
        // movement yaw stay as they are.
        if (target == null) return;
        float[] angles = BotMath.getAngles(
                bot.getEyePosition().x, bot.getEyePosition().y, bot.getEyePosition().z,
                target.getX(), target.getEyeY(), target.getZ()
        );
        bot.setXRot(angles[1]);
        // yRot intentionally not set here — aimAtTarget() writes the yaw in melee.

        float headYaw = BotMath.smoothYawToward(bot.getYHeadRot(), angles[0], AIM_HEAD_MAX_ROT_PER_TICK);
        bot.setYHeadRot(BotMath.wrapDegrees(headYaw));
    }

    /**
     * Aim at the target and compute the forward/strafe impulse pair that walks
     * the bot in a circle around it. Right after an attack the rotation snaps
     * straight at the target and the impulse is plain forward.
     */
    private void aimAtTarget() {
        float[] angles = BotMath.getAngles(
                bot.getEyePosition().x, bot.getEyePosition().y, bot.getEyePosition().z,
                target.getX(), target.getEyeY(), target.getZ()
        );
        float yaw   = angles[0];
        float pitch = angles[1];

        straightYaw   = yaw;
        straightPitch = pitch;

        // A pending attack snaps body, head and movement yaw straight at the target for one pass.
        if (pendingAttack) {
            bot.setYRot(yaw);
            bot.setXRot(pitch);
            bot.setYHeadRot(yaw);
            bot.setYBodyRot(yaw);
            meleeForwardImpulse = 1.0f;
            meleeStrafeImpulse  = 0.0f;
            pendingAttack = false;
        } else {
            EffectiveSettings es = EffectiveSettings.of(botName);
            // Difficulty drives the strafe angle.
            float baseAngle = (float) es.difficultyParams().strafeAngle;
            // Example: a strafe offset of 30 degrees gives forward 0.866 and strafe 0.5; 0 degrees
            // gives plain forward.
            float strafeAngleDeg = strafeController.getYawOffset(tickCount, baseAngle);

            float rad = (float) Math.toRadians(strafeAngleDeg);
            meleeForwardImpulse = (float) Math.cos(rad);
            meleeStrafeImpulse  = (float) Math.sin(rad);

            // Movement yaw follows the smoothed head, so circling turns at most 32 degrees per
            // pass.
            float lookYaw = BotMath.smoothYawToward(bot.getYHeadRot(), yaw, AIM_HEAD_MAX_ROT_PER_TICK);
            lookYaw = BotMath.wrapDegrees(lookYaw);
            bot.setYRot(lookYaw);
            bot.setYHeadRot(lookYaw);
            bot.setYBodyRot(lookYaw);
            bot.setXRot(pitch);
        }
    }

    // Strafeback feint state
    private int feintTimer = 0;
    private int feintCooldown = 0;
    /**
     * Feint direction: -1 moves left, 1 moves right, 0 moves back.
     */
    private int feintDir = 0;

    /**
     * {@code setMovement} with the impulses passed through
     * {@link MeleeWallGuard#deflect}.
     */
    private void meleeMove(String name, float forward, float strafe) {
        // The wall guard returns the impulse pair that is actually sent.
        float[] m = MeleeWallGuard.deflect(bot, forward, strafe);
        BotCommands.setMovement(server, name, m[0], m[1]);
    }

    private void meleeBack(String name) {
        // A zero forward value from the wall guard means backing up is blocked, so no backward
        // command is sent.
        if (MeleeWallGuard.deflect(bot, -1f, 0f)[0] == 0f) return;
        BotCommands.moveBackward(server, name);
    }

    private void updateCombatMovement(boolean blocking) {
        double dist        = bot.distanceTo(target);
        float  charge      = bot.getAttackStrengthScale(0f);
        boolean wtapping   = wTap.shouldStopSprint(charge);
        String  name       = botName;

        // ── Strafeback feint: brief step left, right or back ──
        if (feintCooldown > 0) feintCooldown--;

        float targCharge = target instanceof Player p ? p.getAttackStrengthScale(0f) : 0f;
        // A running feint overrides all other movement and keeps sprint off.
        if (feintTimer > 0) {
            feintTimer--;
            switch (feintDir) {
                case -1 -> BotCommands.moveLeft(server, name);
                case 1  -> BotCommands.moveRight(server, name);
                default -> BotCommands.moveBackward(server, name);
            }
            bot.setSprinting(false);
            return;
        }
        // A feint starts at mid charge (0.3 to 0.6) within reach, while the opponent is under 0.5
        // charge, on a passed roll. The pass that starts it issues no movement command.
        if (feintCooldown <= 0 && dist <= attackRange
                && charge >= 0.3f && charge <= 0.6f
                && targCharge < 0.5f
                && EffectiveSettings.of(botName).roll()) {
            feintTimer = FEINT_DURATION_MIN + RNG.nextInt(FEINT_DURATION_MAX - FEINT_DURATION_MIN + 1);
            feintCooldown = FEINT_COOLDOWN;
            feintDir = RNG.nextInt(3) - 1;
            return;
        }

        // In a combo, w-tap passes back off from an aggressive opponent or stand still. Other
        // passes close to COMBO_SPACING and sprint unless blocking.
        if (inCombo) {
            if (wtapping) {
                if (opponentAggressive()) meleeBack(name);
                else BotCommands.setMovement(server, name, 0f, 0f);
                bot.setSprinting(false);
            } else {
                float fwd = dist > COMBO_SPACING ? 1f : 0f;
                meleeMove(name, fwd, 0f);
                bot.setSprinting(!blocking);
            }
        } else {
            meleeMove(name, meleeForwardImpulse, meleeStrafeImpulse);
            bot.setSprinting(!wtapping && !blocking);
        }
    }

    /** True when the loadout is a pure-sword kit: no elytra worn and no mace,
     *  elytra, crystal, anchor or TNT minecart in the inventory. */
    private boolean isPureSwordKit() {
        if (bot.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.is(Items.MACE) || s.is(Items.ELYTRA) || s.is(Items.END_CRYSTAL)
                    || s.is(Items.RESPAWN_ANCHOR) || s.is(Items.TNT_MINECART)) return false;
        }
        return true;
    }

    /** Target is currently eating or drinking a potion. */
    private boolean targetIsEating() {
        if (target != null && target.isUsingItem()) {
            ItemStack used = target.getUseItem();
            return used.get(DataComponents.FOOD) != null || used.is(Items.POTION);
        }
        return false;
    }

    /** A player target with at least two empty armour slots. */
    private boolean targetArmorMissing(LivingEntity t) {
        if (!(t instanceof Player)) return false;
        int empty = 0;
        if (t.getItemBySlot(EquipmentSlot.HEAD).isEmpty())  empty++;
        if (t.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) empty++;
        if (t.getItemBySlot(EquipmentSlot.LEGS).isEmpty())  empty++;
        if (t.getItemBySlot(EquipmentSlot.FEET).isEmpty())  empty++;
        return empty >= 2;
    }

    /** Both sides low, a totem in our offhand and the target close — keep trading hits. */
    private boolean totemSacrificeActive(LivingEntity t) {
        // Example: with retreat at 4 hearts and reach 3, a target at 5 health within 6 blocks
        // qualifies while the bot has 8 health and a totem in its offhand.
        return t != null && t.isAlive() && t.getHealth() <= 6.0f
                && bot.getHealth() <= (float) (effectiveSettings.retreatHealthHearts() * 2.0)
                && offhandManager.hasTotemInOffhand()
                && bot.distanceTo(t) <= attackRange + 3.0;
    }

    /** Charge fraction a combo swing fires at: 0.90 base plus the cadence
     *  boost, +0.08 against a high-ping target, capped at 1.0. */
    private float comboFireAt() {
        // Example: a boost of 0.10 against a high-ping target gives 0.90 + 0.10 + 0.08 = 1.08,
        // capped to 1.0, so the swing waits for full charge.
        float at = 0.90f + comboCadenceBoost + (targetHighPing ? 0.08f : 0f);
        return Math.min(at, 1.0f);
    }

    /** Hit-select hold: wait a few ticks when the opponent's swing is nearly
     *  charged or they have shown jump resets. */
    private boolean shouldHoldSwing() {
        // Example: with jrJitter 2 the hold lasts up to 6 passes. It also needs the opponent
        // within reach + 0.2, with charge 0.85 or more or two observed jump resets.
        if (!hitSelectThisCycle) return false;
        if (hitSelectHold >= 4 + jrJitter) return false;
        if (target instanceof Player tp) {
            float tCharge = tp.getAttackStrengthScale(0f);
            boolean imminent = tCharge >= 0.85f;
            return (imminent || oppJumpResets >= 2)
                    && bot.distanceTo(target) <= attackRange + 0.2;
        }
        return false;
    }

    /** Target is actually moving, and away from us. */
    private boolean targetFleeing() {
        // Fleeing needs a horizontal speed of at least 0.12 and a cosine above 0.5 (within 60
        // degrees) between its velocity and the direction from bot to target.
        if (target == null) return false;
        Vec3 tv = target.getDeltaMovement();
        double sp = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        if (sp < 0.12) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.01) return false;
        return (tv.x * dx + tv.z * dz) / (sp * len) > 0.5;
    }

    /** Low-health target that is running away. */
    private boolean targetFinishable() {
        return target != null && target.getHealth() <= FINISH_HP && targetFleeing();
    }

    /** Target is standing in a cobweb. */
    private boolean targetIsInWeb() {
        if (target == null) return false;
        // Only the block containing the target's feet is checked.
        BlockPos pos = BlockPos.containing(target.getX(), target.getY(), target.getZ());
        return bot.level().getBlockState(pos).is(Blocks.COBWEB);
    }

    private boolean botIsInWeb() {
        return WebDetect.touchingWeb(bot);
    }

    /** Reaction delay in ticks, rolled from the difficulty settings. */
    private int rollReactionDelay() {
        return EffectiveSettings.of(botName).difficultyParams().rollReactionTicks(RNG);
    }

    /** Once charge clears {@code threshold}, a rolled reaction countdown runs
     *  before this returns true. */
    private boolean readyToFire(float charge, float threshold) {
        // Example: a rolled delay of 3 returns false for three calls and true on the fourth; the
        // countdown then resets to -1.
        if (charge < threshold) return false;
        if (reactionCountdown == -1) reactionCountdown = rollReactionDelay();
        if (reactionCountdown > 0) { reactionCountdown--; return false; }
        reactionCountdown = -1;
        return true;
    }

    /** Rotation for the actual swing: normally the exact line, but on a
     *  miss-roll nudged off target. Sets swingIsMiss. Returns {yaw, pitch}. */
    private float[] pickSwingRotation(EffectiveSettings es) {
        // Example: a missChance of 0.1 whiffs about one swing in ten. A miss shifts yaw by up to 8
        // and pitch by up to 6 degrees either way, with pitch clamped to ±90.
        float yaw = straightYaw, pitch = straightPitch;
        float p = (float) es.difficultyParams().missChance;
        swingIsMiss = false;
        if (p <= 0f || RNG.nextFloat() >= p) return new float[]{yaw, pitch};
        swingIsMiss = true;
        float yawOff = (RNG.nextFloat() - 0.5f) * 16f;
        float pitOff = (RNG.nextFloat() - 0.5f) * 12f;
        return new float[]{BotMath.wrapDegrees(yaw + yawOff),
                Math.max(-90f, Math.min(90f, pitch + pitOff))};
    }

    private void sprintOffForCrit() {
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    // Exponential moving average of the target's approach behaviour, used by
    // the ADAPTIVE play style.
    private double adaptiveScore = 0.0;

    // Anchor/crystal choice stays on crystals this many ticks after anchor activity.
    private static final int CPVP_ANCHOR_MIN_GAP_TICKS = 25;

    // ── Helpers ────────────────────────────────────────────────────────────

    private void updateAdaptiveStyle(LivingEntity target) {
        String name = botName;
        // Only the ADAPTIVE style resolves itself per fight.
        if (BotSettings.playStyleFor(name)
                != BotSettings.PlayStyle.ADAPTIVE) return;
        if (target == null) return;

        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        double len = Math.hypot(dx, dz);
        double signal = 0.0;
        if (len > 0.01) {
            Vec3 v = target.getDeltaMovement();
            double closing = (v.x * dx + v.z * dz) / len; // positive = target closing in
            if (closing > 0.1)  signal += 1.0;
            else if (closing < -0.1) signal -= 1.0;
        }
        if (comboLockHits > 0) signal += 0.8;
        if (targetIsEating()) signal -= 1.2;

        // Slow average. Example: starting from 0, a target that closes in on every pass (signal 1)
        // lifts the score to 1 - 0.97^n, which passes 0.2 after 8 passes.
        adaptiveScore = adaptiveScore * 0.97 + signal * 0.03;

        float botHp = bot.getHealth();
        float targetHp = target.getHealth();
        // Losing (12 health or less, more than 6 health behind, or combo-locked) overrides the
        // score and resolves to SAFE.
        boolean losing = botHp <= 12f || botHp + 6f < targetHp || comboLockHits >= COMBO_LOCK_HITS;
        BotSettings.PlayStyle resolved;
        if (losing)               resolved = BotSettings.PlayStyle.SAFE;
        else if (adaptiveScore > 0.2)  resolved = BotSettings.PlayStyle.DEFENSIVE;
        else if (adaptiveScore < -0.2) resolved = BotSettings.PlayStyle.AGGRESSIVE;
        else                           resolved = BotSettings.PlayStyle.DEFAULT;
        BotSettings.setAdaptiveResolved(name, resolved);
    }

    /** The crit swing: rotate, sprint off, attack if in reach with line of
     *  sight, show crit particles, then swing. */
    private void critSwingNow(EffectiveSettings es, LivingEntity target) {
        // Unlike orientAndSwing(), the hit is dealt directly through attack() with crit particles,
        // and only within reach + 1 with line of sight. A miss roll or an out-of-reach target
        // still swings and runs the post-attack bookkeeping.
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);
        bot.setYBodyRot(rot[0]);
        sprintOffForCrit();
        if (swingIsMiss) {
            bot.swing(InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
        } else {
            boolean inReach = bot.distanceTo(target) <= attackRange + 1.0
                    && bot.hasLineOfSight(target);
            if (inReach) {
                bot.attack(target);
                if (bot.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.CRIT,
                            target.getX(), target.getY(0.5), target.getZ(),
                            14, target.getBbWidth() * 0.4, target.getBbHeight() * 0.3,
                            target.getBbWidth() * 0.4, 0.15);
                }
                bot.crit(target);
            }
            bot.swing(InteractionHand.MAIN_HAND);
        }
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    /**
     * A normal swing sent as an attack command. A miss roll swings empty and resets the charge
     * meter the way a real attack would.
     */
    private void orientAndSwing(EffectiveSettings es) {
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);
        bot.setYBodyRot(rot[0]);
        if (swingIsMiss) {
            // Whiff: swing without delivering the hit.
            bot.swing(InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
        } else {
            BotCommands.attackOnce(server, botName);
        }
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    private void tryAttack(WeaponSelector.WeaponType weapon) {
        if (target == null) return;

        // Only swing while holding a melee-capable item (or nothing).
        ItemStack heldItem = bot.getMainHandItem();
        WeaponSelector.WeaponType heldType = WeaponSelector.getType(heldItem);
        boolean meleeCapable = heldType == WeaponSelector.WeaponType.SWORD
                || heldType == WeaponSelector.WeaponType.AXE
                || heldType == WeaponSelector.WeaponType.MACE
                || heldType == WeaponSelector.WeaponType.EMPTY
                || heldItem.is(Items.TRIDENT);
        if (!meleeCapable) return;

        // Requires head yaw within 60 degrees of the target and a clear line of sight.
        if (!isFacingTarget()) return;

        if (!bot.hasLineOfSight(target)) return;

        if (weapon == WeaponSelector.WeaponType.MACE
                && !MaceSmashGates.botMayUseSmashFallBonus(bot)) return;

        EffectiveSettings esForAim = EffectiveSettings.of(botName);
        float charge = bot.getAttackStrengthScale(0f);
        // The reach used for this swing comes from swingReach, fed with the charge and the
        // difficulty's reach setting. Beyond that reach, any crit jump in progress is cancelled.
        swingReach.tick(charge, attackRange, esForAim.difficultyParams().reachFlips);
        if (bot.distanceTo(target) > swingReach.get(attackRange)) {
            jumpedForCrit = false;
            return;
        }

        String name        = botName;
        boolean targetInWeb = targetIsInWeb();

        Move move = decideMove(weapon, charge, esForAim);
        switch (move) {
            case AXE_FLICK -> doAxeFlick(weapon, charge, name, esForAim, targetInWeb);
            case AXE_DISABLE -> doAxeDisable(weapon, charge, name, esForAim, targetInWeb);
            case AUTO_CRIT -> doAutoCrit(weapon, charge, name, esForAim, targetInWeb);
            case MIRROR_PUNISH -> doMirrorPunish(weapon, charge, name, esForAim, targetInWeb);
            case ANSWER_SWING -> doAnswerSwing(weapon, charge, name, esForAim, targetInWeb);
            case COMBO -> doCombo(weapon, charge, name, esForAim, targetInWeb);
            case CRIT_PHASE2 -> doCritPhase2(weapon, charge, name, esForAim, targetInWeb);
            case SWEEP -> doSweep(weapon, charge, name, esForAim, targetInWeb);
            case PIN_FLEEING -> doPinFleeing(weapon, charge, name, esForAim, targetInWeb);
            case CRIT_JUMP -> doCritJump(weapon, charge, name, esForAim, targetInWeb);
            case FALLBACK -> doFallback(weapon, charge, name, esForAim, targetInWeb);
            case HOLD -> {}
        }
    }

    /** The attack decision ladder's possible moves. */
    private enum Move {
        /** Sword held against a blocker: swap to a hotbar axe for one hit. */
        AXE_FLICK,
        /** Axe held against a blocker: swing to disable the shield. */
        AXE_DISABLE,
        /**
         * Crit jump after the bot's own shield was disabled.
         */
        AUTO_CRIT,
        /**
         * Sprint hit as the target lowers its shield.
         */
        MIRROR_PUNISH,
        /**
         * Sprint hit right after the opponent swung, which opens a combo.
         */
        ANSWER_SWING,
        /**
         * Next hit of a running combo at the combo charge threshold.
         */
        COMBO,
        /**
         * Airborne half of a crit jump: swing while falling.
         */
        CRIT_PHASE2,
        /**
         * Standstill full-charge swing with two or more players in reach.
         */
        SWEEP,
        /**
         * Unsprinted swing at a low fleeing target.
         */
        PIN_FLEEING,
        /**
         * Start or continue a crit jump, or the sprint-hit opener.
         */
        CRIT_JUMP,
        /**
         * Plain swing at 0.95 charge after the reaction delay.
         */
        FALLBACK,
        /**
         * Do nothing this pass.
         */
        HOLD,
    }

    /**
     * Used to confirm a hotbar axe exists before AXE_FLICK is chosen.
     */
    private int flickAxeSlot() {
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i))
                    == WeaponSelector.WeaponType.AXE) return i;
        }
        return -1;
    }

    /**
     * Checked top to bottom, and the first match wins: shield answers, reactive windows, being
     * combo'd, finishing a fleeing target, a running combo or crit, then sweep, pin, axe hold,
     * crit jump and fallback. maybeStartCombo() may set inCombo here, which only takes effect on a
     * later pass.
     */
    private Move decideMove(WeaponSelector.WeaponType weapon, float charge,
                            EffectiveSettings esForAim) {
        if (weapon == WeaponSelector.WeaponType.SWORD && target.isBlocking()
                && axeController.seesShieldNow()
                && axeController.shouldDisableNow(charge, esForAim)
                && flickAxeSlot() >= 0) return Move.AXE_FLICK;
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()
                && axeController.shouldDisableNow(charge, esForAim)) return Move.AXE_DISABLE;
        if (weapon == WeaponSelector.WeaponType.SWORD && autoCritWindow > 0
                && !inCombo && !jumpedForCrit && bot.onGround() && canAttemptCrit()
                && charge >= 0.95f) return Move.AUTO_CRIT;
        if (weapon == WeaponSelector.WeaponType.SWORD && mirrorPunishWindow > 0
                && !inCombo && !jumpedForCrit && !target.isBlocking()
                && bot.onGround() && charge >= 0.95f) return Move.MIRROR_PUNISH;
        if (weapon == WeaponSelector.WeaponType.SWORD && answerSwingWindow > 0
                && !inCombo && !jumpedForCrit && !target.isBlocking()
                && bot.onGround() && charge >= 0.95f) return Move.ANSWER_SWING;
        // While being combo'd, a crit jump is tried on an accuracy roll, ending the bot's own
        // combo.
        if (!jumpedForCrit && weapon == WeaponSelector.WeaponType.SWORD
                && fightState.beingCombod() && canAttemptCrit()
                && RNG.nextDouble() < effectiveSettings.difficultyParams().accuracy) {
            inCombo = false; comboHitsLeft = 0;
            return Move.CRIT_JUMP;
        }
        if (!jumpedForCrit && targetFinishable()) {
            inCombo = false; comboHitsLeft = 0;
            if (canAttemptCrit()) return Move.CRIT_JUMP;
            if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround()
                    && charge >= 0.95f) return Move.PIN_FLEEING;
        }
        if (inCombo && !jumpedForCrit) return Move.COMBO;
        if (jumpedForCrit) return Move.CRIT_PHASE2;
        maybeStartCombo();
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround()
                && countNearbyEnemies() >= 2) return Move.SWEEP;
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround()
                && charge >= 0.95f && targetFinishable()) return Move.PIN_FLEEING;
        // An axe facing a blocker that is not yet ready to disable waits.
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()) return Move.HOLD;
        if (canAttemptCrit()) return Move.CRIT_JUMP;
        return Move.FALLBACK;
    }

    // ── Move bodies ──────────────────────────────────────────────────────

    /** Sprint-hit opener instead of a crit jump. Against a cornered or
     *  ledge-side target it always fires and starts a combo; otherwise it needs
     *  distance ≥ 2 or a very laggy target, and is skipped against a high-ping
     *  target near the edge of reach. */
    private boolean comboOpener(String name, EffectiveSettings esForAim) {
        // Example with reach 3: a normal-ping target at 1.5 blocks fails as too close, and a
        // high-ping target at 2.8 fails as beyond 2.7, but at 2.4 blocks the bot sprint-hits. A
        // very laggy target gets the hit without a combo.
        if (!targetCornered() && !targetAtLedge()) {
            boolean veryLaggy = targetPingMs > 200;
            if ((!(bot.distanceTo(target) >= 2.0) && !veryLaggy)
                    || (targetHighPing && bot.distanceTo(target) > attackRange - 0.3)) {
                return false;
            }
            BotCommands.setMovement(server, name, 1f, 0f);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            if (!veryLaggy) {
                sprintHitHold = 2;
                releaseAfterHit = 3;
                inCombo = true;
                comboHitsLeft = 2 + RNG.nextInt(3);
            }
            return true;
        }
        BotCommands.setMovement(server, name, 1f, 0f);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        inCombo = true;
        comboHitsLeft = 2 + RNG.nextInt(3);
        return true;
    }

    /** No shield while a combo is live and our last hit is recent. */
    private boolean comboShieldLock() {
        return inCombo && fightState.ticksSinceOurHit() <= 20;
    }

    /**
     * Skipped against targets above 200 ms ping; otherwise a combo of 2 to 5 hits starts.
     */
    private boolean maybeStartCombo() {
        if (targetPingMs <= 200 && shouldStartCombo()) {
            inCombo = true;
            comboHitsLeft = 2 + RNG.nextInt(4);
            return true;
        }
        return false;
    }

    /**
     * Hits with a hotbar axe and returns to the previous slot in the same pass. It is skipped
     * while the target's invulnerability is above 10.
     */
    private void doAxeFlick(WeaponSelector.WeaponType weapon, float charge, String name,
                            EffectiveSettings esForAim, boolean targetInWeb) {
        int flickAxe = -1;
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i))
                    == WeaponSelector.WeaponType.AXE) { flickAxe = i; break; }
        }
        if (flickAxe < 0) return;
        if (target.invulnerableTime > 10) return;
        // Swap to the axe for one hit, then back to the previous slot.
        int prevSlot = bot.getInventory().selected;
        bot.getInventory().selected = flickAxe;
        EquipmentSync.syncNow(bot);
        bot.setSprinting(true);
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);
        bot.resetAttackStrengthTicker();
        bot.getInventory().selected = prevSlot;
        EquipmentSync.syncNow(bot);
        axeController.onDisableSwung();
    }

    /**
     * Swings with sprint on, then reports the disable swing to the axe controller.
     */
    private void doAxeDisable(WeaponSelector.WeaponType weapon, float charge, String name,
                              EffectiveSettings esForAim, boolean targetInWeb) {
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        axeController.onDisableSwung();
    }

    /**
     * Only the jump happens here; the swing follows in doCritPhase2() on a later pass.
     */
    private void doAutoCrit(WeaponSelector.WeaponType weapon, float charge, String name,
                            EffectiveSettings esForAim, boolean targetInWeb) {
        autoCritWindow = 0;
        BotCommands.jumpOnce(server, name);
        jumpedForCrit = true;
        critJumpTick = tickCount;
    }

    /**
     * Closes the window, resets the shield controller and sprint-hits forward.
     */
    private void doMirrorPunish(WeaponSelector.WeaponType weapon, float charge, String name,
                                EffectiveSettings esForAim, boolean targetInWeb) {
        mirrorPunishWindow = 0;
        shieldController.reset();
        BotCommands.setMovement(server, name, 1f, 0f);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
    }

    /**
     * The answer swing also opens a combo of 2 to 4 hits with a forward sprint hold.
     */
    private void doAnswerSwing(WeaponSelector.WeaponType weapon, float charge,
                               String name, EffectiveSettings esForAim, boolean targetInWeb) {
        answerSwingWindow = 0;
        hitSelectHold = 0;
        BotCommands.setMovement(server, name, 1f, 0f);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        sprintHitHold = 2;
        releaseAfterHit = 3;
        inCombo = true;
        comboHitsLeft = 2 + RNG.nextInt(3);
    }

    /** Combo hit: fires at the combo charge, waiting a few ticks while the
     *  target is descending. */
    private void doCombo(WeaponSelector.WeaponType weapon, float charge,
                         String name, EffectiveSettings esForAim, boolean targetInWeb) {
        // The golden-rule wait holds for up to 6 passes while the target is descending.
        if (charge >= comboFireAt()) {
            if (targetDescending() && swingHold < GOLDEN_RULE_MAX_WAIT) {
                swingHold++;
                return;
            }
            swingHold = 0;
            BotCommands.setMovement(server, name, 1f, 0f);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            sprintHitHold = 2;
            releaseAfterHit = 3;
            jumpedForCrit = false;
            comboHitsLeft--;
            if (comboHitsLeft <= 0) inCombo = false;
        }
    }

    /**
     * Timeout example: after a jump at pass 100, the crit is abandoned from pass 116 on if the
     * fall never qualifies.
     */
    private void doCritPhase2(WeaponSelector.WeaponType weapon, float charge, String name,
                              EffectiveSettings esForAim, boolean targetInWeb) {
        double critVelThreshold = EffectiveSettings.of(name).difficultyParams().critThreshold;
        boolean falling = bot.getDeltaMovement().y < critVelThreshold
                && bot.fallDistance > 0 && !bot.onGround();
        if (tickCount - critJumpTick > 15) { jumpedForCrit = false; return; }
        if (falling && charge < CRIT_MIN_CHARGE) return;
        if (falling && (target.invulnerableTime > 2 || target.isBlocking())) return;
        if (falling) {
            critSwingHold = 2;
            critSwingNow(esForAim, target);
            if (esForAim.roll()) noKbHoldW = 5;
            jumpedForCrit = false;
            critFollowUpWindow = CRIT_FOLLOWUP_TICKS;
            critChainWindow = CRIT_CHAIN_TICKS;
        }
    }

    private void doSweep(WeaponSelector.WeaponType weapon, float charge, String name,
                         EffectiveSettings esForAim, boolean targetInWeb) {
        // Only at full charge. Sprint is off and the bot stands still, so this is a standstill
        // swing rather than a sprint hit.
        if (charge >= 1.0f) {
            // Sweep from standstill with sprint off, no crit jump.
            sprintOffForCrit();
            BotCommands.setMovement(server, name, 0f, 0f);
            critSwingHold = 2;
            orientAndSwing(esForAim);
            jumpedForCrit = false;
        }
    }

    private void doPinFleeing(WeaponSelector.WeaponType weapon, float charge, String name,
                              EffectiveSettings esForAim, boolean targetInWeb) {
        sprintOffForCrit();
        BotCommands.setMovement(server, name, 1f, 0f);
        critSwingHold = 2;
        orientAndSwing(esForAim);
        jumpedForCrit = false;
    }

    private void doCritJump(WeaponSelector.WeaponType weapon, float charge, String name,
                            EffectiveSettings esForAim, boolean targetInWeb) {
        boolean doubleCrit = critFollowUpWindow > 0 && !target.onGround()
                && bot.distanceTo(target) <= CRIT_PUNISH_RANGE;
        // Already airborne: swing once falling at 0.95 charge or more.
        if (!bot.onGround()) {
            if (charge >= 0.95f && bot.fallDistance > 0) {
                critSwingHold = 2;
                critSwingNow(esForAim, target);
                if (esForAim.roll()) noKbHoldW = 5;
            }
            return;
        }
        if (doubleCrit && charge >= 0.95f) {
            BotCommands.jumpOnce(server, name);
            jumpedForCrit = true;
            critJumpTick = tickCount;
            critFollowUpWindow = 0;
            return;
        }
        if (!targetInWeb) {
            // Any open punish window within 3.4 blocks lowers the jump threshold from 0.95 to 0.55
            // and skips the waits and holds.
            boolean critNow = (critChainWindow > 0 || targetLandWindow > 0
                    || healPunishWindow > 0 || armorPunishWindow > 0
                    || overextendWindow > 0)
                    && bot.distanceTo(target) <= CRIT_CHAIN_RANGE;
            if (charge < (critNow ? CRIT_CHAIN_JUMP_CHARGE : 0.95f)) return;
            if (!critNow && targetDescending() && swingHold < GOLDEN_RULE_MAX_WAIT) {
                swingHold++;
                return;
            }
            if (!critNow && shouldHoldSwing()) {
                hitSelectHold++;
                return;
            }
            if (critNow || readyToFire(charge, 0.95f)) {
                hitSelectHold = 0;
                if (target.invulnerableTime > 6) return;
                swingHold = 0;
                // Outside punish windows, the sprint-hit opener may replace the jump.
                if (!critNow && comboOpener(name, esForAim)) return;
                targetLandWindow = 0;
                BotCommands.jumpOnce(server, name);
                jumpedForCrit = true;
                critJumpTick = tickCount;
            }
        }
    }

    private void doFallback(WeaponSelector.WeaponType weapon, float charge, String name,
                            EffectiveSettings esForAim, boolean targetInWeb) {
        jumpedForCrit = false;
        // When the target is in a web, the bot swings only if it is in a web too.
        if (!targetInWeb || botIsInWeb()) {
            if (charge >= 0.95f) {
                if (targetDescending() && swingHold < GOLDEN_RULE_MAX_WAIT) {
                    swingHold++;
                    return;
                }
                if (readyToFire(charge, 0.95f)) {
                    swingHold = 0;
                    bot.setSprinting(true);
                    orientAndSwing(esForAim);
                }
            }
        }
    }

    /**
     * Example: a single rod becomes four charges in that slot. From a stack of 5 rods, the four
     * charges go onto a charge stack of 60 or fewer, or into an empty slot, and are dropped
     * otherwise.
     */
    private void craftWindChargesFromBreezeRods() {
        Inventory inv = bot.getInventory();
        int wc = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.WIND_CHARGE)) wc += s.getCount();
        }
        if (bot.getOffhandItem().is(Items.WIND_CHARGE)) wc += bot.getOffhandItem().getCount();
        if (wc >= 2) return;                                     // still stocked

        int rodSlot = -1;
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.BREEZE_ROD)) { rodSlot = i; break; }
        }
        if (rodSlot < 0) return;
        boolean room = inv.getItem(rodSlot).getCount() == 1;     // rod frees a slot
        if (!room) {
            for (int i = 0; i < 36; i++) {
                ItemStack s = inv.getItem(i);
                // A count of 60 or fewer keeps the stack within 64 after adding 4.
                if (s.isEmpty() || (s.is(Items.WIND_CHARGE) && s.getCount() <= 60)) {
                    room = true; break;
                }
            }
        }
        if (!room) return;

        inv.getItem(rodSlot).shrink(1);                          // 1 rod → 4 charges
        ItemStack charges = new ItemStack(Items.WIND_CHARGE, 4);
        if (inv.getItem(rodSlot).isEmpty()) { inv.setItem(rodSlot, charges); return; }
        for (int i = 0; i < 36; i++) {                           // stack onto existing
            ItemStack s = inv.getItem(i);
            if (s.is(Items.WIND_CHARGE) && s.getCount() <= 60) { s.grow(4); return; }
        }
        for (int i = 0; i < 36; i++) {                           // or a free slot
            if (inv.getItem(i).isEmpty()) { inv.setItem(i, charges); return; }
        }
        bot.drop(charges, false);
    }

    // Craft planks from logs in the inventory: 1 log → 4 planks, up to 4 logs a pass.
    private void craftPlanksFromLogs() {
        Inventory inv = bot.getInventory();
        Registry<Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        // Up to four logs per call, with room rechecked for each. A log stack emptied by the last
        // craft receives the planks in its own slot.
        for (int crafted = 0; crafted < 4; crafted++) {
            int logSlot = -1;
            for (int i = 0; i < 36; i++) {
                if (inv.getItem(i).is(ItemTags.LOGS)) { logSlot = i; break; }
            }
            if (logSlot < 0) return;
            ItemStack log = inv.getItem(logSlot);
            Item planks = planksFor(items, log);
            if (planks == null) return;
            boolean room = log.getCount() == 1;                  // consumed log frees a slot
            if (!room) {
                for (int i = 0; i < 36; i++) {
                    ItemStack s = inv.getItem(i);
                    if (s.isEmpty() || (s.is(planks) && s.getCount() <= 60)) { room = true; break; }
                }
            }
            if (!room) return;
            log.shrink(1);
            ItemStack out = new ItemStack(planks, 4);
            if (inv.getItem(logSlot).isEmpty()) {
                inv.setItem(logSlot, out);
            } else if (!inv.add(out) && !out.isEmpty()) {
                bot.drop(out, false);
                return;
            }
        }
    }

    // <wood>_log / <wood>_wood / stripped_* → <wood>_planks; null if none exists.
    private static Item planksFor(Registry<Item> items, ItemStack log) {
        // Example: oak_log gives oak_planks, stripped_birch_wood gives birch_planks, and
        // dark_oak_log gives dark_oak_planks; a path with no underscore returns null.
        String path = items.getKey(log.getItem()).getPath();
        String base = path.startsWith("stripped_") ? path.substring("stripped_".length()) : path;
        int cut = base.lastIndexOf('_');
        if (cut <= 0) return null;
        Item planks = items.getValue(Identifier.withDefaultNamespace(
                base.substring(0, cut) + "_planks"));
        // An unknown id may resolve to air, so air is treated the same as no result.
        return planks != null && planks != Items.AIR ? planks : null;
    }

    /**
     * Block-hitting: after an attack, request the offhand shield for a short
     * window whose length depends on the play style, longer against a
     * high-ping target. Skipped without a shield in the offhand.
     */
    private void afterAttackBlockhit() {
        if (!offhandManager.hasShieldInOffhand()) return;
        int window;
        switch (effectiveSettings.playStyle()) {
            case SAFE, DEFENSIVE -> window = 40;
            case AGGRESSIVE -> window = 12;
            default -> window = 30;
        }
        // Example: a DEFENSIVE bot against a target with 150 ms ping requests a 40 + 8 = 48 pass
        // window.
        if (targetHighPing) window += 8;
        shieldController.requestBlockhit(window);
    }

    /** Opponent is airborne and descending. */
    private boolean targetDescending() {
        return target != null
                && !target.onGround()
                && target.getDeltaMovement().y < -0.08;
    }

    /** A player target whose horizontal movement carries it toward us. */
    private boolean opponentAggressive() {
        // Needs a horizontal speed of at least 0.03, with more than 0.05 of it directed at the
        // bot.
        if (!(target instanceof Player)) return false;
        Vec3 tv = target.getDeltaMovement();
        double hs = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        if (hs < 0.03) return false;
        Vec3 toBot = bot.position().subtract(target.position());
        double len = Math.sqrt(toBot.x * toBot.x + toBot.z * toBot.z);
        if (len < 0.001) return false;
        return (tv.x * toBot.x + tv.z * toBot.z) / len > 0.05;
    }

    /** Whether a new combo may start now. */
    private boolean shouldStartCombo() {
        if (target == null) return false;
        if (!comboThisCycle) return false;
        if (jumpedForCrit) return false;
        if (critChainWindow > 0) return false;
        // Without a live chain, a possible crit jump is preferred.
        boolean chainLive = fightState.comboHits() >= 1
                && fightState.ticksSinceOurHit() <= 20;
        if (!chainLive && canAttemptCrit()) return false;
        if (bot.distanceTo(target) > attackRange + 0.5) return false;
        if (bot.getHealth() <= 3.0f) return false;
        if (target.isBlocking()) return false;
        Vec3 vel = bot.getDeltaMovement();
        // Moving faster than 0.4 horizontally blocks a new combo.
        if (Math.sqrt(vel.x * vel.x + vel.z * vel.z) > 0.4) return false;
        return true;
    }

    /** Counts players (excluding bots) within melee range — used to gate AoE sweep. */
    private int countNearbyEnemies() {
        // Counts only untagged players, not bots or mobs, so SWEEP needs at least two such players
        // in reach.
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (bot.distanceTo(p) > attackRange) continue;
            if (McCompat.tags(p).contains("tellarix")) continue;
            n++;
        }
        return n;
    }

    /** A crit jump is possible: not in water, on a climbable or in a web, and
     *  horizontal speed at most 0.65. */
    private boolean canAttemptCrit() {
        if (bot.isInWater())      return false;
        if (bot.onClimbable())    return false;
        if (botIsInWeb())         return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizVel = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        return horizVel <= 0.65;
    }

    /** True when the block one step beyond the target along our approach line
     *  and the block above it both have collision. */
    private boolean targetCornered() {
        // The blocks one unit beyond the target, along the line from bot to target, at feet and
        // head height must both have collision.
        if (target == null) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        Level lvl = bot.level();
        BlockPos feet = BlockPos.containing(
                target.getX() + dx / len, target.getY(), target.getZ() + dz / len);
        return !lvl.getBlockState(feet).getCollisionShape(lvl, feet).isEmpty()
                && !lvl.getBlockState(feet.above()).getCollisionShape(lvl, feet.above()).isEmpty();
    }

    /** True when the grounded target stands at a ledge: the spot ~1.5 blocks
     *  beyond them along our approach line is open, and so are the 4 blocks
     *  below it. */
    private boolean targetAtLedge() {
        // The spot 1.5 blocks past the target and the 4 blocks under it must all lack collision,
        // which means a drop of at least five blocks.
        if (target == null || !target.onGround()) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        Level lvl = bot.level();
        BlockPos spot = BlockPos.containing(
                target.getX() + dx / len * 1.5, target.getY(), target.getZ() + dz / len * 1.5);
        if (!lvl.getBlockState(spot).getCollisionShape(lvl, spot).isEmpty()) return false;
        for (int down = 1; down <= 4; down++) {
            BlockPos below = spot.below(down);
            if (!lvl.getBlockState(below).getCollisionShape(lvl, below).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Jump reset conditions: the bot is grounded and not using an item, within 3.5 blocks of a
     * player whose charge is 0.85 or more, with its own charge under 0.7, and the opponent faces
     * it with a dot of 0.7 or more. A failed roll still starts the 15-pass cooldown.
     */
    private void tryJumpReset() {
        if (jumpResetCooldown > 0) { jumpResetCooldown--; return; }
        if (target == null || !bot.onGround()) return;
        // Never fire while the bot is using an item.
        if (bot.isUsingItem()) return;
        if (bot.distanceTo(target) > JR_RANGE) return;
        if (!(target instanceof ServerPlayer tp)) return;
        if (bot.getAttackStrengthScale(0f) >= 0.7f) return;
        if (tp.getAttackStrengthScale(0f) < JR_CHARGE_THRESHOLD) return;
        Vec3 look  = tp.getLookAngle();
        Vec3 toBot = bot.position().subtract(tp.position()).normalize();
        double dot = look.x * toBot.x + look.z * toBot.z;
        if (dot < JR_FACING_DOT) return;
        if (!EffectiveSettings.of(botName).rollJumpReset()) { jumpResetCooldown = JR_COOLDOWN_TICKS; return; }
        BotCommands.jumpOnce(server, botName);
        jumpResetCooldown = JR_COOLDOWN_TICKS;
    }

    /**
     * Horizontal speed above 0.15, pointing away from the target; this works against any living
     * target, not only players.
     */
    private boolean isKnockedBack() {
        if (target == null) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        if (horizSpeed <= 0.15) return false;
        Vec3 toTarget = target.position().subtract(bot.position()).normalize();
        double dot = vel.x * toTarget.x + vel.z * toTarget.z;
        return dot < 0;
    }

    /** Knocked back with horizontal speed above 0.38. */
    private boolean isHardIncomingHit() {
        if (!isKnockedBack()) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        return horizSpeed > 0.38;
    }

    /** A player target falling toward us from at or above our height with a
     *  charged swing. */
    private boolean incomingCritDive() {
        if (!(target instanceof Player p)) return false;
        if (p.onGround()) return false;
        if (p.getDeltaMovement().y > -0.05) return false;
        if (p.getY() < bot.getY() - 0.1) return false;
        return p.getAttackStrengthScale(0f) >= 0.85f;
    }

    /** True when the target is falling at us from above, close horizontally,
     *  carrying a mace or spear. */
    private boolean isIncomingFallAttack(LivingEntity target) {
        if (target == null) return false;
        if (target.getY() - bot.getY() < MACE_DIVE_HEIGHT_MIN) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        if (dx * dx + dz * dz > MACE_DIVE_HORIZ_SQR) return false;
        if (target.getDeltaMovement().y >= MACE_DIVE_FALL_VEL) return false;
        return carriesSmashWeapon(target);
    }

    /** A player counts with a smash weapon in either hand or the hotbar, any other entity in
     *  either hand. */
    private boolean carriesSmashWeapon(LivingEntity target) {
        if (target instanceof Player p) return StunSlamDummy.carriesMaceOrSpear(p);
        return StunSlamDummy.isMaceOrSpear(target.getMainHandItem())
                || StunSlamDummy.isMaceOrSpear(target.getOffhandItem());
    }

    /** True while a mace/spear carrier is still close horizontally and not yet
     *  at our ground level. */
    private boolean shouldHoldFallShield(LivingEntity target) {
        if (target == null) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        if (dx * dx + dz * dz > FALL_SHIELD_HOLD_HORIZ_SQR) return false;
        if (!carriesSmashWeapon(target)) return false;
        boolean atGround = target.onGround()
                || target.getY() - bot.getY() <= FALL_SHIELD_LAND_HEIGHT;
        return !atGround;
    }

    /**
     * If the bot is right above the target, the dodge falls back to facing +X.
     */
    private void startMaceDodge(LivingEntity target) {
        // Dodge directly away from the target.
        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.01) { dx = 1; dz = 0; } else { dx /= len; dz /= len; }
        dodgeYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        dodgeTicksLeft = MACE_DODGE_TICKS;
    }

    /**
     * Projects the dodge direction onto the bot's forward (-sin, cos) and right (cos, sin) axes.
     * Example: a dodge yaw equal to the bot's yaw gives forward 1 and strafe 0; the opposite yaw
     * gives forward -1.
     */
    private void tickMaceDodgeMovement() {
        if (target != null) lookAtTarget();
        double rad = Math.toRadians(bot.getYRot());
        double fx = -Math.sin(rad);
        double fz =  Math.cos(rad);
        double rx =  Math.cos(rad);
        double rz =  Math.sin(rad);
        double aRad = Math.toRadians(dodgeYaw);
        double ax = -Math.sin(aRad);
        double az =  Math.cos(aRad);
        float forward = (float) (ax * fx + az * fz);
        float strafe  = (float) (ax * rx + az * rz);
        meleeMove(botName, forward, strafe);
        bot.setSprinting(false);
    }

    /**
     * Prefers the offhand shield and drops any main-hand one first; otherwise it reuses or sets up
     * a main-hand shield.
     */
    private void startFallAttackShield() {
        if (offhandManager.hasShieldInOffhand()) {
            stopMainHandShield();
            fallShieldUsesOffhand = true;
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);
            return;
        }
        fallShieldUsesOffhand = false;
        if (mainHandShieldSlot < 0) startMainHandShield();
        else {
            bot.getInventory().selected = mainHandShieldSlot;
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * If the offhand shield vanished mid-hold, the bot switches to a main-hand one. The shield is
     * re-raised whenever the use stopped or moved to the other hand.
     */
    private void tickFallAttackShield() {
        if (fallShieldUsesOffhand) {
            if (!offhandManager.hasShieldInOffhand()) {
                fallShieldUsesOffhand = false;
                startMainHandShield();
                return;
            }
            if (!bot.isUsingItem() || bot.getUsedItemHand() != InteractionHand.OFF_HAND) {
                bot.startUsingItem(InteractionHand.OFF_HAND);
            }
            return;
        }
        if (mainHandShieldSlot >= 0) {
            bot.getInventory().selected = mainHandShieldSlot;
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        } else startFallAttackShield();
    }

    /**
     * Stops only shield uses, so eating or any other item use is left running.
     */
    private void stopFallAttackShield() {
        stopMainHandShield();
        if (fallShieldUsesOffhand && bot.isUsingItem()
                && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        fallShieldUsesOffhand = false;
    }

    /**
     * Example: a shield in slot 20 is moved into the hotbar and slot 20 is remembered, so
     * stopMainHandShield() can swap it back.
     */
    private void startMainHandShield() {
        Inventory inv = bot.getInventory();
        int srcSlot = -1;
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.SHIELD)) { srcSlot = i; break; }
        }
        if (srcSlot < 0) return;
        int hotbarSlot;
        if (srcSlot < 9) {
            hotbarSlot = srcSlot;
            mainHandShieldSrc = -1;
        } else {
            hotbarSlot = InventoryUtils.moveToHotbarSafe(inv, srcSlot);
            mainHandShieldSrc = srcSlot;
        }
        mainHandShieldSlot = hotbarSlot;
        inv.selected = hotbarSlot;
        bot.startUsingItem(InteractionHand.MAIN_HAND);
    }

    private void stopMainHandShield() {
        if (mainHandShieldSlot < 0) return;
        if (bot.isUsingItem()
                && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        // Both stacks are copied and swapped, which returns the shield to its source slot and puts
        // whatever it displaced back into the hotbar.
        if (mainHandShieldSrc >= 0 && mainHandShieldSrc != mainHandShieldSlot) {
            Inventory inv = bot.getInventory();
            ItemStack inHotbar = inv.getItem(mainHandShieldSlot).copy();
            ItemStack atSource = inv.getItem(mainHandShieldSrc).copy();
            inv.setItem(mainHandShieldSrc, inHotbar);
            inv.setItem(mainHandShieldSlot, atSource);
        }
        mainHandShieldSlot = -1;
        mainHandShieldSrc  = -1;
    }

    private void manageRangedPosition(double dist) {
        String name = botName;
        if (dist < RANGED_MIN) {
            pathFollower.reset();
            BotCommands.moveBackward(server, name);
            bot.setSprinting(false);
        } else if (dist > RANGED_MAX) {
            pathFollower.chase(target, target.position());
            bot.setSprinting(true);
            bunnyHopController.tick(true);
        } else {
            pathFollower.reset();
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
        }
    }

    /**
     * When wandering does not move the bot, it stands still and turns slowly toward the nearest
     * player.
     */
    private void idle() {
        if (!wanderController.tick()) {
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            idleLook();
        }

        // Preload crossbows after wander's movement is issued.
        if (weaponSelector.selectCrossbowIfAvailable()) {
            // Preloading runs after the wander movement has been issued.
            rangedController.tickPreload();
        }
    }

    /** Slowly turn toward the nearest player, at the idle rotation cap. */
    private void idleLook() {
        ServerPlayer nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (p.getName().getString().equals(botName)) continue;
            double d = bot.distanceTo(p);
            if (d < bestDist) { bestDist = d; nearest = p; }
        }
        if (nearest == null) return;

        float[] angles = BotMath.getAngles(
                bot.getEyePosition().x, bot.getEyePosition().y, bot.getEyePosition().z,
                nearest.getX(), nearest.getEyeY(), nearest.getZ()
        );
        float lookYaw = BotMath.smoothYawToward(bot.getYHeadRot(), angles[0], IDLE_LOOK_MAX_ROT_PER_TICK);
        lookYaw = BotMath.wrapDegrees(lookYaw);
        bot.setYRot(lookYaw);
        bot.setYHeadRot(lookYaw);
        bot.setYBodyRot(lookYaw);
        bot.setXRot(angles[1]);
    }

    /** Last tick anchor PvP was active. */
    private int lastAnchorActiveTick = -10000;

    /** Radius (blocks, horizontal) to scan around the target for a usable low-ground floor. */
    private static final int LOW_GROUND_RADIUS = 8;
    /** Maximum depth (blocks below target feet) we'll search for a floor candidate. */
    private static final int LOW_GROUND_MAX_DROP = 8;
    /** Minimum depth below target feet for a candidate to count as "low" enough to matter. */
    private static final int LOW_GROUND_MIN_DROP = 2;
    /** Maximum horizontal distance of a candidate from the target. */
    private static final double LOW_GROUND_PLACE_RANGE = 6.5;

    /**
     * Roll whether to try anchors before crystals. Never in the Nether; always
     * during the opening; not shortly after anchor activity in crystal-PvP
     * mode. Otherwise a random roll whose odds rise for a grounded, healthy or
     * still target and fall when the target is well above us.
     */
    private boolean preferAnchorOverCrystal(LivingEntity t) {
        // Example: a grounded target over 14 health standing still gives 0.35 + 0.12 + 0.08 + 0.07
        // = 0.62, so anchors are tried first about 62% of the time. In crystal mode with the
        // target 2 or more blocks above, the chance is 0.47.
        if (t == null) return false;
        if (bot.level().dimension() == Level.NETHER) return false;

        boolean cpvp = inCrystalPvpMode(t);
        if (fightState.isOpening()) return true;
        if (cpvp && tickCount - lastAnchorActiveTick < CPVP_ANCHOR_MIN_GAP_TICKS) return false;

        double score = 0.35;
        if (t.onGround()) score += 0.12;
        if (t.getHealth() > 14) score += 0.08;
        double speedSq = t.getDeltaMovement().horizontalDistanceSqr();
        if (speedSq < 0.02) score += 0.07;
        if (cpvp && t.getY() - bot.getY() >= 2.0) score -= 0.15;

        return RNG.nextDouble() < score;
    }

    /** True when a live target is within 40 blocks and our inventory holds a
     *  totem plus a crystal kit or (outside the Nether) an anchor kit. */
    private boolean inCrystalPvpMode(LivingEntity t) {
        if (t == null || !t.isAlive()) return false;
        if (bot.distanceTo(t) > 40.0) return false;
        if (!hasItemInInventory(Items.TOTEM_OF_UNDYING)) return false;
        boolean crystalReady = hasItemInInventory(Items.END_CRYSTAL)
                && hasItemInInventory(Items.OBSIDIAN);
        boolean anchorReady  = hasItemInInventory(Items.RESPAWN_ANCHOR)
                && hasItemInInventory(Items.GLOWSTONE)
                && bot.level().dimension() != Level.NETHER;
        return crystalReady || anchorReady;
    }

    private boolean hasItemInInventory(Item item) {
        Inventory inv = bot.getInventory();
        // Scans indices 0 to 40, beyond the 36 main slots used elsewhere; for the player inventory
        // this range also takes in armour and offhand.
        for (int i = 0; i <= 40; i++) {
            if (inv.getItem(i).is(item)) return true;
        }
        return false;
    }

    /**
     * Scans a {@link #LOW_GROUND_RADIUS} horizontal box around the target for a
     * 2-air-block column on a sturdy floor at least {@link #LOW_GROUND_MIN_DROP}
     * below the target's feet. Per column only the highest such spot counts;
     * the candidate closest horizontally to the target wins.
     */
    private Vec3 findLowGroundNearTarget(LivingEntity target) {
        // The column loop walks downward from 2 to 8 blocks under the target's feet and stops at
        // the first standable spot, so deeper spots in that column never count. A spot more than
        // 6.5 blocks out rejects the whole column.
        if (target == null) return null;
        Level level = bot.level();
        double tx = target.getX();
        double tz = target.getZ();
        int targetFeetY = (int) Math.floor(target.getY());
        Vec3 best = null;
        double bestHorizSq = Double.MAX_VALUE;

        for (int dx = -LOW_GROUND_RADIUS; dx <= LOW_GROUND_RADIUS; dx++) {
            for (int dz = -LOW_GROUND_RADIUS; dz <= LOW_GROUND_RADIUS; dz++) {
                int x = (int) Math.floor(tx) + dx;
                int z = (int) Math.floor(tz) + dz;
                for (int dy = LOW_GROUND_MIN_DROP; dy <= LOW_GROUND_MAX_DROP; dy++) {
                    BlockPos floor = new BlockPos(x, targetFeetY - dy, z);
                    if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                    BlockPos stand = floor.above();
                    if (!level.getBlockState(stand).isAir()) continue;
                    if (!level.getBlockState(stand.above()).isAir()) continue;
                    Vec3 standVec = Vec3.atCenterOf(stand);
                    double hdx = standVec.x - tx;
                    double hdz = standVec.z - tz;
                    double horizSq = hdx * hdx + hdz * hdz;
                    if (horizSq > LOW_GROUND_PLACE_RANGE * LOW_GROUND_PLACE_RANGE) break;
                    if (horizSq < bestHorizSq) {
                        bestHorizSq = horizSq;
                        best = standVec;
                    }
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Example: a head yaw 30 degrees off the bearing passes, while 70 degrees fails.
     */
    private boolean isFacingTarget() {
        if (target == null) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        float angleToTarget = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float diff = Math.abs(BotMath.wrapDegrees(bot.getYHeadRot() - angleToTarget));
        return diff < 60f;
    }

    // ── Escort mode ────────────────────────────────────────────────────────────

    private LivingEntity resolveEscortThreat(String followName) {
        // Any player who hurt the bot becomes the revenge name. The threat is then dropped if it
        // is offline, spectating, allied, dead, in the followed team, the escorted player itself,
        // or more than 32 blocks from the escorted player.
        LivingEntity lastHurt = bot.getLastHurtByMob();
        if (lastHurt instanceof ServerPlayer sp
                && sp.isAlive() && !sp.isSpectator()
                && !sp.getName().getString().equals(botName)) {
            revengeTargetName = sp.getName().getString();
        }

        if (revengeTargetName == null) return null;

        ServerPlayer threat = BotManager.resolveOtherPlayerByName(server, bot, revengeTargetName);
        if (threat == null || threat.isSpectator()
                || TeamManager.isAlliedWithBot(botName, threat.getName().getString())) {
            revengeTargetName = null;
            return null;
        }
        if (!threat.isAlive()) { revengeTargetName = null; return null; }

        String threatName = threat.getName().getString();

        TeamManager.BotTeam followedTeam = resolveTeamByName(followName);
        if (followedTeam != null && TeamManager.isMemberOfTeam(followedTeam.getName(), threatName)) {
            revengeTargetName = null;
            return null;
        }

        ServerPlayer escorted = resolveFollowEntity(followName);
        if (escorted != null) {
            if (threatName.equalsIgnoreCase(escorted.getName().getString())) {
                revengeTargetName = null;
                return null;
            }
            if (threat.distanceTo(escorted) > ESCORT_LEASH) {
                revengeTargetName = null;
                return null;
            }
        }

        return threat;
    }

    /**
     * Order: a live non-bot player by that name, then another tracked bot (not the bot itself),
     * then a team name resolving to its nearest live member.
     */
    private ServerPlayer resolveFollowEntity(String name) {
        if (name == null) return null;
        String selfName = botName;
        ServerPlayer human = BotManager.resolveNonBotPlayerByName(server, name);
        if (human != null && human.isAlive()) return human;
        ServerPlayer otherBot = BotManager.resolveTrackedBotPlayer(server, name);
        if (otherBot != null && otherBot.isAlive()
                && !otherBot.getName().getString().equalsIgnoreCase(selfName)) return otherBot;
        TeamManager.BotTeam team = resolveTeamByName(name);
        if (team != null) return nearestTeamMember(team, selfName);
        return null;
    }

    /**
     * An exact team-name match is tried first, then a case-insensitive one.
     */
    private TeamManager.BotTeam resolveTeamByName(String name) {
        if (name == null) return null;
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t != null) return t;
        for (String tn : TeamManager.teamNames()) {
            if (tn.equalsIgnoreCase(name)) return TeamManager.get(tn);
        }
        return null;
    }

    /**
     * Players and bots of the team, excluding the bot itself, ranked by squared distance.
     */
    private ServerPlayer nearestTeamMember(TeamManager.BotTeam team, String selfName) {
        ServerPlayer best = null;
        double bestSq = Double.MAX_VALUE;
        List<String> members = new ArrayList<>();
        members.addAll(team.getPlayerNames());
        members.addAll(team.getBotNames());
        for (String memberName : members) {
            if (memberName.equalsIgnoreCase(selfName)) continue;
            ServerPlayer m = BotManager.resolvePlayerOrBotByName(server, memberName);
            if (m == null || !m.isAlive()) continue;
            double d = bot.distanceToSqr(m);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    private void tickFollow(String playerName) {
        ServerPlayer followEntity = resolveFollowEntity(playerName);
        if (followEntity == null || !followEntity.isAlive()) {
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            return;
        }

        // Each member takes the formation slot of its index in the follow group.
        boolean fly = BotManager.isFollowElytra(botName);
        FollowFormation.Type formation = BotManager.getFollowFormation(botName);
        Vec3 goal;
        double stopDist;
        if (formation == FollowFormation.Type.NONE) {
            // Single-file follow: path onto the leader's feet.
            goal = followEntity.position();
            stopDist = 2.5;
        } else {
            // Each bot's index in the follow group picks its formation slot; a bot missing from
            // the group takes slot 0.
            List<String> group = BotManager.followGroup(playerName, fly);
            int idx = indexOfIgnoreCase(group, botName);
            int n = Math.max(1, group.size());
            int rowWidth = BotManager.getFollowRowWidth(botName);
            if (idx < 0) idx = 0;
            goal = FollowFormation.slotWorld(formation, idx, n, rowWidth,
                    followEntity.position(), followEntity.yBodyRot);
            stopDist = 1.0;  // hold the slot
        }

        // A flying follow may handle the pass entirely; a bot not set to fly lands any ongoing
        // follow flight first.
        if (fly) {
            if (elytraFollowController.tickFly(goal, followEntity.getY())) {
                return; // flight handled this tick
            }
        } else if (elytraFollowController.isFlying()) {
            elytraFollowController.land();
        }

        double dx = goal.x - bot.getX();
        double dz = goal.z - bot.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);

        if (dist > stopDist) {
            // The follow leader stands in as target only for the chase call and is restored at
            // once, so it never remains the combat target.
            LivingEntity prevTarget = target;
            target = followEntity;
            if (formation == FollowFormation.Type.NONE) {
                pathFollower.chase(goal, followEntity.position());
            } else {
                // Chase the slot directly.
                pathFollower.chase(goal);
            }
            target = prevTarget;
            // Sprints only when more than 3 blocks away from its goal.
            bot.setSprinting(dist > 3.0);
        } else {
            pathFollower.reset();
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);

            // At own slot: face the leader (single-file) or the leader's heading (formation).
            float yaw = formation == FollowFormation.Type.NONE
                    ? (float) Math.toDegrees(Math.atan2(-(followEntity.getX() - bot.getX()),
                            followEntity.getZ() - bot.getZ()))
                    : followEntity.yBodyRot;
            bot.setYRot(yaw);
            bot.setYHeadRot(yaw);
            bot.setYBodyRot(yaw);
        }

        BotManager.tickLookAt(bot, server);
    }

    private static int indexOfIgnoreCase(List<String> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    // ── Public accessors ───────────────────────────────────────────────────────

    public LivingEntity getTarget() { return target; }

    public ServerPlayer getBot() { return bot; }

    public String getRevengeTargetName() { return revengeTargetName; }

    /**
     * Overrides the revenge name directly; target resolution checks it again on the next pass.
     */
    public void notifyHurtBy(String attackerName) {
        revengeTargetName = attackerName;
    }

    /** Keeps the entity interaction range attribute equal to the attack range. */
    private void applyReachAttribute() {
        // Written only when the change exceeds 1e-6, so the attribute is not reset on every pass.
        AttributeInstance attr = bot.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attr == null) return;
        if (Math.abs(attr.getBaseValue() - attackRange) > 1.0e-6) attr.setBaseValue(attackRange);
    }
}
