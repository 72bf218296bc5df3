package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WebDetect;
import tellarix.util.WebPlacer;

/**
 * Unsticks a bot caught in cobwebs.
 *
 * Waits difficultyParams().webEscapeDelayTicks(), then cuts the web with
 * shears if it has them; otherwise places water above the web and scoops it
 * back up, or, without a water bucket, throws an ender pearl toward a clear
 * landing spot. Falls back to mining the web out.
 */
public final class CobwebEscapeController {
    private static final int PICKUP_DELAY = 10;
    /** Give up the water escape after this many ticks (stuck water / no source). */
    private static final int SCOOP_TIMEOUT = 100; // 5s
    private static final int PEARL_RADIUS  = 5;
    /** Pitch used when the aim point is almost straight above or below the eyes. */
    private static final float PEARL_PITCH = -24.0f;
    /** Force-break the web after this many ticks of mining it. */
    private static final int MINE_TIMEOUT = 20;    // 1s

    private final ServerPlayer bot;

    private boolean escaping = false;
    private int pickupTimer = 0;
    private int scoopTicks = 0;
    private BlockPos waterPos = null;      // the water source we placed/scooped
    private BlockPos cobwebPos = null;     // the cobweb this escape freed us from
    private int bucketSlot = -1;
    private int prevSelected = -1;
    /** Delay ticks before starting whatever escape is picked (difficulty-gated). */
    private int reactTicks = -1;
    private int pearlRetry = 0;

    /** Active web-cut: destroy the web the bot is trapped in/near. */
    private boolean mining = false;
    private BlockPos miningPos = null;
    private int miningTicks = 0;

    public CobwebEscapeController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** @return true while the bot is busy escaping a web (caller must not act). */
    public boolean tick() {
        if (pearlRetry > 0) pearlRetry--;
        // Once an escape is under way, it continues even if webEscape is turned off partway
        // through. The setting is only checked again when no water escape is running.
        boolean enabled = escaping || new EffectiveSettings(bot.getName().getString()).webEscape();
        if (!enabled) {
            if (mining) endWebMine();
            return false;
        }

        if (mining) {
            Level lvl = bot.level();
            // Mining only lasts as long as the bot is touching a web. Leaving the web also stops
            // the continuous mine command.
            if (!isTrappedInCobweb(lvl)) { endWebMine(); return false; }
            return tickWebMine(lvl);
        }

        if (escaping) {
            Level lvl = bot.level();
            boolean webGone = cobwebPos == null || !lvl.getBlockState(cobwebPos).is(Blocks.COBWEB);
            // Each tick, this counts down the pickup delay only while the web is still there. Once
            // the web is gone, the bot moves straight on to scooping. The countdown restarts on
            // every escape, because startWaterEscape sets pickupTimer to PICKUP_DELAY.
            if (!webGone && --pickupTimer > 0) return true;
            BlockPos source = findWaterSourceNearby(lvl);
            if (source == null) { endWaterEscape(); return false; } // gave up
            // scoopTicks only counts ticks spent trying to scoop. With SCOOP_TIMEOUT 100, the bot
            // gives up about 5 seconds after the pickup delay ends, even if the source is still
            // there.
            if (++scoopTicks > SCOOP_TIMEOUT) { endWaterEscape(); return false; }
            // An empty bucket in the offhand is used first, so the main-hand selection is left
            // alone.
            if (bot.getOffhandItem().is(Items.BUCKET)) {
                aimAtBlock(source);
                bot.gameMode.useItem(bot, lvl, bot.getOffhandItem(), InteractionHand.OFF_HAND);
                return true;
            }
            int emptySlot = findEmptyBucket();
            if (emptySlot < 0) { endWaterEscape(); return false; }
            Inventory inv = bot.getInventory();
            // moveToHotbarSafe returns the hotbar slot the bucket ended up in. That slot must be
            // used from here on, not the main-inventory index.
            emptySlot = InventoryUtils.moveToHotbarSafe(inv, emptySlot);
            inv.selected = emptySlot;
            aimAtBlock(source);
            bot.gameMode.useItem(bot, lvl, inv.getItem(emptySlot), InteractionHand.MAIN_HAND);
            return true;
        }

        Level lvl = bot.level();
        BlockPos cob = WebDetect.nearestWeb(bot);
        // With no web, the reaction countdown is reset. A new trap then waits the full difficulty
        // delay again.
        if (cob == null) { reactTicks = -1; return false; }
        // -1 means "not yet armed". The delay is read once per trap, not on every tick.
        if (reactTicks < 0) {
            reactTicks = new EffectiveSettings(bot.getName().getString())
                    .difficultyParams().webEscapeDelayTicks();
        }
        if (reactTicks > 0) { reactTicks--; return false; }
        // The delay is consumed here, so if this tick's escape fails, the next trap re-arms the
        // countdown.
        reactTicks = -1;

        // Shears: cut the web directly.
        if (WebPlacer.hasShears(bot)) return tickWebMine(lvl);

        BlockPos waterPlacePos = findWaterPlacementPos(lvl, cob);
        if (waterPlacePos != null && findWaterBucket() >= 0) {
            startWaterEscape(lvl, cob, waterPlacePos);
            return true;
        }

        // A successful throw blocks another pearl attempt for 40 ticks. The countdown is run at
        // the top of tick().
        if (pearlRetry <= 0 && tryPearlEscape(lvl)) { pearlRetry = 40; return true; }

        // With no pearl left, the web is mined out.
        if (findPearl() < 0) return tickWebMine(lvl);
        // A pearl is still held but the throw was not possible (cooldown, no landing, or retry
        // delay). The bot stays busy and waits instead of mining.
        return true;
    }

