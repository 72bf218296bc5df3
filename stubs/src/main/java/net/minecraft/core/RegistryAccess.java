// Stand-in for Minecraft: the server's registries, looked up by registry key.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;

public final class RegistryAccess implements HolderLookup.Provider {
    /** The one registry set of this stand-in: items, potions, effects, enchantments and trims. */
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    /**
     * Only these six are held, unlike Minecraft's full set, so any other key throws.
     */
    private final Map<ResourceKey<?>, Registry<?>> registries = Map.of(
            Registries.ITEM, BuiltInRegistries.ITEM,
            Registries.POTION, BuiltInRegistries.POTION,
            Registries.MOB_EFFECT, BuiltInRegistries.MOB_EFFECT,
            Registries.ENCHANTMENT, BuiltInRegistries.ENCHANTMENT,
            Registries.TRIM_PATTERN, BuiltInRegistries.TRIM_PATTERN,
            Registries.TRIM_MATERIAL, BuiltInRegistries.TRIM_MATERIAL);

    static {
        // Items register themselves when their class loads; load it before the item registry is handed out.
        Items.AIR.getClass();
    }

    private RegistryAccess() {}

    @Override
    @SuppressWarnings("unchecked")
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) registry;
    }
}
