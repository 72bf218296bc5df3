// Stand-in for Minecraft (Blaze3D): an image of ABGR pixels.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int[] getPixelsABGR() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels.clone();
    }

    @Override
    public void close() { pixels = null; }
}
