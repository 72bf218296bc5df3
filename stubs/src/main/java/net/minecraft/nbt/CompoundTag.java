// Stand-in for Minecraft: an NBT compound, named tags in insertion order.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        // A LinkedHashMap keeps insertion order for write, copy and toString, whereas the game's
        // CompoundTag uses a HashMap whose order is not fixed.
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override public byte getId() { return 10; }

    /** Each entry as type id, name, payload; then an end byte. */
    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copied = new LinkedHashMap<>();
        tags.forEach((k, v) -> copied.put(k, v.copy()));
        return new CompoundTag(copied);
    }

    public Set<String> keySet() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag value) { return tags.put(key, value); }

    public void putString(String key, String value) { tags.put(key, new StringTag(value)); }
    public void putInt(String key, int value) { tags.put(key, new IntTag(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, new ByteTag((byte) (value ? 1 : 0))); }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }

    /** Any number kind is read; a missing key or another kind gives the fallback. */
    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().intValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().intValue() != 0 : fallback;
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys are appended without quotes here, whereas the game's text form quotes any key
            // with characters outside letters, digits and ._+-.
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
