/*
 * Turns a kit (a name, up to 41 inventory slots and an optional icon stack) into a compact byte
 * array and back, using the server's registries to map items, enchantments, trims, potions and
 * effects to numeric ids. encode writes a version byte, the name, a slot count, then each
 * non-empty stack through writeItem, and finally a presence flag plus the icon. decode reads the
 * same fields in the same order and builds a KitShareCodec.SharedKit. Each item is a slot byte, an
 * item reference, a varint count and a flag byte naming the compact sections that follow, or 255
 * for a length-prefixed NBT copy of the whole stack. Container contents recurse through the same
 * item writer and reader, with nesting capped on read.
 */
package tellarix.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;

/** Compact native binary kit share code (v3). */
final class KitCompactCodec {
    /**
     * Written as the first byte, and decode rejects any other value, so changing the byte layout
     * below needs a new number.
     */
    static final int VERSION = 3;
    /**
     * Number of kit slots carried: stacks at later inventory indices are never encoded, and
     * decoded entries at or above this index are dropped.
     */
    private static final int KIT_SIZE = 41;

    /** Deepest nesting of container contents accepted when reading. */
    private static final int MAX_CONTAINER_DEPTH = 16;

    /** Byte quota for each fallback NBT read; a fresh accounter is made per read since usage accumulates. */
    private static final long NBT_QUOTA = 2 * 1024 * 1024L;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    /**
     * Items in this table are written as a one-byte index instead of a varint registry id. Each
     * entry's position is part of the format, so inserting or reordering entries changes what
     * existing codes decode to, and the table must stay under 256 entries for the index to fit a
     * byte.
     */
    private static final Identifier[] ITEM_DICT = {
            id("diamond_sword"), id("netherite_sword"), id("mace"),
            id("diamond_axe"), id("netherite_axe"), id("diamond_pickaxe"), id("netherite_pickaxe"),
            id("diamond_shovel"), id("netherite_shovel"),
            id("diamond_helmet"), id("diamond_chestplate"), id("diamond_leggings"), id("diamond_boots"),
            id("netherite_helmet"), id("netherite_chestplate"), id("netherite_leggings"), id("netherite_boots"),
            id("bow"), id("crossbow"), id("trident"), id("shield"), id("totem_of_undying"),
            id("golden_apple"), id("enchanted_golden_apple"), id("ender_pearl"), id("wind_charge"),
            id("experience_bottle"), id("splash_potion"), id("lingering_potion"), id("potion"),
            id("cobweb"), id("obsidian"), id("end_crystal"),
            id("white_shulker_box"), id("orange_shulker_box"), id("magenta_shulker_box"), id("light_blue_shulker_box"),
            id("yellow_shulker_box"), id("lime_shulker_box"), id("pink_shulker_box"), id("gray_shulker_box"),
            id("light_gray_shulker_box"), id("cyan_shulker_box"), id("purple_shulker_box"), id("blue_shulker_box"),
            id("brown_shulker_box"), id("green_shulker_box"), id("red_shulker_box"), id("black_shulker_box"),
            id("elytra"), id("firework_rocket"), id("arrow"), id("spectral_arrow"), id("tnt"),
            id("respawn_anchor"), id("glowstone"), id("crying_obsidian"),
    };

    /**
     * Bits of the per-item flag byte. Each set bit means the matching section follows, in the
     * order the bits are tested in writeItem and readItem.
     */
    private static final int F_ENCH = 1;
    private static final int F_TRIM = 2;
    private static final int F_POTION = 4;
    private static final int F_CONTAINER = 8;
    private static final int F_DAMAGE = 16;
    private static final int F_NAME = 32;
    /**
     * Marks a stack stored as NBT instead; no mix of the six bits above can reach 255, since
     * together they sum to 63.
     */
    private static final int F_FALLBACK = 255;

    private KitCompactCodec() {
    }

    /**
     * Every inventory element and the icon must be non-null, since isEmpty is called on each. The
     * count needs a first pass because it precedes the items, and with at most 41 slots it always
     * fits the byte.
     */
    static byte[] encode(MinecraftServer server, String kitName, ItemStack[] inventory, ItemStack icon) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeByte(VERSION);
        writeUtf(out, kitName);

        int count = 0;
        for (int slot = 0; slot < KIT_SIZE && slot < inventory.length; slot++) {
            if (!inventory[slot].isEmpty()) count++;
        }
        out.writeByte(count);

