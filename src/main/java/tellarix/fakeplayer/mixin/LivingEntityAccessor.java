package tellarix.fakeplayer.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Applied to LivingEntity, so any living entity can be cast to this interface to run the check.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor
{
    /**
     * Runs the private equipment-change check now, so changed equipment is sent to viewers at once
     * instead of on the entity's next tick.
     */
    @Invoker("detectEquipmentUpdates")
    void invokeDetectEquipmentUpdates();
}
