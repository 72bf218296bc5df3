// Stand-in for Minecraft: the item tags the mod checks; Items puts each item in its tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Only these few of Minecraft's item tags exist here.
 */
public final class ItemTags {
    public static final TagKey<Item> SWORDS = bind("swords");
    public static final TagKey<Item> AXES = bind("axes");
    public static final TagKey<Item> PICKAXES = bind("pickaxes");
    public static final TagKey<Item> SHOVELS = bind("shovels");
    public static final TagKey<Item> HOES = bind("hoes");
    public static final TagKey<Item> SPEARS = bind("spears");
    public static final TagKey<Item> ARROWS = bind("arrows");
    public static final TagKey<Item> LOGS = bind("logs");

    private ItemTags() {}

    private static TagKey<Item> bind(String name) {
        return new TagKey<>(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
