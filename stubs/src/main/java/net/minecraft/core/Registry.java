// Stand-in for Minecraft: a registry, entries by id, key and registration number.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
    /** The entry's id, or null when it is not registered. */
    Identifier getKey(T value);

    /** The entry with this id, or null. */
    T getValue(Identifier id);

    /** The entry with this id as a holder. */
    Optional<Holder.Reference<T>> get(Identifier id);

    /** The entry with this registration number. */
    Optional<Holder.Reference<T>> get(int id);

    /** The registered holder of {@code value}; a bare holder when it is not registered. */
    Holder<T> wrapAsHolder(T value);

    IdMap<Holder<T>> asHolderIdMap();
}
