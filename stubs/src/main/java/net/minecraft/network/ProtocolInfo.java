// Stand-in for Minecraft: a protocol stage of a connection.
package net.minecraft.network;

public interface ProtocolInfo<T extends PacketListener> {
}
