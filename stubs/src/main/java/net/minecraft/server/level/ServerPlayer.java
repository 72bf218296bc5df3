// Stand-in for Minecraft: a player on the server; messages and opened menus are printed as "[name] text".
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInfo) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    /**
     * The level's entity tick: upkeep only (the open menu syncs its changes, and closes once no
     * longer valid); movement runs in {@link #doTick}, driven by the connection.
     */
    @Override
    public void tick() {
        if (containerMenu == null) return;
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    /** The player's own tick: inputs, movement and physics. */
    public void doTick() { super.tick(); }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored here; Minecraft shows an overlay message above the hotbar,
        // not in chat.
        Main.print(getGameProfile().name(), message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(position(), level(), getGameProfile().name(), server, this);
    }

    /** Opens the provider's menu and prints its title and the name of each non-empty slot, then again whenever the menu sends all its data. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // A menu already open is replaced without closing it; Minecraft closes it first.
        containerMenu = menu;
        String title = provider.getDisplayName().getString();
        menu.setSynchronizer(m -> {
            StringBuilder out = new StringBuilder("menu: " + title);
            for (int i = 0; i < m.slots.size(); i++) {
                var slot = m.slots.get(i);
                if (slot.hasItem() && !(slot.container instanceof net.minecraft.world.entity.player.Inventory)) out.append("\n  ").append(i).append(": ").append(slot.getItem().getHoverName().getString());
            }
            System.out.println("[" + getGameProfile().name() + "] " + out);
        });
        menu.sendAllDataToRemote();
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        super.closeContainer();
    }
}
