// Stand-in for Minecraft: a TNT minecart, put down on a rail.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public class MinecartItem extends Item {
    MinecartItem(Properties properties) {
        super(properties);
    }

    /** Only on a rail block. */
    @Override
    InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        // Only the plain rail block is accepted here; Minecraft accepts any block in the rails
        // tag.
        if (!level.getBlockState(pos).is(Blocks.RAIL)) return InteractionResult.FAIL;
        level.addFreshEntity(new MinecartTNT(level, pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5));
        if (!player.isCreative()) player.getItemInHand(hand).shrink(1);
        return InteractionResult.SUCCESS;
    }
}
