// Stand-in for Minecraft: an item that places its block against the clicked face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemContainerContents;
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
        // No entity check here, unlike Minecraft, which refuses to place a block into a standing
        // entity.
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        level.setBlock(pos, block.defaultBlockState(), 3);
        ItemStack stack = player.getItemInHand(hand);
        // A container block (a shulker box) is filled with the items the stack carries.
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents != null && level.getBlockEntity(pos) instanceof Container c) {
            java.util.List<ItemStack> items = contents.allItemsCopyStream().toList();
            for (int i = 0; i < items.size() && i < c.getContainerSize(); i++) c.setItem(i, items.get(i));
        }
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
