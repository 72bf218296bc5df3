// Stand-in for Fabric API: called each frame to draw on the HUD.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = Event.create(l -> (g, d) -> l.forEach(x -> x.onHudRender(g, d)));

    void onHudRender(GuiGraphics graphics, DeltaTracker delta);
}
