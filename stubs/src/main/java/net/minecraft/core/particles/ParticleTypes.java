// Stand-in for Minecraft: the particle types the mod sends (particles are not drawn here).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType CRIT = new SimpleParticleType();
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType();
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType();
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>();

    private ParticleTypes() {}
}
