package tellarix.bot.ai;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.VexLog;

/**
 * TNT minecart PvP ("carting"): lays a rail, puts a TNT minecart on it and sets the cart off,
 * then backs away from the blast. The cart is set off with a charged crossbow, else a drawn
 * Flame bow, else flint and steel on the cart.
 *
 * "cartmode": instacart lays rail, cart and fire back to back under the target; pre_rail lays
 * the rail first and brings the cart once the target steps near it; precart puts rail and cart
 * where the target is heading and fires as it arrives; xbow_cart is instacart fired only by a
 * charged crossbow (it waits while one charges); smart picks per cart: xbow_cart with a charged
 * crossbow, precart against a moving target, instacart otherwise.
 *
 * The caller does not check "carting", so this class does.
 */
public final class CartController {

    // Past this the bot chases into placing range (wantsToChaseForCart).
    private static final double CHASE_RANGE = 16.0;
    // The cart is only set off from at least this far.
    private static final double MIN_SELF_DIST = 3.0;
    // A target this close to the rail or cart triggers the pre-laid variants.
    private static final double TRIGGER_DIST = 1.5;
    // precart: where the target will be this many ticks ahead.
    private static final int LEAD_TICKS = 8;
    // Horizontal speed (squared) above which smart counts the target as moving.
    private static final double MOVING_SPEED_SQR = 0.15 * 0.15;
    // Longest wait for the target at a pre-laid rail or cart.
    private static final int PRE_WAIT_TICKS = 60;
    // Longest the cart phase lasts, a pre-laid cart's wait included.
    private static final int IGNITE_MAX_TICKS = PRE_WAIT_TICKS + 40;
    /**
     * A vanilla bow reaches full power after 20 ticks of drawing.
     */
    private static final int BOW_DRAW_TICKS = 20;
    /**
     * The retreat lasts 16 ticks, since it ends once phaseTick passes 15.
     */
    private static final int RETREAT_TICKS = 15;
    private static final int COOLDOWN_TICKS = 60;
    private static final int RETRY_TICKS = 10;

    private enum Phase { IDLE, CART, IGNITE, RETREAT }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private long readyAt = 0;
    private BotSettings.CartMode mode = BotSettings.CartMode.INSTA_CART;
    private BlockPos rail = null;
    private int drawStart = 0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public CartController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean tick(LivingEntity target, double dist) {
        // IDLE is checked before the target, because tickIdle handles a null or dead target
        // itself.
        if (phase == Phase.IDLE) return tickIdle(target);
        phaseTick++;
        if (target == null || !target.isAlive()) { finish(RETRY_TICKS); return false; }
        return switch (phase) {
            case CART -> tickCart(target);
            case IGNITE -> tickIgnite(target);
            default -> tickRetreat(target);
        };
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        if (phase != Phase.IDLE) finish(RETRY_TICKS);
    }

    /** Carting on, a cart kit and the target just out of placing range: worth closing in. */
    public boolean wantsToChaseForCart(LivingEntity target, double dist) {
        if (isExecuting() || target == null || !target.isAlive()) return false;
        // Inside PLACE_REACH no chase is needed; at 16 or beyond the target is too far.
        if (dist <= CrystalPvpController.PLACE_REACH || dist >= CHASE_RANGE) return false;
        return bot.level().getGameTime() >= readyAt && EffectiveSettings.of(botName).useCarting() && hasKit();
    }

    private boolean hasKit() {
        // Rail and cart may be anywhere in the inventory. A crossbow only counts if it is charged
        // and in the hotbar.
        return MaceController.find(bot, s -> s.is(Items.RAIL)) >= 0
                && MaceController.find(bot, s -> s.is(Items.TNT_MINECART)) >= 0
                && (MaceController.find(bot, s -> s.is(Items.FLINT_AND_STEEL)) >= 0
                    || chargedCrossbow() >= 0
                    || (MaceController.find(bot, CartController::isFlameBow) >= 0
                        && MaceController.find(bot, s -> s.is(ItemTags.ARROWS)) >= 0));
    }

