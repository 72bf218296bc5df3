// Stand-in for Minecraft (Blaze3D): an image of ABGR pixels; blank here, as nothing is drawn.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int[] getPixelsABGR() { return new int[width * height]; }

    /**
     * Frees nothing here, whereas Minecraft's NativeImage.close releases the image's native pixel
     * memory.
     */
    @Override
    public void close() {}
}
