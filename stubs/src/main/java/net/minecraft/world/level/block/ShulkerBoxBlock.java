// Stand-in for Minecraft: a shulker box block, which keeps its items when broken.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Drops come from the override below rather than from a loot table as in Minecraft, and the item
 * dropped is always the undyed box whatever the id.
 */
public class ShulkerBoxBlock extends Block implements EntityBlock {
    public ShulkerBoxBlock(String id) {
        super(id, true, 2f);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ShulkerBoxBlockEntity(pos, state); }

    /** The box itself, with what was inside it. */
    @Override
    public List<ItemStack> getDrops(BlockState state, BlockEntity blockEntity, ItemStack tool) {
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        if (blockEntity instanceof Container c) {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < c.getContainerSize(); i++) items.add(c.getItem(i));
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        }
        return List.of(box);
    }
}
