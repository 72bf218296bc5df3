// Stand-in for Minecraft: the GUI renderer (renders nothing).
package net.minecraft.client.gui.render;

public class GuiRenderer {
}
