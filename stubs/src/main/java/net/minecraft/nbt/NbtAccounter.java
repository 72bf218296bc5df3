// Stand-in for Minecraft: caps how many bytes and how deep one NBT read may go.
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private final long quota;
    private long usage;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    /** An accounter allowing {@code quota} bytes in total; usage accumulates over every read. */
    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
                    + usage + " bytes where max allowed: " + quota);
        }
    }

    void pushDepth() {
        if (++depth > MAX_DEPTH) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
    }

    /**
     * No underflow check; Minecraft throws when popping at depth zero.
     */
    void popDepth() {
        depth--;
    }
}
