// Stand-in for Minecraft: a held charge weapon (a spear) that hits what is in front of its wielder after a delay.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record KineticWeapon(int delayTicks) {
    private static final double REACH = 4.5;

    /**
     * Hits every living entity within reach in front of {@code attacker} with the weapon's attack
     * damage (only a player's charge deals damage here).
     */
    public void damageEntities(ItemStack stack, int remainingUseTicks, LivingEntity attacker, EquipmentSlot slot) {
        if (!(attacker instanceof Player player)) return;
        ItemAttributeModifiers mods = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        float damage = (float) mods.compute(Attributes.ATTACK_DAMAGE, 1.0, slot);
        Vec3 look = attacker.getLookAngle();
        for (LivingEntity target : attacker.level().getEntitiesOfClass(LivingEntity.class, attacker.getBoundingBox().inflate(REACH),
                e -> e != attacker && e.isAlive())) {
            Vec3 to = target.position().subtract(attacker.position());
            if (to.length() <= REACH && to.normalize().dot(look) > 0.8) {
                target.hurt(attacker.level().damageSources().playerAttack(player), damage);
            }
        }
    }
}