    private boolean tickWebMine(Level lvl) {
        String name = bot.getName().getString();
        BlockPos web = pickCobwebToMine(lvl);
        if (web == null) { endWebMine(); return false; }
        // Switching to a new web target resets the force-break counter and re-equips the cutter.
        // The mine command is only issued on the first start.
        if (!mining || !web.equals(miningPos)) {
            miningPos = web; miningTicks = 0;
            equipWebCutter();
            if (!mining) { mining = true; BotCommands.mineContinuous(server(), name); }
        }
        miningTicks++;
        aimAtBlock(miningPos);
        bot.swing(InteractionHand.MAIN_HAND);
        // If normal mining has not cleared the web after MINE_TIMEOUT ticks (20, about 1s), the
        // block is destroyed directly.
        if (lvl.getBlockState(miningPos).is(Blocks.COBWEB) && miningTicks >= MINE_TIMEOUT) {
            bot.gameMode.destroyBlock(miningPos);
        }
        return true;
    }

    private void endWebMine() {
        // The stop command is only sent if mining actually started, so a redundant end sends
        // nothing.
        if (mining) BotCommands.stopMining(server(), bot.getName().getString());
        mining = false; miningPos = null; miningTicks = 0;
    }

    /**
     * The cobweb to actually mine. Prefers a web one block away from the
     * nearest player (at foot or eye height) so the bot breaks out on the
     * far side; otherwise the first web touching the bot.
     */
    private BlockPos pickCobwebToMine(Level lvl) {
        // The bot is a player itself, so it is left out of the search.
        Player threat = lvl.getNearestPlayer(bot.getX(), bot.getY(), bot.getZ(), 16.0, p -> p != bot);
        if (threat != null) {
            double dx = bot.getX() - threat.getX();
            double dz = bot.getZ() - threat.getZ();
            double len = Math.hypot(dx, dz);
            // If the threat stands at the bot's exact horizontal position, there is no direction
            // to run. In that case the bot falls back to the first touching web.
            if (len > 0.001) {
                dx /= len; dz /= len;
                BlockPos feet = bot.blockPosition();
                BlockPos[] ahead = new BlockPos[]{
                    BlockPos.containing(bot.getX() + dx, bot.getY() + 0.1, bot.getZ() + dz),
                    BlockPos.containing(bot.getX() + dx, bot.getEyeY(), bot.getZ() + dz)
                };
                for (BlockPos p : ahead) {
                    // The bot's own feet cell is skipped, so the pick is a neighbouring web on the
                    // far side.
                    if (!p.equals(feet) && lvl.getBlockState(p).is(Blocks.COBWEB)) return p;
                }
            }
        }
        return WebDetect.nearestWeb(bot);
    }

    private void equipWebCutter() { WebPlacer.equipWebCutter(bot); }

    private MinecraftServer server() { return bot.level().getServer(); }
    private boolean isTrappedInCobweb(Level level) { return WebDetect.touchingWeb(bot); }

    /**
     * A free cell above the trapping cobweb on which to place water: the cell
     * directly above it, or, if that one is also cobweb, the cell above that.
     */
    private BlockPos findWaterPlacementPos(Level level, BlockPos web) {
        BlockPos above = web.above();
        if (isFree(level, above)) return above;
        // Water cannot go into a web cell, so a stacked web pushes the placement one block higher.
        if (level.getBlockState(above).is(Blocks.COBWEB) && isFree(level, above.above()))
            return above.above();
        return null;
    }

