// Stand-in for Minecraft: the client's options as the server knows them (none are read here).
package net.minecraft.server.level;

public record ClientInformation() {
    public static ClientInformation createDefault() { return new ClientInformation(); }
}
