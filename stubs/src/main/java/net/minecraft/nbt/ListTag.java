// Stand-in for Minecraft: an NBT list; in the binary form all elements share one type id.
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

    /**
     * Element type id (end for an empty list), 4-byte count, then the payloads. A list mixing
     * types is written as compounds, each other element wrapped as {@code {"": element}}.
     */
    @Override
    public void write(DataOutput out) throws IOException {
        byte type = list.isEmpty() ? 0 : list.get(0).getId();
        boolean mixed = list.stream().anyMatch(t -> t.getId() != list.get(0).getId());
        out.writeByte(mixed ? 10 : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            if (mixed && !(t instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", t);
                t = wrapper;
            }
            t.write(out);
        }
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
