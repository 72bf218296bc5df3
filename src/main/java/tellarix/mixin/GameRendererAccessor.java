package tellarix.mixin;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for GameRenderer fields needed outside of it.
 *
 *   guiRenderer    - the renderer that draws queued GUI geometry.
 *   guiRenderState - the queue of GUI elements for the frame.
 *   fogRenderer    - the game renderer's fog renderer.
 */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    /**
     * Names must match the field names in the mapped GameRenderer, or the accessor fails to apply.
     */
    @Accessor("guiRenderer")
    GuiRenderer tellarix$guiRenderer();

    @Accessor("guiRenderState")
    GuiRenderState tellarix$guiRenderState();

    @Accessor("fogRenderer")
    FogRenderer tellarix$fogRenderer();
}
