// Stand-in for Minecraft: which side a connection receives on.
package net.minecraft.network.protocol;

public enum PacketFlow {
    /**
     * No CLIENTBOUND here.
     */
    SERVERBOUND
}
