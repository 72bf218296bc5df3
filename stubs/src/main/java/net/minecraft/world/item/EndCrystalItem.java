// Stand-in for Minecraft: an end crystal, placed on top of obsidian or bedrock.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class EndCrystalItem extends Item {
    EndCrystalItem(Properties properties) {
        super(properties);
    }

    /** Needs air above the clicked block and no entity in the way. */
    @Override
    InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos base = hit.getBlockPos();
        BlockState state = level.getBlockState(base);
        if (!state.is(Blocks.OBSIDIAN) && !state.is(Blocks.BEDROCK)) return InteractionResult.FAIL;
        BlockPos above = base.above();
        if (!level.getBlockState(above).isAir()) return InteractionResult.FAIL;
        double x = above.getX() + 0.5, y = above.getY(), z = above.getZ() + 0.5;
        if (!level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class, new AABB(x - 0.5, y, z - 0.5, x + 0.5, y + 2, z + 0.5)).isEmpty()) {
            return InteractionResult.FAIL;
        }
        // Unlike Minecraft, placing a crystal here never tries to respawn the ender dragon.
        level.addFreshEntity(new EndCrystal(level, x, y, z));
        if (!player.isCreative()) player.getItemInHand(hand).shrink(1);
        return InteractionResult.SUCCESS;
    }
}
