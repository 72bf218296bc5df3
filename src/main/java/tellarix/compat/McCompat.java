/*
 * Gathers thin static wrappers around game API calls (entity tags, interactions, container
 * contents, team colours, item particles, entity-type checks, dye-to-item lookups, player messages
 * and advancement triggers) so callers reach them through one class. Each method either delegates
 * in a single call or maps a dye colour through a switch. The class holds no mutable state, so no
 * call order is needed.
 */
package tellarix.compat;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Adapter layer that funnels version-sensitive Minecraft API calls
 * through one place, so callers don't depend on the exact signatures
 * of the targeted Minecraft version.
 */
public final class McCompat {

    public static final String MC_VERSION = "26.1.2";

    /**
     * Private so the class cannot be instantiated, since every member is static.
     */
    private McCompat() {
    }

    public static Set<String> tags(Entity entity) {
        return entity.entityTags();
    }

    public static InteractionResult interactAt(Entity target, Player who, Vec3 hit, InteractionHand hand) {
        // The argument order is rearranged: the target receives the player, then the hand, then
        // the hit vector, and its result is returned as is.
        return target.interact(who, hand, hit);
    }

    public static InteractionResult interactOn(Player who, Entity target, InteractionHand hand, Vec3 hit) {
        // Same interaction seen from the player's side: the player is the receiver and the target
        // is the first argument.
        return who.interactOn(target, hand, hit);
    }

    public static List<ItemStack> nonEmptyItems(ItemContainerContents box) {
        // Collects copies of each non-empty stack; toList() returns an unmodifiable list, so
        // callers must copy it before adding or removing, and an empty container gives an empty
        // list.
        return box.nonEmptyItemCopyStream().toList();
    }

    public static void setTeamColour(PlayerTeam team, ChatFormatting colour) {
        team.setColor(colour);
    }

    public static boolean teamColourIs(PlayerTeam team, ChatFormatting colour) {
        // Reference comparison is enough because ChatFormatting is an enum.
        return team.getColor() == colour;
    }

    /** Builds an item particle from the stack's item only. */
    public static ItemParticleOption itemParticle(ItemStack stack) {
        // Count and data components of the stack are dropped, so two stacks of the same item give
        // equal particle options.
        return new ItemParticleOption(ParticleTypes.ITEM, stack.getItem());
    }

    public static boolean isPlayerType(EntityType<?> type) {
        // Identity check against the registered player type constant.
        return type == EntityType.PLAYER;
    }

    /** Checks tag membership through the type's built-in registry holder. */
    public static boolean entityTypeIs(EntityType<?> type, TagKey<EntityType<?>> tag) {
        return type.builtInRegistryHolder().is(tag);
    }

    public static EntityType<LightningBolt> lightningBolt() {
        return EntityType.LIGHTNING_BOLT;
    }

    public static Item pane(DyeColor colour) {
        // Exhaustive switch over all sixteen dye colours with no default, e.g. LIGHT_BLUE gives
        // the light blue pane; a null colour throws NullPointerException here.
        return switch (colour) {
            case WHITE -> Items.WHITE_STAINED_GLASS_PANE;
            case ORANGE -> Items.ORANGE_STAINED_GLASS_PANE;
            case MAGENTA -> Items.MAGENTA_STAINED_GLASS_PANE;
            case LIGHT_BLUE -> Items.LIGHT_BLUE_STAINED_GLASS_PANE;
            case YELLOW -> Items.YELLOW_STAINED_GLASS_PANE;
            case LIME -> Items.LIME_STAINED_GLASS_PANE;
            case PINK -> Items.PINK_STAINED_GLASS_PANE;
            case GRAY -> Items.GRAY_STAINED_GLASS_PANE;
            case LIGHT_GRAY -> Items.LIGHT_GRAY_STAINED_GLASS_PANE;
            case CYAN -> Items.CYAN_STAINED_GLASS_PANE;
            case PURPLE -> Items.PURPLE_STAINED_GLASS_PANE;
            case BLUE -> Items.BLUE_STAINED_GLASS_PANE;
            case BROWN -> Items.BROWN_STAINED_GLASS_PANE;
            case GREEN -> Items.GREEN_STAINED_GLASS_PANE;
            case RED -> Items.RED_STAINED_GLASS_PANE;
            case BLACK -> Items.BLACK_STAINED_GLASS_PANE;
        };
    }

    /** A null colour yields the undyed shulker box. */
    public static Item shulkerBox(DyeColor colour) {
        // Needed because switching on a null enum throws, unlike in pane(), which has no such
        // guard.
        if (colour == null) {
            return Items.SHULKER_BOX;
        }
        return switch (colour) {
            case WHITE -> Items.WHITE_SHULKER_BOX;
            case ORANGE -> Items.ORANGE_SHULKER_BOX;
            case MAGENTA -> Items.MAGENTA_SHULKER_BOX;
            case LIGHT_BLUE -> Items.LIGHT_BLUE_SHULKER_BOX;
            case YELLOW -> Items.YELLOW_SHULKER_BOX;
            case LIME -> Items.LIME_SHULKER_BOX;
            case PINK -> Items.PINK_SHULKER_BOX;
            case GRAY -> Items.GRAY_SHULKER_BOX;
            case LIGHT_GRAY -> Items.LIGHT_GRAY_SHULKER_BOX;
            case CYAN -> Items.CYAN_SHULKER_BOX;
            case PURPLE -> Items.PURPLE_SHULKER_BOX;
            case BLUE -> Items.BLUE_SHULKER_BOX;
            case BROWN -> Items.BROWN_SHULKER_BOX;
            case GREEN -> Items.GREEN_SHULKER_BOX;
            case RED -> Items.RED_SHULKER_BOX;
            case BLACK -> Items.BLACK_SHULKER_BOX;
        };
    }

    public static void sendMessage(ServerPlayer to, Component text, boolean actionBar) {
        // actionBar is forwarded as the second argument, which picks action-bar display over the
        // chat log.
        to.sendSystemMessage(text, actionBar);
    }

    public static void triggerEntityHurtPlayer(ServerPlayer victim, DamageSource source, float original, float dealt,
            boolean blocked) {
        // The victim is the player whose advancement criteria are checked; both damage amounts and
        // the blocked flag pass through unchanged and in the same order.
        CriteriaTriggers.ENTITY_HURT_PLAYER.trigger(victim, source, original, dealt, blocked);
    }

    public static void triggerPlayerHurtEntity(ServerPlayer attacker, Entity victim, DamageSource source, float original,
            float dealt, boolean blocked) {
        // Here the attacking player's criteria are checked, and the victim may be any entity.
        CriteriaTriggers.PLAYER_HURT_ENTITY.trigger(attacker, victim, source, original, dealt, blocked);
    }
}
