// Stand-in for Minecraft: the server's side of a player's login.
package net.minecraft.server.network;

public class ServerLoginPacketListenerImpl {
    private final String name;
    private final boolean clientMod;

    /** A login by the named player from a client that has the mod installed, or not. */
    public ServerLoginPacketListenerImpl(String name, boolean clientMod) {
        this.name = name;
        this.clientMod = clientMod;
    }

    public String getUserName() { return name; }

    public boolean hasClientMod() { return clientMod; }
}
