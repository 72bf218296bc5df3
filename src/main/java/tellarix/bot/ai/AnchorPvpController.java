/*
 * Runs a three-phase state machine, one step per tick call: IDLE places the anchor, CHARGE loads
 * it on the next tick, and BLOW sets it off. The phase, its tick counter, the anchor position and
 * readyAt persist between calls. readyAt is the game time before which IDLE starts no new attempt.
 * Every abort or completion goes through finish, which clears the anchor and sets readyAt. Slot
 * lookup, item use and the blast safety check come from MaceController and CrystalPvpController.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;

/**
 * Anchor PvP: places a respawn anchor beside the target, charges it with glowstone, then uses it
 * again with something other than glowstone in hand, which blows it up outside the Nether. Never
 * runs in the Nether (there an anchor is a respawn point). An anchor is only placed where its blast
 * would be safe for the bot (see {@link CrystalPvpController#safeToBlow}); the blast still waits,
 * up to BLOW_WAIT_TICKS, until it is.
 */
public final class AnchorPvpController {

    private static final double RANGE = 5.0;
    private static final int BLOW_WAIT_TICKS = 10;
    private static final int COOLDOWN_TICKS = 40;
    private static final int RETRY_TICKS = 10;

    private enum Phase { IDLE, CHARGE, BLOW }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    /**
     * Compared against game time, so the starting value of 0 never delays the first attempt.
     */
    private long readyAt = 0;
    /**
     * Non-null whenever the phase is CHARGE or BLOW, which read it unchecked; finish clears it
     * together with the return to IDLE.
     */
    private BlockPos anchor = null;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public AnchorPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean tick(LivingEntity target, double dist) {
        if (target == null || !target.isAlive()) {
            // Losing the target mid-run costs only the short RETRY_TICKS cooldown.
            if (phase != Phase.IDLE) finish(RETRY_TICKS);
            return false;
        }
        if (phase == Phase.IDLE) return tickIdle(target, dist);
        phaseTick++;
        // Leaving range or the block no longer being a respawn anchor aborts with the full
        // cooldown.
        if (dist > RANGE || !bot.level().getBlockState(anchor).is(Blocks.RESPAWN_ANCHOR)) {
            finish(COOLDOWN_TICKS);
            return false;
        }
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        if (phase == Phase.CHARGE) {
            int glowstone = MaceController.hotbarSlot(bot, s -> s.is(Items.GLOWSTONE));
            if (glowstone < 0) { finish(COOLDOWN_TICKS); return false; }
            // One use of glowstone, then straight to BLOW, so the anchor is charged once.
            CrystalPvpController.useOn(bot, glowstone, anchor);
            enterPhase(Phase.BLOW);
            return true;
        }
        // BLOW: anything but glowstone in hand sets a charged anchor off.
        if (!CrystalPvpController.safeToBlow(bot, target, Vec3.atCenterOf(anchor))) {
            // phaseTick starts at 1 on the first BLOW tick, so with BLOW_WAIT_TICKS of 10 the bot
            // waits through ticks 1 to 10 and gives up on tick 11.
            if (phaseTick > BLOW_WAIT_TICKS) { finish(COOLDOWN_TICKS); return false; }
            MaceController.face(bot, target);
            return true;
        }
        // The lowest hotbar slot that is empty or holds a sword or mace; glowstone never passes
        // these tests.
        int hand = -1;
        for (int i = 0; i < 9 && hand < 0; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.isEmpty() || s.is(ItemTags.SWORDS) || s.is(Items.MACE)) hand = i;
        }
        if (hand < 0) { finish(COOLDOWN_TICKS); return false; }
        CrystalPvpController.useOn(bot, hand, anchor);
        finish(COOLDOWN_TICKS);
        return true;
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        if (phase != Phase.IDLE) finish(RETRY_TICKS);
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        if (bot.level().dimension() == Level.NETHER) return false;
        if (bot.level().getGameTime() < readyAt || dist > RANGE) return false;
        // Glowstone may be anywhere find looks, but the anchor must be in the hotbar; checking
        // glowstone first avoids placing an anchor that cannot be charged.
        if (MaceController.find(bot, s -> s.is(Items.GLOWSTONE)) < 0) return false;
        int slot = MaceController.hotbarSlot(bot, s -> s.is(Items.RESPAWN_ANCHOR));
        BlockPos spot = slot < 0 ? null : CrystalPvpController.spotBeside(bot, target, false);
        if (spot == null || !CrystalPvpController.safeToBlow(bot, target, Vec3.atCenterOf(spot))) return false;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        // The anchor is placed by using it on the block below the spot, and success is judged by
        // reading the block back. A miss sets a RETRY_TICKS delay and stays IDLE.
        CrystalPvpController.useOn(bot, slot, spot.below());
        if (!bot.level().getBlockState(spot).is(Blocks.RESPAWN_ANCHOR)) {
            readyAt = bot.level().getGameTime() + RETRY_TICKS;
            return false;
        }
        anchor = spot;
        enterPhase(Phase.CHARGE);
        return true;
    }

    private void finish(int cooldown) {
        anchor = null;
        readyAt = bot.level().getGameTime() + cooldown;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) { phase = p; phaseTick = 0; }
}
