// Stand-in for Minecraft: a block type with its default state, solidity and hardness.
package net.minecraft.world.level.block;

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
    }

    public BlockState defaultBlockState() { return defaultState; }

    protected void registerDefaultState(BlockState state) { defaultState = state; }

    public boolean isSolid() { return solid; }
    public float defaultDestroyTime() { return hardness; }
    public String id() { return id; }

    @Override
    public String toString() { return "Block{minecraft:" + id + "}"; }
}
