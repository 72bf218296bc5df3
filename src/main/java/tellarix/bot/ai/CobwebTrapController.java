/*
 * Drives a bot's cobweb use in combat, with tick called once per game tick. Settings pick one of
 * two modes. With hit-web on, the bot attacks the target, waits, simulates where the target lands
 * and places a web there, walking closer if it has to. Otherwise it predicts the target's spot a
 * few ticks ahead and, when its own health is low or a crit is wanted, places a web after a short
 * windup of aiming with the web selected. tryEmergencyWeb places a web at once without the windup.
 * All paths share cooldown, placedPos and webBlockPearl, and each saves the selected slot and
 * gives it back when it ends.
 */
package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.stats.Stats;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;

public final class CobwebTrapController {

    /**
     * Number of ticks of the target's current horizontal velocity that predictPosition adds on; a
     * target moving 0.25 blocks per tick along x is aimed 1 block ahead.
     */
    private static final int PREDICT_TICKS = 4;
    /**
     * Used both for the bot-to-target distance and for the distance from the bot's feet to the
     * center of the web block.
     */
    private static final double TRAP_RANGE = 4.5;
    /**
     * A successful windup or emergency web sets cooldown to 600 + nextInt(301), so 600 to 900
     * ticks.
     */
    private static final int COOLDOWN_MIN = 600;
    private static final int COOLDOWN_MAX = 900;
    /**
     * Compared with getHealth; at or below this value the windup path may trap even when no crit
     * is asked for.
     */
    private static final float LOW_HP = 12.0f;
    /**
     * Counted down only on tick calls that have a target with hit-web off; reset sets it back to
     * the full 300.
     */
    private static final int COMBAT_START_DELAY = 300;
    /**
     * webBlockPearl is set to this after a web goes down and is read through placedWebRecently.
     */
    private static final int WEB_BLOCKS_PEARL_TICKS = 20;
    private static final Random RNG = new Random();

    /**
     * Hit-web reach follows the bot's configured attack range rather than TRAP_RANGE, and it is
     * read fresh on each call.
     */
    private double hitWebRange() {
        return new EffectiveSettings(bot.getName().getString()).attackRange();
    }

    /**
     * NONE means no hit-web run. WAIT holds still after the hit. PLACE walks closer if needed and
     * puts the web down.
     */
    private enum HitWebPhase { NONE, WAIT, PLACE }
    private HitWebPhase hitPhase = HitWebPhase.NONE;
    private int hitTicks = 0;
    private LivingEntity hitTarget = null;
    /**
     * Landing block from predictLanding, fixed once when WAIT ends.
     */
    private BlockPos hitLanding = null;
    private int hitWebSlot = -1;
    /**
     * Slot that was selected before the hit-web run; endHitWeb restores it.
     */
    private int hitPrevSlot = -1;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private int cooldown = 0;
    /**
     * Last web placed by the windup or emergency path. While it is set, neither path starts a new
     * web, and tick clears it once that block is no longer a cobweb.
     */
    private BlockPos placedPos = null;
    private int combatDelay = COMBAT_START_DELAY;
    private int webBlockPearl = 0;

    /**
     * A windup web is placed on the third tick after the one that starts it, as placeWindup goes
     * 3, 2, 1, 0 and placement fires at 0.
     */
    private static final int PLACE_WINDUP_TICKS = 3;
    /**
     * Cooldown after any failed or aborted attempt, much shorter than the success cooldowns.
     */
    private static final int FAIL_RETRY_COOLDOWN = 60;
    private int placeWindup = 0;
    private BlockPos pendingTrapPos = null;
    private int pendingSlot = -1;
    private int prevSlot = -1;

    public boolean isPlacing() {
        return placeWindup > 0 || hitPhase != HitWebPhase.NONE;
    }

