// Stand-in for Minecraft: the sounds the mod plays (nothing is heard here).
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent BUCKET_EMPTY = new SoundEvent();
    public static final SoundEvent GENERIC_EAT = new SoundEvent();
    public static final SoundEvent PLAYER_BURP = new SoundEvent();
    public static final SoundEvent WOODEN_DOOR_OPEN = new SoundEvent();

    private SoundEvents() {}
}
