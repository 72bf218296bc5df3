/*
 * Totals a bot's fighting strength from ArmorEvaluator scores for the four worn armor slots,
 * ItemEvaluator scores for both hands, and fixed bonuses for certain inventory items; a null bot
 * scores 0.0.
 */
package tellarix.team;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.bot.ai.ArmorEvaluator;
import tellarix.bot.ai.ItemEvaluator;

/**
 * Heuristic fighting strength: worn armor, held items and a few valuable inventory items.
 */
public final class BotCombatScoring {
	private BotCombatScoring() {}

	private static final EquipmentSlot[] ARMOR = {
			EquipmentSlot.HEAD,
			EquipmentSlot.CHEST,
			EquipmentSlot.LEGS,
			EquipmentSlot.FEET
	};

	public static double score(ServerPlayer bot) {
		if (bot == null) {
			return 0.0;
		}
		double total = 0.0;
		for (EquipmentSlot slot : ARMOR) {
			total += ArmorEvaluator.score(bot.getItemBySlot(slot));
		}
		total += ItemEvaluator.scoreWeapon(bot.getMainHandItem());
		ItemStack off = bot.getOffhandItem();
		// A shield in the off hand is scored only as a shield, never also as a weapon.
		if (off.is(Items.SHIELD)) {
			total += ItemEvaluator.scoreShield(off);
		} else {
			total += ItemEvaluator.scoreWeapon(off);
		}
		Inventory inv = bot.getInventory();
		// Bonuses count once per non-empty slot, not per item: a stack of three golden apples adds
		// 1.5, while totems in two separate slots add 12.0.
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack stack = inv.getItem(i);
			if (stack.isEmpty()) {
				continue;
			}
			if (stack.is(Items.TOTEM_OF_UNDYING)) {
				total += 6.0;
			} else if (stack.is(Items.ENCHANTED_GOLDEN_APPLE)) {
				total += 4.0;
			} else if (stack.is(Items.GOLDEN_APPLE)) {
				total += 1.5;
			} else if (stack.is(Items.MACE)) {
				total += 12.0;
			} else if (stack.is(Items.ELYTRA)) {
				total += 5.0;
			}
		}
		return total;
	}
}
