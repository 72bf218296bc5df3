package tellarix.bot.loadout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Per-category and per-food toggles for {@link RandomGearGenerator}. Held globally
 * ({@code BotSettings.randomGearConfig}), per team ({@code BotTeam.randomGearConfig}) and for
 * refilled loot chests ({@code BotSettings.randomChestLootConfig}); saved with the settings.
 * Everything is allowed until switched off.
 */
public final class RandomGearConfig {

    /** Every category key {@link RandomGearGenerator} reads. */
    private static final List<String> CATEGORIES = List.of(
            "allowleather", "allowcopper", "allowiron", "allowdiamond", "allownetherite", "allowenchants",
            "allowtools", "allowmace", "allowtrident", "allowbow", "allowcrossbow", "allowarrows",
            "allowshields", "allowtotems", "allowgapples", "allowegaps", "allowpearls", "allowwebs",
            "allowbuckets", "allowcrystals", "allowanchors", "allowwindcharges", "allowelytra",
            "allowcarts", "allowblocks", "allowsnowballs");

    /** Category key (e.g. "allowmace", "allowdiamond") to allowed; a missing key is allowed. */
    private final Map<String, Boolean> categories = new TreeMap<>();
    /** Food name (e.g. "cooked_beef", "mushroom_stew") to allowed; a missing food is allowed. */
    private final Map<String, Boolean> foods = new TreeMap<>();

    /** Whether a category may appear. */
    public boolean allow(String key) {
        // Only an explicit false switches a category off, so a fresh config allows everything.
        return categories.getOrDefault(key, true);
    }

    /** Whether a food (one of {@link RandomGearGenerator#foodNames()}) may appear. */
    public boolean foodAllowed(String foodName) {
        // A category key is never stored here, so this gives true for category names, and allow
        // gives true for food names.
        return foods.getOrDefault(foodName, true);
    }

    /** Every toggle: the category keys, then the food names. */
    public static List<String> toggles() {
        // Each call returns a new list, so callers may change it. Categories come first, then the
        // food names.
        List<String> all = new ArrayList<>(CATEGORIES);
        all.addAll(List.of(RandomGearGenerator.foodNames()));
        return all;
    }

    /** Switches a category or a food on or off; false for an unknown toggle. */
    public boolean set(String toggle, boolean allowed) {
        // Categories are matched first. An unknown toggle changes neither map. Switching back on
        // stores true rather than removing the key.
        if (CATEGORIES.contains(toggle)) categories.put(toggle, allowed);
        else if (List.of(RandomGearGenerator.foodNames()).contains(toggle)) foods.put(toggle, allowed);
        else return false;
        return true;
    }
}
