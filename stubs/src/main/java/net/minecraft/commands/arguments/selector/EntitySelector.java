// Stand-in for Minecraft: a parsed selector; @p is the nearest player, @r a random one, @s the source.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final char type;

    EntitySelector(char type) {
        this.type = type;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        return switch (type) {
            case 's' -> source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            case 'p' -> all.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case 'r' -> all.isEmpty() ? List.of() : List.of(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            // @e gives players only here; in Minecraft it selects every entity.
            default -> all;
        };
    }
}
