// Stand-in for Minecraft: saves chat text in item data: a plain string, or {text, italic, extra} when styled or appended to.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Only the italic flag of a style is saved; click and hover actions are chat-only. */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, write(input)));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            Component c = read(ops.convertTo(NbtOps.INSTANCE, input));
            return c != null ? DataResult.success(c) : DataResult.error(() -> "Not a text component: " + input);
        }
    };

    private ComponentSerialization() {}

    /**
     * Minecraft's codec also saves colour, bold and the other formatting flags, and click and
     * hover events. Here every part of a style but italic is dropped.
     */
    private static Tag write(Component component) {
        MutableComponent c = (MutableComponent) component;
        Boolean italic = c.getStyle().italic();
        if (italic == null && c.siblings().isEmpty()) return new StringTag(c.text());
        CompoundTag tag = new CompoundTag();
        tag.putString("text", c.text());
        if (italic != null) tag.put("italic", new ByteTag((byte) (italic ? 1 : 0)));
        if (!c.siblings().isEmpty()) {
            ListTag extra = new ListTag();
            for (Component s : c.siblings()) extra.add(write(s));
            tag.put("extra", extra);
        }
        return tag;
    }

    private static Component read(Tag tag) {
        if (tag instanceof StringTag s) return Component.literal(s.value());
        // A list tag gives an error here. Minecraft reads a list of components as its first
        // element with the rest appended.
        if (!(tag instanceof CompoundTag c)) return null;
        MutableComponent out = Component.literal(c.getStringOr("text", ""));
        if (c.contains("italic")) out.setStyle(Style.EMPTY.withItalic(c.getBooleanOr("italic", false)));
        for (Tag e : c.getList("extra").orElseGet(ListTag::new)) {
            Component sibling = read(e);
            if (sibling != null) out.append(sibling);
        }
        return out;
    }
}
