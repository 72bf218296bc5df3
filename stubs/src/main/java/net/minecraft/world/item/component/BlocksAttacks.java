// Stand-in for Minecraft: an item that blocks attacks while raised (a shield), and can be knocked out of use.
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BlocksAttacks {
    public BlocksAttacks() {}

    /** Lowers the blocking item and, for a player, puts it on cooldown for {@code cooldownSeconds}. */
    public void disable(ServerLevel level, LivingEntity entity, float cooldownSeconds, ItemStack blockingStack) {
        // Zero ticks still stop use here, unlike Minecraft.
        if (entity instanceof Player player) {
            player.getCooldowns().addCooldown(blockingStack, (int) (cooldownSeconds * 20.0F));
        }
        entity.stopUsingItem();
    }
}
