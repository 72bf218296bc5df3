// Stand-in for Minecraft: the in-game HUD's sprite names.
package net.minecraft.client.gui;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public class Gui {
    /** The effect's icon sprite, {@code <namespace>:mob_effect/<path>}; a missing-texture id for an unregistered effect. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return effect.unwrapKey()
                .map(key -> Identifier.fromNamespaceAndPath(key.identifier().getNamespace(), "mob_effect/" + key.identifier().getPath()))
                .orElse(Identifier.withDefaultNamespace("missingno"));
    }
}
