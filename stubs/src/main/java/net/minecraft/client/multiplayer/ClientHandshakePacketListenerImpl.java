// Stand-in for Minecraft: the client's side of a login.
package net.minecraft.client.multiplayer;

public class ClientHandshakePacketListenerImpl {
}
