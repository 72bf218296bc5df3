// Stand-in for Minecraft (Blaze3D): a render pipeline (how a draw is rendered; nothing is rendered here).
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
