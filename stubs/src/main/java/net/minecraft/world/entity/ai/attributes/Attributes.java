// Stand-in for Minecraft: the attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("max_health", 20.0));
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("armor", 0.0));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new Attribute("armor_toughness", 0.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attack_damage", 1.0));
    /**
     * Defaults to 0.1; Minecraft's default is 0.7, with players setting 0.1 as base.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("movement_speed", 0.1));
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = Holder.direct(new Attribute("safe_fall_distance", 3.0));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = Holder.direct(new Attribute("entity_interaction_range", 3.0));

    private Attributes() {}
}
