// Stand-in for Minecraft: the type of one piece of item data, with the codec that saves it (none when it is not saved).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;

public final class DataComponentType<T> {
    private final Codec<T> codec;

    DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    /** Null for data that only comes from the item's defaults and is not saved. */
    public Codec<T> codec() { return codec; }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
}
