package tellarix.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/** Encodes and decodes kits as IDs. Current format is VBK3; older VBK2
 *  (one NBT blob per slot) and legacy VBK1 (JSON) are still accepted on import. */
public final class KitShareCodec {

    /** Current: deflated body (NBT or compact) after the prefix. */
    public static final String PREFIX_V3 = "VBK3:";
    /** Prior NBT format (one ItemStack encoding per slot). Legacy codes still import. */
    public static final String PREFIX_V2 = "VBK2:";
    /** Legacy deflated JSON format. Legacy codes still import. */
    public static final String PREFIX_V1 = "VBK1:";

    /** Number of main kit slots. */
    private static final int KIT_SIZE = 41;
    /** Format version written into the NBT payload. */
    private static final int FORMAT_LIST = 4;
    /**
     * Only accepted version byte for VBK2 payloads.
     */
    private static final int BINARY_VERSION_V2 = 2;
    /** Max uncompressed NBT size accepted from a kit id. */
    private static final long NBT_LIMIT = 16L * 1024 * 1024;
    /**
     * Ender chest slot count; entries at or beyond this index are dropped on both encode and
     * decode.
     */
    private static final int ENDER_SIZE = 27;

    private KitShareCodec() {}

    /** Export a kit as a VB kit ID. */
    public static String encode(MinecraftServer server, String kitName) {
        ItemStack[] stacks = KitManager.load(server, kitName);
        // Returns null when the kit does not exist or any encoding step fails; callers must handle
        // null rather than an exception.
        if (stacks == null) return null;
        ItemStack icon = KitManager.loadIcon(server, kitName);
        ItemStack[] ender = KitManager.loadEnder(server, kitName);
        try {
            byte[] raw = encodeNbt(server, kitName, stacks, icon, ender);
            // Compressed bytes use the current base64 variant, while VBK1 goes through
            // decodeLegacy, so the two decoders must stay distinct.
            return PREFIX_V3 + KitShareBase64.encode(compress(raw));
        } catch (Exception e) { return null; }
    }

