// Stand-in for Minecraft: how chat text looks and what clicking or hovering over it does.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final Boolean italic;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style withItalic(Boolean italic) { return new Style(italic, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent event) { return new Style(italic, event, hoverEvent); }
    public Style withHoverEvent(HoverEvent event) { return new Style(italic, clickEvent, event); }

    /** What a click does, e.g. copy a kit ID; null when nothing. */
    public ClickEvent getClickEvent() { return clickEvent; }

    Boolean italic() { return italic; }

    /** This style's set parts over {@code base}. */
    Style applyTo(Style base) {
        return new Style(italic != null ? italic : base.italic,
                clickEvent != null ? clickEvent : base.clickEvent,
                hoverEvent != null ? hoverEvent : base.hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.italic, italic) && Objects.equals(s.clickEvent, clickEvent)
                && Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() { return Objects.hash(italic, clickEvent, hoverEvent); }

    @Override
    public String toString() { return "Style{italic=" + italic + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}"; }
}
