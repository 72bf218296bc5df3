// Stand-in for Minecraft: the registered status effects the mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = get("speed");
    public static final Holder<MobEffect> STRENGTH = get("strength");
    public static final Holder<MobEffect> INSTANT_HEALTH = get("instant_health");
    public static final Holder<MobEffect> JUMP_BOOST = get("jump_boost");
    public static final Holder<MobEffect> REGENERATION = get("regeneration");
    public static final Holder<MobEffect> RESISTANCE = get("resistance");
    public static final Holder<MobEffect> FIRE_RESISTANCE = get("fire_resistance");
    public static final Holder<MobEffect> INVISIBILITY = get("invisibility");
    public static final Holder<MobEffect> POISON = get("poison");

    private MobEffects() {}

    /**
     * Each effect is looked up by name here, whereas Minecraft's class itself registers it.
     */
    private static Holder<MobEffect> get(String name) {
        return BuiltInRegistries.MOB_EFFECT.getOrThrow(ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name)));
    }
}
