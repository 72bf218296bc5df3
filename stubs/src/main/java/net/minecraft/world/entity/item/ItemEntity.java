// Stand-in for Minecraft: a dropped stack lying in the world; players that touch it pick it up.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay = 40;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public void tick() {
        // No age is kept, so it never despawns, unlike Minecraft's five-minute despawn.
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        for (Player p : level().players()) {
            if (p.isAlive() && p.getBoundingBox().inflate(1.0, 0.5, 1.0).intersects(getBoundingBox())) {
                p.getInventory().add(item);
                if (item.isEmpty()) discard();
                return;
            }
        }
    }

    @Override
    public float getBbWidth() { return 0.25f; }

    @Override
    public float getBbHeight() { return 0.25f; }
}
