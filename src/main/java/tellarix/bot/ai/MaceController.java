package tellarix.bot.ai;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Wind-charge mace ("windcharge-mace"): from the ground the bot jumps and throws a wind charge
 * at its own feet on the same tick, rides the launch up, holds the mace from the top and smashes
 * the target on the way down.
 *
 * In the air: at the apex a far target gets a lunge-spear dash ("speardash") or a second wind
 * charge to re-height ("wc-reset"); a fall about to land short of the target is cancelled and
 * re-launched with a wind charge ("wc-cancel"); a blocking target gets the axe-then-mace stun slam.
 *
 * The package-private statics at the bottom are the fall-and-smash and inventory steps shared by
 * the other mace specials (spear-mace, elytra-mace, rocketless, wind burst, trident-mace, pearl
 * catch).
 */
public final class MaceController {

    // Horizontal engage distance: a straight-up launch only works close in, a forward launch
    // carries a little further.
    private static final double VERTICAL_RANGE = 3.5;
    /**
     * The horizontal launch's engage distance (see the comment above VERTICAL_RANGE).
     */
    private static final double HORIZONTAL_RANGE = 6.0;
    // A target this far above the bot is out of reach of a launch.
    private static final double MAX_TARGET_ABOVE = 4.0;
    // AUTO hit preference: this many free blocks above the bot count as room to go vertical.
    private static final int AUTO_HEADROOM = 8;
    /**
     * A run ends after 100 ticks (5 seconds) in the air.
     */
    private static final int MAX_AIR_TICKS = 100;
    // Mid-air wind charges (re-height and cancel) per run.
    private static final int MAX_RELAUNCHES = 2;
    // wc-cancel fires this close above the ground.
    private static final double CANCEL_CLEARANCE = 2.5;
    private static final int COOLDOWN_TICKS = 40;
    // A wind charge that would not fire (cooldown, someone in the cone) retries this much later.
    private static final int RETRY_TICKS = 10;
    // wcFullCooldownDiscipline: the mace swing waits for this much charge.
    private static final float FULL_CHARGE = 0.95f;

    private enum Phase { IDLE, AIR }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private long readyAt = 0;
    private int relaunches = 0;
    /**
     * The apex is handled once per rise; a relaunch clears this so the next apex counts.
     */
    private boolean apexSeen = false;

    private final StunSlam stunSlam = new StunSlam();
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public MaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /** Returns true while the launch or the fall drives the bot this tick. */
    public boolean tick(LivingEntity target, double dist) {
        if (phase == Phase.IDLE) return tickIdle(target);
        return tickAir(target);
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        if (phase != Phase.IDLE) finish();
    }

