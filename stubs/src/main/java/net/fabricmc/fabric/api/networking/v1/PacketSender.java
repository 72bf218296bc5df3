// Stand-in for Fabric API: sends a login query on a channel.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public interface PacketSender {
    void sendPacket(Identifier channel, FriendlyByteBuf buf);
}
