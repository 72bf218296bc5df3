// Stand-in for Minecraft: the fog renderer (renders nothing).
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
