/*
 * Turns a stored kit into a shareable text ID and back. encode loads the kit's slots, icon and
 * optional ender contents through KitManager, writes them as one NBT compound, deflates it and
 * Base64-encodes it behind the VBK3: prefix. decode picks a reader by prefix, ignoring case: VBK3
 * payloads are read as NBT or handed to KitCompactCodec, VBK2 is a length-prefixed binary layout,
 * and VBK1 is deflated JSON. Each reader turns unexpected failures into IllegalArgumentException
 * with a readable message.
 */
package tellarix.kit;

import com.mojang.serialization.JsonOps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Shareable kit IDs: {@code VBK1:} (legacy JSON), {@code VBK2:} (binary v2), {@code VBK3:} (NBT or compact).
 */
public final class KitShareCodec {
    public static final String PREFIX_V3 = "VBK3:";
    public static final String PREFIX_V2 = "VBK2:";
    public static final String PREFIX_V1 = "VBK1:";
    /**
     * Kit slot count; the readers here build arrays of exactly this length and drop any slot index
     * at or beyond it.
     */
    private static final int KIT_SIZE = 41;
    /**
     * Stored as "format" in the NBT, but decodeNbt never reads it; it chooses a layout by whether
     * "items" or "slots" exists.
     */
    private static final int FORMAT_LIST = 4;
    /**
     * The only version byte parseBinaryPayloadV2 accepts.
     */
    private static final int BINARY_VERSION_V2 = 2;
    /**
     * 16 MiB cap, used both as the NBT read budget in decodeNbt and as the ceiling on inflated
     * bytes in decompress.
     */
    private static final long NBT_LIMIT = 16 * 1024 * 1024L;
    private static final int ENDER_SIZE = 27;

    private KitShareCodec() {
    }

    /**
     * ender stays null when the kit has none: the three-argument constructor and the V1 and V2
     * readers leave it null, while decodeNbt builds it only if the "ender" key exists.
     */
    public record SharedKit(String preferredName, ItemStack[] stacks, ItemStack icon, ItemStack[] ender) {
        public SharedKit(String preferredName, ItemStack[] stacks, ItemStack icon) {
            this(preferredName, stacks, icon, null);
        }
    }

