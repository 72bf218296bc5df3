// Stand-in for Minecraft: numbers the entries of a registry in registration order.
package net.minecraft.core;

public interface IdMap<T> {
    /** The entry's number, or -1 when it is not in the map. */
    int getId(T value);
}
