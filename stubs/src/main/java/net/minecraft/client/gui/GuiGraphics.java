// Stand-in for Minecraft: draws the HUD; nothing is rendered, the drawn sprites and items are listed in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** Sprites drawn so far, in order. */
    public final List<Identifier> sprites = new ArrayList<>();
    /** Item stacks drawn so far, in order. */
    public final List<ItemStack> items = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        sprites.add(sprite);
    }

    /**
     * The colour is dropped here. Minecraft tints the sprite with it.
     */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        sprites.add(sprite);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    /** The count and damage bar over an item; nothing to list. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }
}
