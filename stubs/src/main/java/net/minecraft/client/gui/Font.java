// Stand-in for Minecraft: the client's text font (nothing is rendered).
package net.minecraft.client.gui;

public class Font {
}