    public CobwebTrapController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    /** Returns true if the bot is still mid-placement. */
    public boolean tick(LivingEntity target, boolean wantCrit, boolean pearlSuppressesWeb) {
        // A running hit-web run takes over the whole tick, including the cooldown countdown, and
        // the useCobwebs setting does not stop it.
        if (hitPhase != HitWebPhase.NONE) return tickHitWeb();
        if (!EffectiveSettings.of(botName).useCobwebs()) {
            return false;
        }

        Level level = bot.level();

        // These counters run down before the later returns, so they keep ticking whether or not a
        // trap is attempted.
        if (cooldown > 0) cooldown--;
        if (webBlockPearl > 0) webBlockPearl--;

        if (placeWindup > 0) {
            // The windup is checked again on every tick. The slot must still be on the hotbar with
            // a web in it and the spot must still be air, or the attempt is dropped with
            // FAIL_RETRY_COOLDOWN.
            if (pendingSlot < 0 || pendingSlot >= 9
                    || !bot.getInventory().getItem(pendingSlot).is(Items.COBWEB)
                    || pendingTrapPos == null
                    || !level.getBlockState(pendingTrapPos).isAir()) {
                abortPending();
                return false;
            }
            // Selection and aim are set again on each windup tick, so they hold even if they were
            // changed between ticks.
            bot.getInventory().selected = pendingSlot;
            lookAt(pendingTrapPos);
            placeWindup--;
            if (placeWindup == 0) placeCobwebNow(level);
            return true;
        }

        // Checked after the windup block, so a windup already under way still finishes.
        if (pearlSuppressesWeb) return false;

        if (placedPos != null && !level.getBlockState(placedPos).is(Blocks.COBWEB)) {
            placedPos = null;
        }

        if (target == null) return false;

        // With hit-web on, the windup path below is never reached. Here only cooldown, range, line
        // of sight and having a web count; combatDelay, shouldTrap and placedPos do not.
        if (EffectiveSettings.of(botName).hitWeb()) {
            if (cooldown == 0 && bot.distanceTo(target) <= hitWebRange()
                    && bot.hasLineOfSight(target)) {
                int webSlot = findCobweb();
                if (webSlot >= 0) return beginHitWeb(target, moveCobwebToHotbar(webSlot));
            }
            return false;
        }

        // The first 300 such ticks after construction or reset pass without a windup trap.
        if (combatDelay > 0) { combatDelay--; return false; }

        if (bot.distanceTo(target) > TRAP_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        if (!shouldTrap(wantCrit)) return false;
        if (cooldown > 0) return false;
        if (placedPos != null) return false;

        int slot = findCobweb();
        if (slot < 0) return false;

        BlockPos trapPos = predictPosition(target);
        if (trapPos == null) return false;
        // The predicted block must itself be air and its center within TRAP_RANGE of the bot's
        // feet; the target being in range is not enough, since the spot is ahead of it.
        if (!level.getBlockState(trapPos).isAir()) return false;
        if (bot.position().distanceTo(Vec3.atCenterOf(trapPos)) > TRAP_RANGE) return false;

        slot = moveCobwebToHotbar(slot);
        // The slot is saved before switching so that placeCobwebNow or abortPending can give it
        // back.
        prevSlot = bot.getInventory().selected;
        pendingSlot = slot;
        pendingTrapPos = trapPos;
        bot.getInventory().selected = slot;
        lookAt(trapPos);
        placeWindup = PLACE_WINDUP_TICKS;
        return true;
    }

    private void placeCobwebNow(Level level) {
        Inventory inv = bot.getInventory();
        boolean placed = false;
        if (pendingTrapPos != null && pendingSlot >= 0) {
            ItemStack cobwebStack = inv.getItem(pendingSlot);
            if (cobwebStack.is(Items.COBWEB) && level.getBlockState(pendingTrapPos).isAir()) {
                lookAt(pendingTrapPos);
                Vec3 hitVec = new Vec3(pendingTrapPos.getX() + 0.5, pendingTrapPos.getY(), pendingTrapPos.getZ() + 0.5);
                // The click aims at the top face of the block below, with the hit point in the
                // middle of that face, so the web goes into pendingTrapPos itself.
                BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, pendingTrapPos.below(), false);
                bot.gameMode.useItemOn(bot, level, cobwebStack, InteractionHand.MAIN_HAND, hit);
                bot.swing(InteractionHand.MAIN_HAND);
                // Success is read back from the world, not from the result of useItemOn.
                placed = level.getBlockState(pendingTrapPos).is(Blocks.COBWEB);
            }
        }
        if (placed) {
            Stats.inc(Stats.WEBS_PLACED);
            placedPos = pendingTrapPos;
            // Success starts the long cooldown and the webBlockPearl window; a miss only waits
            // FAIL_RETRY_COOLDOWN.
            cooldown = COOLDOWN_MIN + RNG.nextInt(COOLDOWN_MAX - COOLDOWN_MIN + 1);
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
        } else {
            cooldown = FAIL_RETRY_COOLDOWN; // retry sooner after a miss
        }
        if (prevSlot >= 0) inv.selected = prevSlot;
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
    }

    private void abortPending() {
        cooldown = FAIL_RETRY_COOLDOWN;
        if (prevSlot >= 0) bot.getInventory().selected = prevSlot;
        placeWindup = 0;
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
    }

