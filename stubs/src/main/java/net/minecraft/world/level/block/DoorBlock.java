// Stand-in for Minecraft: a two-block door that opens and closes.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The default state carries only open and half, unlike Minecraft's door, which also has facing,
 * hinge and powered.
 */
public class DoorBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    private final BlockSetType type;

    public DoorBlock(String id, BlockSetType type) {
        super(id, true, 3f);
        this.type = type;
        registerDefaultState(new BlockState(this, Map.of(OPEN, false, HALF, DoubleBlockHalf.LOWER)));
    }

    public BlockSetType type() { return type; }
}
