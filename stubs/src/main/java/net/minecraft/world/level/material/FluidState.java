// Stand-in for Minecraft: the fluid in a block (water or lava sources only here).
package net.minecraft.world.level.material;

import java.util.Locale;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid) {
    public boolean isSource() { return fluid != Fluid.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return tag.location().getPath().equals(fluid.name().toLowerCase(Locale.ROOT)); }
}