    private void lookAt(BlockPos pos) {
        if (pos == null) return;
        // Aims from the eye position at the block's center. Yaw is atan2(-dx, dz) in degrees, so a
        // block straight along +z gives yaw 0. Pitch is the negated elevation angle, so a block
        // below the eye gives a positive pitch.
        double dx = pos.getX() + 0.5 - bot.getEyePosition().x;
        double dy = pos.getY() + 0.5 - bot.getEyePosition().y;
        double dz = pos.getZ() + 0.5 - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    /** Place a web at the target's predicted position right away, without the windup. */
    public boolean tryEmergencyWeb(LivingEntity target) {
        if (target == null) return false;
        if (!EffectiveSettings.of(botName).useCobwebs()) {
            return false;
        }
        // Unlike tick, this skips combatDelay, shouldTrap and the windup. It still won't interrupt
        // a windup or hit-web run, or place a second web while placedPos is set.
        if (cooldown > 0 || placedPos != null || hitPhase != HitWebPhase.NONE || placeWindup > 0) return false;

        Level level = bot.level();
        if (bot.distanceTo(target) > TRAP_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;

        int slot = findCobweb();
        if (slot < 0) return false;

        BlockPos trapPos = predictPosition(target);
        if (trapPos == null) return false;
        if (!level.getBlockState(trapPos).isAir()) return false;
        if (bot.position().distanceTo(Vec3.atCenterOf(trapPos)) > TRAP_RANGE) return false;

        slot = moveCobwebToHotbar(slot);
        int prev = bot.getInventory().selected;
        // The web is placed from the held item, so its slot is selected until the placement is
        // done. placeCobwebAt reads its slot from hitWebSlot, so it is borrowed here and cleared
        // straight away.
        bot.getInventory().selected = slot;
        this.hitWebSlot = slot;
        boolean placed = placeCobwebAt(level, trapPos);
        this.hitWebSlot = -1;
        bot.getInventory().selected = prev;

        if (placed) {
            placedPos = trapPos;
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
            cooldown = COOLDOWN_MIN + RNG.nextInt(COOLDOWN_MAX - COOLDOWN_MIN + 1);
        } else {
            cooldown = FAIL_RETRY_COOLDOWN;
        }
        return placed;
    }

    /**
     * True for 20 ticks after a successful placement, counted down by tick and tickHitWeb.
     */
    public boolean placedWebRecently() {
        return webBlockPearl > 0;
    }

    /**
     * placedPos and webBlockPearl are kept, so a web that is still standing continues to block new
     * traps. A hit-web run or windup under way is ended first, so the bot stops moving and gets
     * its previous slot back.
     */
    public void reset() {
        // endHitWeb(0) stops movement and restores the hit-web slot; the cooldown it leaves is
        // then cleared to 0 anyway.
        if (hitPhase != HitWebPhase.NONE) endHitWeb(0);
        if (prevSlot >= 0) bot.getInventory().selected = prevSlot;
        cooldown = 0;
        combatDelay = COMBAT_START_DELAY;
        placeWindup = 0;
        pendingTrapPos = null;
        pendingSlot = -1;
        prevSlot = -1;
        hitPhase = HitWebPhase.NONE;
        hitTicks = 0;
        hitTarget = null;
        hitLanding = null;
        hitWebSlot = -1;
        hitPrevSlot = -1;
    }

    /**
     * Begin a hit-web attack: look at and attack the target, then wait a few
     * ticks before predicting where the knockback lands it.
     */
    private boolean beginHitWeb(LivingEntity target, int webSlot) {
        this.hitTarget = target;
        this.hitWebSlot = webSlot;
        this.hitPrevSlot = bot.getInventory().selected;

        // Sprinting is switched on, on the player and through BotCommands, before bot.attack, so
        // the hit is made while sprinting.
        lookAtEntity(target);
        bot.setSprinting(true);
        BotCommands.setSprinting(server, botName, true);
        EquipmentSync.syncNow(bot);
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);

        // Returns true, so tick reports the bot as mid-placement from the tick of the hit onward.
        hitPhase = HitWebPhase.WAIT;
        hitTicks = 0;
        return true;
    }

    /**
     * WAIT lasts two tickHitWeb calls: hitTicks is 0 after beginHitWeb, becomes 1 and then 2, and
     * the landing is predicted on the second call.
     */
    private static final int HIT_WAIT_TICKS = 2;
    /**
     * PLACE gives up after 26 ticks spent out of reach of the landing block.
     */
    private static final int HIT_PLACE_TIMEOUT = 26;
    /**
     * A successful hit-web sets a cooldown of 140 + nextInt(81), so 140 to 220 ticks, which is
     * shorter than the windup path's cooldown.
     */
    private static final int HIT_WEB_CD_MIN = 140;
    private static final int HIT_WEB_CD_MAX = 220;

    private boolean tickHitWeb() {
        if (cooldown > 0) cooldown--;
        if (webBlockPearl > 0) webBlockPearl--;
        hitTicks++;

        // A dead or missing target ends the run in any phase.
        if (hitTarget == null || !hitTarget.isAlive()) {
            endHitWeb(FAIL_RETRY_COOLDOWN);
            return false;
        }

        switch (hitPhase) {
            case WAIT -> {
                // stay still while waiting
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                if (hitTicks >= HIT_WAIT_TICKS) {
                    // The landing is fixed here once and is not computed again during PLACE, even
                    // if the target keeps moving.
                    BlockPos landing = predictLanding(hitTarget);
                    if (landing == null) {
                        endHitWeb(FAIL_RETRY_COOLDOWN);
                        return false;
                    }
                    hitLanding = landing;
                    hitPhase = HitWebPhase.PLACE;
                    hitTicks = 0;
                }
                return true;
            }
            case PLACE -> {
                // fall through below
            }
            default -> {
                endHitWeb(FAIL_RETRY_COOLDOWN);
                return false;
            }
        }

        Level level = bot.level();
        // Anything already in the landing block ends the run, since placement needs air there.
        if (hitLanding == null || !level.getBlockState(hitLanding).isAir()) {
            endHitWeb(FAIL_RETRY_COOLDOWN);
            return false;
        }

        Inventory inv = bot.getInventory();
        // If the web slot no longer holds a web, another web stack is looked for and brought to
        // the hotbar before giving up.
        if (hitWebSlot < 0 || hitWebSlot >= 9 || !inv.getItem(hitWebSlot).is(Items.COBWEB)) {
            int s = findCobweb();
            if (s < 0) {
                endHitWeb(FAIL_RETRY_COOLDOWN);
                return false;
            }
            hitWebSlot = moveCobwebToHotbar(s);
        }
        inv.selected = hitWebSlot;
        lookAt(hitLanding);

        // Reach is measured from the bot's feet to the block's center against TRAP_RANGE, not
        // against the hit-web attack range.
        double reach = bot.position().distanceTo(Vec3.atCenterOf(hitLanding));
        if (reach > TRAP_RANGE) {
            // still out of range: step toward the landing block
            moveTowardLanding();
            if (hitTicks >= HIT_PLACE_TIMEOUT) {
                endHitWeb(FAIL_RETRY_COOLDOWN);
                return false;
            }
            return true;
        }

        BotCommands.stopMoving(server, botName);
        if (placeCobwebAt(level, hitLanding)) {
            webBlockPearl = WEB_BLOCKS_PEARL_TICKS;
            endHitWeb(HIT_WEB_CD_MIN + RNG.nextInt(HIT_WEB_CD_MAX - HIT_WEB_CD_MIN + 1));
        } else {
            endHitWeb(FAIL_RETRY_COOLDOWN);
        }
        // Returns true on the placing tick whatever the outcome; hitPhase is already NONE, so the
        // next tick takes the normal path.
        return true;
    }

    /** Steer the bot toward the predicted web landing block. */
    private void moveTowardLanding() {
        // Only yaw is set, from the bot's feet to the block center, and movement goes through
        // BotCommands with sprint on.
        double dx = hitLanding.getX() + 0.5 - bot.getX();
        double dz = hitLanding.getZ() + 0.5 - bot.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        BotCommands.setSprinting(server, botName, true);
        BotCommands.moveForward(server, botName);
    }

    /**
     * Simulate the target's ballistic fall to predict where it will stand after
     * the hit. Returns the web block position, or null if the simulation never
     * touches down.
     */
    private BlockPos predictLanding(LivingEntity target) {
        Level level = bot.level();
        double px = target.getX();
        double py = target.getY();
        double pz = target.getZ();
        Vec3 v = target.getDeltaMovement();
        double vx = v.x;
        double vy = v.y;
        double vz = v.z;

        // Runs up to 40 simulated ticks. Each one subtracts 0.08 from the vertical speed and
        // scales it by 0.98, moves the point, then scales the horizontal speed by 0.91. From rest,
        // the first step gives vy = (0 - 0.08) * 0.98 = -0.0784.
        for (int t = 0; t < 40; t++) {
            vy = (vy - 0.08) * 0.98;
            px += vx;
            py += vy;
            pz += vz;
            vx *= 0.91;
            vz *= 0.91;
            if (vy >= 0) continue; // still rising/flat, not yet falling onto a floor

            BlockPos foot = BlockPos.containing(px, py, pz);
            BlockPos below = foot.below();
            boolean groundBelow = !level.getBlockState(below)
                    .getCollisionShape(level, below).isEmpty();
            // A touchdown needs a colliding block under the foot block and air in the foot block
            // itself, and the foot block is where the web goes.
            if (groundBelow && level.getBlockState(foot).isAir()) {
                return foot;
            }
        }
        return null;
    }

    private boolean placeCobwebAt(Level level, BlockPos pos) {
        Inventory inv = bot.getInventory();
        // Fails without touching the world if hitWebSlot is not a hotbar index holding a web, or
        // if the spot is not air.
        if (hitWebSlot < 0 || hitWebSlot >= 9) return false;
        ItemStack web = inv.getItem(hitWebSlot);
        if (!web.is(Items.COBWEB) || !level.getBlockState(pos).isAir()) return false;

        lookAt(pos);
        Vec3 hitVec = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, pos.below(), false);
        bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND, hit);
        bot.swing(InteractionHand.MAIN_HAND);
        boolean placed = level.getBlockState(pos).is(Blocks.COBWEB);
        // The stat is counted here, so tickHitWeb and tryEmergencyWeb don't count it again.
        if (placed) Stats.inc(Stats.WEBS_PLACED);
        return placed;
    }

    private void lookAtEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        // Aims from the bot's eyes at the target's eye height, whereas lookAt aims at a block
        // center.
        double dy = target.getY() + target.getEyeHeight() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    private void endHitWeb(int cooldownTicks) {
        BotCommands.stopMoving(server, botName);
        BotCommands.setSprinting(server, botName, false);
        bot.setSprinting(false);
        // Only an index from 0 to 8 is restored.
        if (hitPrevSlot >= 0 && hitPrevSlot < 9) bot.getInventory().selected = hitPrevSlot;
        hitPhase = HitWebPhase.NONE;
        hitTicks = 0;
        hitTarget = null;
        hitLanding = null;
        hitWebSlot = -1;
        hitPrevSlot = -1;
        // Taking the max keeps a longer cooldown that is already running: ending with 60 while 500
        // remain leaves 500.
        cooldown = Math.max(cooldown, cooldownTicks);
    }

    private int moveCobwebToHotbar(int slot) {
        if (slot < 9) return slot;
        Inventory inv = bot.getInventory();
        int dest = -1;
        for (int i = 0; i < 9; i++) if (inv.getItem(i).isEmpty()) { dest = i; break; }
        // With no empty hotbar slot, the web swaps into slot 8 and whatever was there moves to the
        // web's old slot; a web at 20 with a full hotbar ends up at 8.
        if (dest < 0) dest = 8;

        ItemStack cobwebItem = inv.getItem(slot).copy();
        ItemStack destItem = inv.getItem(dest).copy();
        inv.setItem(dest, cobwebItem);
        inv.setItem(slot, destItem);
        return dest;
    }

    private boolean shouldTrap(boolean wantCrit) {
        // Either condition is enough: health at or below 12, or the caller asking for a crit.
        return bot.getHealth() <= LOW_HP || wantCrit;
    }

    private BlockPos predictPosition(LivingEntity target) {
        Vec3 vel = target.getDeltaMovement();
        // Only horizontal motion is projected ahead; the search starts at the target's current Y.
        double fx = target.getX() + vel.x * PREDICT_TICKS;
        double fz = target.getZ() + vel.z * PREDICT_TICKS;

        Level level = bot.level();
        BlockPos start = BlockPos.containing(fx, target.getY(), fz);
        // Up to five heights are tried going down, skipping any more than one block above the
        // bot's own block. A target at y 70 with the bot at y 64 gives maxY 65, so 70 to 66 are
        // all skipped and null is returned.
        int maxY = bot.getBlockY() + 1;
        for (int dy = 0; dy <= 4; dy++) {
            BlockPos candidate = start.below(dy);
            if (candidate.getY() > maxY) continue;
            BlockPos below = candidate.below();
            boolean groundBelow = !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
            // The first candidate with a colliding block under it wins; the caller checks that the
            // candidate itself is air.
            if (groundBelow) return candidate;
        }
        return null;
    }

    private int findCobweb() {
        // Searches the hotbar first and then slots 9 to 35, so a hotbar web is chosen when there
        // is one and no swap is needed.
        for (int i = 0; i < 9; i++)
            if (bot.getInventory().getItem(i).is(Items.COBWEB)) return i;
        for (int i = 9; i < 36; i++)
            if (bot.getInventory().getItem(i).is(Items.COBWEB)) return i;
        return -1;
    }
}
