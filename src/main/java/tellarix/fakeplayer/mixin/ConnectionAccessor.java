/*
 * Mixin accessor that writes Connection's private channel field. Because it extends
 * ClientConnectionInterface, any Connection can be cast to that interface, as BotClientConnection
 * does.
 */
package tellarix.fakeplayer.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import tellarix.fakeplayer.bot.connection.ClientConnectionInterface;

@Mixin(Connection.class)
public interface ConnectionAccessor extends ClientConnectionInterface
{
    @Override
    @Accessor("channel")
    void setChannel(Channel channel);
}
