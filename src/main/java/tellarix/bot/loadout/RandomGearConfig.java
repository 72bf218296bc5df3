package tellarix.bot.loadout;

import java.util.Map;
import java.util.TreeMap;

/**
 * Per-category and per-food toggles for {@link RandomGearGenerator}. Held globally
 * ({@code BotSettings.randomGearConfig}), per team ({@code BotTeam.randomGearConfig}) and for
 * refilled loot chests ({@code BotSettings.randomChestLootConfig}); saved with the settings.
 * Everything is allowed until switched off.
 */
public final class RandomGearConfig {

    /** Category key (e.g. "allowmace", "allowdiamond") to allowed; a missing key is allowed. */
    private final Map<String, Boolean> categories = new TreeMap<>();
    /** Food name (e.g. "cooked_beef", "mushroom_stew") to allowed; a missing food is allowed. */
    private final Map<String, Boolean> foods = new TreeMap<>();

    /** Whether a category may appear. */
    public boolean allow(String key) {
        return categories.getOrDefault(key, true);
    }

    /** Whether a food (one of {@link RandomGearGenerator#foodNames()}) may appear. */
    public boolean foodAllowed(String foodName) {
        return foods.getOrDefault(foodName, true);
    }
}
