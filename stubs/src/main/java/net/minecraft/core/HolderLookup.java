// Stand-in for Minecraft: read access to registries by key.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    /** Throws {@link IllegalStateException} when the key is missing. */
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        /** Throws {@link IllegalStateException} when there is no such registry. */
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);

        /** Ops for {@code ops}'s format that can resolve entries of these registries. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
