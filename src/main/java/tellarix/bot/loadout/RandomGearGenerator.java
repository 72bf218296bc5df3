/*
 * Builds randomized Minecraft equipment from shared tier and item tables. It produces either a
 * full bot kit written straight into a player's inventory and equipment slots, or a short list of
 * loot stacks for a chest. Both paths read a RandomGearConfig, zero the weights of disabled armour
 * tiers and roll one weighted tier, then gate each item on a config key plus a percentage roll.
 * Pieces may step one tier down through driftDown. The weapon, tool, bow, crossbow and armour
 * helpers add enchantments by a tier-scaled quality roll through ench. All randomness comes from
 * the Random handed in, so a seeded Random with the same config repeats the same roll sequence.
 */
package tellarix.bot.loadout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

import tellarix.BotSettings;
import tellarix.team.TeamManager;

/**
 * Rolls a fresh random kit for a bot: armour, weapons, tools, and consumables.
 * What may appear is controlled by {@link RandomGearConfig} (per-category and per-food
 * toggles, global or per-team).
 */
public final class RandomGearGenerator {

    private RandomGearGenerator() {}

    /**
     * Shared generator used only by the one-argument apply; every other entry point takes its
     * Random from the caller.
     */
    private static final Random RNG = new Random();

    /** Tier selection weights (leather, copper, iron, diamond, netherite). */
    private static final int[] TIER_W = {12, 14, 46, 22, 6};
    /**
     * Config keys for the five tiers, index-aligned with TIER_W, the rows of ARMOR_T and the
     * weapon and tool arrays, so tier index i means the same tier in all of them; TIER_W totals
     * 100, so each weight reads as a percentage when every tier is enabled.
     */
    private static final String[] TIER_KEY = {
            "allowleather", "allowcopper", "allowiron", "allowdiamond", "allownetherite"};

    /**
     * Rows are tiers; columns are head, chest, legs and feet, in the same order as the slot array
     * in apply, and column 3 is treated as boots when enchanting.
     */
    private static final Item[][] ARMOR_T = {
            {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS},
            {Items.COPPER_HELMET, Items.COPPER_CHESTPLATE, Items.COPPER_LEGGINGS, Items.COPPER_BOOTS},
            {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS},
            {Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS},
            {Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS}
    };
    /**
     * Index 0 is wooden, so a rolled leather tier gives a wooden sword; these four arrays follow
     * the tier order of TIER_KEY.
     */
    private static final Item[] SWORD_T = {Items.WOODEN_SWORD, Items.COPPER_SWORD, Items.IRON_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD};
    private static final Item[] AXE_T = {Items.WOODEN_AXE, Items.COPPER_AXE, Items.IRON_AXE, Items.DIAMOND_AXE, Items.NETHERITE_AXE};
    private static final Item[] PICK_T = {Items.WOODEN_PICKAXE, Items.COPPER_PICKAXE, Items.IRON_PICKAXE, Items.DIAMOND_PICKAXE, Items.NETHERITE_PICKAXE};
    private static final Item[] SHOVEL_T = {Items.WOODEN_SHOVEL, Items.COPPER_SHOVEL, Items.IRON_SHOVEL, Items.DIAMOND_SHOVEL, Items.NETHERITE_SHOVEL};

    /** Offhand pick: 0 = Empty, 1 = Shield, 2 = Totem. */
    private static final int[] OFFHAND_W = {55, 33, 12};

    // ---- consumable menus (item + the name used by the food whitelist) ----
    private static final Item[] FOODS = {
            Items.COOKED_BEEF, Items.BREAD, Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN,
            Items.COOKED_MUTTON, Items.COOKED_COD, Items.COOKED_SALMON, Items.COOKED_RABBIT,
            Items.BAKED_POTATO, Items.CARROT, Items.APPLE, Items.MELON_SLICE, Items.COOKIE,
            Items.PUMPKIN_PIE, Items.DRIED_KELP, Items.BEETROOT, Items.SWEET_BERRIES,
            Items.GLOW_BERRIES, Items.GOLDEN_CARROT, Items.CHORUS_FRUIT};
    /**
     * Index-aligned with FOODS and FOODS_W; food() checks the whitelist by these names, so
     * reordering one array without the others attaches weights and toggles to the wrong item.
     */
    private static final String[] FOOD_NAMES = {
            "cooked_beef", "bread", "cooked_porkchop", "cooked_chicken", "cooked_mutton",
            "cooked_cod", "cooked_salmon", "cooked_rabbit", "baked_potato", "carrot",
            "apple", "melon_slice", "cookie", "pumpkin_pie", "dried_kelp", "beetroot",
            "sweet_berries", "glow_berries", "golden_carrot", "chorus_fruit"};
    /**
     * The weights total 165, so cooked beef (24) is picked about 15% of the time when every food is
     * allowed.
     */
    private static final int[] FOODS_W = {24, 20, 14, 14, 8, 8, 8, 5, 10, 6, 6, 6, 5, 5, 6, 4, 5, 3, 6, 2};

