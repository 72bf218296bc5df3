/*
 * Mixin accessor that sets the private latency value of a ServerCommonPacketListenerImpl from
 * outside the class.
 */
package tellarix.fakeplayer.mixin;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerCommonPacketListenerImpl.class)
public interface ServerCommonPacketListenerImplAccessor
{
    @Accessor("latency")
    void setLatency(int latency);
}
