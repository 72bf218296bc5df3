package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Rocket elytra + mace dive ("rocket-mace"). Swaps the elytra on, takes off, climbs on rockets
 * to DIVE_HEIGHT above the target, dives at it and, over it, stops gliding to fall the last
 * blocks with the mace and smash. After a landed smash the {@link #setOnSmashLanded} callback
 * runs (it arms the Wind Burst loop).
 *
 * Variants: v1_climb_drop climbs toward the target and drops over it; v2_boost_turn_hit climbs
 * away first, then turns and boosts into the dive; v3_unequip_turn_reequip takes the elytra off
 * for the fall and puts it back on after the hit; v4_windburst_loop keeps the elytra on so the
 * Wind Burst launch can glide again. "dive-bomb" takes the elytra off for the fall in every
 * other variant, "elytra-stun-slam" stun-slams a blocking target on the way down, "elytra-backstab"
 * bends the drop point behind a blocking target, "detap-breach" pops a low target with a Breach
 * mace before the dive's smash finishes it and "elytra-preservation" ticks the glide off and on
 * each second.
 *
 * The package-private statics are the flight steps shared with the rocketless and Wind Burst
 * controllers.
 */
public final class ElytraMaceController {

    /**
     * A target nearer than MIN_RANGE or farther than TRIGGER_RANGE does not start a dive.
     */
    private static final double MIN_RANGE = 6.0;
    private static final double TRIGGER_RANGE = 40.0;
    private static final int MIN_ROCKETS = 2;
    // Height above the target to reach before diving.
    private static final double DIVE_HEIGHT = 12.0;
    // v2 climbs out to this horizontal range before turning back.
    private static final double TURN_RANGE = 14.0;
    // The glide is dropped once the point the current horizontal speed carries the bot to over
    // DROP_LEAD_TICKS lies this close (horizontally) to the drop point.
    private static final double DROP_RADIUS = 2.0;
    private static final double DROP_LEAD_TICKS = 6.0;
    // Below this height over the target the dive drops at once.
    private static final double MIN_DROP_HEIGHT = 3.0;
    /**
     * Minimum flightTicks between rockets in the climb and in a slow dive.
     */
    private static final int ROCKET_INTERVAL = 15;
    /**
     * Ticks allowed for jumping until the glide opens before the run is aborted.
     */
    private static final int LAUNCH_MAX_TICKS = 30;
    /**
     * Cap on CLIMB plus DIVE: 600 ticks is 30 seconds at 20 ticks a second.
     */
    private static final int FLY_MAX_TICKS = 600;
    private static final int COOLDOWN_TICKS = 80;
    /**
     * Negative pitch is nose up.
     */
    private static final float CLIMB_PITCH = -35f;
    private static final float MAX_DIVE_PITCH = 70f;
    private static final float GLIDE_DOWN_PITCH = 20f;
    private static final float MAX_YAW_STEP = 13f;
    private static final float MAX_PITCH_STEP = 9f;
    // elytraBackstab: distance behind a blocking target to drop onto.
    private static final double BACKSTAB_OFFSET = 2.5;
    // detapBreach: a target at or below this health counts as low.
    private static final float DETAP_HP = 8.0f;

    /**
     * LAUNCH jumps and fires the first rocket; DROP falls with the mace; LAND glides down after an
     * abort in the air.
     */
    private enum Phase { IDLE, LAUNCH, CLIMB, DIVE, DROP, LAND }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    /**
     * Counts CLIMB and DIVE together, because enterPhase resets only phaseTick. lastRocketTick is
     * in the same units.
     */
    private int flightTicks = 0;
    private int lastRocketTick = 0;
    private long readyAt = 0;
    /**
     * Read at takeoff and fixed for the run.
     */
    private TechniqueConfig.RocketMaceVariant variant = TechniqueConfig.RocketMaceVariant.V1_CLIMB_DROP;
    // Set after a smash that left the elytra on: the chestplate goes back on at touchdown.
    private boolean chestToRestore = false;
    // detapBreach: the Breach mace has hit in this dive.
    private boolean breachPopped = false;
    private Runnable onSmashLanded = () -> {};

    private final StunSlam stunSlam = new StunSlam();
    private final ElytraObstacleGuard.CrashDetector crashGuard = new ElytraObstacleGuard.CrashDetector();
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public ElytraMaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /** Runs after each landed smash. */
    public void setOnSmashLanded(Runnable cb) {
        this.onSmashLanded = cb;
    }

    public boolean tick(LivingEntity target, double dist) {
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case LAUNCH -> tickLaunch();
            case CLIMB, DIVE -> tickFlight(target);
            case DROP -> tickDrop(target);
            case LAND -> tickLand();
        };
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    /**
     * A reset in LAND runs one glide tick, so the bot keeps gliding down until touchdown rather
     * than dropping mid-air.
     */
    public void reset() {
        if (phase == Phase.IDLE) settleChest();
        else if (phase == Phase.LAND) tickLand();
        else abort();
    }

    /** A mace, a usable elytra and at least MIN_ROCKETS rockets in the inventory. */
    public boolean hasGearForCombo() {
        // find does not move anything into the hotbar; this only checks for the gear.
        return MaceController.find(bot, ItemEvaluator::isMace) >= 0
                && ElytraFlight.hasElytra(bot)
                && MaceController.count(bot, Items.FIREWORK_ROCKET) >= MIN_ROCKETS;
    }

    /** The gear for a rocket dive, with rocket-mace on (off makes every bot rocketless). */
    public boolean hasFireworksForCombo() {
        return EffectiveSettings.of(botName).techniques().rocketMace && hasGearForCombo();
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        // A chestplate owed from an earlier smash goes back on once the bot is on the ground.
        settleChest();
        if (target == null || !target.isAlive()) return false;
        if (bot.level().getGameTime() < readyAt || !bot.onGround()) return false;
        if (dist < MIN_RANGE || dist > TRIGGER_RANGE) return false;
        if (!hasFireworksForCombo()) return false;
        // With no elytra equipped the run never starts.
        if (!ElytraFlight.equip(bot)) return false;
        variant = EffectiveSettings.of(botName).techniques().rocketMaceVariant;
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' takes off for an elytra mace dive ({}) on {}",
                botName, variant, target.getName().getString());
        enterPhase(Phase.LAUNCH);
        return true;
    }

    /** Jump until the glide opens, then the first rocket. */
    private boolean tickLaunch() {
        phaseTick++;
        if (phaseTick > LAUNCH_MAX_TICKS) { abort(); return false; }
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        // The bot keeps jumping until it is airborne and the glide opens; only then does the first
        // rocket fire.
        if (bot.onGround() || !ElytraFlight.beginGlide(bot)) {
            BotCommands.jumpOnce(server, botName);
            return true;
        }
        fireRocket(bot);
        flightTicks = 0;
        // Starting at 0 makes the next climb rocket due at flightTicks 15.
        lastRocketTick = 0;
        crashGuard.reset();
        enterPhase(Phase.CLIMB);
        return true;
    }

    private boolean tickFlight(LivingEntity target) {
        flightTicks++;
        if (target == null || !target.isAlive() || flightTicks > FLY_MAX_TICKS) { abort(); return false; }
        // Gear upkeep or a hit may have taken the wings off: put them back on and keep gliding.
        if (!ElytraFlight.beginGlide(bot)) { abort(); return false; }
        TechniqueConfig tc = EffectiveSettings.of(botName).techniques();
        // With preservation on, the glide is stopped and restarted on flightTicks 19, 39, 59 and
        // so on: once every 20 ticks.
        if (tc.elytraPreserve && flightTicks % 20 == 19) {
            ElytraFlight.stopGlide(bot);
            ElytraFlight.beginGlide(bot);
        }
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);

        // Negative when the bot is below the target.
        double height = bot.getY() - target.getY();
        boolean rockets = MaceController.count(bot, Items.FIREWORK_ROCKET) > 0;
        float yaw;
        float pitch;
        if (phase == Phase.CLIMB) {
            boolean out = variant == TechniqueConfig.RocketMaceVariant.V2_BOOST_TURN_HIT
                    && MaceController.horizontalDist(bot, target) < TURN_RANGE;
            // Aims at the target mirrored through the bot, which is straight away from it. For
            // example, bot x 0 and target x 5 gives an aim of x -5.
            yaw = out ? yawTo(bot, 2 * bot.getX() - target.getX(), 2 * bot.getZ() - target.getZ())
                      : yawTo(bot, target.getX(), target.getZ());
            pitch = CLIMB_PITCH;
            if (rockets && flightTicks - lastRocketTick >= ROCKET_INTERVAL) {
                fireRocket(bot);
                lastRocketTick = flightTicks;
            }
            // Out of rockets and moving under 0.5 blocks a tick.
            boolean stalled = !rockets && bot.getDeltaMovement().length() < 0.5;
            // v2 must first get out to TURN_RANGE before its height can start the dive. A stalled
            // climb dives from MIN_DROP_HEIGHT or higher and aborts below it.
            if ((height >= DIVE_HEIGHT && !out) || (stalled && height >= MIN_DROP_HEIGHT)) {
                // v2: the boost of "boost, turn, hit".
                if (variant == TechniqueConfig.RocketMaceVariant.V2_BOOST_TURN_HIT && rockets) fireRocket(bot);
                enterPhase(Phase.DIVE);
            } else if (stalled) {
                abort();
                return false;
            }
        } else {
            Vec3 goal = dropPoint(target, tc);
            double gx = goal.x - bot.getX();
            double gz = goal.z - bot.getZ();
            double gh = Math.sqrt(gx * gx + gz * gz);
            yaw = yawTo(bot, goal.x, goal.z);
            // Pitch is the angle down to the goal, clamped to 0-70. For example, 12 blocks up and
            // 12 across gives 45°, and a bot below the target gives 0.
            pitch = Mth.clamp((float) Math.toDegrees(Math.atan2(height, gh)), 0f, MAX_DIVE_PITCH);
            double hSpeed = Math.sqrt(bot.getDeltaMovement().horizontalDistanceSqr());
            // Keep a slow dive moving with the odd rocket, once turned toward the drop point.
            if (rockets && hSpeed < 0.6 && flightTicks - lastRocketTick >= ROCKET_INTERVAL
                    && Math.abs(Mth.degreesDifference(bot.getYRot(), yaw)) < 10f) {
                fireRocket(bot);
                lastRocketTick = flightTicks;
            }
            // Where the fall would carry the bot: its horizontal speed over DROP_LEAD_TICKS.
            double lx = gx - bot.getDeltaMovement().x * DROP_LEAD_TICKS;
            double lz = gz - bot.getDeltaMovement().z * DROP_LEAD_TICKS;
            // For example, with gx 5 and x-speed 0.8, lx = 5 - 4.8 = 0.2, inside DROP_RADIUS, so
            // the glide drops now.
            if (lx * lx + lz * lz <= DROP_RADIUS * DROP_RADIUS || height < MIN_DROP_HEIGHT) {
                ElytraFlight.stopGlide(bot);
                // Dive-bomb and v3 take the elytra off for the fall, so the chestplate takes the hits;
                // v4 keeps it on for the glide after the Wind Burst launch.
                if ((tc.diveBomb && variant != TechniqueConfig.RocketMaceVariant.V4_WINDBURST_LOOP)
                        || variant == TechniqueConfig.RocketMaceVariant.V3_UNEQUIP_TURN_REEQUIP) {
                    restoreChest(bot);
                }
                // DROP is entered before fly, so the bot is not steered on the tick it lets go.
                enterPhase(Phase.DROP);
                return true;
            }
        }
        fly(bot, yaw, pitch);
        // The crash check runs after this tick's steering.
        if (crashGuard.crashed(bot)) {
            VexLog.brief(TellaRix.LOGGER, "[TellaRix] '{}' flew into something — breaking off the elytra mace dive",
                    botName);
            abort();
            return false;
        }
        return true;
    }

    private boolean tickDrop(LivingEntity target) {
        if (target == null || !target.isAlive()) { abort(); return false; }
        TechniqueConfig tc = EffectiveSettings.of(botName).techniques();
        // At most once a dive. The Breach hit takes this tick, and the fall goes on from the next.
        if (tc.detapBreach && !breachPopped && target.getHealth() <= DETAP_HP
                && bot.distanceTo(target) <= EffectiveSettings.of(botName).attackRange()) {
            int breach = MaceController.hotbarSlot(bot, s -> EnchantmentUtils.getEnchantLevel(s, "breach") > 0);
            if (breach >= 0) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' pops {} with a Breach mace (detap-breach), the dive finishes",
                        botName, target.getName().getString());
                SwapEngine.syncedAttack(bot, breach, target);
                breachPopped = true;
                return true;
            }
        }
        // A minimum charge of 0 lets the dive smash at any charge.
        MaceController.Fall f = MaceController.fallToward(bot, server, target, stunSlam, tc.elytraStunSlam, 0f);
        if (f == MaceController.Fall.FALLING) return true;
        // A fall that ended without a smash counts as a failed run.
        if (f == MaceController.Fall.LANDED) { abort(); return false; }
        onSmashLanded.run();
        // v3: the elytra goes back on after the hit.
        if (variant == TechniqueConfig.RocketMaceVariant.V3_UNEQUIP_TURN_REEQUIP) ElytraFlight.equip(bot);
        // The swap waits for touchdown in settleChest. restoreChest acts only while an elytra is
        // worn, so after dive-bomb it changes nothing.
        chestToRestore = true;
        finish();
        return true;
    }

    private boolean tickLand() {
        // True while still gliding. On touchdown the run finishes and the tick is handed back.
        if (!glideDown(bot)) return true;
        finish();
        return false;
    }

    /** Ends a run: on the ground the chestplate goes back on; in the air the bot glides down first. */
    private void abort() {
        stunSlam.reset();
        // Still gliding in the air means LAND. Not gliding means the chestplate goes back on at
        // once, even mid-air.
        if (!bot.onGround() && bot.isFallFlying()) {
            enterPhase(Phase.LAND);
            return;
        }
        ElytraFlight.stopGlide(bot);
        restoreChest(bot);
        finish();
    }

    private void finish() {
        stunSlam.reset();
        crashGuard.reset();
        // breachPopped is cleared so the next dive can use Breach again.
        breachPopped = false;
        readyAt = bot.level().getGameTime() + COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    private void settleChest() {
        if (!chestToRestore || !bot.onGround()) return;
        chestToRestore = false;
        restoreChest(bot);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }

    /** The target, or with elytra-backstab against a blocking target, a point behind it. */
    private Vec3 dropPoint(LivingEntity target, TechniqueConfig tc) {
        if (!tc.elytraBackstab || !target.isBlocking()) return target.position();
        Vec3 look = target.getLookAngle();
        // The offset is taken against the look vector's horizontal part, so a target looking up or
        // down gets a shorter offset than 2.5.
        return target.position().subtract(look.x * BACKSTAB_OFFSET, 0, look.z * BACKSTAB_OFFSET);
    }

    // ================================================================
    //  Shared flight steps
    // ================================================================

    /**
     * Steers toward yaw/pitch past obstacles, turning at most MAX_YAW_STEP / MAX_PITCH_STEP
     * degrees a tick so the path is an arc, not a snap.
     */
    static void fly(ServerPlayer bot, float yaw, float pitch) {
        float[] safe = ElytraObstacleGuard.avoid(bot, yaw, pitch);
        float curYaw = bot.getYRot();
        float newYaw = Mth.wrapDegrees(curYaw
                + Mth.clamp(Mth.degreesDifference(curYaw, safe[0]), -MAX_YAW_STEP, MAX_YAW_STEP));
        float curPitch = bot.getXRot();
        float newPitch = Mth.clamp(curPitch
                + Mth.clamp(safe[1] - curPitch, -MAX_PITCH_STEP, MAX_PITCH_STEP), -90f, 90f);
        bot.setYRot(newYaw);
        bot.setXRot(newPitch);
        bot.yHeadRot = newYaw;
    }

    /** Yaw that points the bot at (x, z); vanilla yaw 0 faces +Z. */
    static float yawTo(ServerPlayer bot, double x, double z) {
        double dx = x - bot.getX();
        double dz = z - bot.getZ();
        // Within 0.01 blocks no direction is defined, so the yaw is kept.
        if (dx * dx + dz * dz < 1e-4) return bot.getYRot();
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Blocks between the bot's feet and the ground below (24 when nothing is within 24). */
    static double clearance(ServerPlayer bot) {
        BlockPos base = bot.blockPosition();
        for (int i = 0; i < 24; i++) {
            BlockPos p = base.below(i);
            // Any non-air block counts as ground, with or without collision. For example, feet at
            // y 70.3 and the first non-air block at 65 give 70.3 - 66 = 4.3.
            if (!bot.level().getBlockState(p).isAir()) return bot.getY() - (p.getY() + 1);
        }
        return 24;
    }

    /** Fires one rocket from the hotbar without changing the held item. */
    static void fireRocket(ServerPlayer bot) {
        // hotbarSlot may move rockets into the hotbar first.
        int slot = MaceController.hotbarSlot(bot, s -> s.is(Items.FIREWORK_ROCKET));
        if (slot < 0) return;
        Inventory inv = bot.getInventory();
        int prev = inv.selected;
        // The selected slot is switched only around the useItem call, with no equipment sync.
        inv.selected = slot;
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        inv.selected = prev;
    }

    /**
     * One tick of gliding down wearing the elytra. On touchdown (or with no elytra worn) the
     * real chestplate goes back on and this returns true.
     */
    static boolean glideDown(ServerPlayer bot) {
        if (bot.onGround() || bot.isInWater() || !ElytraFlight.worn(bot)) {
            ElytraFlight.stopGlide(bot);
            restoreChest(bot);
            return true;
        }
        // The glide is renewed each tick so it does not lapse before touchdown.
        ElytraFlight.beginGlide(bot);
        bot.setXRot(GLIDE_DOWN_PITCH);
        bot.yHeadRot = bot.getYRot();
        return false;
    }

    /**
     * Swaps a worn elytra for the best-scored chestplate in the inventory; the elytra takes the
     * chestplate's slot. With no chestplate the elytra stays on.
     */
    static void restoreChest(ServerPlayer bot) {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;
        Inventory inv = bot.getInventory();
        int best = -1;
        // The first chestplate found is taken at any score. A later one replaces it only if it
        // scores strictly higher, so ties keep the lower slot.
        double bestScore = 0;
        // Slots 0-35 cover the hotbar and main inventory, not the armour or offhand slots.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.ELYTRA) || ArmorEvaluator.getSlot(s) != EquipmentSlot.CHEST) continue;
            double score = ArmorEvaluator.score(s);
            if (best < 0 || score > bestScore) { best = i; bestScore = score; }
        }
        if (best < 0) return;
        // The glide is stopped before the elytra comes off.
        ElytraFlight.stopGlide(bot);
        bot.setItemSlot(EquipmentSlot.CHEST, inv.getItem(best).copy());
        inv.setItem(best, chest.copy());
        EquipmentSync.syncNow(bot);
    }
}
