package tellarix.client;

import java.util.ConcurrentModificationException;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.fakeplayer.bot.BotPlayer;

/**
 * Client-side HUD drawn over the spectated bot's view: a vanilla-styled
 * hotbar (+ offhand), health (with absorption and overflow hearts), food,
 * armor, and active potion-effect badges — all read from the bot's real
 * server-side state so the view shows exactly what the bot has on.
 *
 * <p>Layout is based on {@link GuiGraphics#guiWidth()} and
 * {@link GuiGraphics#guiHeight()}.
 */
public final class BotPovHud {

    private static final Identifier HOTBAR           = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final Identifier OFFHAND_LEFT     = Identifier.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final Identifier OFFHAND_RIGHT    = Identifier.withDefaultNamespace("hud/hotbar_offhand_right");

    private static final Identifier HEART_CONTAINER  = Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier HEART_FULL       = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF       = Identifier.withDefaultNamespace("hud/heart/half");
    private static final Identifier ABSORB_FULL      = Identifier.withDefaultNamespace("hud/heart/absorbing_full");
    private static final Identifier ABSORB_HALF      = Identifier.withDefaultNamespace("hud/heart/absorbing_half");

    private static final Identifier FOOD_EMPTY = Identifier.withDefaultNamespace("hud/food_empty");
    private static final Identifier FOOD_HALF  = Identifier.withDefaultNamespace("hud/food_half");
    private static final Identifier FOOD_FULL  = Identifier.withDefaultNamespace("hud/food_full");

    private static final Identifier ARMOR_EMPTY = Identifier.withDefaultNamespace("hud/armor_empty");
    private static final Identifier ARMOR_HALF  = Identifier.withDefaultNamespace("hud/armor_half");
    private static final Identifier ARMOR_FULL  = Identifier.withDefaultNamespace("hud/armor_full");

    private static final Identifier EFFECT_BG         = Identifier.withDefaultNamespace("hud/effect_background");
    private static final Identifier EFFECT_BG_AMBIENT = Identifier.withDefaultNamespace("hud/effect_background_ambient");

    private BotPovHud() {}

    public static void register() {
        HudRenderCallback.EVENT.register(BotPovHud::onHudRender);
    }

    /**
     * Every path that does not end on a BotPlayer camera calls onNotSpectating, so a recording
     * stops as soon as the view leaves the bot.
     */
    private static void onHudRender(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // No local player (e.g. on the main menu): nothing is being spectated.
        if (mc.player == null) {
            BotPovRecorder.onNotSpectating();
            return;
        }
        Entity cam = mc.getCameraEntity();
        if (cam == null || cam == mc.player) {
            BotPovRecorder.onNotSpectating();
            return;
        }
        // Resolve the camera entity to a BotPlayer via the integrated server.
        IntegratedServer singleplayerServer = mc.getSingleplayerServer();
        if (singleplayerServer == null) {
            BotPovRecorder.onNotSpectating();
            return;
        }
        // The camera entity is looked up by UUID on the integrated server so the HUD reads real
        // server state. With no integrated server this HUD is never drawn.
        ServerPlayer bot = singleplayerServer.getPlayerList().getPlayer(cam.getUUID());
        if (!(bot instanceof BotPlayer)) {
            BotPovRecorder.onNotSpectating();
            return;
        }

        // Draw first, then hand over to the recorder.
        drawForBot(g, mc, bot);
        // Called after drawForBot, so the captured frame contains the overlay.
        BotPovRecorder.onSpectatingBot(mc, bot.getName().getString());
    }

    /** Draws the hotbar, vitals and effect badges for the given bot. */
    public static void drawForBot(GuiGraphics g, Minecraft mc, ServerPlayer bot) {
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        int cx = sw / 2;

        drawHotbar(g, mc, bot, cx, sh);
        drawVitals(g, bot, cx, sh);
        drawEffects(g, bot, sw);
    }

    // ---------------------------------------------------------------------
    // Hotbar (+ mirrored offhand)
    // ---------------------------------------------------------------------

