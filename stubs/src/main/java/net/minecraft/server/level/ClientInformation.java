// Stand-in for Minecraft: the client's options as the server knows them.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us"); }
}
