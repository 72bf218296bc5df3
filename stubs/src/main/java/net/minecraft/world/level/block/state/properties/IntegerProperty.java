// Stand-in for Minecraft: a block-state property over a range of whole numbers.
package net.minecraft.world.level.block.state.properties;

public final class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name) {
        super(name);
    }

    /**
     * min and max are ignored here; Minecraft rejects values outside them.
     */
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name); }
}
