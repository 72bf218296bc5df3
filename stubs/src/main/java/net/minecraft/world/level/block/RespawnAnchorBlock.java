// Stand-in for Minecraft: a respawn anchor; glowstone charges it, and used charged outside the Nether it explodes.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class RespawnAnchorBlock extends Block {
    private static final IntegerProperty CHARGE = IntegerProperty.create("charges", 0, 4);

    public RespawnAnchorBlock(String id) {
        super(id, true, 50f);
        registerDefaultState(new BlockState(this, Map.of(CHARGE, 0)));
    }

    /** Glowstone adds a charge, up to 4; anything else used on a charged anchor outside the Nether blows it up. */
    @Override
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                       InteractionHand hand, BlockHitResult hit) {
        int charge = state.getValue(CHARGE);
        if (stack.is(Items.GLOWSTONE) && charge < 4) {
            level.setBlock(pos, state.setValue(CHARGE, charge + 1), 3);
            if (!player.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        // In the Nether this passes instead of setting the player's spawn, as Minecraft does.
        if (charge == 0 || level.dimension() == Level.NETHER) return InteractionResult.PASS;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        Explosion.explode(level, player, Vec3.atCenterOf(pos), 5.0f);
        return InteractionResult.SUCCESS;
    }
}