    private boolean tickIdle(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        // A launch only starts from the ground.
        if (bot.level().getGameTime() < readyAt || !bot.onGround()) return false;
        TechniqueConfig tc = EffectiveSettings.of(botName).techniques();
        if (!tc.windchargeMace) return false;
        if (target.getY() - bot.getY() > MAX_TARGET_ABOVE) return false;

        // AUTO reads the terrain: vertical with open sky above, horizontal under a low ceiling.
        TechniqueConfig.HitPreference pref = tc.wcHitPreference;
        boolean vertical = pref == TechniqueConfig.HitPreference.VERTICAL
                || (pref == TechniqueConfig.HitPreference.AUTO && headroom() >= AUTO_HEADROOM);
        double horiz = horizontalDist(bot, target);
        if (horiz > (vertical ? VERTICAL_RANGE : HORIZONTAL_RANGE)) return false;
        // find only checks for a mace; the fall moves one into the hotbar with maceSlot.
        if (find(bot, ItemEvaluator::isMace) < 0) return false;
        int wc = hotbarSlot(bot, s -> s.is(Items.WIND_CHARGE));
        if (wc < 0) return false;

        face(bot, target);
        if (!vertical) {
            // Horizontal: a sprinting launch carries the bot over the target with momentum.
            BotCommands.setSprinting(server, botName, true);
            BotCommands.moveForward(server, botName);
        } else {
            BotCommands.stopMoving(server, botName);
        }
        boolean fired;
        if (tc.wcCrouchBoost) {
            BotCommands.jumpOnce(server, botName);
            fired = SwapEngine.crouchBoostFire(bot, wc);
        } else {
            fired = SwapEngine.sameTickJumpAndWc(server, bot, wc);
        }
        // No run state is set when the wind charge did not fire, so the next attempt starts fresh.
        if (!fired) {
            readyAt = bot.level().getGameTime() + RETRY_TICKS;
            return false;
        }
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' wind-charge launch for a mace smash on {}",
                botName, target.getName().getString());
        relaunches = 0;
        apexSeen = false;
        phaseTick = 0;
        phase = Phase.AIR;
        return true;
    }

    private boolean tickAir(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive() || phaseTick > MAX_AIR_TICKS) { finish(); return false; }
        // The crouch of a crouch-boosted launch lasts only the launch tick.
        if (phaseTick == 2) bot.setShiftKeyDown(false);
        // The jump of the launch may only leave the ground a tick or two later.
        if (bot.onGround() && phaseTick <= 3) return true;

        EffectiveSettings effs = EffectiveSettings.of(botName);
        TechniqueConfig tc = effs.techniques();
        double horiz = horizontalDist(bot, target);
        double reach = effs.attackRange();
        double vy = bot.getDeltaMovement().y;

        // The apex is the first tick after tick 2 with upward speed at most 0.05.
        if (!apexSeen && phaseTick > 2 && vy <= 0.05) {
            apexSeen = true;
            // For example, with an attack range of 3, a target more than 4 blocks away
            // horizontally is too far.
            if (horiz > reach + 1.0) {
                // Too far to fall onto: dash across on a lunge spear, else re-height and drift.
                if (effs.useSpearDash() && spearDash(bot, server)) return true;
                if (tc.wcReset && relaunch()) return true;
            }
        }
        // wc-cancel fires only while descending, out of reach, under CANCEL_CLEARANCE above the
        // ground, and with a relaunch left.
        if (tc.wcCancel && vy < 0 && bot.distanceTo(target) > reach
                && ElytraMaceController.clearance(bot) < CANCEL_CLEARANCE && relaunch()) {
            return true;
        }

        Fall f = fallToward(bot, server, target, stunSlam, tc.stunSlamEnabled(),
                tc.wcFullCooldownDiscipline ? FULL_CHARGE : 0f);
        if (f == Fall.FALLING) return true;
        // Smashed and landed both end the run; only a smash reports this tick as driven.
        finish();
        return f == Fall.SMASHED;
    }

    /** A wind charge straight down mid-air: re-launches the bot (at most MAX_RELAUNCHES a run). */
    private boolean relaunch() {
        if (relaunches >= MAX_RELAUNCHES) return false;
        int wc = hotbarSlot(bot, s -> s.is(Items.WIND_CHARGE));
        if (wc < 0 || !SwapEngine.fireWindChargeDown(bot, wc)) return false;
        relaunches++;
        apexSeen = false;
        return true;
    }

    private void finish() {
        stunSlam.reset();
        phase = Phase.IDLE;
        phaseTick = 0;
        readyAt = bot.level().getGameTime() + COOLDOWN_TICKS;
    }

    /** Free air blocks straight above the bot's head, counted up to AUTO_HEADROOM. */
    private int headroom() {
        // Counts from the block just above the head. For example, a ceiling block at feet + 4
        // gives 2.
        BlockPos head = bot.blockPosition().above();
        for (int i = 1; i <= AUTO_HEADROOM; i++) {
            if (!bot.level().getBlockState(head.above(i)).isAir()) return i - 1;
        }
        return AUTO_HEADROOM;
    }

    // ================================================================
    //  Shared steps of the mace specials
    // ================================================================

    /** Outcome of one {@link #fallToward} tick. */
    enum Fall { FALLING, SMASHED, LANDED }

    /**
     * One tick of falling onto the target: face it, drift toward it, hold the mace and smash once
     * the bot is falling (more than 1.5 blocks fallen) within reach with at least minCharge. A
     * blocking target goes through the stun slam (axe, then mace) when stunEnabled.
     * LANDED means the fall is over (ground, water, or no mace left) without a smash.
     */
    static Fall fallToward(ServerPlayer bot, MinecraftServer server, LivingEntity target,
                           StunSlam stunSlam, boolean stunEnabled, float minCharge) {
        if (bot.onGround() || bot.isInWater()) return Fall.LANDED;
        // maceSlot may move a mace into the hotbar on any tick of the fall.
        int mace = maceSlot(bot);
        if (mace < 0) return Fall.LANDED;
        String name = bot.getName().getString();
        face(bot, target);
        // Beyond 0.8 blocks horizontally the bot drifts in; closer than that it stops so it does
        // not overshoot.
        if (horizontalDist(bot, target) > 0.8) BotCommands.moveForward(server, name);
        else BotCommands.stopMoving(server, name);

        EffectiveSettings effs = EffectiveSettings.of(name);
        // Both are needed: downward speed and more than 1.5 blocks fallen.
        boolean falling = bot.getDeltaMovement().y < 0 && bot.fallDistance > 1.5;
        boolean inReach = bot.distanceTo(target) <= effs.attackRange();
        // A stun slam already under way keeps running even after the target leaves reach.
        if (falling && (inReach || stunSlam.isRunning())) {
            int axe = hotbarSlot(bot, s -> s.is(ItemTags.AXES));
            StunSlam.Result r = stunSlam.tick(bot, target, axe, mace,
                    effs.techniques().stunSlamVariant, stunEnabled, effs);
            if (r == StunSlam.Result.SMASHED) return Fall.SMASHED;
            if (r == StunSlam.Result.HOLD) return Fall.FALLING;
        }
        // With a minimum charge of 0 this smashes as soon as the bot is falling and in reach.
        if (falling && inReach && bot.getAttackStrengthScale(0f) >= minCharge) {
            SwapEngine.syncedAttack(bot, mace, target);
            return Fall.SMASHED;
        }
        // Hold the mace on the way down so its charge builds before the hit.
        hold(bot, mace);
        return Fall.FALLING;
    }

    /**
     * Lunge dash: hold a Lunge spear and attack once through the action pack, which throws the bot
     * forward. The caller switches back on a later tick, after the attack has gone out.
     */
    static boolean spearDash(ServerPlayer bot, MinecraftServer server) {
        int slot = hotbarSlot(bot, MaceController::isLungeSpear);
        if (slot < 0) return false;
        hold(bot, slot);
        BotCommands.attackOnce(server, bot.getName().getString());
        return true;
    }

    static boolean isLungeSpear(ItemStack s) {
        return s.is(ItemTags.SPEARS) && EnchantmentUtils.getEnchantLevel(s, "lunge") > 0;
    }

    /** Selects a hotbar slot and syncs the held item, when it is not already selected. */
    static void hold(ServerPlayer bot, int slot) {
        // Skips the sync when the slot is already held.
        if (bot.getInventory().selected == slot) return;
        bot.getInventory().selected = slot;
        EquipmentSync.syncNow(bot);
    }

    /** Hotbar slot of the best-scored mace, moved in from the main inventory if needed; -1 if none. */
    static int maceSlot(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // A mace must score above 0 to be chosen; on a tie the lower slot is kept.
        double bestScore = 0;
        for (int i = 0; i < 36; i++) {
            double score = ItemEvaluator.scoreMace(inv.getItem(i));
            if (score > bestScore) { bestScore = score; best = i; }
        }
        // The caller holds whichever slot moveToHotbarSafe returns.
        return best < 0 ? -1 : InventoryUtils.moveToHotbarSafe(inv, best);
    }

    /** First slot (0-35, hotbar first) holding a matching stack, without moving it; -1 if none. */
    static int find(ServerPlayer bot, Predicate<ItemStack> want) {
        Inventory inv = bot.getInventory();
        // Vanilla slots 0-8 are the hotbar, so a hotbar match always wins over the main inventory.
        for (int i = 0; i < 36; i++) {
            if (want.test(inv.getItem(i))) return i;
        }
        return -1;
    }

    /** Like {@link #find}, but a stack found in the main inventory is moved into the hotbar. */
    static int hotbarSlot(ServerPlayer bot, Predicate<ItemStack> want) {
        int slot = find(bot, want);
        return slot < 0 ? -1 : InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }

    /** Items of this kind across slots 0-35. */
    static int count(ServerPlayer bot, Item item) {
        Inventory inv = bot.getInventory();
        int total = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) total += s.getCount();
        }
        return total;
    }

    /** Turns the bot's body and head to the target's centre. */
    static void face(ServerPlayer bot, LivingEntity target) {
        // Aims at the middle of the target's bounding box height.
        CrystalPvpController.lookAt(bot, target.position().add(0, target.getBbHeight() * 0.5, 0));
    }

    /**
     * Ignores height; only x and z count.
     */
    static double horizontalDist(ServerPlayer bot, LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
