// Stand-in for Minecraft: a network packet.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
