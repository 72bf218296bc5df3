// Stand-in for Minecraft: per-item cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/**
 * Keyed by item, not by Minecraft's per-stack cooldown group.
 */
public class ItemCooldowns {
    private final Map<Item, Integer> remaining = new HashMap<>();

    public boolean isOnCooldown(ItemStack stack) { return remaining.containsKey(stack.getItem()); }

    public void addCooldown(ItemStack stack, int ticks) { remaining.put(stack.getItem(), ticks); }

    public void tick() {
        remaining.replaceAll((item, t) -> t - 1);
        remaining.values().removeIf(t -> t <= 0);
    }
}
