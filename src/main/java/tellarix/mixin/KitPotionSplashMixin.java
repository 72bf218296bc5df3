package tellarix.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tellarix.BotSettings;
import tellarix.kit.KitManager;
import tellarix.kit.KitPotion;

/**
 * On splash of a thrown tellarix kit potion: apply the kit to any living player
 * within a 4-block radius of the impact point.
 *
 * <p>The hook is {@code onHitAsPotion} on {@code ThrownSplashPotion}; the
 * impact point comes from {@link HitResult#getLocation()}, and nearby players
 * are found with {@code level.getEntitiesOfClass}.
 */
@Mixin(ThrownSplashPotion.class)
public abstract class KitPotionSplashMixin {

    @Inject(method = "onHitAsPotion", at = @At("HEAD"))
    private void tellarix$kitSplash(ServerLevel level, ItemStack stack, HitResult hit, CallbackInfo ci) {
        String kitName = KitPotion.getKitName(stack);
        if (kitName == null) return;
        if (!BotSettings.kitPotionDoSplash) return;

        Vec3 center = hit.getLocation();
        // Box then distance test: the box gathers candidates cheaply, and the squared check keeps
        // only a true 4-block sphere.
        double r = 4.0;
        double r2 = r * r;
        AABB box = new AABB(
            center.x - r, center.y - r, center.z - r,
            center.x + r, center.y + r, center.z + r
        );

        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box,
                e -> e.isAlive() && e.distanceToSqr(center) <= r2)) {
            // Injected at HEAD, so the kit is given before vanilla applies the potion's own
            // effects.
            if (KitManager.give(level.getServer(), p, kitName)) {
                // Only message players the kit was actually given to.
                p.sendSystemMessage(Component.literal("§aKit §e" + kitName + " §asplashed onto you!"));
            }
        }
    }
}
