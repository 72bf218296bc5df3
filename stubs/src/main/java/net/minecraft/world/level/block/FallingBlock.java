// Stand-in for Minecraft: a block that falls when unsupported (sand, gravel).
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(String id) {
        // Fixed at 0.5 for every falling block; Minecraft's gravel is 0.6.
        super(id, true, 0.5f);
    }
}
