// Stand-in for Minecraft: an NBT list; all elements share one type id in the binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    @Override public byte getId() { return 9; }

    /** Element type id (end for an empty list), 4-byte count, then the payloads. */
    @Override
    public void write(DataOutput out) throws IOException {
        byte type = list.isEmpty() ? 0 : list.get(0).getId();
        for (Tag t : list) {
            if (t.getId() != type) throw new IOException("NBT list mixes tag types " + type + " and " + t.getId());
        }
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(t.copy());
        return copy;
    }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }
    @Override public int size() { return list.size(); }
}
