// Stand-in for Minecraft: an ender chest block; its items live in each player's own ender chest inventory.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlock extends Block {
    public EnderChestBlock(String id) {
        super(id, true, 22.5f);
    }

    /** Itself when broken with Silk Touch, else 8 obsidian. */
    @Override
    public List<ItemStack> getDrops(BlockState state, BlockEntity blockEntity, ItemStack tool) {
        int silk = tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(BuiltInRegistries.ENCHANTMENT.getOrThrow(
                ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("silk_touch"))));
        return List.of(silk > 0 ? new ItemStack(Items.ENDER_CHEST) : new ItemStack(Items.OBSIDIAN, 8));
    }
}
