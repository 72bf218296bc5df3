package tellarix.kit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import tellarix.TellaRix;

/**
 * Stores kits as JSON files on disk ({@code tellarix_kits/<name>.json}).
 * Every item round-trips through the full {@link ItemStack#CODEC}, so enchantments,
 * custom names and data components are preserved.
 *
 * <p>{@link #importShared} unpacks a {@link KitShareCodec.SharedKit} (preferred
 * name + stacks) into a fresh local kit, and
 * {@link #encodeStack(MinecraftServer, ItemStack)} turns one stack into a codec
 * element for building a shareable kit.
 */
public final class KitManager {

    private KitManager() {}

    // ---------------------------------------------------------------- storage

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Slot layout: 0-8 hotbar, 9-35 main inventory, 36-39 armor, 40 offhand. */
    private static final int KIT_SIZE = 41;
    /** Ender chest slot count (a 9x3 chest). */
    private static final int ENDER_SIZE = 27;
    /** Reserved top-level key holding the ender chest within a kit file. */
    private static final String ENDER_KEY = "ender";

    /**
     * Replaces every character outside letters, digits, underscore and hyphen with "_", so a name
     * can't add path separators or dots to the kit file path. Distinct names can collide: "a b"
     * and "a.b" both become "a_b" and share one file.
     */
    public static String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    private static Path kitDir(MinecraftServer server) {
        // The directory is created on every lookup; a failure here is swallowed, so the later
        // read, write or list on the missing directory is what reports it.
        Path dir = server.getServerDirectory().resolve("tellarix_kits");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {}
        return dir;
    }

    private static Path kitFile(MinecraftServer server, String name) {
        return kitDir(server).resolve(sanitize(name) + ".json");
    }

    /** Sidecar next to the kit holding the kit's configurable icon stack. */
    private static Path iconFile(MinecraftServer server, String name) {
        return kitDir(server).resolve(sanitize(name) + ".icon.json");
    }

    // ------------------------------------------------------------------ I/O

    /** Snapshot the player's inventory into a new/overwritten kit file. */
    public static void save(MinecraftServer server, ServerPlayer player, String name) {
        Inventory inv = player.getInventory();
        RegistryOps<JsonElement> ops =
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE);

