// Stand-in for Minecraft: a text field with a length cap.
package net.minecraft.client.gui.components;

public class EditBox {
    private String value = "";
    private int maxLength = 32;

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }
    public String getValue() { return value; }
}
