package tellarix.mixin;

import com.mojang.brigadier.ParseResults;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tellarix.stats.Stats;

/**
 * Tally /tellarix subcommand usage. Hooks Commands.performCommand (fires before
 * dispatch) and buckets by the first argument. Counting happens even for
 * commands that later fail. Wrapped so the tally can never break actual
 * command dispatch.
 */
@Mixin(Commands.class)
public abstract class StatsCommandsMixin {

    @Inject(method = "performCommand", at = @At("HEAD"))
    private void tellarix$tallyCommand(ParseResults<CommandSourceStack> parse, String command, CallbackInfo ci) {
        try {
            if (!Stats.enabled()) return;
            // Accepts the command with or without its leading slash.
            String cmd = command.startsWith("/") ? command.substring(1) : command;
            if (!cmd.startsWith("tellarix")) return;
            String[] parts = cmd.split("\\s+");
            // The exact first-word test rejects commands that only start with "tellarix", such as
            // "tellarixx".
            if (parts.length == 0 || !parts[0].equals("tellarix")) return;
            // A bare "/tellarix" with no subcommand is counted under "bare".
            Stats.command(parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "bare");
        } catch (Throwable ignored) {
            // the tally must never break command dispatch
        }
    }
}
