// Stand-in for Minecraft: the outcome of a use or an interaction.
package net.minecraft.world;

/**
 * Minecraft's results carry swing and item data; these are bare values.
 */
public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS");
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME");
    public static final InteractionResult FAIL = new InteractionResult("FAIL");
    public static final InteractionResult PASS = new InteractionResult("PASS");

    private final String name;

    private InteractionResult(String name) {
        this.name = name;
    }

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }

    @Override
    public String toString() { return name; }
}
