// Stand-in for Minecraft: the server's command dispatcher; errors go back to the source as failures.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** A registry id such as diamond_sword or minecraft:chest: everything up to the next space. */
    private static final ArgumentType<String> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    /** Registers the vanilla give and setblock, then lets every mod add its commands, as the server does when it starts. */
    public Commands() {
        // The player here is a single name word, while vanilla give takes an entity selector for
        // its targets.
        dispatcher.register(literal("give").then(argument("player", StringArgumentType.word()).then(argument("item", ID)
                .executes(c -> give(c, 1))
                .then(argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // Only plain integers are read here, so the ~ and ^ coordinates, block states and the
        // replace, destroy and keep modes of vanilla setblock are refused.
        dispatcher.register(literal("setblock").then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                .then(argument("z", IntegerArgumentType.integer()).then(argument("block", ID).executes(Commands::setBlock))))));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {}, CommandSelection.DEDICATED);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Parses and runs a command line (without its leading slash) as the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** Puts count of the item into the player's inventory in full stacks; what does not fit drops at the player. */
    private static int give(CommandContext<CommandSourceStack> c, int count) {
        CommandSourceStack source = c.getSource();
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player"));
        String id = c.getArgument("item", String.class);
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        if (player == null || item == null) {
            source.sendFailure(Component.literal(player == null ? "No player was found" : "Unknown item '" + id + "'"));
            return 0;
        }
        ItemStack shown = new ItemStack(item);
        for (int left = count; left > 0; left -= shown.getMaxStackSize()) {
            ItemStack stack = new ItemStack(item, Math.min(left, shown.getMaxStackSize()));
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + shown.getHoverName().getString() + "] to " + player.getGameProfile().name()), true);
        return 1;
    }

    private static int setBlock(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        String id = c.getArgument("block", String.class);
        Identifier key = Identifier.tryParse(id);
        Block block = key == null ? null : BuiltInRegistries.BLOCK.getValue(key);
        if (block == null) {
            source.sendFailure(Component.literal("Unknown block type '" + id + "'"));
            return 0;
        }
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
        source.getLevel().setBlock(pos, block.defaultBlockState(), 2);
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    /**
     * Minecraft's enum also has ALL and INTEGRATED, but here only DEDICATED exists and it is
     * always passed.
     */
    public enum CommandSelection { DEDICATED }
}
