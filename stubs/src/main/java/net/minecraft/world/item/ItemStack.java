// Stand-in for Minecraft: a count of one item with its data components; saved through CODEC as {id, count, components}.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ItemStack {
    /** No item. Shared, so changes to it are ignored. */
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /**
     * A non-empty stack as {@code {id, count, components}}, where components holds only what
     * differs from the item's defaults ({@code "!id": {}} for a removed default). Unknown
     * component ids are skipped; an unknown item, air or a count outside 1-99 fails.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, stack.save()));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return load(ops.convertTo(NbtOps.INSTANCE, input));
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(item.components());
    }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }

    /** Air for an empty stack. */
    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    /** A copy holding {@code count} items. */
    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    // ---------------------------------------------------------------- components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets (null removes) the component; returns the old value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** The custom name, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** Adds the enchantment, keeping a higher level already there. */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    // ---------------------------------------------------------------- durability

    /** Whether the item wears out: it has a maximum damage and a damage value. */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    // ---------------------------------------------------------------- use

    /** How many times faster than a hand this stack breaks the block (a pickaxe on stone: its tier speed). */
    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    /**
     * The game's ItemStack.useOn takes a single UseOnContext; this stub takes the player, hand and
     * hit as separate arguments.
     */
    public InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return getItem().useOn(level, player, hand, hit);
    }

    /** Ticks a use lasts: 32 to eat or drink, 72000 for items held until let go, 0 for items not used over time. */
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    /** Whether a use of {@code ticksUsed} ticks is complete, so that {@link #finishUsingItem} applies. */
    public boolean finishesUsing(int ticksUsed) {
        int duration = getUseDuration(null);
        return duration > 0 && ticksUsed >= duration && !getItem().useOnRelease(this);
    }

    /** Eats or drinks this stack: food, effects, one item used up. Returns what is left in the hand. */
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public void releaseUsing(Level level, LivingEntity entity, int ticksUsed) { getItem().releaseUsing(this, level, entity, ticksUsed); }

    /** Gives {@code entity} this potion's effects (a splash hitting it). */
    public void applyPotionEffects(LivingEntity entity) {
        PotionContents potion = get(DataComponents.POTION_CONTENTS);
        if (potion != null) potion.getAllEffects().forEach(e -> Item.applyEffect(e, entity));
    }

    /** The attribute bonus this stack gives in {@code slot} (e.g. a sword's attack damage in the main hand). */
    public double attributeBonus(Holder<Attribute> attribute, EquipmentSlot slot) {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).compute(attribute, 0.0, slot);
    }

    /** Extra damage of a hit made after falling {@code fallDistance} blocks (a mace's smash). */
    public float fallDamageBonus(double fallDistance) {
        if (!(getItem() instanceof MaceItem)) return 0.0F;
        Holder<Enchantment> density = BuiltInRegistries.ENCHANTMENT.getOrThrow(
                ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("density")));
        return MaceItem.fallBonus(fallDistance, getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(density));
    }

    // ---------------------------------------------------------------- comparing

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    // ---------------------------------------------------------------- saving

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        if (count != 1) tag.putInt("count", count);
        CompoundTag patch = new CompoundTag();
        Map<DataComponentType<?>, Object> defaults = item.components();
        Set<DataComponentType<?>> types = new LinkedHashSet<>(defaults.keySet());
        types.addAll(components.keySet());
        for (DataComponentType<?> type : types) {
            Object value = components.get(type);
            if (Objects.equals(value, defaults.get(type))) continue;
            String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            if (value == null) {
                patch.put("!" + id, new CompoundTag());
            } else if (type.codec() != null) {
                patch.put(id, encode(type, value));
            }
        }
        if (!patch.isEmpty()) tag.put("components", patch);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow();
    }

    private static DataResult<ItemStack> load(Tag input) {
        if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not an item stack: " + input);
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown or empty item: " + tag.get("id"));
        int count = tag.getIntOr("count", 1);
        if (count < 1 || count > 99) return DataResult.error(() -> "Count out of range 1-99: " + count);
        ItemStack stack = new ItemStack(item, count);
        CompoundTag patch = tag.getCompoundOrEmpty("components");
        for (String key : patch.keySet()) {
            boolean removed = key.startsWith("!");
            Identifier typeId = Identifier.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
            // An unknown component id is skipped here and the stack still loads; the game's codec
            // fails the whole stack on one.
            if (type == null) continue;
            if (removed) {
                stack.components.remove(type);
                continue;
            }
            if (type.codec() == null) continue;
            DataResult<?> value = type.codec().parse(NbtOps.INSTANCE, patch.get(key));
            if (value.result().isEmpty()) return DataResult.error(() -> "Bad component " + key + ": " + value);
            stack.components.put(type, value.result().get());
        }
        return DataResult.success(stack);
    }
}
