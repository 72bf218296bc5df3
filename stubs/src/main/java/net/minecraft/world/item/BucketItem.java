// Stand-in for Minecraft: a bucket, empty or holding water, that picks up or places water.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    private static final double REACH = 5.0;

    private final boolean water;

    BucketItem(boolean water, Properties properties) {
        super(properties);
        this.water = water;
    }

    /** Used in the air: acts on the block the player looks at within reach. */
    @Override
    InteractionResult use(Level level, Player player, InteractionHand hand) {
        BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(REACH)),
                ClipContext.Block.OUTLINE, water ? ClipContext.Fluid.NONE : ClipContext.Fluid.SOURCE_ONLY, player));
        return hit.getType() == HitResult.Type.BLOCK ? useOn(level, player, hand, hit) : InteractionResult.PASS;
    }

    /** Water goes against the clicked face; an empty bucket takes water from the clicked block or the one in front of it. */
    @Override
    InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        BlockPos clicked = hit.getBlockPos();
        BlockPos front = clicked.relative(hit.getDirection());
        if (water) {
            BlockPos pos = level.getBlockState(clicked).canBeReplaced() ? clicked : front;
            if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
            // No evaporation here, unlike Minecraft, where water placed in the Nether vanishes.
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
            if (!player.isCreative()) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = level.getBlockState(clicked).is(Blocks.WATER) ? clicked : level.getBlockState(front).is(Blocks.WATER) ? front : null;
        if (pos == null) return InteractionResult.PASS;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (player.isCreative()) return InteractionResult.SUCCESS;
        if (stack.getCount() == 1) {
            player.setItemInHand(hand, new ItemStack(Items.WATER_BUCKET));
        } else {
            stack.shrink(1);
            if (!player.getInventory().add(new ItemStack(Items.WATER_BUCKET))) player.drop(new ItemStack(Items.WATER_BUCKET), false);
        }
        return InteractionResult.SUCCESS;
    }
}
