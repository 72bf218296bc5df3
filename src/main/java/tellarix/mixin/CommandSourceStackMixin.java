package tellarix.mixin;

import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tellarix.BotSettings;

/**
 * Swallow TellaRix confirmation messages when {@link BotSettings#silentCommands}
 * is on. We hook the server-side {@code sendSuccess} entry point so
 * "[TellaRix] ..." lines don't reach the requester's chat.
 *
 * Implementation: {@code @Inject} at HEAD with {@code cancellable=true},
 * then check whether the message contains "[TellaRix]" — if so, cancel.
 * Other messages pass through.
 */
@Mixin(CommandSourceStack.class)
public class CommandSourceStackMixin {

    @Inject(method = "sendSuccess", at = @At("HEAD"), cancellable = true)
    private void tellarix$silentSuccess(Supplier<Component> messageSupplier, boolean broadcastToOps, CallbackInfo ci) {
        // Checked first so messageSupplier.get() is only called when silencing is on.
        if (!BotSettings.silentCommands) return;
        if (messageSupplier == null) return;
        Component msg = messageSupplier.get();
        if (msg == null) return;
        // Match on the plain text content of the component.
        String plain = msg.getString();
        // Matches the tag anywhere in the text, so any success message quoting "[TellaRix]" is also
        // dropped.
        if (plain.contains("[TellaRix]")) ci.cancel();
    }
}
