// Stand-in for Minecraft: a player's item use, block use and block breaking (always survival here).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return GameType.SURVIVAL; }

    /** Uses the held item in the air (eat, drink, draw, throw, raise a shield); Fabric's UseItemCallback decides first. */
    public InteractionResult useItem(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult callback = UseItemCallback.EVENT.invoker().interact(p, level, hand);
        if (callback != InteractionResult.PASS) return callback;
        if (stack.isEmpty() || p.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.use(level, p, hand);
    }

    /**
     * Uses the held item on the clicked block face: the block acts first (an anchor charges or
     * blows up), else the item does (a block item places its block next to it).
     */
    public InteractionResult useItemOn(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // The block always acts first here; in Minecraft a sneaking player holding an item skips
        // the block.
        InteractionResult byBlock = level.getBlockState(hit.getBlockPos()).useItemOn(stack, level, p, hand, hit);
        if (byBlock != InteractionResult.PASS) return byBlock;
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(level, p, hand, hit);
    }

    public boolean destroyBlock(BlockPos pos) {
        return player.level().destroyBlock(pos, true, player);
    }
}
