// Stand-in for Minecraft: what hovering over chat text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    /** Shows {@code value} as a tooltip. */
    record ShowText(Component value) implements HoverEvent {
    }
}
