// Stand-in for Minecraft: a brewable potion type and the effects it gives.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public final class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    /** The effects a drink gives; shared, so apply copies. */
    public List<MobEffectInstance> getEffects() { return effects; }

    @Override
    public String toString() { return "Potion{" + name + "}"; }
}
