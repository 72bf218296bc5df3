// Stand-in for Minecraft: the equipment slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Minecraft also has body and saddle slots, which this stub lacks.
     */
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
