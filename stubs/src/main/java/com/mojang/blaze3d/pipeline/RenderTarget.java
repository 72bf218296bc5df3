// Stand-in for Minecraft (Blaze3D): a render target of a fixed size; nothing is drawn into it here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
