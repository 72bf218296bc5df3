// Stand-in for Minecraft: what caused a hit, and by whom.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity causing;

    public DamageSource(String type, Entity causing) {
        this.type = type;
        this.causing = causing;
    }

    public Entity getEntity() { return causing; }
    public boolean bypassesArmor() { return type.equals("fall") || type.equals("generic_kill"); }
}
