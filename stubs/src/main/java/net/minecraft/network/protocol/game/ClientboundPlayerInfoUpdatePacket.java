// Stand-in for Minecraft: announces players (with their profiles) to clients.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(List<ServerPlayer> entries) implements Packet<Object> {
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        // Keeps the live players and no action set, unlike Minecraft, which snapshots an entry for
        // each player.
        return new ClientboundPlayerInfoUpdatePacket(List.copyOf(players));
    }
}
