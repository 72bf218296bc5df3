// Stand-in for Minecraft: reads and writes NBT in the standard big-endian binary layout.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    /** Type id, an empty name, then the payload (nothing after an end tag). */
    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() == 0) return;
        out.writeUTF("");
        tag.write(out);
    }

    public static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id == 0) return EndTag.INSTANCE;
        in.readUTF();
        return readPayload(id, in, accounter);
    }

    private static Tag readPayload(byte id, DataInput in, NbtAccounter acc) throws IOException {
        switch (id) {
            case 0: return EndTag.INSTANCE;
            case 1: acc.accountBytes(9); return new ByteTag(in.readByte());
            case 2: acc.accountBytes(10); return new ShortTag(in.readShort());
            case 3: acc.accountBytes(12); return new IntTag(in.readInt());
            case 4: acc.accountBytes(16); return new LongTag(in.readLong());
            case 5: acc.accountBytes(12); return new FloatTag(in.readFloat());
            case 6: acc.accountBytes(16); return new DoubleTag(in.readDouble());
            case 7: {
                int n = length(in, acc, 24, 1);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case 8: {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return new StringTag(s);
            }
            case 9: {
                acc.pushDepth();
                byte type = in.readByte();
                int n = length(in, acc, 37, 4);
                if (type == 0 && n > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    Tag element = readPayload(type, in, acc);
                    // A wrapped element of a mixed list: {"": element}.
                    if (element instanceof CompoundTag c && c.keySet().size() == 1 && c.contains("")) element = c.get("");
                    list.add(element);
                }
                acc.popDepth();
                return list;
            }
            case 10: {
                acc.pushDepth();
                acc.accountBytes(48);
                CompoundTag tag = new CompoundTag();
                byte type;
                while ((type = in.readByte()) != 0) {
                    String key = in.readUTF();
                    acc.accountBytes(36 + 2L * key.length());
                    tag.put(key, readPayload(type, in, acc));
                }
                acc.popDepth();
                return tag;
            }
            case 11: {
                int n = length(in, acc, 24, 4);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case 12: {
                int n = length(in, acc, 24, 8);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }

    /** Reads a 4-byte length and charges the accounter for that many elements before allocating. */
    private static int length(DataInput in, NbtAccounter acc, long base, long elementSize) throws IOException {
        acc.accountBytes(base);
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length: " + n);
        acc.accountBytes(elementSize * n);
        return n;
    }
}
