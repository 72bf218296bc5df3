// Stand-in for Minecraft: the GUI's queued draw state.
package net.minecraft.client.gui.render.state;

public class GuiRenderState {
}
