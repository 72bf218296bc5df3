// Stand-in for Minecraft: a bow, drawn while held and shot on release, using up an arrow.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** No arrow entity is spawned: a shot only spends its arrow. */
public class BowItem extends Item {
    BowItem(Properties properties) {
        super(properties);
    }

    @Override
    InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isCreative() && projectile(player, false).isEmpty()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** A draw of a tenth of full power or more shoots; full power takes 20 ticks. */
    @Override
    void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int ticksUsed) {
        if (!(entity instanceof Player player)) return;
        float t = ticksUsed / 20.0F;
        float power = Math.min(1.0F, (t * t + t * 2.0F) / 3.0F);
        if (power < 0.1F) return;
        ItemStack arrow = projectile(player, false);
        // Infinity is ignored here, unlike Minecraft, where it keeps plain arrows.
        if (!arrow.isEmpty() && !player.isCreative()) arrow.shrink(1);
    }

    /** The ammunition a player would use: offhand first, then the inventory; fireworks only when allowed and in the offhand. */
    static ItemStack projectile(Player player, boolean fireworks) {
        ItemStack off = player.getOffhandItem();
        if (off.is(ItemTags.ARROWS) || (fireworks && off.has(DataComponents.FIREWORKS))) return off;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ItemTags.ARROWS)) return s;
        }
        return ItemStack.EMPTY;
    }
}
