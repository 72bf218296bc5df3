// Stand-in for Minecraft: what clicking chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Copies {@code value} to the clicking player's clipboard. */
    record CopyToClipboard(String value) implements ClickEvent {
    }
}
