package tellarix.fakeplayer.bot;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import tellarix.compat.CompatServerPlayer;
import tellarix.fakeplayer.bot.connection.BotClientConnection;
import tellarix.fakeplayer.bot.connection.ServerPlayerInterface;

/**
 * A server-side fake player: a ServerPlayer with no client behind it, joined through a
 * {@link BotClientConnection} and controlled through its {@link BotPlayerActionPack}.
 */
public class BotPlayer extends CompatServerPlayer implements ServerPlayerInterface
{
    private final MinecraftServer server;
    private final BotPlayerActionPack actionPack;

    private BotPlayer(MinecraftServer server, ServerLevel level, GameProfile profile)
    {
        super(server, level, profile, ClientInformation.createDefault());
        this.server = server;
        this.actionPack = new BotPlayerActionPack(this);
    }

    /**
     * Creates a bot named {@code name} at the given spot and joins it to the server as a player
     * logging in would, tagged {@code tellarix}. Its UUID is the offline-mode one for the name, so
     * the same name always gets the same UUID.
     */
    public static BotPlayer create(MinecraftServer server, ServerLevel level, String name,
                                   double x, double y, double z, float yaw, float pitch)
    {
        // The name is hashed as UTF-8, so names that differ only in letter case get different
        // UUIDs.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        BotPlayer bot = new BotPlayer(server, level, profile);
        // Positioned before joining, so the join starts from this spot and rotation.
        bot.snapTo(x, y, z, yaw, pitch);
        // No client is behind the bot; its packets go to a BotClientConnection.
        server.getPlayerList().placeNewPlayer(new BotClientConnection(PacketFlow.SERVERBOUND), bot,
                CommonListenerCookie.createInitial(profile, false));
        // Set after joining, so player data saved for this name (a bot that left dead, or an old
        // session) can neither drop the tag nor bring the bot in dead.
        bot.addTag("tellarix");
        bot.setHealth(bot.getMaxHealth());
        return bot;
    }

    /** Takes the bot off the server, as a disconnect does for a player. */
    public void leave()
    {
        server.getPlayerList().remove(this);
    }

    @Override
    public BotPlayerActionPack getActionPack()
    {
        return actionPack;
    }

    /**
     * Applies the action pack's inputs, runs the server-side player upkeep, then the player's
     * movement tick, which for a real player its client connection drives.
     */
    @Override
    public void tick()
    {
        // Inputs are applied first, so this tick's movement in doTick already uses them. With this
        // call moved after doTick, every input would take effect one tick late.
        actionPack.onUpdate();
        super.tick();
        doTick();
    }

    /** Keeps vanilla knockback. */
    @Override
    protected void vexKnockback(double strength, double x, double z)
    {
        superKnockback(strength, x, z);
    }

    /**
     * Does what a player's shield block does: an attacker that can disable blocking (an axe)
     * puts the blocking item on cooldown.
     */
    @Override
    protected void vexBlockUsingItem(ServerLevel level, LivingEntity attacker)
    {
        ItemStack blocking = getUseItem();
        BlocksAttacks blocks = blocking.get(DataComponents.BLOCKS_ATTACKS);
        float seconds = attacker.getSecondsToDisableBlocking();
        // An item without the component, or an attacker whose disable time is 0 seconds, leaves
        // the blocking item usable.
        if (blocks != null && seconds > 0f)
        {
            blocks.disable(level, this, seconds, blocking);
        }
    }
}
