// Stand-in for Minecraft: a scoreboard team with a colour.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new HashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting color) { this.color = color; }
    /**
     * Ignores the flag in this stub, unlike Minecraft, which stores it.
     */
    public void setSeeFriendlyInvisibles(boolean see) {}
}
