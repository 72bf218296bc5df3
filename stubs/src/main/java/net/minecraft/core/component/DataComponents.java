// Stand-in for Minecraft: the item data components the mod reads and writes, registered by id.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;

/**
 * Saved components use the vanilla ids and shapes (e.g. {@code minecraft:enchantments} as
 * {@code {"minecraft:sharpness": 5}}). Components that only come from an item's defaults (food,
 * equippable, attribute modifiers, ...) have no codec here. Data whose inside nothing reads
 * (fireworks, books, bundles, banner patterns) is kept as its raw NBT so it survives a round trip.
 */
public final class DataComponents {
    /**
     * max_stack_size and max_damage have no codec here, while in Minecraft both are saved item
     * components.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", null);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", null);
    /**
     * Negative damage is accepted here, whereas Minecraft's damage codec allows only non-negative
     * values.
     */
    public static final DataComponentType<Integer> DAMAGE = register("damage", nbt(IntTag::new, DataComponents::intOf));
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            nbt(CustomData::copyTag, t -> t instanceof CompoundTag c ? CustomData.of(c) : null));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    /**
     * Any number of lines is read here, while Minecraft caps lore at 256 lines.
     */
    public static final DataComponentType<ItemLore> LORE = register("lore", nbt(
            lore -> list(lore.lines(), DataComponents::textTag),
            t -> t instanceof ListTag l ? new ItemLore(l.stream().map(DataComponents::textOf).toList()) : null));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            nbt(DataComponents::enchantmentsTag, DataComponents::enchantmentsOf));
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments",
            nbt(DataComponents::enchantmentsTag, DataComponents::enchantmentsOf));
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color",
            nbt(c -> new IntTag(c.rgb()), t -> t instanceof NumericTag n ? new DyedItemColor(n.box().intValue()) : null));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            nbt(b -> new ByteTag((byte) (b ? 1 : 0)), t -> t instanceof NumericTag n ? n.box().intValue() != 0 : null));
    public static final DataComponentType<FoodProperties> FOOD = register("food", null);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = register("kinetic_weapon", null);
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = register("blocks_attacks", null);
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile",
            nbt(DataComponents::profileTag, DataComponents::profileOf));
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents",
            nbt(DataComponents::potionTag, DataComponents::potionOf));
    public static final DataComponentType<ArmorTrim> TRIM = register("trim", nbt(DataComponents::trimTag, DataComponents::trimOf));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container",
            nbt(DataComponents::containerTag, DataComponents::containerOf));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", nbt(
            c -> list(c.getItems(), DataComponents::stackTag),
            t -> t instanceof ListTag l ? ChargedProjectiles.of(l.stream().map(DataComponents::stackOf).filter(s -> !s.isEmpty()).toList()) : null));
    public static final DataComponentType<Tag> WRITTEN_BOOK_CONTENT = register("written_book_content", nbt(Tag::copy, Tag::copy));
    public static final DataComponentType<Tag> FIREWORKS = register("fireworks", nbt(Tag::copy, Tag::copy));
    public static final DataComponentType<Tag> BUNDLE_CONTENTS = register("bundle_contents", nbt(Tag::copy, Tag::copy));
    public static final DataComponentType<Tag> BANNER_PATTERNS = register("banner_patterns", nbt(Tag::copy, Tag::copy));

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(codec);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(
                ResourceKey.create(Registries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name)), type);
        return type;
    }

    /** A codec that writes the value as NBT and converts that into the target format; null from {@code read} is an error. */
    private static <T> Codec<T> nbt(Function<T, Tag> write, Function<Tag, T> read) {
        return new Codec<>() {
            @Override
            public <U> DataResult<U> encodeStart(DynamicOps<U> ops, T input) {
                return DataResult.success(NbtOps.INSTANCE.convertTo(ops, write.apply(input)));
            }

            @Override
            public <U> DataResult<T> parse(DynamicOps<U> ops, U input) {
                T value;
                try {
                    value = read.apply(ops.convertTo(NbtOps.INSTANCE, input));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Bad component data: " + e.getMessage());
                }
                return value != null ? DataResult.success(value) : DataResult.error(() -> "Bad component data: " + input);
            }
        };
    }

    private static <E> ListTag list(List<E> values, Function<E, Tag> write) {
        ListTag list = new ListTag();
        for (E v : values) list.add(write.apply(v));
        return list;
    }

    private static Integer intOf(Tag t) {
        return t instanceof NumericTag n ? n.box().intValue() : null;
    }

    private static Tag textTag(Component c) {
        return ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, c).getOrThrow();
    }

    private static Component textOf(Tag t) {
        return ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, t).getOrThrow();
    }

    private static Tag idTag(Holder<?> holder) {
        return new StringTag(holder.unwrapKey().orElseThrow(() -> new IllegalStateException("Unregistered value " + holder)).identifier().toString());
    }

    private static <E> Holder.Reference<E> holderOf(Registry<E> registry, Tag t) {
        Identifier id = t instanceof StringTag s ? Identifier.tryParse(s.value()) : null;
        if (id == null) throw new IllegalArgumentException("Not an id: " + t);
        return registry.get(id).orElseThrow(() -> new IllegalArgumentException("Unknown id " + id));
    }

    private static Tag enchantmentsTag(ItemEnchantments e) {
        CompoundTag tag = new CompoundTag();
        for (Holder<Enchantment> h : e.keySet()) tag.put(((StringTag) idTag(h)).value(), new IntTag(e.getLevel(h)));
        return tag;
    }

    private static ItemEnchantments enchantmentsOf(Tag t) {
        if (!(t instanceof CompoundTag c)) return null;
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // A level that is not a number becomes 1 and no range is checked. Minecraft's codec wants
        // a level from 1 to 255 and fails otherwise.
        for (String key : c.keySet()) m.set(holderOf(BuiltInRegistries.ENCHANTMENT, new StringTag(key)), c.getIntOr(key, 1));
        return m.toImmutable();
    }

    /**
     * Skin properties are neither written nor read here, unlike Minecraft's profile component,
     * which keeps them.
     */
    private static Tag profileTag(ResolvableProfile p) {
        CompoundTag tag = new CompoundTag();
        if (p.profile().name() != null) tag.putString("name", p.profile().name());
        UUID id = p.profile().id();
        if (id != null) {
            tag.put("id", new IntArrayTag(new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                    (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()}));
        }
        return tag;
    }

    private static ResolvableProfile profileOf(Tag t) {
        if (t instanceof StringTag s) return ResolvableProfile.createResolved(new GameProfile(null, s.value()));
        if (!(t instanceof CompoundTag c)) return null;
        // NBT keeps the id as an int array; JSON turns it into a list of numbers.
        int[] p = c.get("id") instanceof IntArrayTag a ? a.getAsIntArray()
                : c.get("id") instanceof ListTag l ? l.stream().mapToInt(e -> ((NumericTag) e).box().intValue()).toArray() : null;
        UUID id = p != null && p.length == 4
                ? new UUID((long) p[0] << 32 | (p[1] & 0xFFFFFFFFL), (long) p[2] << 32 | (p[3] & 0xFFFFFFFFL)) : null;
        return ResolvableProfile.createResolved(new GameProfile(id, c.getStringOr("name", "")));
    }

    private static Tag potionTag(PotionContents p) {
        CompoundTag tag = new CompoundTag();
        p.potion().ifPresent(h -> tag.put("potion", idTag(h)));
        p.customColor().ifPresent(c -> tag.putInt("custom_color", c));
        if (!p.customEffects().isEmpty()) {
            // Each effect keeps only its id, amplifier and duration, while Minecraft also saves
            // ambient, show_particles, show_icon and any hidden effect.
            tag.put("custom_effects", list(p.customEffects(), e -> {
                CompoundTag et = new CompoundTag();
                et.put("id", idTag(e.getEffect()));
                et.putInt("amplifier", e.getAmplifier());
                et.putInt("duration", e.getDuration());
                return et;
            }));
        }
        p.customName().ifPresent(n -> tag.putString("custom_name", n));
        return tag;
    }

    private static PotionContents potionOf(Tag t) {
        if (t instanceof StringTag) {
            return new PotionContents(Optional.of(holderOf(BuiltInRegistries.POTION, t)), Optional.empty(), List.of(), Optional.empty());
        }
        if (!(t instanceof CompoundTag c)) return null;
        Optional<Holder<Potion>> potion = c.contains("potion")
                ? Optional.of(holderOf(BuiltInRegistries.POTION, c.get("potion"))) : Optional.empty();
        Optional<Integer> color = c.get("custom_color") instanceof NumericTag n ? Optional.of(n.box().intValue()) : Optional.empty();
        List<MobEffectInstance> effects = new ArrayList<>();
        for (Tag e : c.getList("custom_effects").orElseGet(ListTag::new)) {
            if (!(e instanceof CompoundTag et)) continue;
            Holder<MobEffect> effect = holderOf(BuiltInRegistries.MOB_EFFECT, et.get("id"));
            effects.add(new MobEffectInstance(effect, et.getIntOr("duration", 0), et.getIntOr("amplifier", 0)));
        }
        return new PotionContents(potion, color, effects, c.getString("custom_name"));
    }

    private static Tag trimTag(ArmorTrim trim) {
        CompoundTag tag = new CompoundTag();
        tag.put("material", idTag(trim.material()));
        tag.put("pattern", idTag(trim.pattern()));
        return tag;
    }

    private static ArmorTrim trimOf(Tag t) {
        if (!(t instanceof CompoundTag c)) return null;
        // Material and pattern must be registry ids here, whereas Minecraft also accepts them
        // written inline as full definitions.
        Holder<TrimMaterial> material = holderOf(BuiltInRegistries.TRIM_MATERIAL, c.get("material"));
        Holder<TrimPattern> pattern = holderOf(BuiltInRegistries.TRIM_PATTERN, c.get("pattern"));
        return new ArmorTrim(material, pattern);
    }

    private static Tag stackTag(ItemStack stack) {
        return ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow();
    }

    private static ItemStack stackOf(Tag t) {
        // An item that fails to parse becomes an empty stack here instead of failing the whole
        // component. Charged projectiles then drop it, and a container leaves that slot empty.
        return ItemStack.CODEC.parse(NbtOps.INSTANCE, t).result().orElse(ItemStack.EMPTY);
    }

    /** Non-empty slots as {@code {slot, item}} entries. */
    private static Tag containerTag(ItemContainerContents contents) {
        ListTag list = new ListTag();
        List<ItemStack> items = contents.allItemsCopyStream().toList();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.put("item", stackTag(items.get(i)));
            list.add(entry);
        }
        return list;
    }

    private static ItemContainerContents containerOf(Tag t) {
        if (!(t instanceof ListTag l)) return null;
        List<ItemStack> items = new ArrayList<>();
        for (Tag e : l) {
            if (!(e instanceof CompoundTag entry)) continue;
            int slot = entry.getIntOr("slot", -1);
            // Slots outside 0 to 255 and entries that are not compounds are skipped here, where
            // Minecraft's codec rejects them. A repeated slot keeps its last item.
            if (slot < 0 || slot >= 256) continue;
            while (items.size() <= slot) items.add(ItemStack.EMPTY);
            items.set(slot, stackOf(entry.get("item")));
        }
        return ItemContainerContents.fromItems(items);
    }
}
