package tellarix.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setters for {@link Minecraft}'s {@code mainRenderTarget} and
 * {@code cameraEntity} fields.
 *
 * <p>{@code mainRenderTarget} is marked {@code @Mutable} because vanilla
 * declares it final; that lets the {@code @Accessor} write it.
 */
@Mixin(Minecraft.class)
public interface MinecraftRenderTargetAccessor {

    @Mutable
    @Accessor("mainRenderTarget")
    void tellarix$setMainRenderTarget(RenderTarget rt);

    @Accessor("cameraEntity")
    void tellarix$setCameraEntity(Entity e);
}