        for (int slot = 0; slot < KIT_SIZE && slot < inventory.length; slot++) {
            if (inventory[slot].isEmpty()) continue;
            // The slot index travels with each item, so decode can put it back even though empty
            // slots are skipped.
            writeItem(out, server, (byte) slot, inventory[slot]);
        }
        if (!icon.isEmpty()) {
            out.writeBoolean(true);
            // The icon's slot byte is filler; decode reads it but only keeps the stack.
            writeItem(out, server, (byte) -1, icon);
        } else {
            out.writeBoolean(false);
        }
        out.flush();
        return raw.toByteArray();
    }

    /**
     * A truncated payload ends in an EOFException from the stream. Slots not named by any entry
     * stay ItemStack.EMPTY, entries whose slot is out of range are still read so the stream stays
     * aligned, and when two entries share a slot the later one wins.
     */
    static KitShareCodec.SharedKit decode(MinecraftServer server, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int version = in.readUnsignedByte();
        if (version != VERSION) {
            throw new IllegalArgumentException("Unsupported compact kit version: " + version);
        }
        String name = readUtf(in);
        int count = in.readUnsignedByte();
        ItemStack[] slots = new ItemStack[KIT_SIZE];
        for (int i = 0; i < KIT_SIZE; i++) slots[i] = ItemStack.EMPTY;

        for (int i = 0; i < count; i++) {
            ItemEntry entry = readItem(in, server);
            if (entry.slot >= 0 && entry.slot < KIT_SIZE) slots[entry.slot] = entry.stack;
        }

        ItemStack icon = ItemStack.EMPTY;
        if (in.readBoolean()) {
            icon = readItem(in, server).stack;
        }
        return new KitShareCodec.SharedKit(name, slots, icon);
    }

    private record ItemEntry(int slot, ItemStack stack) {}

    /**
     * The item reference is tag 0 plus a dictionary index, or tag 1 plus the registry's raw
     * numeric id. A stack with any component listed in needsFallback is written whole as NBT after
     * the count; otherwise the flag byte lists which of six compact sections follow, written in
     * the same order readItem applies them.
     */
    private static void writeItem(DataOutputStream out, MinecraftServer server, byte slot, ItemStack stack) throws IOException {
        out.writeByte(slot);
        Registry<Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        int dictIdx = dictIndex(items, stack.getItem());
        if (dictIdx >= 0) {
            out.writeByte(0);
            out.writeByte(dictIdx);
        } else {
            out.writeByte(1);
            writeVarint(out, items.asHolderIdMap().getId(items.wrapAsHolder(stack.getItem())));
        }
        writeVarint(out, stack.getCount());

        if (needsFallback(stack)) {
            out.writeByte(F_FALLBACK);
            writeFallbackNbt(out, server, stack);
            return;
        }

        int flags = 0;
        if (hasEnchants(stack)) flags |= F_ENCH;
        if (stack.get(DataComponents.TRIM) != null) flags |= F_TRIM;
        if (stack.get(DataComponents.POTION_CONTENTS) != null) flags |= F_POTION;
        if (stack.get(DataComponents.CONTAINER) != null) flags |= F_CONTAINER;
        // Damage is sent only when positive, so undamaged items cost no extra bytes.
        if (stack.getDamageValue() > 0) flags |= F_DAMAGE;
        if (stack.get(DataComponents.CUSTOM_NAME) != null) flags |= F_NAME;
        out.writeByte(flags);

        if ((flags & F_ENCH) != 0) writeEnchants(out, server, stack);
        if ((flags & F_TRIM) != 0) writeTrim(out, server, stack);
        if ((flags & F_POTION) != 0) writePotion(out, server, stack);
        if ((flags & F_CONTAINER) != 0) writeContainer(out, server, stack);
        if ((flags & F_DAMAGE) != 0) writeVarint(out, stack.getDamageValue());
        // Only the plain text of the name is kept, and decode rebuilds it as a literal component,
        // so any styling is lost.
        if ((flags & F_NAME) != 0) writeUtf(out, stack.get(DataComponents.CUSTOM_NAME).getString());
    }

    private static ItemEntry readItem(DataInputStream in, MinecraftServer server) throws IOException {
        return readItem(in, server, 0);
    }

    /**
     * depth counts container levels: top-level items are read at 0, each applyContainer call
     * passes depth + 1, and a read at depth 17 or more throws, so deeply nested input fails
     * instead of recursing without bound.
     */
    private static ItemEntry readItem(DataInputStream in, MinecraftServer server, int depth) throws IOException {
        if (depth > MAX_CONTAINER_DEPTH) {
            throw new IOException("Containers nested too deeply");
        }
        int slot = in.readUnsignedByte();
        int refType = in.readUnsignedByte();
        Registry<Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        Item item;
        if (refType == 0) {
            int idx = in.readUnsignedByte();
            if (idx >= ITEM_DICT.length) {
                throw new IOException("Bad item dict index");
            }
            // A dictionary entry missing from the registry decodes as air rather than failing, and
            // an unknown registry id below does the same.
            item = items.getValue(ITEM_DICT[idx]);
            if (item == null) item = Items.AIR;
        } else {
            int regId = readVarint(in);
            item = items.get(regId).map(Holder::value).orElse(Items.AIR);
        }
        int count = readVarint(in);
        ItemStack stack = new ItemStack(item, count);
        // The count comes from the payload, so it is clamped to the item's stack size; for example
        // a count of 99 on an ender pearl becomes 16.
        if (stack.getCount() > stack.getMaxStackSize()) {
            stack.setCount(stack.getMaxStackSize());
        }
        int flags = in.readUnsignedByte();
        if (flags == F_FALLBACK) {
            // A fallback stack replaces the item and count read above with whatever the NBT holds;
            // only the slot is kept.
            return new ItemEntry(slot, readFallbackNbt(in, server));
        }

        if ((flags & F_ENCH) != 0) stack = applyEnchants(in, server, stack);
        if ((flags & F_TRIM) != 0) stack = applyTrim(in, server, stack);
        if ((flags & F_POTION) != 0) stack = applyPotion(in, server, stack);
        if ((flags & F_CONTAINER) != 0) stack = applyContainer(in, server, stack, depth + 1);
        if ((flags & F_DAMAGE) != 0) stack.setDamageValue(readVarint(in));
        if ((flags & F_NAME) != 0) stack.set(DataComponents.CUSTOM_NAME, Component.literal(readUtf(in)));
        return new ItemEntry(slot, stack);
    }

    /**
     * Any of these components sends the whole stack through the NBT path, since the compact layout
     * only has sections for enchantments, trim, potion contents, container contents, damage and
     * custom name.
     */
    private static boolean needsFallback(ItemStack stack) {
        if (stack.get(DataComponents.BANNER_PATTERNS) != null) return true;
        if (stack.get(DataComponents.WRITTEN_BOOK_CONTENT) != null) return true;
        if (stack.get(DataComponents.FIREWORKS) != null) return true;
        if (stack.get(DataComponents.CHARGED_PROJECTILES) != null) return true;
        if (stack.get(DataComponents.BUNDLE_CONTENTS) != null) return true;
        if (stack.get(DataComponents.STORED_ENCHANTMENTS) != null) return true;
        if (stack.get(DataComponents.DYED_COLOR) != null) return true;
        if (stack.get(DataComponents.LORE) != null) return true;
        if (stack.get(DataComponents.CUSTOM_DATA) != null) return true;
        return false;
    }

    private static boolean hasEnchants(ItemStack stack) {
        ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    /**
     * Writes a count byte, then one varint enchantment id and one level byte per entry; levels
     * above 255 are clamped so they fit. hasEnchants has already confirmed the component is
     * present and non-empty.
     */
    private static void writeEnchants(DataOutputStream out, MinecraftServer server, ItemStack stack) throws IOException {
        Registry<Enchantment> reg = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ItemEnchantments ench = stack.get(DataComponents.ENCHANTMENTS);
        List<Holder<Enchantment>> keys = new ArrayList<>(ench.keySet());
        out.writeByte(keys.size());
        for (Holder<Enchantment> h : keys) {
            writeVarint(out, reg.asHolderIdMap().getId(h));
            out.writeByte(Math.min(255, ench.getLevel(h)));
        }
    }

    /**
     * Ids missing from the local registry are skipped without error, and the rest are set on top
     * of whatever enchantments the stack already carries.
     */
    private static ItemStack applyEnchants(DataInputStream in, MinecraftServer server, ItemStack stack) throws IOException {
        Registry<Enchantment> reg = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        int n = in.readUnsignedByte();
        ItemEnchantments.Mutable mut = new ItemEnchantments.Mutable(stack.getOrDefault(
                DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        for (int i = 0; i < n; i++) {
            int eid = readVarint(in);
            int lvl = in.readUnsignedByte();
            reg.get(eid).ifPresent(h -> mut.set(h, lvl));
        }
        stack.set(DataComponents.ENCHANTMENTS, mut.toImmutable());
        return stack;
    }

    /**
     * Pattern id comes first and material id second; applyTrim reads them in that order.
     */
    private static void writeTrim(DataOutputStream out, MinecraftServer server, ItemStack stack) throws IOException {
        ArmorTrim trim = stack.get(DataComponents.TRIM);
        Registry<TrimPattern> patterns = server.registryAccess().lookupOrThrow(Registries.TRIM_PATTERN);
        Registry<TrimMaterial> materials = server.registryAccess().lookupOrThrow(Registries.TRIM_MATERIAL);
        writeVarint(out, patterns.asHolderIdMap().getId(trim.pattern()));
        writeVarint(out, materials.asHolderIdMap().getId(trim.material()));
    }

    private static ItemStack applyTrim(DataInputStream in, MinecraftServer server, ItemStack stack) throws IOException {
        Registry<TrimPattern> patterns = server.registryAccess().lookupOrThrow(Registries.TRIM_PATTERN);
        Registry<TrimMaterial> materials = server.registryAccess().lookupOrThrow(Registries.TRIM_MATERIAL);
        int pid = readVarint(in);
        int mid = readVarint(in);
        Optional<Holder.Reference<TrimPattern>> p = patterns.get(pid);
        Optional<Holder.Reference<TrimMaterial>> m = materials.get(mid);
        // A trim needs both parts, so if either id is unknown the stack gets no trim from the
        // payload.
        if (p.isPresent() && m.isPresent()) {
            stack.set(DataComponents.TRIM, new ArmorTrim(m.get(), p.get()));
        }
        return stack;
    }

    /**
     * -1 stands for no base potion and for no custom color. writeVarint emits a negative value as
     * five bytes, and readVarint turns them back into -1.
     */
    private static void writePotion(DataOutputStream out, MinecraftServer server, ItemStack stack) throws IOException {
        PotionContents pc = stack.get(DataComponents.POTION_CONTENTS);
        Registry<Potion> potions = server.registryAccess().lookupOrThrow(Registries.POTION);
        int potionId = -1;
        Optional<Holder<Potion>> pot = pc.potion();
        if (pot.isPresent()) {
            potionId = potions.asHolderIdMap().getId(pot.get());
        }
        writeVarint(out, potionId);
        writeVarint(out, pc.customColor().orElse(-1));
        out.writeByte(Math.min(255, pc.customEffects().size()));
        Registry<MobEffect> effects = server.registryAccess().lookupOrThrow(Registries.MOB_EFFECT);
        // Each custom effect is written as effect id, amplifier, then duration.
        for (MobEffectInstance effect : pc.customEffects()) {
            writeVarint(out, effects.asHolderIdMap().getId(effect.getEffect()));
            writeVarint(out, effect.getAmplifier());
            writeVarint(out, effect.getDuration());
        }
    }

    private static ItemStack applyPotion(DataInputStream in, MinecraftServer server, ItemStack stack) throws IOException {
        Registry<Potion> potions = server.registryAccess().lookupOrThrow(Registries.POTION);
        Registry<MobEffect> effectReg = server.registryAccess().lookupOrThrow(Registries.MOB_EFFECT);
        int potionId = readVarint(in);
        int color = readVarint(in);
        int n = in.readUnsignedByte();
        List<MobEffectInstance> custom = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int eid = readVarint(in);
            int amp = readVarint(in);
            int dur = readVarint(in);
            // Effects with an unknown id are dropped. The MobEffectInstance constructor takes
            // duration before amplifier, the reverse of the wire order.
            effectReg.get(eid).ifPresent(h -> custom.add(new MobEffectInstance(h, dur, amp)));
        }
        // A negative id means no base potion, and an id the registry does not know also yields
        // none.
        Optional<Holder<Potion>> potHolder = potionId >= 0
                ? potions.get(potionId).map(h -> (Holder<Potion>) h)
                : Optional.empty();
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(
                potHolder,
                color >= 0 ? Optional.of(color) : Optional.empty(),
                custom,
                Optional.empty()
        ));
        return stack;
    }

    /**
     * Inner items are written with their position in the container as the slot byte. Empty
     * positions are skipped, and decode puts each item back at its slot.
     */
    private static void writeContainer(DataOutputStream out, MinecraftServer server, ItemStack stack) throws IOException {
        // Every position is collected, empty ones included, so list indices match container
        // positions and can be used as slot bytes.
        ItemContainerContents box = stack.get(DataComponents.CONTAINER);
        List<ItemStack> contents = new ArrayList<>();
        if (box != null) {
            box.allItemsCopyStream().forEach(contents::add);
        }
        out.writeByte(Math.min(255, (int) contents.stream().filter(inner -> !inner.isEmpty()).count()));
        for (int slot = 0; slot < contents.size(); slot++) {
            if (contents.get(slot).isEmpty()) continue;
            writeItem(out, server, (byte) slot, contents.get(slot));
        }
    }

    private static ItemStack applyContainer(DataInputStream in, MinecraftServer server, ItemStack stack, int depth) throws IOException {
        int n = in.readUnsignedByte();
        List<ItemStack> contents = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ItemEntry entry = readItem(in, server, depth);
            // Each item goes back to its slot. Codes that wrote every inner item with slot 0 find
            // it taken and pack their items in order from the first position.
            int slot = entry.slot;
            while (slot < contents.size() && !contents.get(slot).isEmpty()) slot++;
            while (contents.size() <= slot) contents.add(ItemStack.EMPTY);
            // Example: inner entries with slots 0 and 3 land at positions 0 and 3, with empty
            // stacks filling 1 and 2.
            contents.set(slot, entry.stack);
        }
        // fromItems keeps each item at its list position, empty gaps included.
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        return stack;
    }

    /**
     * Encodes the stack with the item codec into an NBT tag using registry-aware ops, then writes
     * the tag's byte length as a varint followed by the bytes. getOrThrow passes any codec failure
     * up to the caller.
     */
    private static void writeFallbackNbt(DataOutputStream out, MinecraftServer server, ItemStack stack) throws IOException {
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, server.registryAccess());
        Tag tag = ItemStack.CODEC.encodeStart(ops, stack).getOrThrow();
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        NbtIo.writeUnnamedTag(tag, new DataOutputStream(nbt));
        writeVarint(out, nbt.size());
        out.write(nbt.toByteArray());
    }

    private static ItemStack readFallbackNbt(DataInputStream in, MinecraftServer server) throws IOException {
        int len = readVarint(in);
        // readNBytes may return fewer than len bytes at end of input. The NBT reader then fails,
        // and a fresh accounter caps how much this read may allocate at NBT_QUOTA.
        byte[] data = in.readNBytes(len);
        Tag tag = NbtIo.readUnnamedTag(new DataInputStream(new ByteArrayInputStream(data)), NbtAccounter.create(NBT_QUOTA));
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, server.registryAccess());
        // A tag the codec cannot parse decodes as an empty stack rather than an error.
        return ItemStack.CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    /**
     * Linear scan of the dictionary by registry key; returns -1 when the item has no key or is not
     * in the table, which makes writeItem fall back to the registry id.
     */
    private static int dictIndex(Registry<Item> items, Item item) {
        Identifier key = items.getKey(item);
        if (key == null) return -1;
        for (int i = 0; i < ITEM_DICT.length; i++) {
            if (ITEM_DICT[i].equals(key)) return i;
        }
        return -1;
    }

    /**
     * Little-endian base-128: each byte carries 7 bits, with the high bit set while more follow,
     * and the unsigned shift makes negative values end after five bytes. Example: 300 becomes 0xAC
     * 0x02, since its low 7 bits are 0x2C and 300 shifted right by 7 is 2.
     */
    private static void writeVarint(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * Rebuilds the value by shifting each 7-bit group into place, stopping at the first byte whose
     * high bit is clear, and throws once too many continuation bytes arrive.
     */
    private static int readVarint(DataInputStream in) throws IOException {
        int value = 0;
        int shift = 0;
        do {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
        } while (shift <= 35);
        throw new IOException("Varint too long");
    }

    /**
     * Length is the UTF-8 byte count, not the character count, written as a varint before the
     * bytes.
     */
    private static void writeUtf(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarint(out, bytes.length);
        out.write(bytes);
    }

    private static String readUtf(DataInputStream in) throws IOException {
        int len = readVarint(in);
        if (len == 0) return "";
        // Any string over 256 UTF-8 bytes is refused on read; this applies to the kit name and to
        // custom item names alike.
        if (len > 256) throw new IOException("Name too long");
        return new String(in.readNBytes(len), StandardCharsets.UTF_8);
    }
}
