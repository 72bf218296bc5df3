// Stand-in for Minecraft: the registries commands are built against.
package net.minecraft.commands;

public interface CommandBuildContext {
}