        JsonObject root = new JsonObject();
        for (int i = 0; i < KIT_SIZE; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            // An item the codec can't encode is skipped without a log, so that slot comes back
            // empty on load.
            JsonElement el = ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);
            if (el != null) root.add(String.valueOf(i), el);
        }
        // Ender chest snapshot under the reserved key.
        JsonObject ender = new JsonObject();
        PlayerEnderChestContainer ec = player.getEnderChestInventory();
        // Capped at ENDER_SIZE so that loadEnder, which only reads slots 0-26, can read back
        // everything written here.
        for (int i = 0; i < Math.min(ENDER_SIZE, ec.getContainerSize()); i++) {
            ItemStack stack = ec.getItem(i);
            if (stack.isEmpty()) continue;
            JsonElement el = ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);
            if (el != null) ender.add(String.valueOf(i), el);
        }
        // Always written, even when empty, so a saved kit later clears the player's ender chest
        // instead of leaving it alone.
        root.add(ENDER_KEY, ender);

        try {
            Files.writeString(kitFile(server, name), GSON.toJson(root));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to save kit '{}'", name, e);
        }
    }

    /** Reads a kit file into a slot-indexed array of fixed {@link #KIT_SIZE}. Null if missing/invalid. */
    public static ItemStack[] load(MinecraftServer server, String name) {
        Path file = kitFile(server, name);
        if (!Files.exists(file)) return null;

        RegistryOps<JsonElement> ops =
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE);

        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        // Slots missing from the file stay EMPTY rather than null, so apply() and countItems() can
        // call isEmpty() on every entry.
        Arrays.fill(stacks, ItemStack.EMPTY);

        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                int slot;
                try {
                    // Non-numeric keys are skipped, which is how the "ender" object is kept out of
                    // the 41 inventory slots.
                    slot = Integer.parseInt(entry.getKey());
                } catch (NumberFormatException e) {
                    continue;
                }
                // Out-of-range slot numbers are dropped rather than throwing, so a hand-edited or
                // foreign file still loads.
                if (slot < 0 || slot >= KIT_SIZE) continue;
                stacks[slot] = ItemStack.CODEC.parse(ops, entry.getValue())
                        .result().orElse(ItemStack.EMPTY);
            }
            return stacks;
        } catch (IOException | IllegalStateException | JsonParseException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to load kit '{}'", name, e);
            return null;
        }
    }

    /**
     * Reads a kit's stored ender-chest snapshot, or {@code null} if the kit has none
     * (so a kit with no ender chest leaves the player's existing ender chest untouched).
     */
    public static ItemStack[] loadEnder(MinecraftServer server, String name) {
        Path file = kitFile(server, name);
        if (!Files.exists(file)) return null;

        RegistryOps<JsonElement> ops =
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // A missing or non-object "ender" entry means null, not an empty array; applyEnder
            // treats null as "don't touch".
            if (!root.has(ENDER_KEY) || !root.get(ENDER_KEY).isJsonObject()) {
                return null;
            }
            ItemStack[] stacks = new ItemStack[ENDER_SIZE];
            Arrays.fill(stacks, ItemStack.EMPTY);
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(ENDER_KEY).entrySet()) {
                int slot;
                try {
                    slot = Integer.parseInt(entry.getKey());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (slot < 0 || slot >= ENDER_SIZE) continue;
                stacks[slot] = ItemStack.CODEC.parse(ops, entry.getValue())
                        .result().orElse(ItemStack.EMPTY);
            }
            return stacks;
        } catch (IOException | IllegalStateException | JsonParseException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to load ender chest of kit '{}'", name, e);
            return null;
        }
    }

    /** Writes a kit's stored ender-chest snapshot into the player's ender chest. */
    public static void applyEnder(ServerPlayer player, ItemStack[] stacks) {
        if (stacks == null) return; // kit has no ender chest - leave it as-is
        PlayerEnderChestContainer ec = player.getEnderChestInventory();
        int n = Math.min(ENDER_SIZE, ec.getContainerSize());
        for (int i = 0; i < n; i++) {
            // A shorter array clears the remaining slots instead of failing on the index.
            ItemStack stack = i < stacks.length ? stacks[i] : ItemStack.EMPTY;
            // Copies each stack so the player's items never share a mutable instance with the
            // loaded array.
            ec.setItem(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        }
    }

    /** Writes a slot-indexed snapshot into the player's inventory, clearing it first. */
    public static void apply(ServerPlayer player, ItemStack[] stacks) {
        Inventory inv = player.getInventory();
        // Clears first so slots with a higher index than the array holds don't keep their old
        // items.
        inv.clearContent();
        for (int i = 0; i < KIT_SIZE; i++) {
            ItemStack stack = i < stacks.length ? stacks[i] : ItemStack.EMPTY;
            inv.setItem(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        }
    }

    /** Gives a target player a kit's contents + ender chest. Returns false if the kit doesn't exist. */
    public static boolean give(MinecraftServer server, ServerPlayer target, String name) {
        ItemStack[] stacks = load(server, name);
        if (stacks == null) return false;
        apply(target, stacks);
        // This reads the kit file a second time. If that read fails, loadEnder returns null and
        // the ender chest is left unchanged while the inventory has already been replaced.
        applyEnder(target, loadEnder(server, name));
        return true;
    }

    /**
     * Overwrites an existing kit with the player's current inventory.
     *
     * @return true if the kit existed and was updated, false if it doesn't exist
     */
    public static boolean update(MinecraftServer server, ServerPlayer player, String name) {
        if (!exists(server, name)) return false;
        save(server, player, name);
        return true;
    }

    /** Removes a kit file. Returns true if it existed and was deleted. */
    public static boolean delete(MinecraftServer server, String name) {
        try {
            deleteIcon(server, name);
            return Files.deleteIfExists(kitFile(server, name));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to delete kit '{}'", name, e);
            return false;
        }
    }

    /**
     * Renames a kit, and its icon sidecar if it has one.
     *
     * @return null on success, otherwise a short admin-facing failure message
     */
    public static String rename(MinecraftServer server, String from, String to) {
        String src = sanitize(from);
        String dst = sanitize(to);
        // An empty name can only come from empty input, because sanitize keeps the length of the
        // string.
        if (dst.isEmpty()) return "That name isn't usable.";
        if (!exists(server, src)) return "No kit called '" + from + "'.";
        if (exists(server, dst)) return "A kit called '" + to + "' already exists.";
        // Case-only renames are refused. On a case-insensitive filesystem the exists check above
        // could also see the target as taken.
        if (src.equalsIgnoreCase(dst)) return "That's already its name.";
        Path dir = kitDir(server);
        try {
            // The kit file moves first; if it fails, nothing has changed. A failed icon move
            // afterwards leaves the icon under the old name, where list() ignores it.
            Files.move(dir.resolve(src + ".json"), dir.resolve(dst + ".json"));
        } catch (Exception e) {
            return "Couldn't rename the kit file: " + e.getMessage();
        }
        try {
            Path icon = dir.resolve(src + ".icon.json");
            if (Files.exists(icon)) Files.move(icon, dir.resolve(dst + ".icon.json"));
        } catch (Exception ignored) {
            // icon rename is best-effort
        }
        return null;
    }

    // --------------------------------------------------------------- icons

    /** Persists a kit's configurable icon stack to its sidecar file (real NBT/components). */
    public static void saveIcon(MinecraftServer server, String kitName, ItemStack icon) {
        RegistryOps<JsonElement> ops =
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonElement el = ItemStack.CODEC.encodeStart(ops, icon).result().orElse(null);
        // If the icon can't be encoded, the old sidecar is left as it was.
        if (el == null) return;
        try {
            Files.writeString(iconFile(server, kitName), GSON.toJson(el));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to save icon for kit '{}'", kitName, e);
        }
    }

    /** Loads a kit's configured icon, or {@link ItemStack#EMPTY} if none or unreadable. */
    public static ItemStack loadIcon(MinecraftServer server, String kitName) {
        Path file = iconFile(server, kitName);
        if (!Files.exists(file)) return ItemStack.EMPTY;
        RegistryOps<JsonElement> ops =
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        try {
            JsonElement el = JsonParser.parseString(Files.readString(file));
            return ItemStack.CODEC.parse(ops, el).result().orElse(ItemStack.EMPTY);
        } catch (IOException | IllegalStateException | JsonParseException e) {
            // A missing or unreadable icon reads as EMPTY, so callers can fall back to a default.
            return ItemStack.EMPTY;
        }
    }

    /** Deletes a kit's icon sidecar. Called when the kit itself is deleted. */
    public static void deleteIcon(MinecraftServer server, String kitName) {
        try {
            // Deleting a kit that has no icon is a no-op.
            Files.deleteIfExists(iconFile(server, kitName));
        } catch (IOException ignored) {
            // best-effort: failures are ignored
        }
    }

    // -------------------------------------------------------------- helpers

    /** All saved kit names (without extension), sorted. */
    public static List<String> list(MinecraftServer server) {
        Path dir = kitDir(server);
        try (Stream<Path> s = Files.list(dir)) {
            // Exclude icon sidecars (".icon.json"), which live in the same directory.
            return s.filter(p -> p.toString().endsWith(".json") && !p.toString().endsWith(".icon.json"))
                    .map(p -> {
                        String f = p.getFileName().toString();
                        // Five is the length of ".json"; "pvp.json" becomes "pvp".
                        return f.substring(0, f.length() - 5); // strip ".json"
                    })
                    .sorted()
                    .toList();
        } catch (IOException e) {
            // An unreadable directory lists as no kits rather than failing the command.
            return List.of();
        }
    }

    public static boolean exists(MinecraftServer server, String name) {
        return Files.exists(kitFile(server, name));
    }

    /** Number of non-empty stacks in a stored kit (for listing output). */
    public static int countItems(MinecraftServer server, String name) {
        // A missing or unreadable kit counts as 0. Ender chest items aren't counted.
        ItemStack[] stacks = load(server, name);
        if (stacks == null) return 0;
        int n = 0;
        for (ItemStack s : stacks) if (!s.isEmpty()) n++;
        return n;
    }

    // ------------------------------------------------------- kit import/export

    /**
     * Encodes one {@link ItemStack} to a full codec {@link JsonElement},
     * the per-item element used inside shared kits. Returns null for an empty stack or
     * on encode failure.
     */
    public static JsonElement encodeStack(MinecraftServer server, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        RegistryOps<JsonElement> ops =
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        return ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);
    }

    /**
     * Imports a shared kit under its preferred name: encodes each stack with the
     * codec and writes a slot-indexed kit file, the same shape {@link #save} produces.
     * The name is made unique so an import can never clobber an existing kit.
     *
     * @return the saved kit name, or null if it couldn't be written
     */
    public static String importShared(
            MinecraftServer server, KitShareCodec.SharedKit shared) {
        String savedName = uniqueKitName(server, shared.preferredName());

        RegistryOps<JsonElement> ops =
                server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonObject root = new JsonObject();
        ItemStack[] stacks = shared.stacks();
        // Slot indices are kept as given, with no KIT_SIZE cap; load() later drops any index of 41
        // or more. Null entries aren't expected here; they would throw.
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i].isEmpty()) continue;
            JsonElement el = ItemStack.CODEC.encodeStart(ops, stacks[i]).result().orElse(null);
            if (el != null) root.add(String.valueOf(i), el);
        }
        // Carry the shared ender chest in (may be null) so a shared kit reproduces it
        // when applyEnder() restocks it.
        ItemStack[] sharedEnder = shared.ender();
        // A null ender array leaves out the key entirely, so giving this kit won't touch the
        // player's ender chest. An empty array still writes the key and clears it.
        if (sharedEnder != null) {
            JsonObject ender = new JsonObject();
            for (int i = 0; i < sharedEnder.length && i < ENDER_SIZE; i++) {
                if (sharedEnder[i].isEmpty()) continue;
                JsonElement el = ItemStack.CODEC.encodeStart(ops, sharedEnder[i]).result().orElse(null);
                if (el != null) ender.add(String.valueOf(i), el);
            }
            root.add(ENDER_KEY, ender);
        }
        try {
            // uniqueKitName checks for existence without a lock, so two imports running at once
            // under the same name could both write the same file.
            Files.writeString(kitFile(server, savedName), GSON.toJson(root));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to import shared kit '{}'", savedName, e);
            return null;
        }

        // Carry the icon across too.
        if (!shared.icon().isEmpty()) {
            // The icon is only written after the kit file has been written, so a failed import
            // never leaves a stray sidecar.
            saveIcon(server, savedName, shared.icon());
        }
        return savedName;
    }

    /** A kit name safe to create: valid chars, non-empty, and not already taken (else "_2"...). */
    public static String uniqueKitName(MinecraftServer server, String preferred) {
        // strip() removes leading and trailing spaces before they could become leading or trailing
        // "_".
        String base = sanitize(preferred == null || preferred.isBlank() ? "imported_kit" : preferred.strip());
        if (base.isEmpty()) base = "imported_kit";
        if (!exists(server, base)) return base;
        // Tries "_2" through "_999". For example, if "pvp" and "pvp_2" exist, it returns "pvp_3".
        for (int i = 2; i < 1000; i++) {
            String candidate = base + "_" + i;
            if (!exists(server, candidate)) return candidate;
        }
        // Only reached after 998 collisions; the current time makes a further clash unlikely but
        // not impossible.
        return base + "_" + System.currentTimeMillis();
    }
}