    /** Build the uncompressed NBT payload as a single top-level compound tag. */
    private static byte[] encodeNbt(MinecraftServer server, String name, ItemStack[] stacks, ItemStack icon, ItemStack[] ender) throws IOException {
        RegistryOps<Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        CompoundTag root = new CompoundTag();
        root.putString("name", name);
        root.putInt("format", FORMAT_LIST);

        ListTag items = new ListTag();
        // Only non-empty slots are written, each with its explicit slot index, so gaps survive the
        // round trip; slots at index 41 or above are dropped.
        for (int i = 0; i < stacks.length && i < KIT_SIZE; i++) {
            if (stacks[i].isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.put("item", ItemStack.CODEC.encodeStart(ops, stacks[i]).getOrThrow());
            items.add(entry);
        }
        root.put("items", items);

        if (!icon.isEmpty()) {
            root.put("icon", ItemStack.CODEC.encodeStart(ops, icon).getOrThrow());
        }
        // A null ender array omits the "ender" key entirely, while a present but all-empty one
        // writes an empty list; decodeNbt maps the first to null and the second to 27 empty
        // stacks.
        if (ender != null) {
            ListTag enderItems = new ListTag();
            for (int i = 0; i < ender.length && i < ENDER_SIZE; i++) {
                if (ender[i].isEmpty()) continue;
                CompoundTag entry = new CompoundTag();
                entry.putInt("slot", i);
                entry.put("item", ItemStack.CODEC.encodeStart(ops, ender[i]).getOrThrow());
                enderItems.add(entry);
            }
            root.put("ender", enderItems);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        NbtIo.writeUnnamedTag(root, new DataOutputStream(out));
        return out.toByteArray();
    }

    /** Parse a VB kit ID (VBK3 compact/NBT, legacy VBK2 NBT, or VBK1 JSON). */
    public static SharedKit decode(MinecraftServer server, String rawId) {
        if (rawId == null || rawId.isBlank()) {
            throw new IllegalArgumentException("Kit ID is empty.");
        }
        String trimmed = rawId.strip();
        // Prefix matching ignores case, so "vbk3:" is accepted; newest formats are checked first.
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

    /** VBK3 body: NBT if it starts with a compound tag id (0x0A), otherwise the compact codec's format. */
    private static SharedKit decodeV3(MinecraftServer server, String payload) {
        byte[] raw;
        // IllegalArgumentException from base64 or the size check is rethrown unchanged so its
        // specific message reaches the user; every other failure becomes a generic corruption
        // message.
        try {
            raw = decompress(KitShareBase64.decode(payload));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read kit ID — it may be incomplete or corrupted.");
        }
        // Decoding dispatch relies on the first byte: an NBT compound written by writeUnnamedTag
        // begins with tag id 0x0A, so the compact codec's format must never start with that byte
        // or it will be misread as NBT.
        if (raw.length > 0 && (raw[0] & 0xFF) == 0x0A) {
            try { return decodeNbt(server, raw); }
            catch (IllegalArgumentException e) { throw e; }
            catch (Exception e) { throw new IllegalArgumentException("Could not read kit ID — it may be corrupted."); }
        }
        try {
            return KitCompactCodec.decode(server, raw);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read kit ID — it may be incomplete or corrupted.");
        }
    }

    /** Deserialize uncompressed NBT payload back into a SharedKit. */
    private static SharedKit decodeNbt(MinecraftServer server, byte[] raw) throws IOException {
        RegistryOps<Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // The accounter caps the parsed NBT at NBT_LIMIT, matching the decompression cap, so
        // nested tags cannot expand beyond what was accepted.
        Tag tag = NbtIo.readUnnamedTag(new DataInputStream(new ByteArrayInputStream(raw)), NbtAccounter.create(NBT_LIMIT));
        if (!(tag instanceof CompoundTag root)) {
            throw new IllegalArgumentException("Kit ID data is not a valid kit.");
        }
        // A missing name falls back to "imported_kit".
        String name = root.getStringOr("name", "imported_kit");
        ItemStack[] ender = null;
        // Ender data stays null when absent so callers can tell "no ender chest saved" from "empty
        // ender chest".
        if (root.contains("ender")) {
            ender = new ItemStack[ENDER_SIZE];
            for (int i = 0; i < ENDER_SIZE; i++) ender[i] = ItemStack.EMPTY;
            for (Tag element : root.getList("ender").orElse(new ListTag())) {
                if (!(element instanceof CompoundTag entry)) continue;
                int slot = entry.getIntOr("slot", -1);
                // Out-of-range or missing slot indices are skipped rather than failing the whole
                // import; a later entry for the same slot overwrites an earlier one.
                if (slot < 0 || slot >= ENDER_SIZE) continue;
                Tag itemTag = entry.get("item");
                if (itemTag == null) continue;
                // An item that fails to parse, for example an unknown registry id, becomes an
                // empty stack instead of aborting the import.
                ender[slot] = ItemStack.CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            }
        }
        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        for (int i = 0; i < KIT_SIZE; i++) stacks[i] = ItemStack.EMPTY;

        // "items" takes precedence over the older "slots" layout; a payload with neither is
        // rejected.
        if (root.contains("items")) {
            ListTag list = root.getList("items").orElse(new ListTag());
            for (Tag item : list) {
                if (!(item instanceof CompoundTag entry)) continue;
                int slot = entry.getIntOr("slot", -1);
                if (slot < 0 || slot >= KIT_SIZE) continue;
                Tag itemTag = entry.get("item");
                if (itemTag == null) continue;
                stacks[slot] = ItemStack.CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            }
        } else if (root.contains("slots")) {
            // Older NBT layout: {"slots": {"0": item, ...}}.
            CompoundTag slots = root.getCompoundOrEmpty("slots");
            for (String key : slots.keySet()) {
                int slot;
                try { slot = Integer.parseInt(key); } catch (NumberFormatException e) { continue; }
                if (slot < 0 || slot >= KIT_SIZE) continue;
                Tag itemTag = slots.get(key);
                if (itemTag == null) continue;
                stacks[slot] = ItemStack.CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            }
        } else {
            throw new IllegalArgumentException("Kit ID is missing inventory data.");
        }

        ItemStack icon = ItemStack.EMPTY;
        if (root.contains("icon")) {
            Tag iconTag = root.get("icon");
            if (iconTag != null) {
                icon = ItemStack.CODEC.parse(ops, iconTag).result().orElse(ItemStack.EMPTY);
            }
        }
        return new SharedKit(name, stacks, icon, ender);
    }

    /** Parse a VBK2 kit ID (per-slot NBT blobs) for legacy imports. */
    private static SharedKit decodeV2(MinecraftServer server, String payload) {
        try {
            return parseBinaryPayloadV2(server, decompress(KitShareBase64.decode(payload)));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read kit ID — it may be incomplete or corrupted.");
        }
    }

    /** Parse a legacy VBK1 JSON kit ID. */
    private static SharedKit decodeLegacyV1(MinecraftServer server, String payload) {
        // VBK1 codes may have been wrapped or pasted with line breaks, so all whitespace is
        // removed before base64 decoding.
        String clean = payload.replaceAll("\\s+", "");
        try {
            JsonObject root = JsonParser.parseString(new String(decompress(KitShareBase64.decodeLegacy(clean)), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("slots") || !root.get("slots").isJsonObject()) {
                throw new IllegalArgumentException("Kit ID is missing inventory data.");
            }
            String name = root.has("name") ? root.get("name").getAsString() : "imported_kit";
            JsonElement iconEl = root.has("icon") ? root.get("icon") : null;
            ItemStack[] stacks = jsonSlotsToStacks(server, root.getAsJsonObject("slots"));
            ItemStack icon = jsonToStack(server, iconEl);
            return new SharedKit(name, stacks, icon);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read legacy kit ID.");
        }
    }

    /** Binary v2: version, name, then per-slot NBT blobs and optional icon blob. */
    private static SharedKit parseBinaryPayloadV2(MinecraftServer server, byte[] raw) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        // The v2 layout is: version byte, length-prefixed UTF-8 name, slot count byte, then for
        // each entry a slot byte, a 4-byte length and that many NBT bytes, then a boolean and
        // optional icon blob.
        int version = in.readUnsignedByte();
        if (version != BINARY_VERSION_V2) {
            throw new IllegalArgumentException("Unsupported kit binary version: " + version);
        }
        String name = readUtf(in);
        int count = in.readUnsignedByte();
        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        for (int i = 0; i < KIT_SIZE; i++) stacks[i] = ItemStack.EMPTY;

        for (int i = 0; i < count; i++) {
            int slot = in.readUnsignedByte();
            int len = in.readInt();
            // The blob is consumed even when the slot is out of range so the stream stays aligned
            // for the next entry. readNBytes returns fewer bytes at end of stream, and the short
            // blob then fails in NBT parsing.
            byte[] nbt = in.readNBytes(len);
            // Slot comes from an unsigned byte, so it is never negative; only the upper bound
            // needs checking.
            if (slot < KIT_SIZE) {
                stacks[slot] = nbtToStack(server, nbt);
            }
        }

        ItemStack icon = ItemStack.EMPTY;
        if (in.readBoolean()) {
            int len = in.readInt();
            icon = nbtToStack(server, in.readNBytes(len));
        }
        return new SharedKit(name, stacks, icon);
    }

    /** Converts saved NBT for a slot back to a live stack. */
    private static ItemStack nbtToStack(MinecraftServer server, byte[] data) throws IOException {
        // A zero-length blob marks an empty slot.
        if (data.length == 0) return ItemStack.EMPTY;
        // Each v2 slot blob is limited to 2 MiB of parsed NBT.
        Tag tag = NbtIo.readUnnamedTag(new DataInputStream(new ByteArrayInputStream(data)), NbtAccounter.create(0x200000));
        RegistryOps<Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    /** Parses {slot: json} map back to an array of stacks. */
    private static ItemStack[] jsonSlotsToStacks(MinecraftServer server, JsonObject slots) {
        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        for (int i = 0; i < KIT_SIZE; i++) stacks[i] = ItemStack.EMPTY;
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        for (Map.Entry<String, JsonElement> entry : slots.entrySet()) {
            int slot;
            try { slot = Integer.parseInt(entry.getKey()); } catch (NumberFormatException e) { continue; }
            if (slot < 0 || slot >= KIT_SIZE) continue;
            stacks[slot] = ItemStack.CODEC.parse(ops, entry.getValue()).result().orElse(ItemStack.EMPTY);
        }
        return stacks;
    }

    /** Parses a v1 JSON item element into a live stack. */
    private static ItemStack jsonToStack(MinecraftServer server, JsonElement el) {
        if (el == null) return ItemStack.EMPTY;
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        return ItemStack.CODEC.parse(ops, el).result().orElse(ItemStack.EMPTY);
    }

    private static byte[] compress(byte[] input) throws IOException {
        // The initial buffer size is only a hint; the stream grows as needed, and an empty input
        // gives capacity 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream def = new DeflaterOutputStream(out, deflater)) {
            def.write(input);
        } finally {
            // The deflater is supplied explicitly, so the stream will not release it; end() frees
            // its native memory even if writing fails.
            deflater.end();
        }
        return out.toByteArray();
    }

    private static byte[] decompress(byte[] input) throws IOException {
        InflaterInputStream inf = new InflaterInputStream(new ByteArrayInputStream(input));
        // Read one byte past the 16 MiB cap so an oversized stream is detected instead of silently
        // truncated; exactly NBT_LIMIT bytes still passes. This bounds inflation of a tiny code
        // into a huge buffer.
        byte[] out = inf.readNBytes((int) NBT_LIMIT + 1);
        if (out.length > NBT_LIMIT) {
            throw new IllegalArgumentException("Kit ID data is too large.");
        }
        return out;
    }

    private static String readUtf(DataInputStream in) throws IOException {
        int len = in.readUnsignedShort();
        // Length is an unsigned 16-bit prefix, so names up to 65535 bytes; invalid UTF-8 is
        // replaced rather than rejected.
        if (len == 0) return "";
        return new String(in.readNBytes(len), StandardCharsets.UTF_8);
    }
}
