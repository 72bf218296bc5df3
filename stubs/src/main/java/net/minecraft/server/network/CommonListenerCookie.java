// Stand-in for Minecraft: what a login hands on to the game connection.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation, boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), transferred);
    }
}
