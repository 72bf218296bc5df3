// Stand-in for Minecraft: a boat item (none are registered in this stand-in).
package net.minecraft.world.item;

public class BoatItem extends Item {
    BoatItem(Properties properties) {
        super(properties);
    }
}