    private boolean tickIdle(LivingEntity target) {
        // The rail goes under the target's feet, so an airborne target is skipped.
        if (target == null || !target.isAlive() || !target.onGround()) return false;
        if (bot.level().getGameTime() < readyAt) return false;
        EffectiveSettings effs = EffectiveSettings.of(botName);
        if (!effs.useCarting() || !hasKit()) return false;

        // SMART is resolved once per run; the chosen mode holds until finish.
        mode = effs.cartMode();
        if (mode == BotSettings.CartMode.SMART) {
            // "Moving" means faster than 0.15 blocks per tick horizontally.
            if (chargedCrossbow() >= 0) mode = BotSettings.CartMode.XBOW_CART;
            else if (target.getDeltaMovement().horizontalDistanceSqr() > MOVING_SPEED_SQR) mode = BotSettings.CartMode.PRE_CART;
            else mode = BotSettings.CartMode.INSTA_CART;
        }
        BlockPos spot = target.blockPosition();
        if (mode == BotSettings.CartMode.PRE_CART) {
            Vec3 v = target.getDeltaMovement();
            // Leads by velocity times 8 ticks, so v.x 0.2 puts the rail 1.6 blocks ahead. If that
            // block cannot take a rail, the target's own block is used.
            BlockPos ahead = BlockPos.containing(target.getX() + v.x * LEAD_TICKS, target.getY(),
                    target.getZ() + v.z * LEAD_TICKS);
            if (canLayRail(ahead)) spot = ahead;
        }
        int railSlot = MaceController.hotbarSlot(bot, s -> s.is(Items.RAIL));
        if (railSlot < 0 || !canLayRail(spot)) return false;

        BotCommands.stopMoving(server, botName);
        CrystalPvpController.useOn(bot, railSlot, spot.below());
        // The rail may fail to place; retry after the short cooldown.
        if (!bot.level().getBlockState(spot).is(Blocks.RAIL)) {
            readyAt = bot.level().getGameTime() + RETRY_TICKS;
            return false;
        }
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' lays a cart rail ({}) for {}",
                botName, mode, target.getName().getString());
        rail = spot;
        enterPhase(Phase.CART);
        return true;
    }

    private boolean tickCart(LivingEntity target) {
        if (!bot.level().getBlockState(rail).is(Blocks.RAIL)) { finish(COOLDOWN_TICKS); return false; }
        // pre_rail: the cart only comes once the target is at the rail; meanwhile the bot fights.
        if (mode == BotSettings.CartMode.PRE_RAIL && !targetAt(target, Vec3.atCenterOf(rail))) {
            if (phaseTick > PRE_WAIT_TICKS) finish(COOLDOWN_TICKS);
            else holdSword();
            return false;
        }
        int cartSlot = MaceController.hotbarSlot(bot, s -> s.is(Items.TNT_MINECART));
        if (cartSlot < 0) { finish(COOLDOWN_TICKS); return false; }
        BotCommands.stopMoving(server, botName);
        // The cart is placed by using it on the rail block itself.
        CrystalPvpController.useOn(bot, cartSlot, rail);
        enterPhase(Phase.IGNITE);
        return true;
    }

    private boolean tickIgnite(LivingEntity target) {
        Entity cart = findCart();
        // The cart may have rolled, so it is searched for near the rail. The 100-tick cap also
        // bounds the waits below.
        if (cart == null || phaseTick > IGNITE_MAX_TICKS) { finish(COOLDOWN_TICKS); return false; }
        // precart: wait for the target to walk onto the cart, fighting meanwhile.
        if (mode == BotSettings.CartMode.PRE_CART && !targetAt(target, cart.position()) && phaseTick < PRE_WAIT_TICKS) {
            holdSword();
            return false;
        }
        // Closer than 3 blocks, back away while facing the cart before firing. Returning true
        // keeps control.
        if (bot.position().distanceTo(cart.position()) < MIN_SELF_DIST) {
            CrystalPvpController.lookAt(bot, cart.position());
            BotCommands.moveBackward(server, botName);
            return true;
        }
        BotCommands.stopMoving(server, botName);
        // Aims 0.3 above the cart's base position.
        Vec3 aim = cart.position().add(0, 0.3, 0);
        int crossbow = chargedCrossbow();
        if (crossbow >= 0) {
            MaceController.hold(bot, crossbow);
            CrystalPvpController.lookAt(bot, aim);
            // Stays in IGNITE until the crossbow actually fires.
            if (CrossbowHelper.fireIfCharged(bot)) enterPhase(Phase.RETREAT);
            return true;
        }
        // xbow_cart waits for a crossbow to charge (the crossbow charger runs while this yields).
        if (mode == BotSettings.CartMode.XBOW_CART) return false;
        int bow = flameBow();
        if (bow >= 0) {
            MaceController.hold(bot, bow);
            CrystalPvpController.lookAt(bot, aim);
            // Starts drawing if no bow is being drawn, then releases once 20 ticks have passed
            // since drawStart.
            if (!bot.isUsingItem() || !bot.getUseItem().is(Items.BOW)) {
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                drawStart = phaseTick;
            } else if (phaseTick - drawStart >= BOW_DRAW_TICKS) {
                bot.releaseUsingItem();
                enterPhase(Phase.RETREAT);
            }
            return true;
        }
        int flint = MaceController.hotbarSlot(bot, s -> s.is(Items.FLINT_AND_STEEL));
        if (flint < 0) { finish(COOLDOWN_TICKS); return false; }
        MaceController.hold(bot, flint);
        CrystalPvpController.lookAt(bot, aim);
        // Flint and steel is used on the cart entity, not on a block.
        McCompat.interactOn(bot, cart, InteractionHand.MAIN_HAND, aim);
        bot.swing(InteractionHand.MAIN_HAND);
        enterPhase(Phase.RETREAT);
        return true;
    }

    /** Backs away from the blast, facing the target. */
    private boolean tickRetreat(LivingEntity target) {
        if (phaseTick > RETREAT_TICKS) { finish(COOLDOWN_TICKS); return false; }
        MaceController.face(bot, target);
        BotCommands.moveBackward(server, botName);
        return true;
    }

    private void finish(int cooldown) {
        // Ends a half-drawn bow so the bot is not left using it.
        if (bot.isUsingItem()) bot.stopUsingItem();
        rail = null;
        readyAt = bot.level().getGameTime() + cooldown;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }

    /**
     * While the run yields a tick to the melee, a sword goes in hand: the melee picks no weapon
     * of its own while a cart run goes on.
     */
    private void holdSword() {
        int sword = MaceController.hotbarSlot(bot, s -> s.is(ItemTags.SWORDS));
        if (sword >= 0) MaceController.hold(bot, sword);
    }

    /** Air on solid ground, within placing reach. */
    private boolean canLayRail(BlockPos p) {
        ServerLevel level = bot.level();
        // Needs air at p and a block with a collision shape below to rest the rail on.
        return level.getBlockState(p).isAir()
                && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()
                && bot.getEyePosition().distanceTo(Vec3.atCenterOf(p)) <= CrystalPvpController.PLACE_REACH;
    }

    private static boolean targetAt(LivingEntity target, Vec3 p) {
        // Horizontal distance only: 1.5 blocks or less, at any height.
        double dx = target.getX() - p.x;
        double dz = target.getZ() - p.z;
        return dx * dx + dz * dz <= TRIGGER_DIST * TRIGGER_DIST;
    }

    private Entity findCart() {
        Vec3 c = Vec3.atCenterOf(rail);
        // Returns the first live TNT minecart within 2 blocks horizontally and 1 vertically of the
        // rail's center.
        List<Entity> found = bot.level().getEntitiesOfClass(Entity.class,
                new AABB(c.subtract(2, 1, 2), c.add(2, 1, 2)),
                e -> e.isAlive() && e.getType() == EntityType.TNT_MINECART);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Hotbar slot of a charged crossbow, or -1. */
    private int chargedCrossbow() {
        // Scans the hotbar only and moves nothing.
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.is(Items.CROSSBOW) && CrossbowItem.isCharged(s)) return i;
        }
        return -1;
    }

    /** Hotbar slot of a Flame bow, moved in if needed, when there are arrows; else -1. */
    private int flameBow() {
        // Arrows may be anywhere in the inventory.
        if (MaceController.find(bot, s -> s.is(ItemTags.ARROWS)) < 0) return -1;
        return MaceController.hotbarSlot(bot, CartController::isFlameBow);
    }

    private static boolean isFlameBow(ItemStack s) {
        return s.is(Items.BOW) && EnchantmentUtils.getEnchantLevel(s, "flame") > 0;
    }
}