    private static void drawHotbar(GuiGraphics g, Minecraft mc, ServerPlayer bot, int cx, int sh) {
        Inventory inv = bot.getInventory();
        int selected = inv.selected;

        // Centres the 182-pixel hotbar: left edge at cx-91.
        int x = cx - 91; // hotbar sprite is 182x22
        int y = sh - 22;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, x, y, 182, 22);
        // Slots are 20 pixels apart. The 24x23 selection frame starts one pixel up and left, so
        // slot 3 puts it at x+59.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SELECTION, x - 1 + selected * 20, y - 1, 24, 23);

        // Offhand slot, mirrored per the bot's main arm (vanilla convention).
        ItemStack off = bot.getOffhandItem();
        // The offhand slot sits on the side opposite the main arm, which puts it on the left for a
        // right-handed bot.
        HumanoidArm offArm = bot.getMainArm().getOpposite();
        boolean offLeft = offArm == HumanoidArm.LEFT;
        if (!off.isEmpty()) {
            if (offLeft) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED,
                        OFFHAND_LEFT, x - 29, sh - 23, 29, 24);
            } else {
                g.blitSprite(RenderPipelines.GUI_TEXTURED,
                        OFFHAND_RIGHT, x + 182, sh - 23, 29, 24);
            }
        }

        // Only hotbar slots 0..8 are drawn. Items sit 3 pixels inside each 20-pixel slot.
        for (int i = 0; i < 9; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            int ix = x + 3 + i * 20;
            int iy = y + 3;
            g.renderItem(st, ix, iy);
            g.renderItemDecorations(mc.font, st, ix, iy);
        }
        if (!off.isEmpty()) {
            // The same 3-pixel inset applies inside the 29-pixel offhand frame on either side.
            int ox = offLeft ? x - 29 + 3 : x + 182 + 3;
            int oy = sh - 23 + 3;
            g.renderItem(off, ox, oy);
            g.renderItemDecorations(mc.font, off, ox, oy);
        }
    }

    // ---------------------------------------------------------------------
    // Health / food / armor
    // ---------------------------------------------------------------------

    private static void drawVitals(GuiGraphics g, ServerPlayer bot, int cx, int sh) {
        float health = bot.getHealth();
        float maxHealth = bot.getMaxHealth();
        float absorb = bot.getAbsorptionAmount();
        int food = bot.getFoodData().getFoodLevel();
        int armor = bot.getArmorValue();

        int left = cx - 91;
        int right = cx + 91;
        // Hearts and food share a row 39 pixels above the screen bottom. Armor sits 10 pixels
        // above the top row of hearts.
        int healthY = sh - 39;

        // ---- Health hearts (left) ----
        int heartRows = drawHearts(g, left, healthY, health, maxHealth, absorb);

        // ---- Food (right) ----
        drawHunger(g, right, healthY, food);

        // ---- Armor (above the top row of hearts), only when worn ----
        if (armor > 0) {
            drawArmor(g, left, healthY - 10 * heartRows, armor);
        }
    }

    private static void blit(GuiGraphics g, Identifier sprite, int x, int y) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, 9, 9);
    }

    /** Returns the number of heart rows drawn. */
    private static int drawHearts(GuiGraphics g, int left, int baseY,
                                  float health, float maxHealth, float absorb) {
        // Each slot holds 2 health. Max 20 gives 10 slots and odd values round up, so 19 also
        // gives 10.
        int redSlots = (int) Math.ceil(maxHealth / 2.0);
        // Absorption starts after the last red slot that has any health. Health 7 fills slots
        // 0..3, so gold begins at slot 4.
        int goldStart = (int) Math.ceil(health / 2.0); // first absorption slot
        int goldSlots = (int) Math.ceil(absorb / 2.0);
        // Cap at 40 heart slots.
        int total = Math.min(40, Math.max(redSlots, goldStart + goldSlots));

        // Containers for every slot we'll show.
        for (int i = 0; i < total; i++) {
            heart(g, HEART_CONTAINER, left, baseY, i);
        }

        // Red hearts.
        for (int i = 0; i < redSlots; i++) {
            float v = health - i * 2.0f;
            if (v <= 0.0f) break;
            heart(g, v >= 2.0f ? HEART_FULL : HEART_HALF, left, baseY, i);
        }
        // Gold absorption hearts after the shown red hearts.
        for (int k = 0; k < goldSlots; k++) {
            float v = absorb - k * 2.0f;
            heart(g, v >= 2.0f ? ABSORB_FULL : ABSORB_HALF, left, baseY, goldStart + k);
        }
        return (total + 9) / 10;
    }

    /** Vanilla heart grid: 10 per row, rows of 10 stack upward when > 10. */
    private static void heart(GuiGraphics g, Identifier sprite, int left, int baseY, int slot) {
        int x = left + (slot % 10) * 8;
        // Rows go upward 10 pixels each. Slot 23 sits in row 2, column 3.
        int y = baseY - (slot / 10) * 10;
        blit(g, sprite, x, y);
    }

    private static void drawHunger(GuiGraphics g, int right, int y, int food) {
        // 10 shanks, right edge first; each represents 2 food.
        for (int i = 0; i < 10; i++) {
            // Shanks go right to left from the right edge. Shank i is full at food 2i+2 or more
            // and half at exactly 2i+1, so food 7 gives three full shanks and one half.
            int x = right - (i * 8) - 9;
            blit(g, FOOD_EMPTY, x, y);
            if (food >= i * 2 + 2) {
                blit(g, FOOD_FULL, x, y);
            } else if (food == i * 2 + 1) {
                blit(g, FOOD_HALF, x, y);
            }
        }
    }

    private static void drawArmor(GuiGraphics g, int left, int y, int armor) {
        for (int i = 0; i < 10; i++) {
            int x = left + i * 8;
            blit(g, ARMOR_EMPTY, x, y);
            // Same 2-per-icon rule as food, but filled left to right. Armor above 20 shows as 10
            // full icons.
            if (armor >= i * 2 + 2) {
                blit(g, ARMOR_FULL, x, y);
            } else if (armor == i * 2 + 1) {
                blit(g, ARMOR_HALF, x, y);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Potion effects
    // ---------------------------------------------------------------------

    private static void drawEffects(GuiGraphics g, ServerPlayer bot, int sw) {
        // Beneficial stacks right-to-left across the top; harmful go on a
        // second row directly beneath so icons never overlap.
        int beneficial = 0;
        int harmful = 0;
        List<MobEffectInstance> effects;
        try {
            effects = bot.getActiveEffects().stream().toList();
        } catch (ConcurrentModificationException e) {
            // The server thread changed the bot's effects during the copy; they are drawn next
            // frame.
            return;
        }
        for (MobEffectInstance inst : effects) {
            // Effects with their icon hidden are skipped and do not take a position.
            if (!inst.showIcon()) continue;
            MobEffect eff = inst.getEffect().value();
            int x = sw;
            int y = 1;
            if (eff.isBeneficial()) {
                beneficial++;
                // Counted before the subtraction, so the first badge starts at sw-25. Each later
                // one sits 25 pixels further left.
                x -= 25 * beneficial;
            } else {
                harmful++;
                x -= 25 * harmful;
                // Harmful badges go 26 pixels lower, which clears the 24-pixel badges of the first
                // row.
                y += 26;
            }

            Identifier bg = inst.isAmbient() ? EFFECT_BG_AMBIENT : EFFECT_BG;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, bg, x, y, 24, 24);

            // Flash and fade during the last 200 ticks.
            float alpha = 1.0f;
            // Fading only applies in the last 200 ticks, and never to infinite effects.
            if (!inst.isInfiniteDuration() && inst.getDuration() <= 200) {
                int dur = inst.getDuration();
                // The first term rises 0.01 per tick up to 0.5 at 50 ticks. The cosine term
                // flashes with an amplitude that grows from 0 at 200 ticks to 0.25 near 0. The sum
                // can dip below 0 in the last ticks, so it is clamped where the colour is made.
                alpha = clamp(dur / 10.0f / 5.0f * 0.5f, 0.0f, 0.5f)
                        + (float) Math.cos(dur * Math.PI / 5.0) * clamp((10 - dur / 20) / 10.0f * 0.25f, 0.0f, 0.25f);
            }
            // Alpha goes in the top byte over white, so only the icon's opacity changes.
            int color = ((int) (clamp(alpha, 0.0f, 1.0f) * 255.0f) << 24) | 0xFFFFFF;

            Identifier icon = Gui.getMobEffectSprite(inst.getEffect());
            g.blitSprite(RenderPipelines.GUI_TEXTURED, icon, x + 3, y + 3, 18, 18, color);
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
