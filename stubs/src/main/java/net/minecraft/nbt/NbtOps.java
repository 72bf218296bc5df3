// Stand-in for Minecraft: DynamicOps over NBT tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createByte(byte value) { return new ByteTag(value); }
    @Override public Tag createShort(short value) { return new ShortTag(value); }
    @Override public Tag createInt(int value) { return new IntTag(value); }
    @Override public Tag createLong(long value) { return new LongTag(value); }
    @Override public Tag createFloat(float value) { return new FloatTag(value); }
    @Override public Tag createDouble(double value) { return new DoubleTag(value); }
    @Override public Tag createString(String value) { return new StringTag(value); }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    /** Arrays become lists of their numbers. */
    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input.copy();
        if (input instanceof CompoundTag c) {
            Map<String, U> entries = new LinkedHashMap<>();
            for (String key : c.keySet()) entries.put(key, convertTo(outOps, c.get(key)));
            return outOps.createMap(entries);
        }
        if (input instanceof ListTag l) return outOps.createList(l.stream().map(t -> convertTo(outOps, t)));
        if (input instanceof StringTag s) return outOps.createString(s.value());
        if (input instanceof ByteTag b) return outOps.createByte(b.value());
        if (input instanceof ShortTag s) return outOps.createShort(s.value());
        if (input instanceof IntTag i) return outOps.createInt(i.value());
        if (input instanceof LongTag l) return outOps.createLong(l.value());
        if (input instanceof FloatTag f) return outOps.createFloat(f.value());
        if (input instanceof DoubleTag d) return outOps.createDouble(d.value());
        // For any ops other than this one, each array becomes a list of single numbers. Minecraft
        // instead hands arrays on through createByteList, createIntList and createLongList, so a
        // target format can keep them as arrays.
        if (input instanceof ByteArrayTag a) {
            byte[] data = a.getAsByteArray();
            return outOps.createList(IntStream.range(0, data.length).mapToObj(i -> outOps.createByte(data[i])));
        }
        if (input instanceof IntArrayTag a) return outOps.createList(IntStream.of(a.getAsIntArray()).mapToObj(outOps::createInt));
        if (input instanceof LongArrayTag a) return outOps.createList(LongStream.of(a.getAsLongArray()).mapToObj(outOps::createLong));
        return outOps.empty();
    }

    @Override
    public String toString() { return "NBT"; }
}
