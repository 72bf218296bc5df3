// Stand-in for Minecraft: makes the damage sources the mod and the stand-ins use.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource playerAttack(Player attacker) { return new DamageSource("player", attacker); }
    public DamageSource fall() { return new DamageSource("fall", null); }
}