    private void startWaterEscape(Level level, BlockPos cob, BlockPos waterSrc) {
        bucketSlot = findWaterBucket();
        if (bucketSlot < 0) return;
        waterPos = waterSrc;
        cobwebPos = cob;
        Inventory inv = bot.getInventory();
        prevSelected = inv.selected;
        // The previous selection is saved before the bucket is moved in, so endWaterEscape can
        // restore it.
        bucketSlot = InventoryUtils.moveToHotbarSafe(inv, bucketSlot);
        inv.selected = bucketSlot;
        aimAtBlock(waterSrc);
        // The water is set directly as a block, and the held stack is swapped for an empty bucket.
        // The sound and swing only imitate a real bucket use.
        level.setBlockAndUpdate(waterSrc, Blocks.WATER.defaultBlockState());
        inv.setItem(bucketSlot, new ItemStack(Items.BUCKET));
        bot.swing(InteractionHand.MAIN_HAND);
        level.playSound(
            null, waterSrc,
            SoundEvents.BUCKET_EMPTY,
            SoundSource.PLAYERS, 1.0f, 1.0f
        );
        escaping = true;
        pickupTimer = PICKUP_DELAY;
    }

    private BlockPos findWaterSourceNearby(Level level) {
        BlockPos feet = bot.blockPosition();
        // The placed source and the cells below it, then the bot's own cells.
        BlockPos[] checks = waterPos == null
            ? new BlockPos[]{ feet, feet.above() }
            : new BlockPos[]{ waterPos, waterPos.below(), waterPos.below(2), feet, feet.above() };
        for (BlockPos p : checks) {
            FluidState fs = level.getFluidState(p);
            if (fs.isSource() && fs.is(FluidTags.WATER)) return p;
        }
        return null;
    }

    /** Slot of an empty bucket in the main inventory, or -1. */
    private int findEmptyBucket() {
        Inventory inv = bot.getInventory();
        // Slots 0–35 cover the hotbar and main inventory, so armor and offhand are not searched.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.BUCKET)) return i;
        return -1;
    }

    private void endWaterEscape() {
        // A negative value means no selection was saved, so the current slot is kept.
        if (prevSelected >= 0) {
            bot.getInventory().selected = prevSelected;
            prevSelected = -1;
        }
        escaping = false;
        waterPos = null;
        cobwebPos = null;
        bucketSlot = -1;
        scoopTicks = 0;
    }

    // ===================== Pearl escape =====================

