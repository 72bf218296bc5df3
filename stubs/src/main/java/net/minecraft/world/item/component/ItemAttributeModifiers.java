// Stand-in for Minecraft: the attribute changes an item gives while in a given equipment slot.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {
    }

    /**
     * {@code base} with this item's modifiers for {@code attribute} in {@code slot}: added
     * amounts first, then multiples of that sum, then multiples of the total.
     */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double value = base;
        for (Entry e : modifiers) {
            if (matches(e, attribute, slot) && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) value += e.modifier().amount();
        }
        double sum = value;
        for (Entry e : modifiers) {
            if (matches(e, attribute, slot) && e.modifier().operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += sum * e.modifier().amount();
        }
        for (Entry e : modifiers) {
            if (matches(e, attribute, slot) && e.modifier().operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1 + e.modifier().amount();
        }
        return value;
    }

    private static boolean matches(Entry e, Holder<Attribute> attribute, EquipmentSlot slot) {
        return e.slot() == slot && e.attribute().equals(attribute);
    }
}
