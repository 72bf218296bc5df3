// Stand-in for Minecraft: a client screen.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    /** Opens the screen at the window's size: its widgets are made by init(). */
    public final void init(int width, int height) {
        init();
    }

    protected void init() {}

    /** A key press (GLFW key code); true when the screen used it. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
}
