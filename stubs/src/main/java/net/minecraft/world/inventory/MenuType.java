// Stand-in for Minecraft: the kind of screen a menu shows.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>();
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>();
}
