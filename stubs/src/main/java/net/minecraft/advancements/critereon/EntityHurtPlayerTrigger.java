// Stand-in for Minecraft: the "a player was hurt" advancement trigger; nothing listens here.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public class EntityHurtPlayerTrigger {
    public void trigger(ServerPlayer player, DamageSource source, float original, float dealt, boolean blocked) {}
}
