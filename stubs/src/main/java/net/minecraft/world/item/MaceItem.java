// Stand-in for Minecraft: a mace, whose hit deals extra damage after a fall.
package net.minecraft.world.item;

public class MaceItem extends Item {
    MaceItem(Properties properties) {
        super(properties);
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
