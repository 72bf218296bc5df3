// Stand-in for Minecraft: the server's side of a player's login.
package net.minecraft.server.network;

public class ServerLoginPacketListenerImpl {
    private final boolean clientMod;

    /** A login from a client that has the mod installed, or not. */
    public ServerLoginPacketListenerImpl(boolean clientMod) {
        this.clientMod = clientMod;
    }

    public boolean hasClientMod() { return clientMod; }
}
