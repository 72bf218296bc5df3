package tellarix.fakeplayer.bot.connection;

import io.netty.channel.Channel;

/**
 * Lets code outside the connection replace its channel. {@code ConnectionAccessor} supplies the
 * implementation on every {@code Connection}.
 */
public interface ClientConnectionInterface
{
    /**
     * Replaces the Netty channel held by the connection.
     */
    void setChannel(Channel channel);
}
