// Stand-in for Minecraft: reads a render target back into an image (blank here: nothing is rendered).
package net.minecraft.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(target.width, target.height));
    }
}
