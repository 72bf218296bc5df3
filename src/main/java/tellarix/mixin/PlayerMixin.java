package tellarix.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;

/**
 * Optionally halve the shield-disable cooldown.
 *
 * <p>Hooks the {@code addCooldown} call inside {@code BlocksAttacks.disable}
 * and divides the ticks by 2 when the fast-shield-cooldown setting applies.
 * The entity whose shield is disabled is captured at HEAD and cleared at TAIL;
 * tellarix-tagged bots use their own effective settings, everyone else the
 * global one.
 */
@Mixin(BlocksAttacks.class)
public abstract class PlayerMixin {

    /**
     * Thread-local so the entity captured at HEAD stays with the same call when several worlds
     * tick on separate threads.
     */
    private static final ThreadLocal<LivingEntity> DISABLE_ENTITY = new ThreadLocal<>();

    @Inject(method = "disable", at = @At("HEAD"))
    private void tellarix_captureDisableEntity(ServerLevel level, LivingEntity entity, float cooldownSeconds, ItemStack blockingStack, CallbackInfo ci) {
        DISABLE_ENTITY.set(entity);
    }

    @Inject(method = "disable", at = @At("TAIL"))
    private void tellarix_clearDisableEntity(ServerLevel level, LivingEntity entity, float cooldownSeconds, ItemStack blockingStack, CallbackInfo ci) {
        // Cleared at TAIL so a later addCooldown outside disable never reads a stale entity.
        DISABLE_ENTITY.remove();
    }

    @ModifyArg(
        method = "disable",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemCooldowns;addCooldown(Lnet/minecraft/world/item/ItemStack;I)V"),
        index = 1
    )
    private int tellarix_fastShieldCooldown(int ticks) {
        LivingEntity entity = DISABLE_ENTITY.get();
        // Bots read their per-bot effective setting.
        if (entity instanceof ServerPlayer sp && McCompat.tags(sp).contains("tellarix")) {
            // Integer division rounds down, so 5 ticks becomes 2.
            return EffectiveSettings.of(sp.getName().getString()).fastShieldCooldown() ? ticks / 2 : ticks;
        }
        return BotSettings.fastShieldCooldown ? ticks / 2 : ticks;
    }
}
