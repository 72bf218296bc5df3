// Stand-in for Minecraft: the registries and their entries (effects, potions, enchantments, trims; items and blocks register themselves).
package net.minecraft.core.registries;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * In the game, enchantments and trims come from data packs; this stand-in has one fixed set, so
 * they are registered here with the built-in entries. Entries are numbered in registration order.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE);
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final MappedRegistry<Potion> POTION = new MappedRegistry<>(Registries.POTION);
    public static final MappedRegistry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT);
    public static final MappedRegistry<TrimPattern> TRIM_PATTERN = new MappedRegistry<>(Registries.TRIM_PATTERN);
    public static final MappedRegistry<TrimMaterial> TRIM_MATERIAL = new MappedRegistry<>(Registries.TRIM_MATERIAL);

    static {
        for (String name : new String[] {"speed+", "slowness", "haste+", "mining_fatigue", "strength+", "instant_health+",
                "instant_damage", "jump_boost+", "nausea", "regeneration+", "resistance+", "fire_resistance+",
                "water_breathing+", "invisibility+", "blindness", "night_vision+", "hunger", "weakness", "poison", "wither",
                "health_boost+", "absorption+", "saturation+", "glowing", "levitation", "luck+", "unluck", "slow_falling+",
                "conduit_power+", "dolphins_grace+", "bad_omen", "hero_of_the_village+", "darkness", "trial_omen",
                "raid_omen", "wind_charged", "weaving", "oozing", "infested"}) {
            // The trailing plus marks a beneficial effect and is stripped from the id, so "speed+"
            // registers speed as beneficial. This stub knows only beneficial or not, while the
            // game also has a neutral category (glowing and bad_omen are neutral there), which the
            // stub counts as not beneficial.
            boolean beneficial = name.endsWith("+");
            String path = beneficial ? name.substring(0, name.length() - 1) : name;
            MOB_EFFECT.register(ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(path)), new MobEffect(beneficial));
        }

        potion("water");
        potion("mundane");
        potion("thick");
        potion("awkward");
        potion("night_vision", effect("night_vision", 3600, 0));
        potion("long_night_vision", effect("night_vision", 9600, 0));
        potion("invisibility", effect("invisibility", 3600, 0));
        potion("long_invisibility", effect("invisibility", 9600, 0));
        potion("leaping", effect("jump_boost", 3600, 0));
        potion("long_leaping", effect("jump_boost", 9600, 0));
        potion("strong_leaping", effect("jump_boost", 1800, 1));
        potion("fire_resistance", effect("fire_resistance", 3600, 0));
        potion("long_fire_resistance", effect("fire_resistance", 9600, 0));
        potion("swiftness", effect("speed", 3600, 0));
        potion("long_swiftness", effect("speed", 9600, 0));
        potion("strong_swiftness", effect("speed", 1800, 1));
        potion("slowness", effect("slowness", 1800, 0));
        potion("long_slowness", effect("slowness", 4800, 0));
        potion("strong_slowness", effect("slowness", 400, 3));
        potion("turtle_master", effect("slowness", 400, 3), effect("resistance", 400, 2));
        potion("long_turtle_master", effect("slowness", 800, 3), effect("resistance", 800, 2));
        potion("strong_turtle_master", effect("slowness", 400, 5), effect("resistance", 400, 3));
        potion("water_breathing", effect("water_breathing", 3600, 0));
        potion("long_water_breathing", effect("water_breathing", 9600, 0));
        potion("healing", effect("instant_health", 1, 0));
        potion("strong_healing", effect("instant_health", 1, 1));
        potion("harming", effect("instant_damage", 1, 0));
        potion("strong_harming", effect("instant_damage", 1, 1));
        potion("poison", effect("poison", 900, 0));
        potion("long_poison", effect("poison", 1800, 0));
        potion("strong_poison", effect("poison", 432, 1));
        potion("regeneration", effect("regeneration", 900, 0));
        potion("long_regeneration", effect("regeneration", 1800, 0));
        potion("strong_regeneration", effect("regeneration", 450, 1));
        potion("strength", effect("strength", 3600, 0));
        potion("long_strength", effect("strength", 9600, 0));
        potion("strong_strength", effect("strength", 1800, 1));
        potion("weakness", effect("weakness", 1800, 0));
        potion("long_weakness", effect("weakness", 4800, 0));
        potion("luck", effect("luck", 6000, 0));
        potion("slow_falling", effect("slow_falling", 1800, 0));
        potion("long_slow_falling", effect("slow_falling", 4800, 0));
        potion("wind_charged", effect("wind_charged", 3600, 0));
        potion("weaving", effect("weaving", 3600, 0));
        potion("oozing", effect("oozing", 3600, 0));
        potion("infested", effect("infested", 3600, 0));

        Predicate<ItemStack> swords = s -> s.is(ItemTags.SWORDS);
        Predicate<ItemStack> axes = s -> s.is(ItemTags.AXES);
        Predicate<ItemStack> spears = s -> s.is(ItemTags.SPEARS);
        Predicate<ItemStack> mace = s -> s.is(Items.MACE);
        Predicate<ItemStack> mining = s -> s.is(ItemTags.PICKAXES) || s.is(ItemTags.SHOVELS) || s.is(ItemTags.AXES) || s.is(ItemTags.HOES);
        Predicate<ItemStack> bow = s -> s.is(Items.BOW);
        Predicate<ItemStack> crossbow = s -> s.is(Items.CROSSBOW);
        Predicate<ItemStack> trident = s -> s.is(Items.TRIDENT);
        Predicate<ItemStack> damageable = ItemStack::isDamageableItem;
        Predicate<ItemStack> armor = s -> armorSlot(s) != null;
        Predicate<ItemStack> head = s -> armorSlot(s) == EquipmentSlot.HEAD;
        Predicate<ItemStack> legs = s -> armorSlot(s) == EquipmentSlot.LEGS;
        Predicate<ItemStack> feet = s -> armorSlot(s) == EquipmentSlot.FEET;

        enchantment("protection", armor);
        enchantment("fire_protection", armor);
        enchantment("feather_falling", feet);
        enchantment("blast_protection", armor);
        enchantment("projectile_protection", armor);
        enchantment("respiration", head);
        enchantment("aqua_affinity", head);
        enchantment("thorns", armor);
        enchantment("depth_strider", feet);
        enchantment("frost_walker", feet);
        // Only items equipped in the head, chest, legs or feet slot qualify here, whereas in the
        // game elytra and carved pumpkins can also take this curse.
        enchantment("binding_curse", armor);
        enchantment("soul_speed", feet);
        enchantment("swift_sneak", legs);
        enchantment("sharpness", swords.or(axes).or(spears));
        enchantment("smite", swords.or(axes).or(spears).or(mace));
        enchantment("bane_of_arthropods", swords.or(axes).or(spears).or(mace));
        enchantment("knockback", swords.or(spears));
        enchantment("fire_aspect", swords.or(spears).or(mace));
        enchantment("looting", swords.or(axes).or(spears));
        enchantment("sweeping_edge", swords);
        enchantment("efficiency", mining);
        enchantment("silk_touch", mining);
        enchantment("unbreaking", damageable);
        enchantment("fortune", mining);
        enchantment("power", bow);
        enchantment("punch", bow);
        enchantment("flame", bow);
        enchantment("infinity", bow);
        enchantment("luck_of_the_sea", s -> s.is(Items.FISHING_ROD));
        enchantment("lure", s -> s.is(Items.FISHING_ROD));
        enchantment("loyalty", trident);
        enchantment("impaling", trident);
        enchantment("riptide", trident);
        enchantment("channeling", trident);
        enchantment("multishot", crossbow);
        enchantment("quick_charge", crossbow);
        enchantment("piercing", crossbow);
        enchantment("density", mace);
        enchantment("breach", mace);
        enchantment("wind_burst", mace);
        enchantment("mending", damageable);
        // Only damageable items take this curse here, while in the game items without durability,
        // such as a compass, can take it too.
        enchantment("vanishing_curse", damageable);
        enchantment("lunge", spears);

        for (String name : new String[] {"sentry", "dune", "coast", "wild", "ward", "eye", "vex", "tide", "snout", "rib",
                "spire", "wayfinder", "shaper", "silence", "raiser", "host", "flow", "bolt"}) {
            TRIM_PATTERN.register(ResourceKey.create(Registries.TRIM_PATTERN, Identifier.withDefaultNamespace(name)), new TrimPattern());
        }
        for (String name : new String[] {"quartz", "iron", "netherite", "redstone", "copper", "gold", "emerald", "diamond",
                "lapis", "amethyst", "resin"}) {
            TRIM_MATERIAL.register(ResourceKey.create(Registries.TRIM_MATERIAL, Identifier.withDefaultNamespace(name)), new TrimMaterial());
        }
    }

    private BuiltInRegistries() {}

    private static MobEffectInstance effect(String name, int duration, int amplifier) {
        Holder<MobEffect> effect = MOB_EFFECT.getOrThrow(ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name)));
        return new MobEffectInstance(effect, duration, amplifier);
    }

    private static void potion(String name, MobEffectInstance... effects) {
        POTION.register(ResourceKey.create(Registries.POTION, Identifier.withDefaultNamespace(name)), new Potion(name, effects));
    }

    private static void enchantment(String name, Predicate<ItemStack> supportedItems) {
        ENCHANTMENT.register(ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name)), new Enchantment(supportedItems));
    }

    private static EquipmentSlot armorSlot(ItemStack stack) {
        Equippable e = stack.get(DataComponents.EQUIPPABLE);
        if (e == null) return null;
        EquipmentSlot slot = e.slot();
        return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET ? slot : null;
    }
}
