// Stand-in for Minecraft: a splash potion, thrown on use; it applies its effects where it lands.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.level.Level;

public class SplashPotionItem extends Item {
    SplashPotionItem(Properties properties) {
        super(properties);
    }

    @Override
    InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Unlike Minecraft, no throw sound plays here.
        level.addFreshEntity(new ThrownSplashPotion(level, player, stack));
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
