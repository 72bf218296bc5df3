// Stand-in for Minecraft: a registry filled by registration, numbering entries in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds the entry, in the given tags. */
    @SafeVarargs
    public final Holder.Reference<T> register(ResourceKey<T> entryKey, T value, TagKey<T>... tags) {
        // Only a repeated id is refused here. Minecraft's registry also throws when a value is
        // registered twice or when the registry is frozen. Here a second registration of the same
        // value silently repoints byValue to the newer entry.
        if (byLocation.containsKey(entryKey.identifier())) throw new IllegalStateException("Duplicate entry " + entryKey);
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        for (TagKey<T> tag : tags) holder.tags.add(tag);
        byId.add(holder);
        byLocation.put(entryKey.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().identifier();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> h = byLocation.get(id);
        return h == null ? null : h.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        Holder.Reference<T> h = byLocation.get(entryKey.identifier());
        if (h == null) throw new IllegalStateException("Missing element " + entryKey);
        return h;
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public IdMap<Holder<T>> asHolderIdMap() {
        return holder -> holder instanceof Holder.Reference<T> r && byLocation.get(r.key().identifier()) == r ? byId.indexOf(r) : -1;
    }

    @Override
    public String toString() { return "Registry[" + key + " (" + byId.size() + ")]"; }
}