    /**
     * Stews have no weight table; food() picks one of the allowed ones uniformly and always as a
     * single item.
     */
    private static final Item[] STEWS = {
            Items.MUSHROOM_STEW, Items.RABBIT_STEW, Items.BEETROOT_SOUP, Items.SUSPICIOUS_STEW};
    private static final String[] STEW_NAMES = {
            "mushroom_stew", "rabbit_stew", "beetroot_soup", "suspicious_stew"};

    /** Every food name recognized by the food whitelist (plain foods + stews). */
    public static String[] foodNames() {
        // Builds a new array on each call, with plain food names first and stew names after, in
        // table order, so callers can modify it without touching the tables.
        String[] all = new String[FOOD_NAMES.length + STEW_NAMES.length];
        System.arraycopy(FOOD_NAMES, 0, all, 0, FOOD_NAMES.length);
        System.arraycopy(STEW_NAMES, 0, all, FOOD_NAMES.length, STEW_NAMES.length);
        return all;
    }

    /** Per-slot / per-consumable chances (percent). */
    private static final int P_ARMOR_SLOT = 80;
    /**
     * Each chance here is compared against nextInt(100) by chance(), so 72 means rolls 0 to 71
     * succeed, 72% of the time.
     */
    private static final int P_SWORD = 72;
    private static final int P_AXE = 18;
    private static final int P_PICK = 18;
    private static final int P_SHOVEL = 14;
    private static final int P_MACE = 4;
    private static final int P_TRIDENT = 5;
    private static final int P_BOW = 12;
    private static final int P_XBOW = 10;
    private static final int P_FOOD = 88;
    private static final int P_GAPPLE = 24;
    /**
     * Rolled independently of the golden apple roll, so a kit may hold both kinds.
     */
    private static final int P_EGAP = 4;
    private static final int P_PEARLS = 20;
    private static final int P_WEBS = 14;
    private static final int P_WATER = 12;
    private static final int P_BUCKET = 10;
    private static final int P_CRYSTAL = 7;
    private static final int P_ANCHOR = 4;
    private static final int P_WIND = 8;
    private static final int P_ELYTRA = 4;
    private static final int P_CART = 5;
    private static final int P_BLOCKS = 22;
    private static final int P_TOTEM2 = 4;   // extra totem in the storage slots
    private static final int P_SNOW = 6;

    /** Apply one individual random kit to {@code who}, clearing their inventory first. */
    public static void apply(ServerPlayer who) {
        // Uses the shared RNG; pass a Random to the two-argument form for a reproducible roll.
        apply(who, RNG);
    }

