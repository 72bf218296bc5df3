// Stand-in for Minecraft: a block with property values; states are compared by value.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    /** No block here carries a tag. */
    public boolean is(net.minecraft.tags.TagKey<Block> tag) { return false; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean isSolid() { return block.isSolid(); }
    public boolean liquid() { return block == Blocks.WATER || block == Blocks.LAVA; }
    /**
     * Replaceable just means not solid here, so cobwebs and rails count as replaceable, unlike in
     * Minecraft.
     */
    public boolean canBeReplaced() { return !block.isSolid(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.defaultDestroyTime(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return isSolid() ? VoxelShape.BLOCK : VoxelShape.EMPTY; }
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isSolid(); }

    public net.minecraft.world.level.material.FluidState getFluidState() {
        return new net.minecraft.world.level.material.FluidState(block == Blocks.WATER ? net.minecraft.world.level.material.Fluid.WATER
                : block == Blocks.LAVA ? net.minecraft.world.level.material.Fluid.LAVA : net.minecraft.world.level.material.Fluid.EMPTY);
    }

    public boolean blocksMotion() { return isSolid(); }

    /** The share of the block broken per tick with the held item's destroy speed (blocks need no tool here). */
    public float getDestroyProgress(net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) {
        float hardness = block.defaultDestroyTime();
        // A hardness of -1, as bedrock has, gives 1 here, an instant break, while Minecraft
        // returns 0 for -1 so the block never breaks; Minecraft also divides by 100 rather than 30
        // when the block needs a tool that is not held.
        return hardness <= 0f ? 1f : player.getMainHandItem().getDestroySpeed(this) / hardness / 30f;
    }

    /** Using an item on this block (charging an anchor); PASS lets the item act on its own. */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level,
                                                           net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
                                                           net.minecraft.world.phys.BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** Pressing a button powers it. */
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                                                                net.minecraft.world.phys.BlockHitResult hit) {
        // Any state with a powered property becomes powered and stays so; Minecraft leaves this to
        // each block, and its buttons turn off again after a delay.
        if (!hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED)) return net.minecraft.world.InteractionResult.PASS;
        level.setBlock(hit.getBlockPos(), setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, true), 3);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        T v = (T) values.get(p);
        if (v == null) throw new IllegalArgumentException("No property " + p.getName() + " on " + block);
        return v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(p, value);
        return new BlockState(block, next);
    }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return block + values.toString(); }
}
