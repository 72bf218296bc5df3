// Stand-in for Minecraft: what caused a hit, and by whom.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(String type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public Entity getEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }
    public String getMsgId() { return type; }
    public boolean bypassesArmor() { return type.equals("fall") || type.equals("generic_kill"); }
}
