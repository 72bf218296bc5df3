/*
 * Mixin accessor that reads the MinecraftServer held in a ServerPlayer's private server field.
 */
package tellarix.fakeplayer.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayer.class)
public interface ServerPlayerAccessor
{
    @Accessor("server")
    MinecraftServer getServer();
}
