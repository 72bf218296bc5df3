/*
 * Exercises kits end to end on a TestServer. It saves a kit from a player's inventory, lists it,
 * gives it to one player, to everyone online or to a team, updates it and deletes it, alongside
 * its file under tellarix_kits. It also covers kit IDs: the VBK3 code a kit exports, imports that
 * rename on a name clash, VBK2 and VBK1 codes built here byte by byte, and the refusal message for
 * each kind of broken code. Kit potions that restore a kit when drunk or splashed close the file.
 * The helpers gear, items and assertSameItems fill a varied inventory, snapshot its 41 slots and
 * compare them slot by slot.
 */
package tellarix.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.api.TellaRixApi;

/** Kits (saved, given, updated, deleted), their shareable IDs and kit potions, as players and the console use them. */
class KitTest {

    /** Enchanted, damaged, named items, a potion, a filled shulker box, lore and an ender chest item. */
    static void gear(ServerPlayer p) {
        // Each stack carries a different kind of data a kit must keep: enchantment and damage, a
        // custom name, potion contents, container contents, and damage with lore.
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.enchant(BuiltInRegistries.ENCHANTMENT.getOrThrow(Enchantments.SHARPNESS), 5);
        sword.setDamageValue(120);
        ItemStack apples = new ItemStack(Items.GOLDEN_APPLE, 12);
        apples.set(DataComponents.CUSTOM_NAME, Component.literal("Gapples"));
        ItemStack potion = new ItemStack(Items.SPLASH_POTION);
        // The potion is looked up by its registry key; the other PotionContents fields are left
        // empty.
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(BuiltInRegistries.POTION.getOrThrow(
                ResourceKey.create(Registries.POTION, Identifier.withDefaultNamespace("strong_strength")))),
                Optional.empty(), List.of(), Optional.empty()));
        ItemStack box = new ItemStack(Items.RED_SHULKER_BOX);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(
                new ItemStack(Items.ENDER_PEARL, 16), new ItemStack(Items.TOTEM_OF_UNDYING))));
        ItemStack chest = new ItemStack(Items.NETHERITE_CHESTPLATE);
        chest.setDamageValue(7);
        chest.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Reinforced"))));
        // Six filled slots: hotbar 0 and 1, main 5 and 20, chest armour 38 and offhand 40. This is
        // why createkit reports six items.
        p.getInventory().setItem(0, sword);
        p.getInventory().setItem(1, apples);
        p.getInventory().setItem(5, potion);
        p.getInventory().setItem(20, box);
        p.getInventory().setItem(38, chest);
        p.getInventory().setItem(40, new ItemStack(Items.SHIELD));
        // The ender chest is saved with the kit, but its item is not counted among the six.
        p.getEnderChestInventory().setItem(3, new ItemStack(Items.OBSIDIAN, 64));
    }

    static void assertSameItems(ItemStack[] expected, ItemStack[] actual) {
        // Covers all 41 player slots (36 main, 4 armour, 1 offhand). ItemStack.matches compares
        // item, count and components, and the failure message names the slot that differs.
        for (int i = 0; i < 41; i++) {
            assertTrue(ItemStack.matches(expected[i], actual[i]), "slot " + i + ": " + expected[i] + " vs " + actual[i]);
        }
    }

    static ItemStack[] items(ServerPlayer p) {
        ItemStack[] a = new ItemStack[41];
        // Each stack is copied, so later changes to the live inventory cannot alter the snapshot.
        for (int i = 0; i < 41; i++) a[i] = p.getInventory().getItem(i).copy();
        return a;
    }

    @Test
    void createGiveUpdateAndDeleteAKit() {
        TestServer s = new TestServer();
        s.run("join Alex");
        s.run("join Bob");
        ServerPlayer alex = s.player("Alex"), bob = s.player("Bob");
        gear(alex);
        // Bob's cobblestone sits in slot 7, which is empty in the kit. It must be gone after the
        // give, because all 41 slots are compared.
        bob.getInventory().setItem(7, new ItemStack(Items.COBBLESTONE, 3));
        assertTrue(s.run("as Alex tellarix createkit pvp").contains("Saved kit §epvp§r from your inventory (§f6§r item(s))"));
        assertTrue(Files.exists(s.dir.resolve("tellarix_kits/pvp.json")));
        assertTrue(s.run("tellarix givekit list").contains("pvp §8(6 item(s))"));
        // The confirmation is sent to Bob, so it appears in the output tagged [Bob].
        assertTrue(s.run("tellarix givekit pvp Bob").contains("[Bob] §6[TellaRix] §fYou have been given kit §epvp"));
        assertSameItems(items(alex), items(bob));
        assertTrue(ItemStack.matches(new ItemStack(Items.OBSIDIAN, 64), bob.getEnderChestInventory().getItem(3)));

        // Emptying slot 1 and updating drops the saved count from six to five.
        alex.getInventory().setItem(1, ItemStack.EMPTY);
        assertTrue(s.run("as Alex tellarix updatekit pvp").contains("(§f5§r item(s))"));
        s.run("join Carl");
        // Alex, Bob and the new Carl make three online targets, all players and no bots.
        assertTrue(s.run("tellarix giveallkit pvp").contains("to §e3§r online (§f3 §7player(s), §f0 §7bot(s))"));
        assertSameItems(items(alex), items(s.player("Carl")));
        // Bob, given the old kit earlier, now matches the updated one, so the give also emptied
        // his slot 1.
        assertSameItems(items(alex), items(bob));

        s.run("tellarix teamcreate kitred addplayer Carl");
        // Carl is cleared first, so that only the team give can make him match again.
        s.player("Carl").getInventory().clearContent();
        assertTrue(s.run("tellarix giveteamkit kitred pvp").contains("to §e1§r online member(s) of team §ekitred"));
        assertSameItems(items(alex), items(s.player("Carl")));

        assertTrue(s.run("tellarix deletekit pvp").contains("Deleted kit §epvp"));
        assertFalse(Files.exists(s.dir.resolve("tellarix_kits/pvp.json")));
        assertTrue(s.run("tellarix givekit pvp Bob").contains("Kit '§epvp§r' not found"));
        // Teams live in static TeamManager state, so this one is removed before the test ends.
        tellarix.team.TeamManager.delete("kitred");
        s.close();
        // No exception text may appear anywhere in the server output.
        assertFalse(s.printed().contains("Exception"));
    }

    @Test
    void aKitFileThatCannotBeReadCountsNoItemsAndIsGivenToNoOne() throws IOException {
        TestServer s = new TestServer();
        s.run("join Alex");
        s.player("Alex").getInventory().setItem(7, new ItemStack(Items.COBBLESTONE, 3));
        Files.createDirectories(s.dir.resolve("tellarix_kits"));
        // The JSON is cut off mid-object, so the file cannot be parsed.
        Files.writeString(s.dir.resolve("tellarix_kits/pvp.json"), "{\"0\": {\"id\": \"minecraft:diamond_sword\"");
        // An unreadable kit is still listed, with zero items.
        assertTrue(s.run("tellarix givekit list").contains("pvp §8(0 item(s))"));
        s.run("tellarix givekit pvp Alex");
        // Alex keeps the three cobblestone, so the give left the inventory untouched.
        assertEquals(3, s.player("Alex").getInventory().getItem(7).getCount());
        s.close();
    }

    @Test
    void aKitIdRestoresTheSameItems() {
        TestServer s = new TestServer();
        s.run("join Alex");
        s.run("join Bob");
        gear(s.player("Alex"));
        ItemStack[] kit = items(s.player("Alex"));
        s.run("as Alex tellarix createkit pvp");
        String shown = s.run("tellarix getkitid pvp");
        // The ID runs from VBK3: in the printed text up to the first whitespace.
        String id = shown.substring(shown.indexOf("VBK3:")).split("\\s")[0];
        // Only URL-safe Base64 characters may follow the prefix, with no padding.
        assertTrue(id.matches("VBK3:[A-Za-z0-9_-]+"), id);
        // Since pvp already exists, the import is stored as pvp_2 and applied to Bob's inventory,
        // ender chest included.
        assertTrue(s.run("as Bob tellarix givekitid " + id).contains("Imported kit as §epvp_2§r (§f6§r item(s) — original name was taken — applied to your inventory)"));
        assertSameItems(kit, items(s.player("Bob")));
        assertTrue(ItemStack.matches(new ItemStack(Items.OBSIDIAN, 64), s.player("Bob").getEnderChestInventory().getItem(3)));

        // The API decodes the same ID into a 41-slot array equal to the kit, and applyKitId
        // returns true on success.
        assertSameItems(kit, TellaRixApi.decodeKitId(s.server, id));
        s.run("join Carl");
        assertTrue(TellaRixApi.applyKitId(s.server, s.player("Carl"), id));
        assertSameItems(kit, items(s.player("Carl")));

        // VBK3: is five characters long, so index 20 falls inside the encoded payload; swapping it
        // for x breaks the data.
        String broken = id.substring(0, 20) + "x" + id.substring(21);
        assertTrue(s.run("as Bob tellarix givekitid " + broken).contains("[Bob] [TellaRix] Could not read kit ID"));
        // The API reports the same refusal as false.
        assertFalse(TellaRixApi.applyKitId(s.server, s.player("Carl"), broken));
        s.close();
    }

    static String deflate(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream at the end of the try flushes the last deflate block before out is
        // read. DeflaterOutputStream writes zlib-wrapped data by default.
        try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
            d.write(raw);
        }
        // URL-safe Base64 without padding, which is the alphabet the VBK3 check above expects.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    /** Compact VBK3:, binary VBK2: and JSON VBK1: codes, laid out as their decoders read them. */
    @Test
    void codesInTheOtherLayoutsDecodeToTheirItems() throws IOException {
        TestServer s = new TestServer();
        s.run("join Alex");
        gear(s.player("Alex"));
        ItemStack[] kit = items(s.player("Alex"));

        // The compact encoder's bytes, deflated and prefixed by hand, must decode to every slot of
        // the kit.
        String compact = "VBK3:" + deflate(KitCompactCodec.encode(s.server, "c", kit, ItemStack.EMPTY));
        assertSameItems(kit, TellaRixApi.decodeKitId(s.server, compact));

        // VBK2: version 2, name (u16 length + UTF-8), count, then slot + int length + unnamed NBT per item, icon flag.
        RegistryOps<Tag> nbt = s.server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        // Worked layout: byte 2 is the version, short 3 is the byte length of "old" in UTF-8, and
        // the next byte 2 is the count for the two items in slots 0 and 20.
        out.writeByte(2);
        out.writeShort(3);
        out.write("old".getBytes(StandardCharsets.UTF_8));
        out.writeByte(2);
        for (int slot : new int[] {0, 20}) {
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            // Each item goes into its own buffer first, so its byte size is known for the int
            // length written before it.
            NbtIo.writeUnnamedTag(ItemStack.CODEC.encodeStart(nbt, kit[slot]).getOrThrow(), new DataOutputStream(item));
            out.writeByte(slot);
            out.writeInt(item.size());
            out.write(item.toByteArray());
        }
        out.writeBoolean(false);
        ItemStack[] decoded = TellaRixApi.decodeKitId(s.server, "VBK2:" + deflate(raw.toByteArray()));
        // Only slots 0 and 20 come back, while slot 1, filled by gear, decodes empty.
        assertTrue(ItemStack.matches(kit[0], decoded[0]) && ItemStack.matches(kit[20], decoded[20]) && decoded[1].isEmpty());

        // VBK1: deflated JSON {name, slots: {"<slot>": item}} in standard Base64, line-wrapped.
        RegistryOps<JsonElement> json = s.server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonObject slots = new JsonObject();
        slots.add("1", ItemStack.CODEC.encodeStart(json, kit[1]).getOrThrow());
        slots.add("38", ItemStack.CODEC.encodeStart(json, kit[38]).getOrThrow());
        JsonObject root = new JsonObject();
        root.addProperty("name", "older");
        root.add("slots", slots);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        // MIME Base64 wraps at 20 characters. The newlines become spaces so the code passes as
        // command words, and the import still succeeds.
        String v1 = Base64.getMimeEncoder(20, "\n".getBytes(StandardCharsets.UTF_8)).encodeToString(z.toByteArray());
        String out1 = s.run("as Alex tellarix givekitid VBK1:" + v1.replace("\n", " "));
        // The import takes the name from the JSON and counts its two slots.
        assertTrue(out1.contains("Imported kit as §eolder§r (§f2§r item(s)"), out1);
        assertTrue(ItemStack.matches(kit[1], s.player("Alex").getInventory().getItem(1)));
        assertTrue(ItemStack.matches(kit[38], s.player("Alex").getInventory().getItem(38)));
        // Applying replaces the whole inventory: slot 0, which gear filled, is empty afterwards.
        assertTrue(s.player("Alex").getInventory().getItem(0).isEmpty());
        s.close();
    }

    @Test
    void brokenCodesAreRefusedWithTheirReason() throws IOException {
        TestServer s = new TestServer();
        s.run("join Alex");
        // An unknown prefix is refused before any decoding.
        assertTrue(s.run("as Alex tellarix givekitid ABC:123").contains("Not a TellaRix kit ID (expected VBK3:, VBK2:, or VBK1:)."));
        // The asterisk is outside the Base64 alphabet.
        assertTrue(s.run("as Alex tellarix givekitid VBK3:a*b").contains("it has invalid characters or is incomplete"));
        // The deflated data holds only the version byte 9, which is named in the refusal.
        assertTrue(s.run("as Alex tellarix givekitid VBK2:" + deflate(new byte[] {9})).contains("Unsupported kit binary version: 9"));
        // 17 × 1024 × 1024 zero bytes deflate to a short code, yet once inflated the data is
        // refused as too large.
        assertTrue(s.run("as Alex tellarix givekitid VBK3:" + deflate(new byte[17 * 1024 * 1024])).contains("Kit ID data is too large."));
        // Valid deflated JSON that is an array, not an object, fails as a legacy ID.
        assertTrue(s.run("as Alex tellarix givekitid VBK1:" + deflate("[]".getBytes(StandardCharsets.UTF_8)))
                .contains("Could not read legacy kit ID"));
        // None of the refused codes leaves a saved kit behind.
        assertTrue(KitManager.list(s.server).isEmpty());
        s.close();
    }

    @Test
    void kitPotionsRestoreTheKitWhenUsedOrSplashed() {
        TestServer s = new TestServer();
        // Bob stands 2 blocks from Alex and Carl 9 blocks away, one on each side of the 4-block
        // splash reach.
        s.run("join Alex 0.5 64 0.5");
        s.run("join Bob 2.5 64 0.5");
        s.run("join Carl 9.5 64 0.5");
        ServerPlayer alex = s.player("Alex");
        gear(alex);
        ItemStack[] kit = items(alex);
        s.run("as Alex tellarix createkit pvp");
        s.run("as Alex tellarix givekit");
        // The shift click lands the potion in slot 2, the first hotbar slot that gear leaves
        // empty.
        s.run("click Alex 0 0 shift");
        ItemStack potion = alex.getInventory().getItem(2);
        assertEquals("pvp", KitPotion.getKitName(potion));

        // Usable (kitpotiondosplash off): using it from the hand restores the kit.
        alex.getInventory().clearContent();
        alex.getInventory().setItem(0, potion.copy());
        // Selecting hotbar slot 0 puts the potion in the main hand that useItem reads.
        alex.getInventory().selected = 0;
        alex.gameMode.useItem(alex, alex.level(), alex.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertSameItems(kit, items(alex));

        // Splash (on): thrown at the feet, it lands and gives the kit to players within 4 blocks.
        s.run("tellarix settings kitpotiondosplash on");
        alex.getInventory().setItem(0, potion.copy());
        // Pitch 90 faces straight down, so the throw lands at Alex's feet.
        alex.setXRot(90);
        s.player("Bob").getInventory().clearContent();
        alex.gameMode.useItem(alex, alex.level(), alex.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Twenty ticks give the thrown potion time to land.
        s.tick(20);
        // The setting is switched back before the asserts, so the deleted-kit case below uses the
        // drink path.
        s.run("tellarix settings kitpotiondosplash off");
        assertSameItems(kit, items(s.player("Bob")));
        assertTrue(s.player("Carl").getInventory().getItem(0).isEmpty());
        assertTrue(s.printed().contains("[Bob] §aKit §epvp §asplashed onto you!"));

        // A potion of a deleted kit is refused and stays in the hand.
        s.run("tellarix deletekit pvp");
        alex.getInventory().setItem(0, potion.copy());
        alex.gameMode.useItem(alex, alex.level(), alex.getMainHandItem(), InteractionHand.MAIN_HAND);
        // The refusal is the last line printed, and the potion stays in the hand.
        assertTrue(s.printed().endsWith("[Alex] §cKit '§epvp§c' no longer exists.\n"));
        assertEquals("pvp", KitPotion.getKitName(alex.getMainHandItem()));
        s.close();
    }
}
