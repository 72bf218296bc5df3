// Stand-in for Minecraft: a ray hit on an entity; only named by the attack event here, which passes none.
package net.minecraft.world.phys;

public class EntityHitResult {
}
