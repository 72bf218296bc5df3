// Stand-in for Minecraft: a status effect type, helpful or not.
package net.minecraft.world.effect;

public final class MobEffect {
    private final boolean beneficial;

    public MobEffect(boolean beneficial) {
        this.beneficial = beneficial;
    }

    public boolean isBeneficial() { return beneficial; }
}
