// Stand-in for Minecraft: the advancement triggers the mod fires (no advancements are kept here).
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.EntityHurtPlayerTrigger;
import net.minecraft.advancements.critereon.PlayerHurtEntityTrigger;

public final class CriteriaTriggers {
    public static final EntityHurtPlayerTrigger ENTITY_HURT_PLAYER = new EntityHurtPlayerTrigger();
    public static final PlayerHurtEntityTrigger PLAYER_HURT_ENTITY = new PlayerHurtEntityTrigger();

    private CriteriaTriggers() {}
}