    /**
     * The inventory is emptied before any roll. Armour goes straight into the equipment slots,
     * while other items are gathered into hotbar and storage lists and written only at the end,
     * with the offhand set last.
     */
    public static void apply(ServerPlayer who, Random rng) {
        // A bot whose team is found uses that team's config; otherwise the global one applies.
        RandomGearConfig cfg = configFor(who);
        Inventory inv = who.getInventory();
        inv.clearContent();

        // Fetched once and shared by every enchant helper below; lookupOrThrow throws if the
        // registry access has no enchantment registry.
        HolderLookup.RegistryLookup<Enchantment> ench =
                who.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        boolean doEnch = cfg.allow("allowenchants");

        // Which armour tiers are available? Roll a tier from those (weighted); individual pieces
        // may drift one tier down when that lower tier is enabled.
        boolean[] tierOk = new boolean[5];
        // Cloned because disabled tiers are zeroed in place and TIER_W is shared by every call.
        // Example: with only iron and diamond allowed, tw is {0,0,46,22,0} and tierSum is 68, so
        // iron comes up 46 times in 68.
        int[] tw = TIER_W.clone();
        int tierSum = 0;
        for (int i = 0; i < 5; i++) {
            tierOk[i] = cfg.allow(TIER_KEY[i]);
            if (!tierOk[i]) {
                tw[i] = 0;
            } else {
                tierSum += tw[i];
            }
        }
        boolean anyTier = tierSum > 0;
        // With no tier enabled, tier stays 0; no armour, sword, axe or tool is given, but bows and
        // crossbows still use 0 for their enchantment quality.
        int tier = anyTier ? weighted(rng, tw) : 0;

        if (anyTier) {
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            for (int s = 0; s < 4; s++) {
                // Each of the four slots rolls on its own, so a full set appears 0.8^4 of the
                // time, about 41%.
                if (!chance(rng, P_ARMOR_SLOT)) {
                    continue;
                }
                // Drift is rolled per piece, so one kit can mix the rolled tier with the tier just
                // below it.
                int at = driftDown(tier, rng, 18, tierOk);
                ItemStack piece = new ItemStack(ARMOR_T[at][s]);
                if (doEnch) {
                    // Enchant quality follows the rolled tier, not the drifted one, so a piece
                    // that slid down keeps the higher tier's odds.
                    enchantArmor(ench, piece, rng, tier, s == 3);
                }
                who.setItemSlot(slots[s], piece);
            }
        }

        // ---- hotbar list: weapons, consumables, utility items ----
        List<ItemStack> hotbar = new ArrayList<>();
        // ---- inventory-storage list (slots 9..35) ----
        List<ItemStack> storage = new ArrayList<>();

        if (anyTier) {
            if (chance(rng, P_SWORD)) hotbar.add(weapon(ench, SWORD_T[driftDown(tier, rng, 20, tierOk)], rng, tier, doEnch));
            if (chance(rng, P_AXE)) hotbar.add(weapon(ench, AXE_T[driftDown(tier, rng, 20, tierOk)], rng, tier, doEnch));
            // Tools need both an enabled armour tier and the tools toggle.
            if (cfg.allow("allowtools")) {
                if (chance(rng, P_PICK)) hotbar.add(tool(ench, PICK_T[driftDown(tier, rng, 25, tierOk)], rng, tier, doEnch));
                if (chance(rng, P_SHOVEL)) hotbar.add(tool(ench, SHOVEL_T[driftDown(tier, rng, 25, tierOk)], rng, tier, doEnch));
            }
        }

        boolean ranged = false;
        if (cfg.allow("allowmace") && chance(rng, P_MACE)) hotbar.add(new ItemStack(Items.MACE));
        if (cfg.allow("allowtrident") && chance(rng, P_TRIDENT)) hotbar.add(new ItemStack(Items.TRIDENT));
        if (cfg.allow("allowbow") && chance(rng, P_BOW)) {
            hotbar.add(bow(ench, Items.BOW, rng, tier, doEnch));
            ranged = true;
        }
        if (cfg.allow("allowcrossbow") && chance(rng, P_XBOW)) {
            hotbar.add(crossbow(ench, Items.CROSSBOW, rng, tier, doEnch));
            ranged = true;
        }
        // Arrows are given only after a bow or crossbow was actually added, 8 to 31 of them.
        if (ranged && cfg.allow("allowarrows")) {
            hotbar.add(new ItemStack(Items.ARROW, 8 + rng.nextInt(24)));
        }

        // offhand: shield, totem, or empty
        ItemStack offhand = ItemStack.EMPTY;
        // The slot kind is rolled before its toggle is checked, so with shields disabled the 33%
        // shield share becomes an empty offhand rather than a reroll.
        switch (weighted(rng, OFFHAND_W)) {
            case 1: if (cfg.allow("allowshields")) offhand = new ItemStack(Items.SHIELD); break;
            case 2: if (cfg.allow("allowtotems")) offhand = new ItemStack(Items.TOTEM_OF_UNDYING); break;
            default: break;
        }

        // consumables (respect the category toggles + every per-food toggle)
        if (chance(rng, P_FOOD)) {
            // food() returns empty when every food is off, and an empty stack is not added.
            ItemStack f = food(rng, cfg);
            if (!f.isEmpty()) hotbar.add(f);
        }
        if (cfg.allow("allowgapples") && chance(rng, P_GAPPLE)) {
            hotbar.add(new ItemStack(Items.GOLDEN_APPLE, 1 + rng.nextInt(4)));
        }
        if (cfg.allow("allowegaps") && chance(rng, P_EGAP)) {
            hotbar.add(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE, 1 + rng.nextInt(2)));
        }
        if (cfg.allow("allowpearls") && chance(rng, P_PEARLS)) {
            hotbar.add(new ItemStack(Items.ENDER_PEARL, 1 + rng.nextInt(8)));
        }
        if (cfg.allow("allowwebs") && chance(rng, P_WEBS)) {
            hotbar.add(new ItemStack(Items.COBWEB, 4 + rng.nextInt(5)));
        }
        if (cfg.allow("allowbuckets")) {
            if (chance(rng, P_WATER)) hotbar.add(new ItemStack(Items.WATER_BUCKET));
            if (chance(rng, P_BUCKET)) hotbar.add(new ItemStack(Items.BUCKET));
        }
        if (cfg.allow("allowcrystals") && chance(rng, P_CRYSTAL)) {
            hotbar.add(new ItemStack(Items.END_CRYSTAL, 8 + rng.nextInt(16)));
            // Obsidian for the crystals goes to storage rather than the hotbar, 16 to 31 blocks.
            storage.add(new ItemStack(Items.OBSIDIAN, 16 + rng.nextInt(16)));
        }
        if (cfg.allow("allowanchors") && chance(rng, P_ANCHOR)) {
            hotbar.add(new ItemStack(Items.RESPAWN_ANCHOR, 2 + rng.nextInt(5)));
            storage.add(new ItemStack(Items.GLOWSTONE, 16 + rng.nextInt(16)));
        }
        if (cfg.allow("allowwindcharges") && chance(rng, P_WIND)) {
            hotbar.add(new ItemStack(Items.WIND_CHARGE, 16 + rng.nextInt(32)));
        }
        if (cfg.allow("allowelytra") && chance(rng, P_ELYTRA)) {
            storage.add(new ItemStack(Items.ELYTRA));
            hotbar.add(new ItemStack(Items.FIREWORK_ROCKET, 16 + rng.nextInt(32)));
        }
        if (cfg.allow("allowcarts") && chance(rng, P_CART)) {
            hotbar.add(new ItemStack(Items.RAIL, 16 + rng.nextInt(32)));
            // Each minecart is its own one-item stack, so this uses 3 to 6 storage entries.
            addMany(storage, Items.TNT_MINECART, 3 + rng.nextInt(4));
            hotbar.add(new ItemStack(Items.FLINT_AND_STEEL));
        }
        if (cfg.allow("allowblocks") && chance(rng, P_BLOCKS)) {
            storage.add(new ItemStack(Items.COBBLESTONE, 16 + rng.nextInt(48)));
        }
        // A second totem can go to storage even when the offhand already holds one.
        if (cfg.allow("allowtotems") && chance(rng, P_TOTEM2)) storage.add(new ItemStack(Items.TOTEM_OF_UNDYING));
        if (cfg.allow("allowsnowballs") && chance(rng, P_SNOW)) {
            hotbar.add(new ItemStack(Items.SNOWBALL, 8 + rng.nextInt(8)));
        }

