// Stand-in for Minecraft: an effect with an amplifier and a duration in ticks that counts down.
package net.minecraft.world.effect;

import java.util.Objects;

import net.minecraft.core.Holder;

public final class MobEffectInstance {
    /** The duration of an effect that never runs out. */
    private static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    /** Effects here never come from a beacon. */
    public boolean isAmbient() { return false; }
    /**
     * Always true here; Minecraft's instance keeps the flag it was made with.
     */
    public boolean showIcon() { return true; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** One tick passes; true once the effect has run out (never for an infinite one). */
    public boolean tickDown() {
        if (isInfiniteDuration()) return false;
        if (duration > 0) duration--;
        return duration <= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect.equals(effect) && m.duration == duration && m.amplifier == amplifier;
    }

    @Override
    public int hashCode() { return Objects.hash(effect, duration, amplifier); }

    @Override
    public String toString() { return effect.unwrapKey().map(k -> k.identifier().toString()).orElse("?") + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
