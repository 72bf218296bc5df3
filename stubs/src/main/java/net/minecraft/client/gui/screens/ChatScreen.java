// Stand-in for Minecraft: the chat screen; a typed line is normalised, then sent as a command or chat.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.StringUtil;

public class ChatScreen extends Screen {
    protected EditBox input;

    @Override
    protected void init() {
        input = new EditBox();
        input.setMaxLength(256);
    }

    /** Types text into the input box (replacing its text when overwrite), within the box's length cap. */
    public void insertText(String text, boolean overwrite) {
        input.setValue(overwrite ? text : input.getValue() + text);
    }

    /** Enter (GLFW key 257) sends the input box's text. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 257) return false;
        handleChatInput(input.getValue(), true);
        return true;
    }

    public String normalizeChatMessage(String message) {
        return StringUtil.trimChatMessage(org.apache.commons.lang3.StringUtils.normalizeSpace(message.trim()));
    }

    /** Sends the line: a leading slash makes it a command for the server. */
    public void handleChatInput(String message, boolean addToHistory) {
        // addToHistory is ignored here. Minecraft adds the line to the chat history.
        String line = normalizeChatMessage(message);
        if (line.isEmpty()) return;
        Minecraft.getInstance().sendChat(line);
    }
}
