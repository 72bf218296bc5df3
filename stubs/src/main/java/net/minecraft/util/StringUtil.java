// Stand-in for Minecraft: string helpers.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}

    /** Chat messages are capped at 256 characters. */
    public static String trimChatMessage(String message) {
        return message.length() > 256 ? message.substring(0, 256) : message;
    }
}