    /**
     * Returns null both when the kit does not exist and when any encoding step throws, so a caller
     * cannot tell those two cases apart.
     */
    public static String encode(MinecraftServer server, String kitName) {
        ItemStack[] stacks = KitManager.load(server, kitName);
        if (stacks == null) {
            return null;
        }
        // A null icon or a null entry in stacks or ender would throw inside encodeNbt and, through
        // the catch below, make encode return null.
        ItemStack icon = KitManager.loadIcon(server, kitName);
        ItemStack[] ender = KitManager.loadEnder(server, kitName);
        try {
            byte[] raw = encodeNbt(server, kitName, stacks, icon, ender);
            return PREFIX_V3 + KitShareBase64.encode(compress(raw));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only non-empty slots are written, each as a {slot, item} entry, and the loops stop at
     * KIT_SIZE or ENDER_SIZE even if the arrays are longer. For example, a kit with stacks only in
     * slots 0 and 40 gives a two-entry "items" list.
     */
    private static byte[] encodeNbt(MinecraftServer server, String name, ItemStack[] stacks, ItemStack icon, ItemStack[] ender)
            throws IOException {
        // Registry-aware ops are needed so that item data referring to registry entries can be
        // encoded.
        RegistryOps<net.minecraft.nbt.Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        CompoundTag root = new CompoundTag();
        root.putString("name", name);
        root.putInt("format", FORMAT_LIST);
        ListTag items = new ListTag();
        for (int i = 0; i < stacks.length && i < KIT_SIZE; i++) {
            if (stacks[i].isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            // getOrThrow throws if the codec rejects a stack, which aborts the whole encode.
            entry.put("item", ItemStack.CODEC.encodeStart(ops, stacks[i]).getOrThrow());
            items.add(entry);
        }
        root.put("items", items);
        if (!icon.isEmpty()) {
            root.put("icon", ItemStack.CODEC.encodeStart(ops, icon).getOrThrow());
        }
        if (ender != null) {
            ListTag enderItems = new ListTag();
            for (int i = 0; i < ender.length && i < ENDER_SIZE; i++) {
                if (ender[i].isEmpty()) {
                    continue;
                }
                CompoundTag entry = new CompoundTag();
                entry.putInt("slot", i);
                entry.put("item", ItemStack.CODEC.encodeStart(ops, ender[i]).getOrThrow());
                enderItems.add(entry);
            }
            root.put("ender", enderItems);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        // The unnamed tag starts with the compound's type byte 0x0A, and decodeV3 relies on that
        // first byte to tell NBT payloads from compact ones.
        NbtIo.writeUnnamedTag(root, new DataOutputStream(out));
        return out.toByteArray();
    }

    /**
     * Blank input and unknown prefixes throw IllegalArgumentException. The input is stripped and
     * the prefix is matched ignoring case, so "  vbk3:abc" reaches decodeV3 with payload "abc".
     */
    public static SharedKit decode(MinecraftServer server, String rawId) {
        if (rawId == null || rawId.isBlank()) {
            throw new IllegalArgumentException("Kit ID is empty.");
        }
        String trimmed = rawId.strip();
        if (trimmed.regionMatches(true, 0, PREFIX_V3, 0, PREFIX_V3.length())) {
            return decodeV3(server, trimmed.substring(PREFIX_V3.length()));
        }
        if (trimmed.regionMatches(true, 0, PREFIX_V2, 0, PREFIX_V2.length())) {
            return decodeV2(server, trimmed.substring(PREFIX_V2.length()));
        }
        if (trimmed.regionMatches(true, 0, PREFIX_V1, 0, PREFIX_V1.length())) {
            return decodeLegacyV1(server, trimmed.substring(PREFIX_V1.length()));
        }
        throw new IllegalArgumentException("Not a TellaRix kit ID (expected " + PREFIX_V3 + ", " + PREFIX_V2 + ", or " + PREFIX_V1 + ").");
    }

    /**
     * An IllegalArgumentException from decoding or inflating, such as the size cap, keeps its own
     * message; any other failure is replaced by a generic one.
     */
    private static SharedKit decodeV3(MinecraftServer server, String payload) {
        byte[] raw;
        try {
            raw = decompress(KitShareBase64.decode(payload));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read kit ID — it may be incomplete or corrupted.");
        }
        // Only a leading compound type byte selects NBT; any other first byte, or an empty
        // payload, goes to KitCompactCodec.
        if (raw.length > 0 && (raw[0] & 0xFF) == 0x0A) {
            try {
                return decodeNbt(server, raw);
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not read kit ID — it may be corrupted.");
            }
        }
        try {
            return KitCompactCodec.decode(server, raw);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read kit ID — it may be incomplete or corrupted.");
        }
    }

    private static SharedKit decodeNbt(MinecraftServer server, byte[] raw) throws IOException {
        RegistryOps<net.minecraft.nbt.Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // The accounter bounds how much the parser may allocate while reading untrusted bytes.
        net.minecraft.nbt.Tag tag = NbtIo.readUnnamedTag(new DataInputStream(new ByteArrayInputStream(raw)), NbtAccounter.create(NBT_LIMIT));
        if (!(tag instanceof CompoundTag root)) {
            throw new IllegalArgumentException("Kit ID data is not a valid kit.");
        }
        // A missing name falls back to "imported_kit".
        String name = root.getStringOr("name", "imported_kit");
        ItemStack[] ender = null;
        if (root.contains("ender")) {
            ender = new ItemStack[ENDER_SIZE];
            for (int i = 0; i < ENDER_SIZE; i++) {
                ender[i] = ItemStack.EMPTY;
            }
            for (net.minecraft.nbt.Tag element : root.getList("ender").orElse(new ListTag())) {
                if (!(element instanceof CompoundTag entry)) {
                    continue;
                }
                // Entries without a slot read as -1 and are skipped, like out-of-range slots and
                // entries with no item. If a slot repeats, the later entry wins.
                int slot = entry.getIntOr("slot", -1);
                if (slot < 0 || slot >= ENDER_SIZE) {
                    continue;
                }
                net.minecraft.nbt.Tag itemTag = entry.get("item");
                if (itemTag == null) {
                    continue;
                }
                // A stack the codec rejects becomes empty instead of failing the whole kit.
                ender[slot] = ItemStack.CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            }
        }
        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        for (int i = 0; i < KIT_SIZE; i++) {
            stacks[i] = ItemStack.EMPTY;
        }
        // "items" is preferred; a "slots" compound keyed by decimal slot numbers is the
        // alternative, and having neither is an error.
        if (root.contains("items")) {
            ListTag list = root.getList("items").orElse(new ListTag());
            for (net.minecraft.nbt.Tag element : list) {
                if (!(element instanceof CompoundTag entry)) {
                    continue;
                }
                int slot = entry.getIntOr("slot", -1);
                if (slot < 0 || slot >= KIT_SIZE) {
                    continue;
                }
                net.minecraft.nbt.Tag itemTag = entry.get("item");
                if (itemTag == null) {
                    continue;
                }
                stacks[slot] = ItemStack.CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            }
        } else if (root.contains("slots")) {
            // A key such as "7" fills slot 7; keys that are not numbers are skipped.
            CompoundTag slots = root.getCompoundOrEmpty("slots");
            for (String key : slots.keySet()) {
                int slot;
                try {
                    slot = Integer.parseInt(key);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (slot < 0 || slot >= KIT_SIZE) {
                    continue;
                }
                net.minecraft.nbt.Tag itemTag = slots.get(key);
                if (itemTag == null) {
                    continue;
                }
                stacks[slot] = ItemStack.CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            }
        } else {
            throw new IllegalArgumentException("Kit ID is missing inventory data.");
        }
        ItemStack icon = ItemStack.EMPTY;
        if (root.contains("icon")) {
            net.minecraft.nbt.Tag iconTag = root.get("icon");
            if (iconTag != null) {
                icon = ItemStack.CODEC.parse(ops, iconTag).result().orElse(ItemStack.EMPTY);
            }
        }
        return new SharedKit(name, stacks, icon, ender);
    }

    private static SharedKit decodeV2(MinecraftServer server, String payload) {
        try {
            return parseBinaryPayloadV2(server, decompress(KitShareBase64.decode(payload)));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read kit ID — it may be incomplete or corrupted.");
        }
    }

    private static SharedKit decodeLegacyV1(MinecraftServer server, String payload) {
        // All whitespace is removed so that an ID wrapped across lines still decodes, and the
        // legacy Base64 variant is used.
        String clean = payload.replaceAll("\\s+", "");
        try {
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(
                    new String(decompress(KitShareBase64.decodeLegacy(clean)), StandardCharsets.UTF_8)
            ).getAsJsonObject();
            if (!root.has("slots") || !root.get("slots").isJsonObject()) {
                throw new IllegalArgumentException("Kit ID is missing inventory data.");
            }
            // getAsString throws if name is not a primitive, which the catch below reports as an
            // unreadable legacy ID.
            String name = root.has("name") ? root.get("name").getAsString() : "imported_kit";
            com.google.gson.JsonElement iconEl = root.has("icon") ? root.get("icon") : null;
            ItemStack[] stacks = jsonSlotsToStacks(server, root.getAsJsonObject("slots"));
            ItemStack icon = jsonToStack(server, iconEl);
            return new SharedKit(name, stacks, icon);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read legacy kit ID.");
        }
    }

    /**
     * Layout: version byte, name, entry count byte, then per entry a slot byte, an int length and
     * that many NBT bytes, then a boolean flag followed by an optional length-prefixed icon.
     * Running out of bytes on a fixed-size read throws EOFException, which decodeV2 reports as
     * corrupted.
     */
    private static SharedKit parseBinaryPayloadV2(MinecraftServer server, byte[] raw) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        int version = in.readUnsignedByte();
        if (version != BINARY_VERSION_V2) {
            throw new IllegalArgumentException("Unsupported kit binary version: " + version);
        }
        // Reads a two-byte unsigned length followed by that many UTF-8 bytes.
        String name = readUtf(in);
        int count = in.readUnsignedByte();
        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        for (int i = 0; i < KIT_SIZE; i++) {
            stacks[i] = ItemStack.EMPTY;
        }
        for (int i = 0; i < count; i++) {
            int slot = in.readUnsignedByte();
            int len = in.readInt();
            byte[] nbt = in.readNBytes(len);
            // Slot bytes from 41 to 255 still have their data consumed, so the stream stays
            // aligned for the next entry, but the stack is dropped.
            if (slot < KIT_SIZE) {
                stacks[slot] = nbtToStack(server, nbt);
            }
        }
        ItemStack icon = ItemStack.EMPTY;
        if (in.readBoolean()) {
            int len = in.readInt();
            icon = nbtToStack(server, in.readNBytes(len));
        }
        // The V2 layout has no ender section, so ender is left null.
        return new SharedKit(name, stacks, icon);
    }

    /**
     * Each item gets its own 2 MiB read budget; an empty byte array means an empty stack without
     * parsing.
     */
    private static ItemStack nbtToStack(MinecraftServer server, byte[] data) throws IOException {
        if (data.length == 0) {
            return ItemStack.EMPTY;
        }
        net.minecraft.nbt.Tag tag = NbtIo.readUnnamedTag(new DataInputStream(new ByteArrayInputStream(data)), NbtAccounter.create(2 * 1024 * 1024L));
        RegistryOps<net.minecraft.nbt.Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    /**
     * The JSON slot keys follow the same rules as the NBT "slots" layout: non-numeric or
     * out-of-range keys are skipped, and stacks the codec rejects become empty.
     */
    private static ItemStack[] jsonSlotsToStacks(MinecraftServer server, com.google.gson.JsonObject slots) {
        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        for (int i = 0; i < KIT_SIZE; i++) {
            stacks[i] = ItemStack.EMPTY;
        }
        RegistryOps<com.google.gson.JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        for (Map.Entry<String, com.google.gson.JsonElement> entry : slots.entrySet()) {
            int slot;
            try {
                slot = Integer.parseInt(entry.getKey());
            } catch (NumberFormatException e) {
                continue;
            }
            if (slot < 0 || slot >= KIT_SIZE) {
                continue;
            }
            stacks[slot] = ItemStack.CODEC.parse(ops, entry.getValue()).result().orElse(ItemStack.EMPTY);
        }
        return stacks;
    }

    /**
     * A missing icon element gives an empty stack; the JSON codec runs with registry-aware ops
     * like the NBT readers.
     */
    private static ItemStack jsonToStack(MinecraftServer server, com.google.gson.JsonElement el) {
        if (el == null) {
            return ItemStack.EMPTY;
        }
        RegistryOps<com.google.gson.JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        return ItemStack.CODEC.parse(ops, el).result().orElse(ItemStack.EMPTY);
    }

    /**
     * Maximum compression keeps share IDs short at the cost of speed.
     */
    private static byte[] compress(byte[] input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream def = new DeflaterOutputStream(out, deflater)) {
            def.write(input);
        } finally {
            // A Deflater passed into DeflaterOutputStream is not released when the stream closes,
            // so it is ended here explicitly.
            deflater.end();
        }
        // The bytes are taken only after the try block closes the stream, because closing writes
        // the final deflate block.
        return out.toByteArray();
    }

    /**
     * Inflates in 8 KiB chunks and throws once the total would pass 16 MiB. For example, with 16
     * MiB already written, any further non-empty chunk fails, so a short ID cannot expand without
     * bound.
     */
    private static byte[] decompress(byte[] input) throws IOException {
        try (java.util.zip.InflaterInputStream inf = new java.util.zip.InflaterInputStream(new ByteArrayInputStream(input))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(512, input.length * 2));
            byte[] buf = new byte[8192];
            int n;
            while ((n = inf.read(buf)) != -1) {
                if ((long) out.size() + n > NBT_LIMIT) {
                    throw new IllegalArgumentException("Kit ID data is too large.");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String readUtf(DataInputStream in) throws IOException {
        int len = in.readUnsignedShort();
        // A zero length returns right away without reading any more bytes.
        if (len == 0) {
            return "";
        }
        return new String(in.readNBytes(len), StandardCharsets.UTF_8);
    }
}
