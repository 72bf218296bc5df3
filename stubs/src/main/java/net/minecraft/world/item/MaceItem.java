// Stand-in for Minecraft: a mace, whose hit deals extra damage after a fall.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class MaceItem extends Item {
    MaceItem(Properties properties) {
        super(properties);
    }

    /** The attacker's fall bonus when it is falling (more than 1.5 blocks) and not gliding. */
    @Override
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        if (!(source.getDirectEntity() instanceof LivingEntity attacker) || attacker.isFallFlying()) return 0.0F;
        ItemEnchantments e = attacker.getMainHandItem().getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        int density = e.getLevel(BuiltInRegistries.ENCHANTMENT.getOrThrow(
                ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("density"))));
        return fallBonus(attacker.fallDistance, density);
    }

    /**
     * 4 per block for the first 3 blocks, 2 per block up to 8, then 1 per block; Density adds
     * half a point per level per block. Nothing for falls of 1.5 blocks or less.
     */
    static float fallBonus(double fallDistance, int density) {
        if (fallDistance <= 1.5) return 0.0F;
        double d = fallDistance;
        double bonus = d <= 3.0 ? 4.0 * d : d <= 8.0 ? 12.0 + 2.0 * (d - 3.0) : 22.0 + d - 8.0;
        return (float) (bonus + 0.5 * density * d);
    }
}
