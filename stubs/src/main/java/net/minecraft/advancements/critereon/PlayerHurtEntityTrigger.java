// Stand-in for Minecraft: the "a player hurt an entity" advancement trigger; nothing listens here.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class PlayerHurtEntityTrigger {
    public void trigger(ServerPlayer player, Entity victim, DamageSource source, float original, float dealt, boolean blocked) {}
}
