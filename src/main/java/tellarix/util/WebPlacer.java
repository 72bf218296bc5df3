package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.stats.Stats;

/**
 * Cobweb handling for the web controllers: finding and equipping webs, aiming at and placing
 * one, and equipping something that cuts webs (shears, else a sword).
 */
public final class WebPlacer {
    private WebPlacer() {}

    /** True if a cobweb is in the hotbar or main inventory (slots 0-35). */
    public static boolean hasWeb(ServerPlayer bot) {
        return find(bot.getInventory(), Items.COBWEB) >= 0;
    }

    /**
     * Moves a cobweb into the hotbar and returns that hotbar slot, or -1 without one. The selected
     * slot is left alone: the caller remembers it and selects the web itself.
     */
    public static int equipWeb(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        int slot = find(inv, Items.COBWEB);
        if (slot < 0) return -1;
        return InventoryUtils.moveToHotbarSafe(inv, slot);
    }

    /** Turns body and head toward the centre of the block. */
    public static void lookAt(ServerPlayer bot, BlockPos pos) {
        Vec3 eye = bot.getEyePosition();
        // Aims at the block centre, measured from the eyes rather than the feet.
        float[] angles = BotMath.getAngles(eye.x, eye.y, eye.z, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        bot.setYRot(angles[0]);
        bot.setXRot(angles[1]);
        // Head yaw follows the body, so both face the block.
        bot.yHeadRot = bot.getYRot();
    }

    /**
     * Places the selected cobweb into {@code pos}, which must be air. True only if the block there
     * is a cobweb afterwards.
     */
    public static boolean placeAt(ServerPlayer bot, BlockPos pos) {
        Level level = bot.level();
        ItemStack web = bot.getInventory().getSelectedItem();
        // On either failed check it returns before turning the bot or using the item.
        if (!web.is(Items.COBWEB) || !level.getBlockState(pos).isAir()) return false;
        lookAt(bot, pos);
        bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND, supportHit(level, pos));
        bot.swing(InteractionHand.MAIN_HAND);
        // Success is judged by the resulting block state, not by the result of useItemOn.
        boolean placed = level.getBlockState(pos).is(Blocks.COBWEB);
        // Counted only when a web is confirmed, so a use that places nothing is not counted.
        if (placed) Stats.inc(Stats.WEBS_PLACED);
        return placed;
    }

    /** True if shears are in the hotbar or main inventory. */
    public static boolean hasShears(ServerPlayer bot) {
        return find(bot.getInventory(), Items.SHEARS) >= 0;
    }

    /**
     * Selects shears, else a sword, moving it into the hotbar first. With neither the selection is
     * left as it is and the web is cut by hand.
     */
    public static void equipWebCutter(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        int slot = find(inv, Items.SHEARS);
        // Shears win over a sword wherever the two sit in slots 0-35.
        if (slot < 0) slot = findSword(inv);
        if (slot < 0) return;
        // Unlike equipWeb, this also changes the selected slot.
        inv.selected = InventoryUtils.moveToHotbarSafe(inv, slot);
        EquipmentSync.syncNow(bot);
    }

    /**
     * The click that puts a block into {@code pos}: the top face of the block below when that one
     * is solid, else the face of a solid side neighbour (a wall, for a web at head height), else
     * {@code pos} itself, since clicking a replaceable block places into it.
     */
    private static BlockHitResult supportHit(Level level, BlockPos pos) {
        BlockPos below = pos.below();
        // Any block that cannot be replaced counts as support. A replaceable block below, such as
        // air, falls through to the side check.
        if (!level.getBlockState(below).canBeReplaced()) {
            // The hit point is the bottom centre of pos, which lies on the top face of the block
            // below.
            return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                    Direction.UP, below, false);
        }
        // When several neighbours are solid, the first one in Direction.Plane.HORIZONTAL order is
        // used.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            if (level.getBlockState(side).canBeReplaced()) continue;
            // The point halfway between the two centres lies on the shared face.
            Vec3 onFace = Vec3.atCenterOf(pos).add(Vec3.atCenterOf(side)).scale(0.5);
            // The clicked face points back at pos: for the neighbour to the east, that is its west
            // face.
            return new BlockHitResult(onFace, dir.getOpposite(), side, false);
        }
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** First slot holding a sword, hotbar before main inventory; -1 if none. */
    private static int findSword(Inventory inv) {
        // Only slots 0-35 are searched, so armour and the off-hand are never returned.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(ItemTags.SWORDS)) return i;
        }
        return -1;
    }

    /** First slot holding the item, hotbar (0-8) before main inventory (9-35); -1 if none. */
    private static int find(Inventory inv, Item item) {
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) return i;
        }
        return -1;
    }
}
