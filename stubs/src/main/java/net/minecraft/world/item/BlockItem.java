// Stand-in for Minecraft: an item that places its block against the clicked face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public class BlockItem extends Item {
    private final Block block;

    BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** Places the block next to the clicked face when that space can be replaced (air, water). */
    @Override
    InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        level.setBlock(pos, block.defaultBlockState(), 3);
        if (!player.isCreative()) player.getItemInHand(hand).shrink(1);
        return InteractionResult.SUCCESS;
    }
}
