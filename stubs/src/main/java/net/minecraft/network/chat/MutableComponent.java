// Stand-in for Minecraft: chat text that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public final class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** Sets the parts of {@code style} that are set, keeping the rest. */
    public MutableComponent withStyle(Style style) {
        return setStyle(style.applyTo(this.style));
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public Style getStyle() { return style; }

    String text() { return text; }

    List<Component> siblings() { return siblings; }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.text.equals(text) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() { return text.hashCode() * 31 + siblings.hashCode(); }

    /**
     * Leaves out the style. Minecraft appends [style=..., siblings=...] when a style or siblings
     * are set.
     */
    @Override
    public String toString() { return "literal{" + text + "}" + (siblings.isEmpty() ? "" : siblings.toString()); }
}
