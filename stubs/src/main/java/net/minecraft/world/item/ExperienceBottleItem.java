// Stand-in for Minecraft: a bottle o' enchanting; its experience mends worn Mending gear.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/**
 * Thrown without a projectile: a bottle thrown at the thrower's own feet (looking down) breaks
 * there and its 3 to 11 experience points go to the thrower; thrown elsewhere it lands out of
 * reach. Each point repairs 2 durability of a random damaged worn or held Mending item; the
 * player keeps no experience bar here, so points left over are not kept.
 */
public class ExperienceBottleItem extends Item {
    /** Pitch from which the bottle breaks at the thrower's feet. */
    private static final float AT_FEET_PITCH = 60f;
    private static final Random RNG = new Random();

    ExperienceBottleItem(Properties properties) {
        super(properties);
    }

    @Override
    InteractionResult use(Level level, Player player, InteractionHand hand) {
        InteractionResult result = super.use(level, player, hand);
        if (result == InteractionResult.SUCCESS && player.getXRot() >= AT_FEET_PITCH) {
            repairWithExperience(player, 3 + RNG.nextInt(5) + RNG.nextInt(5));
        }
        return result;
    }

    private static void repairWithExperience(Player player, int xp) {
        var mending = BuiltInRegistries.ENCHANTMENT.getOrThrow(
                ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("mending")));
        while (xp > 0) {
            List<ItemStack> damaged = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack s = player.getItemBySlot(slot);
                if (s.getDamageValue() > 0 && s.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(mending) > 0) damaged.add(s);
            }
            if (damaged.isEmpty()) return;
            ItemStack s = damaged.get(RNG.nextInt(damaged.size()));
            int repair = Math.min(xp * 2, s.getDamageValue());
            s.setDamageValue(s.getDamageValue() - repair);
            xp -= repair / 2;
        }
    }
}
