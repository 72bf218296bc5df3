package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.stats.Stats;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Web-box-and-pearl script:
 *   1. place a cobweb at the bot's own feet,
 *   2. place a cobweb at head height (a closed web box around the bot),
 *   3. heal while the box holds,
 *   4. throw an ender pearl at the target.
 * Each placement phase waits for the cobweb to really be in the world
 * before advancing.
 */
public final class BubbleWebController {

    private enum Phase { IDLE, FEET, HEAD, HEAL, PEARL }

    private static final int PLACE_WINDUP = 2;     // look N ticks before placing
    private static final float HEAL_TARGET_HP = 16f;
    private static final int HEAL_MAX_TICKS = 120; // give up healing after 6s
    private static final int PEARL_MAX_TICKS = 40;
    private static final int COOLDOWN = 200;
    private static final int PLACE_FAIL_CAP = 20;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int placeFails = 0;
    private int cooldown = 0;
    private int prevSlot = -1;

    public BubbleWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean isActive() { return phase != Phase.IDLE; }

    /**
     * Needs two webs (feet and head) and one pearl up front, so the script never starts a box it
     * cannot finish.
     */
    public boolean canStart() {
        return cooldown == 0 && phase == Phase.IDLE
                && bot.onGround()                       // never start mid-air
                && countItem(Items.COBWEB) >= 2
                && countItem(Items.ENDER_PEARL) >= 1;
    }

    /**
     * Drive the full sequence. Returns true while the script owns the bot.
     */
    public boolean tick(LivingEntity target, HealingController healingController,
                        EnderPearlController enderPearlController) {
        if (cooldown > 0) cooldown--;

        // Starting records the held slot so finish() can restore it; FEET always begins at
        // phaseTick 0.
        if (phase == Phase.IDLE) {
            if (!canStart()) return false;
            prevSlot = bot.getInventory().selected;
            phase = Phase.FEET;
            phaseTick = 0;
        }
        // Issued every active tick, not only at the start, so the bot stays still while placing,
        // healing and pearling.
        BotCommands.stopMoving(server, botName); // hold still while trapping

        switch (phase) {
            case FEET:
                return tickPlace(bot.blockPosition(), Phase.HEAD);
            case HEAD:
                return tickPlace(bot.blockPosition().above(), Phase.HEAL);
            case HEAL: {
                // A dead or missing target, or a broken box, skips straight to the pearl phase;
                // the heal is aborted first so it does not run on.
                if (target == null || !target.isAlive() || !boxIntact()) {
                    healingController.abortHealing();
                    advance(Phase.PEARL);
                    return true;
                }
                boolean healed = healingController.tick(true, target, false);
                boolean full = bot.getHealth() >= HEAL_TARGET_HP;
                // Leaves at HEAL_TARGET_HP, after more than 8 ticks where the heal reports no
                // progress, or at the HEAL_MAX_TICKS cap (120 ticks = 6s at 20 ticks/s).
                if (full || (!healed && phaseTick > 8) || phaseTick >= HEAL_MAX_TICKS) {
                    healingController.abortHealing();
                    advance(Phase.PEARL);
                } else {
                    phaseTick++;
                }
                return true;
            }
            case PEARL: {
                // A successful throw ends the script at once and starts the cooldown.
                if (target != null && target.isAlive() && enderPearlController.tryThrow(target)) {
                    finish();
                    return false;
                }
                // could not throw for a few ticks - give up, free the bot
                if (target == null || !target.isAlive() || ++phaseTick >= PEARL_MAX_TICKS) {
                    finish();
                    return false;
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Place a cobweb at `pos` (looking at the block below it) and wait for the
     * server to confirm. Advances to `next` once the cobweb is really there.
     */
    private boolean tickPlace(BlockPos pos, Phase next) {
        Level level = bot.level();
        // Checked before touching the inventory, so a web already in place advances without using
        // an item.
        if (level.getBlockState(pos).is(Blocks.COBWEB)) {
            advance(next);
            return true;
        }
        int slot = equipCobweb();
        // The web count is checked only in canStart(); if it drops to zero mid-script, the whole
        // script ends and the cooldown starts.
        if (slot < 0) { finish(); return false; } // ran out of web
        bot.getInventory().selected = slot;
        lookAt(pos);
        // The bot looks at the spot for PLACE_WINDUP ticks before the first try; phaseTick is not
        // reset after a failed try, so later tries come every tick.
        if (phaseTick < PLACE_WINDUP) {
            phaseTick++;
            return true;
        }

        placeWebAt(pos, slot);
        // Placement is judged by the block state right after useItemOn, not by the call's result.
        if (level.getBlockState(pos).is(Blocks.COBWEB)) {
            Stats.inc(Stats.WEBS_PLACED);
            advance(next);
        } else if (++placeFails >= PLACE_FAIL_CAP) {
            finish(); // cannot place (blocked/occupied) - give up the whole script
        }
        // False once finish() has run, which hands the bot back to the caller on the same tick.
        return phase != Phase.IDLE;
    }

    /**
     * Uses the cobweb in `slot` on the top face of the block below `pos`,
     * if that stack is a cobweb and `pos` is air.
     */
    private void placeWebAt(BlockPos pos, int slot) {
        Level level = bot.level();
        ItemStack web = bot.getInventory().getItem(slot);
        if (!web.is(Items.COBWEB) || !level.getBlockState(pos).isAir()) {
            // nothing to place or the spot is taken - the caller counts it as a failed try
            return;
        }
        BlockPos clicked = pos.below();
        // The hit point is the centre of the clicked block's top face, which is the bottom of
        // `pos`.
        Vec3 hitVec = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, clicked, false);
        bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND, hit);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * The two-tall web box is complete: cobweb at the feet AND at head level.
     */
    private boolean boxIntact() {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        return level.getBlockState(feet).is(Blocks.COBWEB)
                && level.getBlockState(feet.above()).is(Blocks.COBWEB);
    }

    /**
     * Searches the hotbar and the main inventory (slots 0-35) and returns the hotbar slot the web
     * ends up in, or -1 when none is found.
     */
    private int equipCobweb() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.COBWEB)) return InventoryUtils.moveToHotbarSafe(inv, i);
        }
        return -1;
    }

    private int countItem(Item item) {
        int n = 0;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    private void lookAt(BlockPos pos) {
        double dx = pos.getX() + 0.5 - bot.getEyePosition().x;
        double dy = pos.getY() + 0.5 - bot.getEyePosition().y;
        double dz = pos.getZ() + 0.5 - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw: 0 faces +Z and it grows toward -X, hence atan2(-dx, dz). Pitch is negated
        // because looking down is positive.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    private void advance(Phase next) {
        phase = next;
        phaseTick = 0;
        placeFails = 0;
    }

    private void finish() {
        // restore the slot that was in hand before the script took over
        if (prevSlot >= 0 && prevSlot < 9) bot.getInventory().selected = prevSlot;
        phase = Phase.IDLE;
        phaseTick = 0;
        placeFails = 0;
        prevSlot = -1;
        cooldown = COOLDOWN;
    }

    /**
     * Unlike finish(), this does not start the cooldown or restore the held slot.
     */
    public void reset() {
        // never leave the use-item flag set after a reset
        if (bot.isUsingItem()) bot.stopUsingItem();
        phase = Phase.IDLE;
        phaseTick = 0;
        placeFails = 0;
        prevSlot = -1;
    }
}
