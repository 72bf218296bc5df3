// Stand-in for Minecraft: chat text, a literal with a style and appended parts.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this part and every appended part, colour codes included. */
    String getString();

    /** The style of this part, e.g. a kit ID's copy-to-clipboard click. */
    Style getStyle();
}
