// Stand-in for Minecraft: the handler of a connection's incoming packets.
package net.minecraft.network;

public interface PacketListener {
}
