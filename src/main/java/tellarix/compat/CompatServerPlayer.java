package tellarix.compat;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Compat base for {@link net.minecraft.server.level.ServerPlayer} subclasses.
 *
 * <p>The version-specific {@code knockback} and {@code blockUsingItem} hooks are {@code final} here
 * and forward to the version-independent {@link #vexKnockback} and {@link #vexBlockUsingItem}, so
 * subclasses override those instead:
 *
 * <pre>{@code
 * public class MyPlayer extends CompatServerPlayer {
 *     protected void vexKnockback(double s, double x, double z) {
 *         superKnockback(s, x, z);
 *     }
 *     protected void vexBlockUsingItem(ServerLevel level, LivingEntity attacker) {
 *         // ...
 *     }
 * }
 * }</pre>
 */
public abstract class CompatServerPlayer extends ServerPlayer {

    // per-hit context, stored across the super call into the abstract callback
    private DamageSource knockbackSource;
    /**
     * Holds the current hit's context only for the duration of knockback; outside it, these fields
     * are null/0/false.
     */
    private float knockbackDamage;
    private boolean knockbackFromEffect;

    protected CompatServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile,
                                 ClientInformation clientInfo) {
        super(server, level, profile, clientInfo);
    }

    /** Fires when this player takes knockback; forwards to {@link #vexKnockback}. */
    @Override
    public final void knockback(double strength, double x, double z, DamageSource source,
                                float damage, boolean fromEffect) {
        // The hook's signature drops source, damage and fromEffect, so they are parked here for
        // superKnockback to pass on.
        knockbackSource = source;
        knockbackDamage = damage;
        knockbackFromEffect = fromEffect;
        // The finally clears the context even if the hook throws, so a later superKnockback
        // outside a hit never sees stale values.
        try {
            vexKnockback(strength, x, z);
        } finally {
            knockbackSource = null;
            knockbackDamage = 0;
            knockbackFromEffect = false;
        }
    }

    /** Calls the superclass knockback from {@link #vexKnockback}, passing along the current hit's context. */
    protected final void superKnockback(double strength, double x, double z) {
        // Uses super directly because calling knockback would re-enter the final override and
        // recurse through vexKnockback.
        super.knockback(strength, x, z, knockbackSource, knockbackDamage, knockbackFromEffect);
    }

    /** Version-independent knockback hook. */
    protected abstract void vexKnockback(double strength, double x, double z);

    /** Forwards to {@link #vexBlockUsingItem}. */
    protected final void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source,
                                        float damage) {
        // The source and damage are not passed on; making this final forces subclasses to use
        // vexBlockUsingItem.
        vexBlockUsingItem(level, attacker);
    }

    /** Version-independent hook for blocking an attacker with the used item. */
    protected abstract void vexBlockUsingItem(ServerLevel level, LivingEntity attacker);
}
