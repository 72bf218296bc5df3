// Stand-in for Minecraft: an item type, its default data components and what using it does.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Plain behaviour: food and drinks are used for {@link #EAT_TICKS} ticks and then applied;
 * shields, tridents and bows are held until let go; pearls and wind charges fly off as
 * projectiles, snowballs are just spent; armour is put on from the hand.
 */
public class Item {
    /** Ticks it takes to eat food or drink a potion. */
    private static final int EAT_TICKS = 32;

    private final Map<DataComponentType<?>, Object> components;
    private final int useDuration;
    private final int throwCooldown;
    private final List<MobEffectInstance> consumeEffects;
    private final float miningSpeed;

    Item(Properties properties) {
        this.components = Collections.unmodifiableMap(new LinkedHashMap<>(properties.components));
        this.useDuration = properties.useDuration;
        this.throwCooldown = properties.throwCooldown;
        this.consumeEffects = List.copyOf(properties.consumeEffects);
        this.miningSpeed = properties.miningSpeed;
    }

    /** The data every new stack of this item starts with. */
    Map<DataComponentType<?>, Object> components() { return components; }

    /**
     * How many times faster than a hand this item breaks the block: a tool's tier speed on
     * blocks it suits (pickaxes: other solid blocks, axes: wood, shovels: soft ground), 15 for
     * swords and shears on cobwebs, else 1.
     */
    float getDestroySpeed(ItemStack stack, BlockState state) {
        if (miningSpeed <= 0.0F) return 1.0F;
        String id = state.getBlock().id();
        boolean wood = id.endsWith("_log") || id.endsWith("_planks") || id.endsWith("_wood") || id.endsWith("chest") && !id.equals("ender_chest");
        boolean soft = id.equals("dirt") || id.equals("grass_block") || id.equals("sand") || id.equals("gravel") || id.contains("snow")
                || id.startsWith("soul_") || id.contains("mud") || id.equals("clay");
        // Shears get no speed on leaves or wool here, unlike Minecraft.
        if (stack.is(ItemTags.SWORDS) || this == Items.SHEARS) return state.is(Blocks.COBWEB) ? 15.0F : 1.0F;
        if (stack.is(ItemTags.AXES)) return wood ? miningSpeed : 1.0F;
        if (stack.is(ItemTags.SHOVELS)) return soft ? miningSpeed : 1.0F;
        if (stack.is(ItemTags.PICKAXES)) return state.isSolid() && !wood && !soft ? miningSpeed : 1.0F;
        return 1.0F;
    }

    /** Ticks a use lasts before it finishes by itself; 0 when the item cannot be held in use. */
    int getUseDuration(ItemStack stack, LivingEntity entity) {
        if (useDuration > 0) return useDuration;
        return stack.has(DataComponents.FOOD) ? EAT_TICKS : 0;
    }

    /** Whether a use only ends when let go (a crossbow being loaded). */
    boolean useOnRelease(ItemStack stack) {
        return false;
    }

    InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (!food.canAlwaysEat() && player.getFoodData().getFoodLevel() >= 20) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        if (getUseDuration(stack, player) > 0) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // Unlike Minecraft, a rocket here sets the speed at once instead of flying as an entity
        // that keeps pushing.
        if (stack.has(DataComponents.FIREWORKS)) {
            if (!player.isFallFlying()) return InteractionResult.PASS;
            // A rocket boosts a gliding player along the look direction.
            player.setDeltaMovement(player.getLookAngle().scale(1.5));
            // Spent even in creative here, unlike Minecraft, which keeps a creative player's
            // rocket.
            stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (throwCooldown >= 0) {
            if (throwCooldown > 0) player.getCooldowns().addCooldown(stack, throwCooldown);
            if (this == Items.ENDER_PEARL) level.addFreshEntity(new net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderPearl(level, player));
            if (this == Items.WIND_CHARGE) level.addFreshEntity(new net.minecraft.world.entity.projectile.windcharge.WindCharge(level, player));
            if (!player.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null && equippable.slot() != EquipmentSlot.MAINHAND && equippable.slot() != EquipmentSlot.OFFHAND) {
            ItemStack worn = player.getItemBySlot(equippable.slot());
            player.setItemSlot(equippable.slot(), stack.copy());
            player.setItemInHand(hand, worn.copy());
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Applies food, drink and their effects, and uses up one item. */
    ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player) {
            player.getFoodData().eat(food);
        }
        if (useDuration == EAT_TICKS || food != null) {
            PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
            List<MobEffectInstance> effects = new ArrayList<>(consumeEffects);
            if (potion != null) potion.getAllEffects().forEach(effects::add);
            for (MobEffectInstance e : effects) applyEffect(e, entity);
            if (this == Items.CHORUS_FRUIT) teleportRandomly(entity);
        }
        // No glass bottle is given back here, unlike Minecraft after drinking a potion.
        if (!(entity instanceof Player p && p.isCreative())) stack.shrink(1);
        return stack;
    }

    /** Lets go of a held use after {@code ticksUsed} ticks (bows shoot, crossbows load). */
    void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int ticksUsed) {
    }

    /** The name shown for a stack without a custom name, made from the id: "Diamond Sword". */
    Component getName(ItemStack stack) {
        // Built from the id, unlike Minecraft, which looks up a translated name.
        String path = BuiltInRegistries.ITEM.getKey(this).getPath();
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    /** Instant health heals 4 per level at once; other effects are added as a fresh copy. */
    static void applyEffect(MobEffectInstance e, LivingEntity entity) {
        if (e.getEffect().equals(MobEffects.INSTANT_HEALTH)) {
            // Heals undead too, unlike Minecraft, where instant health harms them.
            entity.setHealth(entity.getHealth() + (4 << e.getAmplifier()));
        } else {
            entity.addEffect(new MobEffectInstance(e.getEffect(), e.getDuration(), e.getAmplifier()));
        }
    }

    /** Chorus fruit: a random spot up to 8 blocks away at the same height. */
    private static void teleportRandomly(LivingEntity entity) {
        java.util.Random rng = new java.util.Random();
        // Same height and no check for a safe spot, unlike Minecraft, which also varies height and
        // needs ground.
        entity.setPos(entity.getX() + (rng.nextDouble() - 0.5) * 16.0, entity.getY(), entity.getZ() + (rng.nextDouble() - 0.5) * 16.0);
    }

    @Override
    public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    /** What an item is built from: its default components and how it is used. */
    static final class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private int useDuration;
        private int throwCooldown = -1;
        private final List<MobEffectInstance> consumeEffects = new ArrayList<>();
        private float miningSpeed;

        Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        /** Breaks after {@code max} uses; does not stack. */
        Properties durability(int max) {
            return stacksTo(1).component(DataComponents.MAX_DAMAGE, max).component(DataComponents.DAMAGE, 0);
        }

        Properties food(int nutrition, float saturation, boolean canAlwaysEat) {
            return component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, canAlwaysEat));
        }

        /** Held in use for up to {@code ticks} ticks (72000 for shields and bows: until let go). */
        Properties useDuration(int ticks) {
            useDuration = ticks;
            return this;
        }

        /** Drunk like a potion. */
        Properties drink() {
            return useDuration(EAT_TICKS);
        }

        /** Spent when used, then on cooldown for {@code cooldown} ticks. */
        Properties thrown(int cooldown) {
            throwCooldown = cooldown;
            return this;
        }

        Properties miningSpeed(float speed) {
            miningSpeed = speed;
            return this;
        }

        Properties effects(MobEffectInstance... effects) {
            consumeEffects.addAll(List.of(effects));
            return this;
        }
    }
}
