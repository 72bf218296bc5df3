// Stand-in for Minecraft: the sixteen chat colours and reset, each with its section-sign code.
package net.minecraft;

/**
 * The style codes k to o are left out, unlike Minecraft.
 */
public enum ChatFormatting {
    BLACK('0'),
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    /** Back to the default colour. */
    RESET('r');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    /** The code that switches to this colour in text, e.g. "§c". */
    @Override
    public String toString() { return "\u00a7" + code; }
}