        // ---- place hotbar list into slots 0..8, overflow into the inventory ----
        int hi = 0;
        // The first nine non-empty stacks, in insertion order, get slots 0 to 8. Later ones are
        // appended after the storage items, so items added earlier keep hotbar priority.
        for (ItemStack s : hotbar) {
            if (s == null || s.isEmpty()) continue;
            if (hi < 9) {
                inv.setItem(hi++, s);
            } else {
                storage.add(s);
            }
        }
        // ---- place storage list into slots 9..35 ----
        int si = 9;
        for (ItemStack s : storage) {
            if (s == null || s.isEmpty()) continue;
            // Storage has 27 slots, 9 through 35; entries past the 27th are not placed, and hotbar
            // overflow sits at the end of the list.
            if (si > 35) break;
            inv.setItem(si++, s);
        }

        if (!offhand.isEmpty()) {
            who.setItemSlot(EquipmentSlot.OFFHAND, offhand);
        }
    }

    /**
     * FFA loot-chest rolls. Same category/per-item gates as the bot kit generator, but a different
     * shape: a few armour pieces, at most one melee weapon, and small stacks of consumables
     * instead of a whole kit.
     */
    public static List<ItemStack> rollFfaChestContents(HolderLookup.Provider regs,
            RandomGearConfig cfg, Random rng) {
        // Tier setup mirrors apply, but the config and registries come from the caller rather than
        // a player, so no team lookup happens here.
        HolderLookup.RegistryLookup<Enchantment> ench = regs.lookupOrThrow(Registries.ENCHANTMENT);
        boolean doEnch = cfg.allow("allowenchants");
        boolean[] tierOk = new boolean[5];
        int[] tw = TIER_W.clone();
        int tierSum = 0;
        for (int i = 0; i < 5; i++) {
            tierOk[i] = cfg.allow(TIER_KEY[i]);
            if (!tierOk[i]) tw[i] = 0; else tierSum += tw[i];
        }
        boolean anyTier = tierSum > 0;
        int tier = anyTier ? weighted(rng, tw) : 0;

        List<ItemStack> out = new ArrayList<>();

        // armour — zero to two pieces (not a full set), slots picked in random order
        if (anyTier) {
            // Nested rolls give 30% no armour, 70% × 75% = 52.5% one piece and 70% × 25% = 17.5%
            // two pieces.
            int pieces = chance(rng, 70) ? (chance(rng, 25) ? 2 : 1) : 0;
            // The shuffled slot order makes two pieces always fill different armour slots.
            List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
            Collections.shuffle(order, rng);
            for (int k = 0; k < pieces; k++) {
                int s = order.get(k);
                int at = driftDown(tier, rng, 18, tierOk);
                ItemStack piece = new ItemStack(ARMOR_T[at][s]);
                if (doEnch) enchantArmor(ench, piece, rng, tier, s == 3);
                out.add(piece);
            }
            // a sword (usually) or an axe
            if (chance(rng, 65)) {
                // Overall melee odds are 65% × 70% = 45.5% sword, 19.5% axe, and otherwise none.
                Item[] pool = chance(rng, 70) ? SWORD_T : AXE_T;
                out.add(weapon(ench, pool[driftDown(tier, rng, 20, tierOk)], rng, tier, doEnch));
            }
        }

        // --- consumables & utilities, each behind its own config gate + chance ---
        if (cfg.allow("allowgapples") && chance(rng, 60)) out.add(new ItemStack(Items.GOLDEN_APPLE, 2 + rng.nextInt(3)));
        if (cfg.allow("allowegaps") && chance(rng, 8)) out.add(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE, 1));
        if (chance(rng, 35)) {
            // a ranged weapon: bow preferred ~55% of the time, otherwise crossbow, falling back to whichever is allowed
            boolean preferBow = chance(rng, 55);
            // Fallback order is a preferred bow if allowed, else a crossbow if allowed, else a bow
            // if allowed; when neither is allowed nothing is added, and gotRanged stops the
            // arrows.
            boolean gotRanged = true;
            if (preferBow && cfg.allow("allowbow")) out.add(bow(ench, Items.BOW, rng, tier, doEnch));
            else if (cfg.allow("allowcrossbow")) out.add(crossbow(ench, Items.CROSSBOW, rng, tier, doEnch));
            else if (cfg.allow("allowbow")) out.add(bow(ench, Items.BOW, rng, tier, doEnch));
            else gotRanged = false;
            // Gives 8 to 23 arrows, fewer than the kit's 8 to 31.
            if (gotRanged && cfg.allow("allowarrows")) out.add(new ItemStack(Items.ARROW, 8 + rng.nextInt(16)));
        }
        if (cfg.allow("allowblocks") && chance(rng, 55)) out.add(new ItemStack(Items.COBBLESTONE, 16 + rng.nextInt(48)));
        // food — uses the same per-food whitelist gate (foodAllowed) as the kit generator
        if (chance(rng, 70)) {
            ItemStack f = food(rng, cfg);
            if (!f.isEmpty()) out.add(f);
        }
        // An extra beef stack rolled separately from the food() pick, so a chest can hold beef
        // twice; it is gated only by the beef whitelist entry.
        if (cfg.foodAllowed("cooked_beef") && chance(rng, 40)) out.add(new ItemStack(Items.COOKED_BEEF, 3 + rng.nextInt(6)));
        if (cfg.allow("allowpearls") && chance(rng, 25)) out.add(new ItemStack(Items.ENDER_PEARL, 1 + rng.nextInt(4)));
        if (cfg.allow("allowwebs") && chance(rng, 18)) out.add(new ItemStack(Items.COBWEB, 3 + rng.nextInt(4)));
        if (cfg.allow("allowtotems") && chance(rng, 12)) out.add(new ItemStack(Items.TOTEM_OF_UNDYING));
        if (cfg.allow("allowbuckets") && chance(rng, 15)) out.add(new ItemStack(Items.WATER_BUCKET));
        if (cfg.allow("allowwindcharges") && chance(rng, 12)) out.add(new ItemStack(Items.WIND_CHARGE, 4 + rng.nextInt(8)));

        // The order follows the rolls, armour first; populateFfaChest scatters it.
        return out;
    }

    /**
     * A "Random Loot Chest" item — a glinting chest with a {@code CustomData} marker
     * ({@code TellaRixLootChest}) so it can be told apart from ordinary chests.
     */
    public static ItemStack makeLootChestItem() {
        ItemStack chest = new ItemStack(Items.CHEST);
        // The glint override forces the enchanted shimmer even though the chest has no
        // enchantments.
        chest.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
        chest.set(DataComponents.CUSTOM_NAME,
                Component.literal("§dRandom Loot Chest"));
        // CustomData.update edits the item's custom data component through the lambda, adding the
        // boolean marker alongside any existing tags.
        CustomData.update(
                DataComponents.CUSTOM_DATA, chest,
                tag -> tag.putBoolean("TellaRixLootChest", true));
        return chest;
    }

    /** Fill {@code container} with a fresh {@link #rollFfaChestContents loot roll}, shuffled across
     *  random slots so it doesn't read as a stack list. */
    public static void populateFfaChest(Container container,
            HolderLookup.Provider regs, RandomGearConfig cfg, Random rng) {
        List<ItemStack> loot = rollFfaChestContents(regs, cfg, rng);
        int size = container.getContainerSize();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < size; i++) slots.add(i);
        // Slot indices are shuffled once and consumed in order, so each loot stack lands in a
        // distinct random slot.
        Collections.shuffle(slots, rng);
        int si = 0;
        for (ItemStack st : loot) {
            // Loot beyond the container's size is skipped. Slots not chosen keep whatever they
            // held, since the container is not cleared first.
            if (st == null || st.isEmpty() || si >= slots.size()) continue;
            container.setItem(slots.get(si++), st);
        }
        // setChanged marks the container as modified so the change is saved and synced.
        container.setChanged();
    }

    // ---------------------------------------------------------------------------------------------

    private static RandomGearConfig configFor(ServerPlayer who) {
        // Team membership is looked up by the player's name string; a null result falls back to
        // the global config in BotSettings.
        TeamManager.BotTeam t = TeamManager.getTeamForBot(who.getName().getString());
        return t != null ? t.randomGearConfig : BotSettings.randomGearConfig;
    }

    /** 0 = unenchanted, 1 = mid, 2 = good. The chance of a good roll scales with tier;
     *  mid is a flat 40% band above it. */
    private static int rollQuality(Random rng, int tier) {
        int good = 14 + tier * 4;               // iron -> 22%; netherite -> 30%
        // Worked bands for iron (tier 2): good = 22, so r 0 to 21 is good, 22 to 61 is mid and 62
        // to 99 is unenchanted. Leather splits 14/40/46 and netherite 30/40/30.
        int r = rng.nextInt(100);
        if (r < good) return 2;
        if (r < good + 40) return 1;
        return 0;
    }

    /**
     * Sharpness is guaranteed once quality is above zero: 3 to 5 on a good roll, 1 to 2 on a mid
     * roll. Unbreaking, Fire Aspect (good only) and Knockback are each rolled independently.
     */
    private static ItemStack weapon(HolderLookup.RegistryLookup<Enchantment> ench, Item item,
                                    Random rng, int tier, boolean doEnch) {
        ItemStack s = new ItemStack(item);
        // With enchanting off, the quality roll is skipped, so no random number is drawn for it
        // and later rolls shift.
        int q = doEnch ? rollQuality(rng, tier) : 0;
        if (q > 0) {
            boolean good = (q == 2);
            ench(ench, s, Enchantments.SHARPNESS, good ? 3 + rng.nextInt(3) : 1 + rng.nextInt(2));
            if (chance(rng, good ? 75 : 40)) ench(ench, s, Enchantments.UNBREAKING, good ? 3 : 1 + rng.nextInt(2));
            if (good && chance(rng, 45)) ench(ench, s, Enchantments.FIRE_ASPECT, 1 + rng.nextInt(2));
            if (chance(rng, 25)) ench(ench, s, Enchantments.KNOCKBACK, good ? 2 : 1);
        }
        return s;
    }

    /**
     * Efficiency 4 to 5 on a good roll and 1 to 3 on a mid roll, plus a chance of Unbreaking 3
     * (good) or 1 to 2 (mid).
     */
    private static ItemStack tool(HolderLookup.RegistryLookup<Enchantment> ench, Item item,
                                  Random rng, int tier, boolean doEnch) {
        ItemStack s = new ItemStack(item);
        int q = doEnch ? rollQuality(rng, tier) : 0;
        if (q > 0) {
            boolean good = (q == 2);
            ench(ench, s, Enchantments.EFFICIENCY, good ? 4 + rng.nextInt(2) : 1 + rng.nextInt(3));
            if (chance(rng, good ? 70 : 35)) ench(ench, s, Enchantments.UNBREAKING, good ? 3 : 1 + rng.nextInt(2));
        }
        return s;
    }

    /**
     * Power 3 to 5 (good) or 1 to 2 (mid); Flame appears only on good rolls, Punch at 20%, and
     * Unbreaking by quality.
     */
    private static ItemStack bow(HolderLookup.RegistryLookup<Enchantment> ench, Item item,
                                 Random rng, int tier, boolean doEnch) {
        ItemStack s = new ItemStack(item);
        int q = doEnch ? rollQuality(rng, tier) : 0;
        if (q > 0) {
            boolean good = (q == 2);
            ench(ench, s, Enchantments.POWER, good ? 3 + rng.nextInt(3) : 1 + rng.nextInt(2));
            if (good && chance(rng, 30)) ench(ench, s, Enchantments.FLAME, 1);
            if (chance(rng, 20)) ench(ench, s, Enchantments.PUNCH, good ? 2 : 1);
            if (chance(rng, good ? 60 : 30)) ench(ench, s, Enchantments.UNBREAKING, good ? 3 : 1 + rng.nextInt(2));
        }
        return s;
    }

    private static ItemStack crossbow(HolderLookup.RegistryLookup<Enchantment> ench, Item item,
                                      Random rng, int tier, boolean doEnch) {
        ItemStack s = new ItemStack(item);
        int q = doEnch ? rollQuality(rng, tier) : 0;
        if (q > 0) {
            boolean good = (q == 2);
            ench(ench, s, Enchantments.QUICK_CHARGE, good ? 2 + rng.nextInt(2) : 1);
            // Multishot is tried first at 50%; Piercing is rolled only when Multishot misses, so
            // this code never adds both.
            if (chance(rng, 50)) ench(ench, s, Enchantments.MULTISHOT, 1);
            else if (chance(rng, good ? 60 : 35)) ench(ench, s, Enchantments.PIERCING, good ? 2 + rng.nextInt(3) : 1);
            if (chance(rng, good ? 60 : 30)) ench(ench, s, Enchantments.UNBREAKING, good ? 3 : 1 + rng.nextInt(2));
        }
        return s;
    }

    private static void enchantArmor(HolderLookup.RegistryLookup<Enchantment> ench, ItemStack s,
                                     Random rng, int tier, boolean boots) {
        // Unlike the other helpers there is no doEnch check here; both callers invoke it only when
        // enchanting is on.
        int q = rollQuality(rng, tier);
        if (q == 0) return;
        boolean good = (q == 2);
        ench(ench, s, Enchantments.PROTECTION, good ? 3 + rng.nextInt(2) : 1 + rng.nextInt(2));
        if (chance(rng, good ? 70 : 35)) ench(ench, s, Enchantments.UNBREAKING, good ? 3 : 1 + rng.nextInt(2));
        if (boots && chance(rng, 50)) ench(ench, s, Enchantments.FEATHER_FALLING, good ? 3 + rng.nextInt(2) : 1 + rng.nextInt(2));
    }

    /** Apply an enchantment if the item supports it (invalid combos are silently skipped). */
    private static void ench(HolderLookup.RegistryLookup<Enchantment> lookup, ItemStack stack,
                             ResourceKey<Enchantment> key, int level) {
        // getOrThrow throws if the key is not registered; canEnchant then rejects an item of the
        // wrong kind, so such a call leaves the stack unchanged.
        Holder<Enchantment> h = lookup.getOrThrow(key);
        if (!h.value().canEnchant(stack)) return;
        stack.enchant(h, level);
    }

    /** With {@code downPct}% chance, step one tier down if that lower tier is enabled. */
    private static int driftDown(int tier, Random rng, int downPct, boolean[] tierOk) {
        // Steps at most one tier down and never below leather: diamond (3) may become iron (2) at
        // downPct, but never copper. A disabled lower tier cancels the drift.
        if (tier > 0 && tierOk[tier - 1] && chance(rng, downPct)) return tier - 1;
        return tier;
    }

    /**
     * A percent of 0 never succeeds, and 100 or more always does.
     */
    private static boolean chance(Random rng, int percent) {
        return rng.nextInt(100) < percent;
    }

    /**
     * Adds n separate one-item stacks rather than one stack of n.
     */
    private static void addMany(List<ItemStack> list, Item item, int n) {
        for (int k = 0; k < n; k++) list.add(new ItemStack(item));
    }

    /** A random food permitted by the config's food whitelist (~8% stews, else by weight). Empty if
     *  every food in the menu is disabled. */
    private static ItemStack food(Random rng, RandomGearConfig cfg) {
        // occasional stew (also gated by the whitelist)
        if (chance(rng, 8)) {
            // Only allowed stews are collected; if none is allowed, the 8% roll falls through to
            // the plain foods.
            List<Item> stews = new ArrayList<>();
            for (int i = 0; i < STEWS.length; i++) {
                if (cfg.foodAllowed(STEW_NAMES[i])) stews.add(STEWS[i]);
            }
            if (!stews.isEmpty()) return new ItemStack(stews.get(rng.nextInt(stews.size())));
        }
        // weighted pick over the ALLOWED foods
        int sum = 0;
        // Only the weights of allowed foods are summed, so disabled ones get no share.
        for (int i = 0; i < FOODS.length; i++) {
            if (cfg.foodAllowed(FOOD_NAMES[i])) sum += FOODS_W[i];
        }
        if (sum <= 0) return ItemStack.EMPTY;
        // Example: with only bread (20) and apple (6) allowed, sum is 26; r 0 to 19 picks bread
        // and 20 to 25 picks apple.
        int r = rng.nextInt(sum);
        for (int i = 0; i < FOODS.length; i++) {
            if (!cfg.foodAllowed(FOOD_NAMES[i])) continue;
            r -= FOODS_W[i];
            // Plain foods come as stacks of 3 to 15.
            if (r < 0) return new ItemStack(FOODS[i], 3 + rng.nextInt(13));
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns index i with probability weights[i]/sum. Zero weights are never chosen, because
     * subtracting 0 cannot take a non-negative r below zero.
     */
    private static int weighted(Random rng, int[] weights) {
        int sum = 0;
        for (int w : weights) sum += w;
        // All-zero or empty weights give index 0.
        if (sum <= 0) return 0;
        int r = rng.nextInt(sum);
        for (int i = 0; i < weights.length; i++) {
            r -= weights[i];
            if (r < 0) return i;
        }
        return weights.length - 1;
    }
}
