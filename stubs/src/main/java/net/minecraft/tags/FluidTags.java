// Stand-in for Minecraft: the fluid tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>(Registries.FLUID, Identifier.withDefaultNamespace("water"));

    private FluidTags() {}
}
