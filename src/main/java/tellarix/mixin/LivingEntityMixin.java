package tellarix.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tellarix.bot.BotManager;
import tellarix.combat.CombatRecorder;
import tellarix.compat.McCompat;
import tellarix.stats.Stats;

/**
 * Fires when a player is damaged by another player. Feeds CombatRecorder,
 * BotManager's hurt notifications and the bots' damage_dealt stat. Server-side
 * only via the ServerPlayer checks.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * Runs at HEAD, before vanilla can cancel the damage, so the hit is logged with the raw amount
     * even if armour, invulnerability or a cancel later drops it.
     */
    @Inject(method = "hurtServer", at = @At("HEAD"))
    private void tellarixOnHurt(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof ServerPlayer victim)) return;
        if (!(source.getEntity() instanceof ServerPlayer attacker)) return;
        // Self-damage and hits from dead or spectating attackers are ignored.
        if (!attacker.isAlive() || attacker.isSpectator() || attacker.equals(victim)) return;
        String victimName = victim.getName().getString();
        String attackerName = attacker.getName().getString();

        CombatRecorder.logHit(attacker, victim, amount);
        if (McCompat.tags(attacker).contains("tellarix")) Stats.add(Stats.DAMAGE_DEALT, Math.round(amount));

        // A tellarix-tagged victim gets told who hurt it.
        if (McCompat.tags(victim).contains("tellarix")) {
            BotManager.notifyBotHurtBy(victimName, attackerName);
        }

        // Every player victim, bot or not, is reported here; bots are reported twice, once each
        // way.
        BotManager.notifyPlayerHurtBy(victimName, attackerName);
    }
}
