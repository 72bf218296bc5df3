// Stand-in for Minecraft: a crossbow, loaded by holding it and fired by using it again.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/** Firing only empties the crossbow; no projectile entity is spawned. */
public class CrossbowItem extends Item {
    private static final int CHARGE_TICKS = 25;

    CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles loaded = stack.get(DataComponents.CHARGED_PROJECTILES);
        return loaded != null && !loaded.isEmpty();
    }

    @Override
    InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            // Firing costs no durability here, whereas Minecraft wears the crossbow down for each
            // projectile it shoots.
            stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            return InteractionResult.SUCCESS;
        }
        if (!player.isCreative() && BowItem.projectile(player, true).isEmpty()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    int getUseDuration(ItemStack stack, LivingEntity entity) {
        return chargeTicks(stack) + 3;
    }

    @Override
    boolean useOnRelease(ItemStack stack) {
        return true;
    }

    /** Loads after {@link #CHARGE_TICKS} (5 fewer per Quick Charge level): one projectile, three with Multishot. */
    @Override
    void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int ticksUsed) {
        if (ticksUsed < chargeTicks(stack) || isCharged(stack) || !(entity instanceof Player player)) return;
        ItemStack ammo = BowItem.projectile(player, true);
        if (ammo.isEmpty() && !player.isCreative()) return;
        ItemStack shot = ammo.isEmpty() ? new ItemStack(Items.ARROW) : ammo.copyWithCount(1);
        if (!player.isCreative()) ammo.shrink(1);
        List<ItemStack> loaded = new ArrayList<>();
        int count = level(stack, Enchantments.MULTISHOT) > 0 ? 3 : 1;
        for (int i = 0; i < count; i++) loaded.add(shot.copy());
        stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(loaded));
    }

    private static int chargeTicks(ItemStack stack) {
        return Math.max(0, CHARGE_TICKS - 5 * level(stack, Enchantments.QUICK_CHARGE));
    }

    private static int level(ItemStack stack, ResourceKey<Enchantment> key) {
        ItemEnchantments e = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        return e.getLevel(BuiltInRegistries.ENCHANTMENT.getOrThrow(key));
    }
}
