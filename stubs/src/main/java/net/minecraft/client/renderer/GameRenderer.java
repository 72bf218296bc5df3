// Stand-in for Minecraft: the game renderer's parts (nothing is rendered).
package net.minecraft.client.renderer;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.fog.FogRenderer;

public class GameRenderer {
    private final GuiRenderer guiRenderer = new GuiRenderer();
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final FogRenderer fogRenderer = new FogRenderer();
}
