// Stand-in for Minecraft: what a login hands on to the game connection (nothing of it is read here).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public record CommonListenerCookie() {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie();
    }
}
