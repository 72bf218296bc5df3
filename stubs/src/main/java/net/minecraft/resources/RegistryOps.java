// Stand-in for Minecraft: DynamicOps that may look up registries; delegates the format to another DynamicOps.
package net.minecraft.resources;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

/**
 * The item codecs of this stand-in resolve registry entries through the one registry set the
 * server has, so the lookup provider is not kept.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate);
    }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createByte(byte value) { return delegate.createByte(value); }
    @Override public T createShort(short value) { return delegate.createShort(value); }
    @Override public T createInt(int value) { return delegate.createInt(value); }
    @Override public T createLong(long value) { return delegate.createLong(value); }
    @Override public T createFloat(float value) { return delegate.createFloat(value); }
    @Override public T createDouble(double value) { return delegate.createDouble(value); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createList(Stream<T> values) { return delegate.createList(values); }
    @Override public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }
    @Override public <U> U convertTo(DynamicOps<U> outOps, T input) { return delegate.convertTo(outOps, input); }

    @Override
    public String toString() { return "RegistryOps[" + delegate + "]"; }
}
