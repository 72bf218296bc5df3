/*
 * Changes the outcome of the "entity instanceof ServerPlayer" test inside
 * PistonMovingBlockEntity.moveCollidedEntities. For a BotPlayer the test reports false, and for
 * every other entity the original result is kept. Whatever that method does only for server
 * players is therefore skipped for bots.
 */
package tellarix.fakeplayer.mixin;

import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Definitions;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import tellarix.fakeplayer.bot.BotPlayer;

/**
 * Makes piston entity movement treat bot players as if they were not server players.
 */
@Mixin(PistonMovingBlockEntity.class)
public class PistonMovingBlockEntityMixin
{
    @SuppressWarnings("target")
    @ModifyExpressionValue(
            method = "moveCollidedEntities",
            at = @At(
                    value = "MIXINEXTRAS:EXPRESSION"
            )
    )
    @Definitions({
            // Binds the name entity in the expression to the method's Entity local, the same local
            // the handler takes as its second parameter.
            @Definition(id = "entity", local = @Local(type = Entity.class)),
            @Definition(id = "ServerPlayer", type = ServerPlayer.class)
    })
    @Expression("entity instanceof ServerPlayer")
    private static boolean isBotPlayerNotServerPlayer(boolean original, @Local Entity entity)
    {
        // This check replaces the original result only for bots, and it does so whatever that
        // result was.
        if (entity instanceof BotPlayer)
        {
            return false;
        }
        return original;
    }
}
