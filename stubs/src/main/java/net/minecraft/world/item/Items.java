// Stand-in for Minecraft: the items the mod names, registered under their minecraft: ids with their stack sizes, durability, food, armour and attack damage.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

/**
 * Values follow the game: e.g. a diamond sword deals 7 (the player's 1 plus its +6), a diamond
 * chestplate gives 8 armour and 2 toughness and lasts 528 uses. Blocks without a stand-in block
 * (cobblestone, glowstone, dyed shulker boxes, ...) are plain items that cannot be placed.
 */
public final class Items {
    /** Use duration of items held until let go (bows, shields, tridents). */
    private static final int HELD = 72000;

    /**
     * Registers each item under its minecraft: id as the class initialises, in field order, so AIR
     * is registered first. The weapon, armor and attackDamage helpers turn a few numbers per item
     * into durability, equippable and attribute-modifier components, and register adds any tags
     * given.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item WOODEN_SWORD = weapon("wooden_sword", 59, 4, 2, ItemTags.SWORDS);
    public static final Item WOODEN_SHOVEL = weapon("wooden_shovel", 59, 2.5, 2, ItemTags.SHOVELS);
    public static final Item WOODEN_PICKAXE = weapon("wooden_pickaxe", 59, 2, 2, ItemTags.PICKAXES);
    public static final Item WOODEN_AXE = weapon("wooden_axe", 59, 7, 2, ItemTags.AXES);
    public static final Item COPPER_SWORD = weapon("copper_sword", 190, 5, 5, ItemTags.SWORDS);
    public static final Item COPPER_SHOVEL = weapon("copper_shovel", 190, 3.5, 5, ItemTags.SHOVELS);
    public static final Item COPPER_PICKAXE = weapon("copper_pickaxe", 190, 3, 5, ItemTags.PICKAXES);
    public static final Item COPPER_AXE = weapon("copper_axe", 190, 9, 5, ItemTags.AXES);
    public static final Item IRON_SWORD = weapon("iron_sword", 250, 6, 6, ItemTags.SWORDS);
    public static final Item IRON_SHOVEL = weapon("iron_shovel", 250, 4.5, 6, ItemTags.SHOVELS);
    public static final Item IRON_PICKAXE = weapon("iron_pickaxe", 250, 4, 6, ItemTags.PICKAXES);
    public static final Item IRON_AXE = weapon("iron_axe", 250, 9, 6, ItemTags.AXES);
    public static final Item DIAMOND_SWORD = weapon("diamond_sword", 1561, 7, 8, ItemTags.SWORDS);
    public static final Item DIAMOND_SHOVEL = weapon("diamond_shovel", 1561, 5.5, 8, ItemTags.SHOVELS);
    public static final Item DIAMOND_PICKAXE = weapon("diamond_pickaxe", 1561, 5, 8, ItemTags.PICKAXES);
    public static final Item DIAMOND_AXE = weapon("diamond_axe", 1561, 9, 8, ItemTags.AXES);
    public static final Item NETHERITE_SWORD = weapon("netherite_sword", 2031, 8, 9, ItemTags.SWORDS);
    public static final Item NETHERITE_SHOVEL = weapon("netherite_shovel", 2031, 6.5, 9, ItemTags.SHOVELS);
    public static final Item NETHERITE_PICKAXE = weapon("netherite_pickaxe", 2031, 6, 9, ItemTags.PICKAXES);
    public static final Item NETHERITE_AXE = weapon("netherite_axe", 2031, 10, 9, ItemTags.AXES);
    public static final Item DIAMOND_SPEAR = weapon("diamond_spear", 1561, 5, 8, ItemTags.SPEARS);
    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 55, 1, 0);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 80, 3, 0);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 75, 2, 0);
    public static final Item LEATHER_BOOTS = armor("leather_boots", EquipmentSlot.FEET, 65, 1, 0);
    public static final Item COPPER_HELMET = armor("copper_helmet", EquipmentSlot.HEAD, 121, 2, 0);
    public static final Item COPPER_CHESTPLATE = armor("copper_chestplate", EquipmentSlot.CHEST, 176, 4, 0);
    public static final Item COPPER_LEGGINGS = armor("copper_leggings", EquipmentSlot.LEGS, 165, 3, 0);
    public static final Item COPPER_BOOTS = armor("copper_boots", EquipmentSlot.FEET, 143, 1, 0);
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 165, 2, 0);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 240, 6, 0);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 225, 5, 0);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 195, 2, 0);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 363, 3, 2);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 528, 8, 2);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 495, 6, 2);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", EquipmentSlot.FEET, 429, 3, 2);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", EquipmentSlot.HEAD, 407, 3, 3);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", EquipmentSlot.CHEST, 592, 8, 3);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", EquipmentSlot.LEGS, 555, 6, 3);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", EquipmentSlot.FEET, 481, 3, 3);
    public static final Item TURTLE_HELMET = armor("turtle_helmet", EquipmentSlot.HEAD, 275, 2, 0);
    /**
     * Durability and a chest slot only; the game's elytra also carries a glider component, which
     * this stub does not give it.
     */
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432).component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST))));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336).useDuration(HELD).component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks())));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384).useDuration(HELD)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465).component(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY)));
    public static final Item TRIDENT = register("trident", new Item(attackDamage(new Item.Properties().durability(250).useDuration(HELD), 9)));
    public static final Item MACE = register("mace", new MaceItem(attackDamage(new Item.Properties().durability(500), 6)));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()), ItemTags.ARROWS);
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item(new Item.Properties()), ItemTags.ARROWS);
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238).miningSpeed(15)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16).thrown(20)));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16).thrown(0)));
    public static final Item WIND_CHARGE = register("wind_charge", new Item(new Item.Properties().thrown(10)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new ExperienceBottleItem(new Item.Properties().thrown(0)));
    /**
     * The default flight is stored as an NBT compound here, where the game uses its Fireworks
     * record as the component value.
     */
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties().component(DataComponents.FIREWORKS, fireworks())));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1).drink().component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item SPLASH_POTION = register("splash_potion", new SplashPotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(true, new Item.Properties().stacksTo(1)));
    public static final Item BUCKET = register("bucket", new BucketItem(false, new Item.Properties().stacksTo(16)));
    public static final Item COBWEB = register("cobweb", new BlockItem(Blocks.COBWEB, new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item TNT = register("tnt", new BlockItem(Blocks.TNT, new Item.Properties()));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item ENDER_CHEST = register("ender_chest", new BlockItem(Blocks.ENDER_CHEST, new Item.Properties()));
    public static final Item GLOWSTONE = register("glowstone", new Item(new Item.Properties()));
    public static final Item RESPAWN_ANCHOR = register("respawn_anchor", new BlockItem(Blocks.RESPAWN_ANCHOR, new Item.Properties()));
    public static final Item END_CRYSTAL = register("end_crystal", new EndCrystalItem(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item RAIL = register("rail", new BlockItem(Blocks.RAIL, new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item BREEZE_ROD = register("breeze_rod", new Item(new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties()));
    public static final Item TNT_MINECART = register("tnt_minecart", new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item ORANGE_STAINED_GLASS_PANE = register("orange_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item MAGENTA_STAINED_GLASS_PANE = register("magenta_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item PINK_STAINED_GLASS_PANE = register("pink_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item LIGHT_GRAY_STAINED_GLASS_PANE = register("light_gray_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item CYAN_STAINED_GLASS_PANE = register("cyan_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item PURPLE_STAINED_GLASS_PANE = register("purple_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item BLUE_STAINED_GLASS_PANE = register("blue_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item BROWN_STAINED_GLASS_PANE = register("brown_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item GREEN_STAINED_GLASS_PANE = register("green_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item RED_STAINED_GLASS_PANE = register("red_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item SHULKER_BOX = register("shulker_box", new BlockItem(Blocks.SHULKER_BOX, shulkerBoxProperties()));
    public static final Item WHITE_SHULKER_BOX = shulkerBox("white_shulker_box");
    public static final Item ORANGE_SHULKER_BOX = shulkerBox("orange_shulker_box");
    public static final Item MAGENTA_SHULKER_BOX = shulkerBox("magenta_shulker_box");
    public static final Item LIGHT_BLUE_SHULKER_BOX = shulkerBox("light_blue_shulker_box");
    public static final Item YELLOW_SHULKER_BOX = shulkerBox("yellow_shulker_box");
    public static final Item LIME_SHULKER_BOX = shulkerBox("lime_shulker_box");
    public static final Item PINK_SHULKER_BOX = shulkerBox("pink_shulker_box");
    public static final Item GRAY_SHULKER_BOX = shulkerBox("gray_shulker_box");
    public static final Item LIGHT_GRAY_SHULKER_BOX = shulkerBox("light_gray_shulker_box");
    public static final Item CYAN_SHULKER_BOX = shulkerBox("cyan_shulker_box");
    public static final Item PURPLE_SHULKER_BOX = shulkerBox("purple_shulker_box");
    public static final Item BLUE_SHULKER_BOX = shulkerBox("blue_shulker_box");
    public static final Item BROWN_SHULKER_BOX = shulkerBox("brown_shulker_box");
    public static final Item GREEN_SHULKER_BOX = shulkerBox("green_shulker_box");
    public static final Item RED_SHULKER_BOX = shulkerBox("red_shulker_box");
    public static final Item BLACK_SHULKER_BOX = shulkerBox("black_shulker_box");
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(4, 2.4F, false)));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(5, 6.0F, false)));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(1, 1.2F, false)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(5, 6.0F, false)));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(3, 3.6F, false)));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(8, 12.8F, false)));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties().food(6, 7.2F, false)));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(5, 6.0F, false)));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties().food(6, 9.6F, false)));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties().food(8, 12.8F, false)));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().food(5, 6.0F, false)));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(6, 9.6F, false)));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().food(2, 0.4F, false)));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(new Item.Properties().food(1, 0.6F, false)));
    public static final Item GLOW_BERRIES = register("glow_berries", new Item(new Item.Properties().food(2, 0.4F, false)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(6, 14.4F, false)));
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties().food(2, 1.2F, false)));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(8, 4.8F, false)));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties().food(2, 0.4F, false)));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().stacksTo(1).food(6, 7.2F, false)));
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties().stacksTo(1).food(10, 12.0F, false)));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(new Item.Properties().stacksTo(1).food(6, 7.2F, false)));
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item(new Item.Properties().stacksTo(1).food(6, 7.2F, true)));
    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item(new Item.Properties().food(4, 2.4F, true)));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).drink().food(6, 1.2F, true)));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(4, 9.6F, true)
            .effects(effect("regeneration", 100, 1), effect("absorption", 2400, 0))));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(4, 9.6F, true)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
            .effects(effect("regeneration", 400, 1), effect("absorption", 2400, 3), effect("resistance", 6000, 0), effect("fire_resistance", 6000, 0))));

    private Items() {}

    @SafeVarargs
    private static <T extends Item> T register(String name, T item, TagKey<Item>... tags) {
        BuiltInRegistries.ITEM.register(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)), item, tags);
        return item;
    }

    /**
     * A tool or weapon dealing {@code damage} in total (the hand's 1 plus the item's bonus) and
     * breaking the blocks it suits {@code speed} times as fast as a hand.
     */
    private static Item weapon(String name, int durability, double damage, float speed, TagKey<Item> tag) {
        return register(name, new Item(attackDamage(new Item.Properties().durability(durability), damage).miningSpeed(speed)), tag);
    }

    private static Item.Properties attackDamage(Item.Properties properties, double damage) {
        // Only an attack damage modifier is set; the game's tools and weapons also carry an attack
        // speed modifier (a sword's -2.4, for one), which this stub leaves out.
        return properties.component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(
                Attributes.ATTACK_DAMAGE, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"), damage - 1.0,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND))));
    }

    private static Item armor(String name, EquipmentSlot slot, int durability, int defense, int toughness) {
        // Built from the slot, so the ids are armor.head, armor.chest, armor.legs and armor.feet,
        // whereas the game names armour modifiers after the piece (armor.helmet, armor.chestplate,
        // armor.leggings, armor.boots).
        Identifier id = Identifier.withDefaultNamespace("armor." + slot.name().toLowerCase());
        List<ItemAttributeModifiers.Entry> modifiers = new ArrayList<>();
        // Only armour and toughness are added; in the game each netherite piece also gives 0.1
        // knockback resistance.
        modifiers.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR,
                new AttributeModifier(id, defense, AttributeModifier.Operation.ADD_VALUE), slot));
        if (toughness > 0) {
            modifiers.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR_TOUGHNESS,
                    new AttributeModifier(id, toughness, AttributeModifier.Operation.ADD_VALUE), slot));
        }
        return register(name, new Item(new Item.Properties().durability(durability)
                .component(DataComponents.EQUIPPABLE, new Equippable(slot))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.copyOf(modifiers)))));
    }

    private static Item shulkerBox(String name) {
        return register(name, new Item(shulkerBoxProperties()));
    }

    private static Item.Properties shulkerBoxProperties() {
        return new Item.Properties().stacksTo(1).component(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
    }

    /** A rocket's default flight: one gunpowder's worth, no stars. */
    private static CompoundTag fireworks() {
        CompoundTag tag = new CompoundTag();
        tag.put("flight_duration", new ByteTag((byte) 1));
        tag.put("explosions", new ListTag());
        return tag;
    }

    private static MobEffectInstance effect(String name, int duration, int amplifier) {
        return new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getOrThrow(
                ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name))), duration, amplifier);
    }
}
