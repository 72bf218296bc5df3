// Stand-in for Minecraft: the attribute changes an item gives while in a given equipment slot.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {
    }

    /** {@code base} with this item's modifiers for {@code attribute} in {@code slot}, combined as an attribute combines them. */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        AttributeInstance instance = new AttributeInstance(base);
        for (Entry e : modifiers) {
            if (e.slot() == slot && e.attribute().equals(attribute)) instance.addOrUpdateTransientModifier(e.modifier());
        }
        return instance.getValue();
    }
}
