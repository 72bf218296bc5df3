package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.StunSlam;
import tellarix.util.VexLog;

/**
 * Trident mace: charges a Riptide trident aimed up and toward the target, lets go to riptide into
 * the air, then smashes the target with the mace on the way down.
 *
 * Riptide needs water or rain. With "riptideanywhere" on, a dry-ground release launches the bot
 * itself the way a wet riptide would (a push along the look direction plus the spin attack).
 */
public final class TridentMaceController {

    /**
     * Horizontal distance; closer targets are not launched at.
     */
    private static final double MIN_RANGE = 3.0;
    private static final double MAX_RANGE = 16.0;
    private static final double MAX_TARGET_ABOVE = 4.0;
    // A trident must be held in use this long before a release riptides.
    private static final int CHARGE_TICKS = 10;
    // Launch pitch: steeply up, so the launch buys height for the smash.
    private static final float LAUNCH_PITCH = -60f;
    /**
     * Spin-attack ticks and damage for a dry launch.
     */
    private static final int SPIN_TICKS = 20;
    private static final float SPIN_DAMAGE = 8.0f;
    private static final int MAX_AIR_TICKS = 100;
    private static final int COOLDOWN_TICKS = 60;

    private enum Phase { IDLE, CHARGE, AIR }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private long readyAt = 0;

    private final StunSlam stunSlam = new StunSlam();
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public TridentMaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /**
     * A Riptide trident and a mace in the inventory, and riptide possible here: in water or rain,
     * or anywhere with riptideanywhere on.
     */
    public static boolean canAttempt(ServerPlayer bot) {
        // Both items must be present before anything else counts.
        if (MaceController.find(bot, TridentMaceController::isRiptide) < 0) return false;
        if (MaceController.find(bot, ItemEvaluator::isMace) < 0) return false;
        return bot.isInWaterOrRain() || EffectiveSettings.of(bot.getName().getString()).riptideAnywhere();
    }

    public boolean tick(LivingEntity target, double dist) {
        return switch (phase) {
            case IDLE -> tickIdle(target);
            case CHARGE -> tickCharge(target);
            case AIR -> tickAir(target);
        };
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        if (phase != Phase.IDLE) finish();
    }

    private boolean tickIdle(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (bot.level().getGameTime() < readyAt) return false;
        // Starts only on the ground or in water.
        if (!bot.onGround() && !bot.isInWater()) return false;
        double horiz = MaceController.horizontalDist(bot, target);
        if (horiz < MIN_RANGE || horiz > MAX_RANGE) return false;
        if (target.getY() - bot.getY() > MAX_TARGET_ABOVE) return false;
        int slot = MaceController.hotbarSlot(bot, TridentMaceController::isRiptide);
        if (slot < 0) return false;

        // Hold, then aim, then start using, so the charge begins on the trident at the launch
        // pitch.
        MaceController.hold(bot, slot);
        aim(target);
        bot.startUsingItem(InteractionHand.MAIN_HAND);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' charges a riptide for a trident mace on {}",
                botName, target.getName().getString());
        enterPhase(Phase.CHARGE);
        return true;
    }

    private boolean tickCharge(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive()) { finish(); return false; }
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        ItemStack trident = bot.getMainHandItem();
        // If the main hand no longer holds a Riptide trident, the run ends.
        if (!isRiptide(trident)) { finish(); return false; }
        // SwordPvpController's ranged reset lets go of any item in use before the specials run,
        // so the charge is taken up again.
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        aim(target);
        // Releases on the tick phaseTick reaches CHARGE_TICKS.
        if (phaseTick < CHARGE_TICKS) return true;

        // Wet is read before the release and decides whether the dry push is added.
        boolean wet = bot.isInWaterOrRain();
        bot.releaseUsingItem();
        // A dry release does nothing in vanilla; riptideanywhere launches the bot the same way.
        if (!wet) {
            float strength = 3.0f * (1 + EnchantmentUtils.getEnchantLevel(trident, "riptide")) / 4.0f;
            Vec3 look = bot.getViewVector(1f);
            Vec3 v = bot.getDeltaMovement();
            // Added to the current velocity, not replacing it.
            bot.setDeltaMovement(v.x + look.x * strength, v.y + look.y * strength, v.z + look.z * strength);
            bot.startAutoSpinAttack(SPIN_TICKS, SPIN_DAMAGE, trident);
        }
        enterPhase(Phase.AIR);
        return true;
    }

    private boolean tickAir(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive() || phaseTick > MAX_AIR_TICKS) { finish(); return false; }
        // The launch may leave the ground a tick or two after the release.
        if (bot.onGround() && phaseTick <= 3) return true;
        MaceController.Fall f = MaceController.fallToward(bot, server, target, stunSlam,
                EffectiveSettings.of(botName).techniques().stunSlamEnabled(), 0f);
        if (f == MaceController.Fall.FALLING) return true;
        finish();
        return f == MaceController.Fall.SMASHED;
    }

    /** Faces the target's direction with the launch pitch. */
    private void aim(LivingEntity target) {
        bot.setYRot(ElytraMaceController.yawTo(bot, target.getX(), target.getZ()));
        bot.setXRot(LAUNCH_PITCH);
        bot.yHeadRot = bot.getYRot();
    }

    private void finish() {
        // Drops a charge still held when a run ends early.
        if (bot.isUsingItem()) bot.stopUsingItem();
        stunSlam.reset();
        // Every exit takes the full cooldown.
        readyAt = bot.level().getGameTime() + COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }

    private static boolean isRiptide(ItemStack s) {
        return s.is(Items.TRIDENT) && EnchantmentUtils.getEnchantLevel(s, "riptide") > 0;
    }
}