    /**
     * Throws an ender pearl toward a standable landing spot away from nearby
     * walls, then restores the previously selected hotbar slot.
     */
    private boolean tryPearlEscape(Level level) {
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))) return false;
        int pearlSlot = findPearl();
        if (pearlSlot < 0) return false;

        Vec3 target = findPearlTarget(level);
        if (target == null) return false;

        // The previous slot is read after the move, so restoring it returns whatever the hotbar
        // now shows at that index.
        pearlSlot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), pearlSlot);
        prevSelected = bot.getInventory().selected;
        bot.getInventory().selected = pearlSlot;
        aimAtPoint(target);
        ItemStack pearl = bot.getInventory().getItem(pearlSlot);
        // This checks that the hotbar move really put a pearl in the selected slot before using
        // it.
        if (!pearl.is(Items.ENDER_PEARL)) {
            bot.getInventory().selected = prevSelected; prevSelected = -1; return false;
        }
        try {
            bot.gameMode.useItem(bot, level, pearl, InteractionHand.MAIN_HAND);
        } catch (Exception ignored) {
            bot.getInventory().selected = prevSelected; prevSelected = -1; return false;
        }
        // The selection is restored straight away. The pearl escape keeps no state across ticks
        // apart from pearlRetry.
        bot.getInventory().selected = prevSelected; prevSelected = -1;
        return true;
    }

    /**
     * Best standable landing within PEARL_RADIUS blocks horizontally and two
     * blocks up or down. Spots about 4 blocks out that line up with the
     * away-from-wall direction score highest; with none found, a point
     * 4 blocks out in that direction.
     */
    private Vec3 findPearlTarget(Level level) {
        BlockPos origin = bot.blockPosition();
        float backYaw = awayFromWallYaw(level);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int dx = -PEARL_RADIUS; dx <= PEARL_RADIUS; dx++) {
            for (int dz = -PEARL_RADIUS; dz <= PEARL_RADIUS; dz++) {
                double horizSq = (double) dx * dx + (double) dz * dz;
                // Only cells between 1 and 5 blocks out horizontally are kept. This excludes the
                // bot's own column and the corners of the square.
                if (horizSq < 1.0 || horizSq > 25.0) continue;
                // Higher cells are tried first. On a tied score, the first candidate found is
                // kept, because the comparison is strict.
                for (int dy = 2; dy >= -2; dy--) {
                    BlockPos stand = origin.offset(dx, dy, dz);
                    if (!isStandableLanding(level, stand)) continue;
                    double dist = Math.sqrt(horizSq);
                    // distScore peaks at 1.0 for 4 blocks out. At 1 block it is 0.4, and at 5
                    // blocks it is 0.8.
                    double distScore = 1.0 - Math.abs(dist - 4.0) / 5.0;
                    double dirX = dx / dist;
                    double dirZ = dz / dist;
                    double rad = Math.toRadians(backYaw);
                    // This uses Minecraft's yaw convention, where yaw 0 faces +Z and 90 faces -X.
                    // It matches the atan2(-dx, dz) used in aimAtPoint.
                    double awayX = -Math.sin(rad);
                    double awayZ = Math.cos(rad);
                    // alignScore is the cosine between the cell direction and the away direction,
                    // ranging from -1 to 1. With weight 1.5, direction outweighs distance. For
                    // example, a perfectly aligned cell at 5 blocks scores 0.8+1.5=2.3, while a
                    // perpendicular cell at 4 blocks scores 1.0.
                    double alignScore = dirX * awayX + dirZ * awayZ;
                    double score = distScore + alignScore * 1.5;
                    if (score > bestScore) {
                        bestScore = score;
                        best = Vec3.atCenterOf(stand);
                    }
                }
            }
        }
        if (best != null) return best;
        return fallbackPearlTarget();
    }

    /**
     * Yaw pointing away from the horizontal side with the most solid blocks
     * within two cells (feet or head height); the current yaw if all sides
     * are open.
     */
    private float awayFromWallYaw(Level level) {
        BlockPos feet = bot.blockPosition();
        float bestWallYaw = bot.getYRot();
        int bestSolid = -1;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int solid = 0;
            // d=0 also counts the bot's own cells. Every direction therefore gets the same extra
            // point if the bot stands inside a solid-shaped block.
            for (int d = 0; d <= 2; d++) {
                BlockPos c = feet.relative(dir, d);
                if (isSolidAt(level, c) || isSolidAt(level, c.above())) solid++;
            }
            // Directions are checked in Plane.HORIZONTAL order, and ties keep the first one found.
            if (solid > bestSolid) {
                bestSolid = solid;
                bestWallYaw = dir.toYRot();
            }
        }
        if (bestSolid <= 0) return bot.getYRot(); // open in every direction
        // Facing the most-walled side, then adding 180°, turns the bot away from it. The result
        // can go past 360, which the trig still handles.
        return bestWallYaw + 180f;
    }

    private Vec3 fallbackPearlTarget() {
        float yaw = awayFromWallYaw(bot.level());
        double rad = Math.toRadians(yaw);
        return new Vec3(
            bot.getX() - Math.sin(rad) * 4.0,
            bot.getY(),
            bot.getZ() + Math.cos(rad) * 4.0
        );
    }

    private boolean isStandableLanding(Level level, BlockPos stand) {
        // Solid ground below, and neither the pearl's cell nor the
        // player's head cell is cobweb or collision (head = 2-high clearance).
        BlockPos below = stand.below();
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return false;
        if (level.getBlockState(below).is(Blocks.COBWEB)) return false;
        if (level.getBlockState(stand).is(Blocks.COBWEB)) return false;
        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()) return false;
        if (!level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty()) return false;
        return !level.getBlockState(stand.above()).is(Blocks.COBWEB);
    }

    private void aimAtBlock(BlockPos pos) {
        aimAtPoint(Vec3.atCenterOf(pos));
    }

    /** Turns body and head toward the point from the bot's eyes. */
    private void aimAtPoint(Vec3 point) {
        double dx = point.x - bot.getEyePosition().x;
        double dy = point.y - bot.getEyeY();
        double dz = point.z - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // When the target is almost directly above or below the eyes, atan2 becomes unstable. A
        // fixed upward pitch is used instead.
        float pitch = horiz > 0.05
            ? (float) -Math.toDegrees(Math.atan2(dy, horiz))
            : PEARL_PITCH;
        bot.setYRot(yaw); bot.setXRot(pitch); bot.yHeadRot = yaw;
    }

    /** Only air is free: a web, torch, flower or lava has no collision but must not be replaced by the water. */
    private boolean isFree(Level l, BlockPos p) {
        return l.getBlockState(p).isAir();
    }

    /** True if the block at p has a collision shape. */
    private static boolean isSolidAt(Level l, BlockPos p) {
        return !l.getBlockState(p).getCollisionShape(l, p).isEmpty();
    }

    private int findWaterBucket() {
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(Items.WATER_BUCKET)) return i;
        }
        return -1;
    }

    private int findPearl() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        }
        return -1;
    }
}
