// Stand-in for DataFixerUpper: builds the values of one tree format (JSON, NBT) and converts a tree to another format.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Only the builders the stand-in codecs need. Maps are keyed by plain strings (both formats
 * only have string keys), and {@link #convertTo} walks a whole tree into another format.
 */
public interface DynamicOps<T> {
    T empty();

    T createByte(byte value);

    T createShort(short value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<String, T> entries);

    /** Rebuilds {@code input} in the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
