/*
 * Builds one JSON tree holding a "global" object (BotSettings' static fields) and a "teams" object
 * (one entry per TeamManager team), and reads that tree back into the same statics and team
 * registry. save assembles the whole tree in memory, then writes it once. load parses the file and
 * applies "global" before "teams". The helpers has and object treat an explicit JSON null like a
 * missing key, while names and strings convert between string collections and JSON arrays. Loading
 * replaces nested config objects wholesale instead of merging into them.
 */
package tellarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import tellarix.bot.loadout.RandomGearConfig;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.TechniqueConfig;
import tellarix.team.TeamManager;

/**
 * Saves the global settings, the global techniques and every team (roster, targeting, skin,
 * colour, random gear, own settings and techniques) to {@code tellarix_settings.json} in the
 * server directory, and reads them back on start. Balancer pins and play styles are not saved.
 */
public final class SettingsPersistence {

    /**
     * One Gson does both directions, so nested objects are read back under the same reflected
     * field names they were written with; pretty printing keeps the file editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "tellarix_settings.json";

    private SettingsPersistence() {}

    /**
     * The file always sits in the server directory, whatever the process's working directory is.
     */
    private static Path file(MinecraftServer server) {
        return server.getServerDirectory().resolve(FILE);
    }

    public static void save(MinecraftServer server) {
        JsonObject global = new JsonObject();
        global.addProperty("statsEnabled", BotSettings.statsEnabled);
        global.addProperty("gameLogs", BotSettings.gameLogs.name());
        global.addProperty("botDontLeave", BotSettings.botDontLeave);
        global.addProperty("kitPotionDoSplash", BotSettings.kitPotionDoSplash);
        global.addProperty("advancedSpawn", BotSettings.advancedSpawn);
        global.addProperty("silentCommands", BotSettings.silentCommands);
        global.addProperty("fastShieldCooldown", BotSettings.fastShieldCooldown);
        global.addProperty("nameTagColour", BotSettings.nameTagColour);
        global.addProperty("openDoors", BotSettings.openDoors);
        // The spawn area is written only while one is set.
        if (BotSettings.spawnAreaDim != null && !BotSettings.spawnAreaDim.isBlank()) {
            JsonObject area = new JsonObject();
            area.addProperty("dim", BotSettings.spawnAreaDim);
            area.addProperty("x1", BotSettings.spawnAreaX1);
            area.addProperty("y1", BotSettings.spawnAreaY1);
            area.addProperty("z1", BotSettings.spawnAreaZ1);
            area.addProperty("x2", BotSettings.spawnAreaX2);
            area.addProperty("y2", BotSettings.spawnAreaY2);
            area.addProperty("z2", BotSettings.spawnAreaZ2);
            global.add("spawnArea", area);
        }
        // Gson leaves out null fields by default, so any null field in these objects is absent
        // from the saved tree.
        global.add("gameplay", GSON.toJsonTree(BotSettings.gameplay));
        global.add("techniques", GSON.toJsonTree(BotSettings.techniques));
        global.add("randomGear", GSON.toJsonTree(BotSettings.randomGearConfig));
        global.add("randomChestLoot", GSON.toJsonTree(BotSettings.randomChestLootConfig));

        JsonObject teams = new JsonObject();
        for (TeamManager.BotTeam t : TeamManager.allTeams()) {
            JsonObject o = new JsonObject();
            o.add("bots", names(t.getBotNames()));
            o.add("players", names(t.getPlayerNames()));
            o.addProperty("mode", t.getMode().name());
            o.add("targets", names(t.getTargetNames()));
            o.add("targetTeams", names(t.getTargetTeamNames()));
            o.addProperty("revenge", t.isRevengeMode());
            // Null skin or colour is left out, so on load the team keeps whatever value
            // getOrCreate gave it.
            if (t.teamSkin != null) o.addProperty("teamSkin", t.teamSkin);
            if (t.nameTagColour != null) o.addProperty("nameTagColour", t.nameTagColour);
            o.add("randomGear", GSON.toJsonTree(t.randomGearConfig));
            // A team with null settings or techniques is saved without them, and after loading it
            // goes on using the global ones, as EffectiveSettings.techniques does for a null
            // techniques field.
            if (t.settings != null) o.add("settings", GSON.toJsonTree(t.settings));
            if (t.techniques != null) o.add("techniques", GSON.toJsonTree(t.techniques));
            teams.add(t.getName(), o);
        }

        JsonObject root = new JsonObject();
        root.add("global", global);
        root.add("teams", teams);
        try {
            // A failed write is logged and swallowed; the settings in memory stay as they are.
            Files.writeString(file(server), GSON.toJson(root));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] could not save settings", e);
        }
    }

    /**
     * A missing file leaves the current settings as they are; a value missing from the file keeps
     * its current one, except the spawn area, which is saved only while set.
     */
    public static void load(MinecraftServer server) {
        Path f = file(server);
        if (!Files.exists(f)) return;
        try {
            // Malformed JSON, or a top level that is not an object, throws here and is caught
            // below.
            JsonObject root = GSON.fromJson(Files.readString(f), JsonObject.class);
            // An empty file parses to null and leaves everything untouched.
            if (root == null) return;
            // object returns null for a "global" that is not an object, so that section is skipped
            // without an error.
            JsonObject global = object(root, "global");
            if (global != null) loadGlobal(global);
            JsonObject teams = object(root, "teams");
            if (teams != null) loadTeams(teams);
            TellaRix.LOGGER.info("[TellaRix] loaded settings and {} team(s)", TeamManager.teamNames().size());
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] could not read settings", e);
        }
    }

    private static void loadGlobal(JsonObject g) {
        if (has(g, "statsEnabled")) BotSettings.statsEnabled = g.get("statsEnabled").getAsBoolean();
        // valueOf needs the exact constant name that save wrote with name(); a lower-case "brief"
        // throws.
        if (has(g, "gameLogs")) BotSettings.gameLogs = BotSettings.GameLogs.valueOf(g.get("gameLogs").getAsString());
        if (has(g, "botDontLeave")) BotSettings.botDontLeave = g.get("botDontLeave").getAsBoolean();
        if (has(g, "kitPotionDoSplash")) BotSettings.kitPotionDoSplash = g.get("kitPotionDoSplash").getAsBoolean();
        if (has(g, "advancedSpawn")) BotSettings.advancedSpawn = g.get("advancedSpawn").getAsBoolean();
        if (has(g, "silentCommands")) BotSettings.silentCommands = g.get("silentCommands").getAsBoolean();
        if (has(g, "fastShieldCooldown")) BotSettings.fastShieldCooldown = g.get("fastShieldCooldown").getAsBoolean();
        if (has(g, "nameTagColour")) BotSettings.nameTagColour = g.get("nameTagColour").getAsString();
        if (has(g, "openDoors")) BotSettings.openDoors = g.get("openDoors").getAsBoolean();
        JsonObject area = object(g, "spawnArea");
        if (area != null) {
            // Every key of the area is required. The dimension is assigned first, so if "x1" is
            // missing, get returns null and the NullPointerException leaves the new dimension set
            // with the old coordinates.
            BotSettings.spawnAreaDim = area.get("dim").getAsString();
            BotSettings.spawnAreaX1 = area.get("x1").getAsDouble();
            BotSettings.spawnAreaY1 = area.get("y1").getAsDouble();
            BotSettings.spawnAreaZ1 = area.get("z1").getAsDouble();
            BotSettings.spawnAreaX2 = area.get("x2").getAsDouble();
            BotSettings.spawnAreaY2 = area.get("y2").getAsDouble();
            BotSettings.spawnAreaZ2 = area.get("z2").getAsDouble();
        } else {
            // Without a saved area the dimension is cleared, which marks the area unset; the old
            // coordinates remain but are ignored and not saved.
            BotSettings.spawnAreaDim = null;
        }
        // Each object is replaced whole, so a field missing inside "gameplay" gets what the
        // class's no-arg constructor sets, not its current value.
        if (has(g, "gameplay")) BotSettings.gameplay = GSON.fromJson(g.get("gameplay"), GameplaySettingsScope.Values.class);
        if (has(g, "techniques")) BotSettings.techniques = GSON.fromJson(g.get("techniques"), TechniqueConfig.class);
        if (has(g, "randomGear")) BotSettings.randomGearConfig = GSON.fromJson(g.get("randomGear"), RandomGearConfig.class);
        if (has(g, "randomChestLoot")) {
            BotSettings.randomChestLootConfig = GSON.fromJson(g.get("randomChestLoot"), RandomGearConfig.class);
        }
    }

    /** The saved teams replace the current ones. */
    private static void loadTeams(JsonObject teams) {
        // Deleting first means teams missing from the file are gone after loading, and every saved
        // team is rebuilt from scratch.
        for (String name : TeamManager.teamNames()) TeamManager.delete(name);
        for (String name : teams.keySet()) {
            JsonObject o = teams.getAsJsonObject(name);
            // Roster, targets, mode and revenge go through TeamManager by name; skin, colour and
            // configs are set directly on the returned team object.
            TeamManager.BotTeam t = TeamManager.getOrCreate(name);
            // strings gives an empty list for a missing or null key, so such a team ends up with
            // no bots rather than keeping any.
            TeamManager.setTeamBots(name, strings(o, "bots"));
            TeamManager.setTeamPlayers(name, strings(o, "players"));
            TeamManager.setTargets(name, strings(o, "targets"));
            TeamManager.setTargetTeams(name, strings(o, "targetTeams"));
            if (has(o, "mode")) TeamManager.setMode(name, TeamManager.TargetMode.valueOf(o.get("mode").getAsString()));
            if (has(o, "revenge")) TeamManager.setTeamRevengeMode(name, o.get("revenge").getAsBoolean());
            if (has(o, "teamSkin")) t.teamSkin = o.get("teamSkin").getAsString();
            if (has(o, "nameTagColour")) t.nameTagColour = o.get("nameTagColour").getAsString();
            if (has(o, "randomGear")) t.randomGearConfig = GSON.fromJson(o.get("randomGear"), RandomGearConfig.class);
            if (has(o, "settings")) t.settings = GSON.fromJson(o.get("settings"), GameplaySettingsScope.Values.class);
            if (has(o, "techniques")) t.techniques = GSON.fromJson(o.get("techniques"), TechniqueConfig.class);
        }
    }

    /**
     * An explicit null, as in "teamSkin": null, counts as absent, so the current or default value
     * is kept.
     */
    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    /**
     * A key holding a non-object, such as "global": 5, gives null instead of throwing.
     */
    private static JsonObject object(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    /**
     * Elements are written in the collection's iteration order.
     */
    private static JsonArray names(Collection<String> names) {
        JsonArray a = new JsonArray();
        for (String n : names) a.add(n);
        return a;
    }

    /**
     * A value that is not an array throws from getAsJsonArray; a number element such as 7 comes
     * back as the string "7".
     */
    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (has(o, key)) {
            for (JsonElement el : o.getAsJsonArray(key)) out.add(el.getAsString());
        }
        return out;
    }
}
