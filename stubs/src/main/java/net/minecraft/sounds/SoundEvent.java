// Stand-in for Minecraft: a sound.
package net.minecraft.sounds;

public final class SoundEvent {
}
