// Stand-in for Minecraft: a block type with its default state, solidity and hardness; it registers itself under its minecraft: id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean solid;
    private final float hardness;
    private BlockState defaultState;

    public Block(String id, boolean solid, float hardness) {
        this.id = id;
        this.solid = solid;
        this.hardness = hardness;
        this.defaultState = new BlockState(this, java.util.Map.of());
        // Registers itself here; in Minecraft the constructor does not, and Blocks registers each
        // block.
        BuiltInRegistries.BLOCK.register(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id)), this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    protected void registerDefaultState(BlockState state) { defaultState = state; }

    /** Using an item on this block; PASS lets the item act on its own. */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, net.minecraft.world.level.Level level,
                                                           net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
                                                           net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isSolid() { return solid; }
    public float defaultDestroyTime() { return hardness; }
    public String id() { return id; }

    /** What breaking the block with {@code tool} drops; blocks without a stand-in drop rule drop nothing. */
    public java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.world.level.block.entity.BlockEntity blockEntity,
                                                                       net.minecraft.world.item.ItemStack tool) {
        return java.util.List.of();
    }

    @Override
    public String toString() { return "Block{minecraft:" + id + "}"; }
}
