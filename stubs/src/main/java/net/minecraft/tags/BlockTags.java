// Stand-in for Minecraft: the block tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Only two of Minecraft's block tags exist here.
 */
public final class BlockTags {
    public static final TagKey<Block> CLIMBABLE = bind("climbable");
    public static final TagKey<Block> BUTTONS = bind("buttons");

    private BlockTags() {}

    private static TagKey<Block> bind(String name) {
        return new TagKey<>(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
