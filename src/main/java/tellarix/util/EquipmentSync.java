package tellarix.util;

import net.minecraft.server.level.ServerPlayer;

import tellarix.fakeplayer.mixin.LivingEntityAccessor;

/**
 * Force the server to broadcast a bot's equipment to viewing clients immediately
 * by running {@code LivingEntity#detectEquipmentUpdates} now. Call this right
 * after a bot inventory mutation so the change is sent before any following
 * action packet.
 */
public final class EquipmentSync {
    private EquipmentSync() {}

    public static void syncNow(ServerPlayer bot) {
        ((LivingEntityAccessor) bot).invokeDetectEquipmentUpdates();
    }
}
