/*
 * Each public method looks up a tracked bot by name, takes its action pack, and makes one movement
 * or action call on it. If the name resolves to nothing, or to a player that is not a
 * ServerPlayerInterface, the call does nothing. Calls that start movement return early while
 * BotSettings.movementFrozen is set. Stop, look, attack, mining and item-use calls ignore the
 * flag, so a frozen bot can still be halted or made to fight. No state is kept here; every call
 * resolves the bot afresh.
 */
package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.BotSettings;
import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.fakeplayer.bot.connection.ServerPlayerInterface;

/** Shared bot-control helpers. Centralises movement-freeze checks and the
 *  action-pack resolve step so each command implementation stays a one-liner. */
public final class BotCommands {
    private BotCommands() {}

    /**
     * Returns null when the resolved player is null or is not a ServerPlayerInterface, because
     * instanceof is false in both cases; every caller null-checks the result.
     */
    private static BotPlayerActionPack getActionPack(MinecraftServer server, String name) {
        ServerPlayer player = BotManager.resolveTrackedBotPlayer(server, name);
        return (player instanceof ServerPlayerInterface spi) ?
                spi.getActionPack() :
                null;
    }

    public static void moveForward(MinecraftServer server, String name) {
        // The freeze check comes before the lookup, so a frozen bot is not resolved at all.
        if (BotSettings.movementFrozen) {
            return;
        }
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            // The forward axis uses +1.0 for full forward and -1.0 (moveBackward) for full
            // backward.
            ap.setForward(1.0f);
        }
    }

    public static void moveBackward(MinecraftServer server, String name) {
        if (BotSettings.movementFrozen) {
            return;
        }
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.setForward(-1.0f);
        }
    }

    public static void moveLeft(MinecraftServer server, String name) {
        if (BotSettings.movementFrozen) {
            return;
        }
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            // On the strafing axis, moveLeft uses +1.0 and moveRight uses -1.0.
            ap.setStrafing(1.0f);
        }
    }

    public static void moveRight(MinecraftServer server, String name) {
        if (BotSettings.movementFrozen) {
            return;
        }
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.setStrafing(-1.0f);
        }
    }

    /**
     * Both values are passed through as given, with no clamping, so the range is whatever the
     * action pack accepts.
     */
    public static void setMovement(MinecraftServer server, String name, float forward, float strafe) {
        if (BotSettings.movementFrozen) {
            return;
        }
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.setForward(forward);
            ap.setStrafing(strafe);
        }
    }

    /**
     * This is not gated by the freeze flag, so movement set before a freeze can still be cleared.
     */
    public static void stopMoving(MinecraftServer server, String name) {
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.stopMovement();
        }
    }

    public static void stopLookInterpolation(MinecraftServer server, String name) {
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.stopInterpolation();
        }
    }

    public static void setSprinting(MinecraftServer server, String name, boolean sprint) {
        // Only turning sprint on is blocked while frozen; sprint=false still passes, so sprinting
        // can be switched off.
        if (BotSettings.movementFrozen && sprint) {
            return;
        }
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.setSprinting(sprint);
        }
    }

    public static void jumpOnce(MinecraftServer server, String name) {
        if (BotSettings.movementFrozen) {
            return;
        }
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.start(BotPlayerActionPack.ActionType.JUMP, BotPlayerActionPack.Action.once());
        }
    }

    /**
     * Attacks are not covered by the movement freeze.
     */
    public static void attackOnce(MinecraftServer server, String name) {
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.start(BotPlayerActionPack.ActionType.ATTACK, BotPlayerActionPack.Action.once());
        }
    }

    public static void mineContinuous(MinecraftServer server, String name) {
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            // This shares the ATTACK action type with attackOnce, so stopMining also cancels a
            // single attack still pending.
            ap.start(BotPlayerActionPack.ActionType.ATTACK, BotPlayerActionPack.Action.continuous());
        }
    }

    public static void stopMining(MinecraftServer server, String name) {
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.stop(BotPlayerActionPack.ActionType.ATTACK);
        }
    }

    public static void startUsingItem(MinecraftServer server, String name) {
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            // Use continues until stopUsingItem stops the USE action.
            ap.start(BotPlayerActionPack.ActionType.USE, BotPlayerActionPack.Action.continuous());
        }
    }

    public static void stopUsingItem(MinecraftServer server, String name) {
        BotPlayerActionPack ap = getActionPack(server, name);
        if (ap != null) {
            ap.stop(BotPlayerActionPack.ActionType.USE);
        }
    }
}
