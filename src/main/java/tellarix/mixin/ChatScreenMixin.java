package tellarix.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lift the chat-input box's length cap so long TellaRix commands fit.
 *
 * Vanilla caps the chat {@code EditBox} at 256 characters; this raises it to
 * a bounded large value and keeps commands from being trimmed back to 256.
 */
@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin {

    @Shadow
    protected EditBox input;

    /** Effective chat-input ceiling. */
    private static final int TELLARIX_CHAT_LIMIT = 32500;

    /** After vanilla's init(), override the max-length to the larger ceiling. */
    @Inject(method = "init", at = @At("TAIL"))
    private void tellarix$raiseInputLimit(CallbackInfo ci) {
        // init can run again on resize, and the limit is set again each time.
        if (this.input != null) {
            this.input.setMaxLength(TELLARIX_CHAT_LIMIT);
        }
    }

    /**
     * Bypass vanilla's {@code StringUtil.trimChatMessage} 256-char cap in
     * {@code normalizeChatMessage} for commands (anything starting with
     * {@code /}). Whitespace is still normalized.
     *
     * Non-command chat messages still pass through the original normalize +
     * {@code trimChatMessage} path so regular chat behavior is unchanged.
     */
    @Redirect(
        method = "handleChatInput",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/ChatScreen;normalizeChatMessage(Ljava/lang/String;)Ljava/lang/String;"
        )
    )
    private String tellarix$allowLongCommands(ChatScreen screen, String input) {
        // Whitespace is normalised before the prefix test, so leading spaces before a slash still
        // count as a command.
        String trimmed = StringUtils.normalizeSpace(input.trim());
        if (trimmed.startsWith("/")) {
            // Commands skip the chat-length trim.
            return trimmed;
        }
        // Regular chat — keep original behavior (256-char cap).
        return StringUtil.trimChatMessage(trimmed);
    }
}
