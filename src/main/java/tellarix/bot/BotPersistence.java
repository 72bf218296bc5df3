/*
 * Keeps bots across server restarts when the botdontleave setting is on, using a JSON roster file
 * in the server directory. save records each live bot's name, dimension, position, rotation,
 * health, inventory and ender chest. restore reads the roster, asks BotManager to queue each
 * spawn, and parks each accepted record in the shared pending map. onServerTick then applies the
 * parked gear once a player with that name is online. When the setting is off, both save and
 * restore delete the file instead.
 */
package tellarix.bot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;

public final class BotPersistence {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "tellarix_bots.json";
    /**
     * Shared bound for inventory slots: save encodes indices 0 to 40, and restore ignores any
     * saved key outside that range.
     */
    private static final int SLOTS = 41;

    // Gear deferred until each restored bot's player exists.
    private static final Map<String, JsonObject> pending = new HashMap<>();

    private BotPersistence() {}

    private static Path file(MinecraftServer server) {
        return server.getServerDirectory().resolve(FILE);
    }

    /** Snapshot every live bot to disk, or remove the roster file when botdontleave is off. */
    public static void save(MinecraftServer server) {
        if (!BotSettings.botDontLeave) {
            try { Files.deleteIfExists(file(server)); } catch (IOException ignored) {}
            return;
        }
        // ItemStack.CODEC is run through registry-aware ops so item data that refers to registry
        // entries can be encoded here and decoded again in onServerTick.
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonArray roster = new JsonArray();
        for (String name : BotManager.getBotNames()) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(name);
            // Offline, dead or non-bot players sharing a listed name are left out, so a dead bot
            // is not carried into the next session.
            if (bot == null || !bot.isAlive() || !(bot instanceof BotPlayer)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("dim", bot.level().dimension().identifier().toString());
            o.addProperty("x", bot.getX());
            o.addProperty("y", bot.getY());
            o.addProperty("z", bot.getZ());
            o.addProperty("yaw", bot.getYRot());
            o.addProperty("pitch", bot.getXRot());
            o.addProperty("health", bot.getHealth());
            JsonObject inv = new JsonObject();
            Inventory inventory = bot.getInventory();
            // Slot indices become string keys such as "0" or "40". Empty slots are left out, and a
            // stack that fails to encode is skipped without a log line.
            for (int i = 0; i < SLOTS; i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty()) {
                    JsonElement el = ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);
                    if (el != null) inv.add(String.valueOf(i), el);
                }
            }
            o.add("inv", inv);
            JsonObject ender = new JsonObject();
            var ec = bot.getEnderChestInventory();
            for (int i = 0; i < ec.getContainerSize(); i++) {
                ItemStack stack = ec.getItem(i);
                if (!stack.isEmpty()) {
                    JsonElement el = ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);
                    if (el != null) ender.add(String.valueOf(i), el);
                }
            }
            o.add("ender", ender);
            roster.add(o);
        }
        try {
            JsonObject root = new JsonObject();
            root.add("bots", roster);
            // Each save rewrites the whole file; with no eligible bots it still writes an empty
            // "bots" array.
            Files.writeString(file(server), GSON.toJson(root));
            TellaRix.LOGGER.info("[TellaRix] botdontleave: saved {} bot(s) for the next session", roster.size());
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] botdontleave: could not save the bot roster", e);
        }
    }

    /** Queue the saved bots (and their gear) back in, or remove the roster file when botdontleave is off. */
    public static void restore(MinecraftServer server) {
        Path path = file(server);
        // A missing file returns before the setting is checked, so there is nothing to delete or
        // restore.
        if (!Files.exists(path)) return;
        if (!BotSettings.botDontLeave) {
            try { Files.delete(path); } catch (IOException ignored) {}
            return;
        }
        List<String> queued = new ArrayList<>();
        try {
            // An empty file parses to null. A malformed record throws into the catch below, while
            // records queued before it stay in pending.
            JsonObject root = GSON.fromJson(Files.readString(path), JsonObject.class);
            if (root == null || !root.has("bots")) return;
            for (JsonElement el : root.getAsJsonArray("bots")) {
                JsonObject o = el.getAsJsonObject();
                String name = o.get("name").getAsString();
                boolean ok = BotManager.queueSpawn(server, name, o.get("x").getAsDouble(),
                    o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                    o.get("yaw").getAsFloat(), o.get("pitch").getAsFloat(), o.get("dim").getAsString());
                // Gear is parked only when queueSpawn accepts the bot; rejected names are neither
                // restored nor retried.
                if (ok) { pending.put(name, o); queued.add(name); }
            }
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] botdontleave: could not read the saved roster", e);
            return;
        }
        if (!queued.isEmpty())
            TellaRix.LOGGER.info("[TellaRix] botdontleave: restoring {} bot(s): {}", queued.size(), String.join(", ", queued));
    }

    /** Drop saved gear onto each bot once its player exists. */
    public static void onServerTick(MinecraftServer server) {
        // Returns early so the registry ops are not rebuilt on every tick while nothing is
        // waiting.
        if (pending.isEmpty()) return;
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // Returning false keeps an entry for the next tick, and returning true drops it, whether
        // the gear was applied or discarded.
        pending.entrySet().removeIf(entry -> {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(entry.getKey());
            if (bot == null) return false; // not connected yet — try again next tick
            // Never overwrite gear on a real human: discard the saved data instead of writing it onto them.
            if (!(bot instanceof BotPlayer)) {
                TellaRix.LOGGER.warn("[TellaRix] botdontleave: '{}' is a real player, not a bot — discarding the saved gear instead of overwriting them.", entry.getKey());
                return true;
            }
            JsonObject o = entry.getValue();
            Inventory inv = bot.getInventory();
            // Clearing first means inventory slots absent from the save end up empty. The ender
            // chest is not cleared, so only its saved slots are overwritten.
            inv.clearContent();
            if (o.has("inv")) {
                JsonObject saved = o.getAsJsonObject("inv");
                for (String key : saved.keySet()) {
                    int slot = Integer.parseInt(key);
                    if (slot >= 0 && slot < SLOTS)
                        ItemStack.CODEC.parse(ops, saved.get(key)).result().ifPresent(st -> inv.setItem(slot, st));
                }
            }
            if (o.has("ender")) {
                var ec = bot.getEnderChestInventory();
                JsonObject saved = o.getAsJsonObject("ender");
                for (String key : saved.keySet()) {
                    int slot = Integer.parseInt(key);
                    // Bounded by the live ender chest's size, so saved keys past that size are
                    // ignored.
                    if (slot >= 0 && slot < ec.getContainerSize())
                        ItemStack.CODEC.parse(ops, saved.get(key)).result().ifPresent(st -> ec.setItem(slot, st));
                }
            }
            if (o.has("health")) {
                float hp = o.get("health").getAsFloat();
                // The saved value is clamped to the current maximum: a saved 30 with a maximum of
                // 20 sets 20. Zero or negative values leave health as it is.
                if (hp > 0) bot.setHealth(Math.min(hp, bot.getMaxHealth()));
            }
            TellaRix.LOGGER.info("[TellaRix] botdontleave: restored '{}'", entry.getKey());
            return true;
        });
    }
}
