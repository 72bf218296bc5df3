/*
 * Holds the table of gameplay settings behind the settings chat commands and a click-driven
 * settings view, and turns user text into validated values on a GameplaySettingsScope. Each
 * definition pairs a canonical key and aliases with a kind, a getter that renders the current
 * value as display text, and a setter that parses raw text and throws IllegalArgumentException on
 * bad input. A static initializer indexes every key and alias under its normalized form, and all
 * lookups go through resolve. The command handlers and click report setter errors to the user
 * instead of propagating them, and apply persists the scope after a successful change.
 */
package tellarix.settings;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import tellarix.BotSettings;

/**
 * Single source of truth for bot settings: lists every key, validates values,
 * and powers settings chat commands.
 */
public final class SettingsCli {
    /**
     * Kind picks the suggestion list in suggestValues and the valid-values text in showOne. It
     * also decides how click changes a value: BOOL toggles, ENUM cycles, PERCENT and NUMBER step,
     * and STRING is refused.
     */
    private enum Kind { BOOL, ENUM, PERCENT, STRING, NUMBER }

    /**
     * Getter and setter both work on text. The getter's output is what users see and what click
     * parses back. The setter receives the raw value and must throw IllegalArgumentException to
     * reject it. enumValues is null for every non-ENUM row in the table. For ENUM rows it feeds
     * suggestions, showOne's valid list and click's cycle, and it may hold several spellings of
     * one value.
     */
    private record SettingDef(
            String key,
            String[] aliases,
            Kind kind,
            java.util.function.Function<GameplaySettingsScope, String> getter,
            BiConsumer<GameplaySettingsScope, String> setter,
            String[] enumValues,
            String description) {
    }

    /**
     * Table order is the order used by settingKeys, listAll and entries; the list is built once in
     * the static block.
     */
    private static final List<SettingDef> SETTINGS;
    /**
     * Maps a normalized key or alias to its definition. Because put replaces, two names that
     * normalized to the same string would leave only the later definition reachable under it.
     */
    private static final Map<String, SettingDef> BY_KEY = new LinkedHashMap<>();

    static {
        // List.of gives an unmodifiable list. Each setter lambda parses inside the argument to the
        // scope's setter, so a rejected value throws before anything is assigned. The
        // targetplayers, targetbots and targetmobs setters call reconcileAutoTarget after
        // assigning, and autotarget checks those three flags before it assigns.
        SETTINGS = List.of(
                def("riptideanywhere", new String[]{"riptide_anywhere", "dryriptide", "riptide"}, Kind.BOOL,
                        s -> onOff(s.riptideAnywhere()),
                        (s, v) -> s.setRiptideAnywhere(parseBool(v, s.riptideAnywhere())), null,
                        "Riptide without rain/water (Trident Mace on dry ground)"),
                def("equiparmor", new String[]{"equip_armor", "armor"}, Kind.BOOL,
                        s -> onOff(s.equipArmor()),
                        (s, v) -> s.setEquipArmor(parseBool(v, s.equipArmor())), null,
                        "Auto-equip better armour from inventory"),
                def("revengemode", new String[]{"revenge", "revenge_mode"}, Kind.BOOL,
                        s -> onOff(s.revengeMode()),
                        (s, v) -> s.setRevengeMode(parseBool(v, s.revengeMode())), null,
                        "Retaliate when a player hits the bot"),
                def("bunnyhop", new String[]{"bunny_hop", "bhop"}, Kind.ENUM,
                        s -> s.bunnyHopMode().name().toLowerCase(Locale.ROOT),
                        (s, v) -> s.setBunnyHopMode(parseEnum(v, BotSettings.BunnyHopMode.class, "bunnyhop")),
                        enumNames(BotSettings.BunnyHopMode.class),
                        "Sprint-jump: off, on, smart"),
                def("retreat", new String[]{"retreattoheal", "heal"}, Kind.BOOL,
                        s -> onOff(s.retreat()),
                        (s, v) -> s.setRetreat(parseBool(v, s.retreat())), null,
                        "Flee combat to eat when HP is low"),
                def("retreattohealthreshold", new String[]{"healthreshold", "retreathearts", "healhearts"}, Kind.NUMBER,
                        s -> hearts(s.retreatHealthHearts()),
                        (s, v) -> s.setRetreatHealthHearts(parseHearts(v)), null,
                        "Hearts left at which the bot retreats to heal (0.5–10, default 4)"),
                def("targetplayers", new String[]{"target_players", "players"}, Kind.BOOL,
                        s -> onOff(s.targetPlayers()),
                        (s, v) -> { s.setTargetPlayers(parseBool(v, s.targetPlayers())); s.reconcileAutoTarget(); }, null,
                        "Auto-target includes real players"),
                def("autotarget", new String[]{"auto_target"}, Kind.BOOL,
                        s -> onOff(s.autoTarget()),
                        (s, v) -> {
                            // Passing the stored value lets "toggle" flip autoTarget; an
                            // unrecognised word throws here, before any check.
                            boolean next = parseBool(v, s.autoTarget());
                            // Turning auto-target on needs at least one target category. For
                            // example, with targetplayers, targetbots and targetmobs all off, both
                            // "on" and a toggle from off are refused. Turning it off is never
                            // blocked.
                            if (next && !s.targetPlayers() && !s.targetBots() && !s.targetMobs()) {
                                // The message reaches the user through apply's failure reply or
                                // click's return value, and autoTarget keeps its old value.
                                throw new IllegalArgumentException(
                                        "Enable targetplayers, targetbots, or targetmobs first.");
                            }
                            s.setAutoTarget(next);
                        }, null,
                        "Hunt automatically when no team directive"),
                def("targetbots", new String[]{"target_bots", "bots"}, Kind.BOOL,
                        s -> onOff(s.targetBots()),
                        (s, v) -> { s.setTargetBots(parseBool(v, s.targetBots())); s.reconcileAutoTarget(); }, null,
                        "Auto-target includes other VexBots"),
                def("targetmobs", new String[]{"target_mobs", "mobs"}, Kind.BOOL,
                        s -> onOff(s.targetMobs()),
                        (s, v) -> { s.setTargetMobs(parseBool(v, s.targetMobs())); s.reconcileAutoTarget(); }, null,
                        "Auto-target includes hostile mobs"),
                def("usepotions", new String[]{"potions", "use_potions"}, Kind.BOOL,
                        s -> onOff(s.usePotions()),
                        (s, v) -> s.setUsePotions(parseBool(v, s.usePotions())), null,
                        "Pot up, re-pot, splash heal when low"),
                def("carting", new String[]{"usecarting", "use_carting", "tntcarting"}, Kind.BOOL,
                        s -> onOff(s.useCarting()),
                        (s, v) -> s.setUseCarting(parseBool(v, s.useCarting())), null,
                        "TNT minecart PvP when items are available"),
                def("stats", new String[]{"telemetry", "livestats"}, Kind.BOOL,
                        s -> onOff(s.statsEnabled()),
                        (s, v) -> s.setStatsEnabled(parseBool(v, s.statsEnabled())), null,
                        "Send anonymous aggregate counts (bots spawned, damage dealt, command usage) to the "
                                + "public stats page. Counts only — never names, UUIDs, IPs, coordinates or chat. "
                                + "Global, off by default"),
                def("attackrange", new String[]{"attack_range", "reach", "meleerange", "melee_range"},
                        Kind.NUMBER,
                        s -> String.format(Locale.ROOT, "%.2f", s.attackRange())
                                + (Math.abs(s.attackRange() - 3.0) < 1e-6 ? " (vanilla)" : ""),
                        (s, v) -> s.setAttackRange(parseAttackRange(v)), null,
                        "Melee reach in blocks (1.0–6.0, default 3.0 = vanilla; \"default\" resets it)"),
                def("bridgemode", new String[]{"bridge_mode", "bridge", "bridging"}, Kind.ENUM,
                        s -> s.bridgeMode().name().toLowerCase(Locale.ROOT),
                        (s, v) -> s.setBridgeMode(parseBridgeMode(v)),
                        new String[]{"ninja", "god", "moonwalk"},
                        "How bots bridge a gap: ninja (crouch backwards, safest), god (sprint forwards, fast), moonwalk (sideways)"),
                def("cartmode", new String[]{"cart_mode", "cart"}, Kind.ENUM,
                        s -> cartModeLabel(s.cartMode()),
                        (s, v) -> s.setCartMode(parseCartMode(v)),
                        new String[]{"smart", "precart", "pre_rail", "prerail", "instacart", "xbow_cart", "xbowcart"},
                        "Cart sequence: smart (picks per cart), precart, pre_rail, instacart, xbow_cart"),
                def("wander", new String[]{"wanderwhenidle", "wander_when_idle"}, Kind.BOOL,
                        s -> onOff(s.wanderWhenIdle()),
                        (s, v) -> s.setWanderWhenIdle(parseBool(v, s.wanderWhenIdle())), null,
                        "Wander within 10 blocks when idle"),
                def("ignorecreative", new String[]{"ignore_creative", "creative"}, Kind.BOOL,
                        s -> onOff(s.ignoreCreative()),
                        (s, v) -> s.setIgnoreCreative(parseBool(v, s.ignoreCreative())), null,
                        "Do not attack creative-mode players"),
                def("gamelogs", new String[]{"gamelog", "logs", "logging", "loglevel", "log_level"}, Kind.ENUM,
                        s -> s.gameLogs().name().toLowerCase(Locale.ROOT),
                        (s, v) -> s.setGameLogs(parseGameLogs(v, s.gameLogs())),
                        new String[]{"detailed", "brief", "simple"},
                        "How much TellaRix writes to the server log: detailed (the play-by-play — every step "
                                + "of a regear, a status line per bot every 5s), brief (one line per thing that "
                                + "actually happens — the default), simple (warnings and errors only). Warnings "
                                + "and errors always show, whatever this is set to (GLOBAL)"),
                def("botdontleave", new String[]{"dontleave", "keepbots", "persistbots", "botspersist"}, Kind.BOOL,
                        s -> onOff(s.botDontLeave()),
                        (s, v) -> s.setBotDontLeave(parseBool(v, s.botDontLeave())), null,
                        "Bots survive a world restart — gear, position and health are saved on exit and "
                                + "restored on the next start (GLOBAL, applies to every bot)"),
                def("enderpearl", new String[]{"useenderpearl", "use_ender_pearl", "pearl"}, Kind.BOOL,
                        s -> onOff(s.useEnderPearl()),
                        (s, v) -> s.setUseEnderPearl(parseBool(v, s.useEnderPearl())), null,
                        "Pearl away instead of retreating on foot when low HP"),
                def("pearlchasing", new String[]{"pearlchase", "chasepearl", "offensivepearl"}, Kind.BOOL,
                        s -> onOff(s.pearlChasing()),
                        (s, v) -> s.setPearlChasing(parseBool(v, s.pearlChasing())), null,
                        "Pearl toward the target to close distance (pearl chasing)"),
                def("botleaveondeath", new String[]{"leaveondeath", "leaveonkill", "removeondeath", "kickondeath"},
                        Kind.BOOL,
                        s -> onOff(s.botLeaveOnDeath()),
                        (s, v) -> s.setBotLeaveOnDeath(parseBool(v, s.botLeaveOnDeath())), null,
                        "Bot disconnects when killed (off = it respawns and keeps playing)"),
                def("kitpotiondosplash", new String[]{"kitpotionsplash", "splashkit", "kitsplash"}, Kind.BOOL,
                        s -> onOff(s.kitPotionDoSplash()),
                        (s, v) -> s.setKitPotionDoSplash(parseBool(v, s.kitPotionDoSplash())), null,
                        "Throw Kit Potions as splashes — everyone in range gets the kit (off = right-click restocks you)"),
                def("advancedspawn", new String[]{"kitspawn", "spawnwithkit", "advspawn"}, Kind.BOOL,
                        s -> onOff(s.advancedSpawn()),
                        (s, v) -> s.setAdvancedSpawn(parseBool(v, s.advancedSpawn())), null,
                        "Enable /tellarix spawn <name> <pos> <kit> and /tellarix teammass_spawn <team> <amount> <kit>"),
                def("silent", new String[]{"silentcommands", "quiet", "nomessages"}, Kind.BOOL,
                        s -> onOff(s.silentCommands()),
                        (s, v) -> s.setSilentCommands(parseBool(v, s.silentCommands())), null,
                        "Suppress TellaRix command confirmation messages (commands run with no chat feedback)"),
                def("orbitalstrike", new String[]{"orbital", "osc", "orbitalstrikecannon"}, Kind.BOOL,
                        s -> onOff(s.useOrbitalStrike()),
                        (s, v) -> s.setUseOrbitalStrike(parseBool(v, s.useOrbitalStrike())), null,
                        "§cVERY DESTRUCTIVE§r — bots FIRE an Orbital Strike Cannon rod if their kit has one (needs the datapack)"),
                def("buildup", new String[]{"scaffold", "scaffolding", "towerup"}, Kind.BOOL,
                        s -> onOff(s.useScaffolding()),
                        (s, v) -> s.setUseScaffolding(parseBool(v, s.useScaffolding())), null,
                        "Bots build to elevated targets that built/flew up (never to wind-charge launches)"),
                def("nametagcolour", new String[]{"nametagcolor", "namecolour", "namecolor", "tagcolour", "tagcolor"},
                        Kind.ENUM,
                        s -> s.nameTagColour(),
                        (s, v) -> s.setNameTagColour(tellarix.util.NameTagColour.parse(v)),
                        tellarix.util.NameTagColour.suggestions(),
                        "Colour of the floating nametag: a colour name (red, teal, crimson, lavender …) or none"),
                def("pearlcatchtype", new String[]{"pearlcatch_type", "pearltype", "catchtype"}, Kind.ENUM,
                        s -> s.pearlCatchType().name().toLowerCase(Locale.ROOT),
                        (s, v) -> s.setPearlCatchType(parsePearlCatchType(v)),
                        new String[]{"smart", "standard", "higher", "instant", "angle"},
                        "Which pearl catch the bot does. §esmart§r is the default and picking anything else is "
                                + "NOT RECOMMENDED — smart chooses per situation and will beat a fixed choice: "
                                + "right on top of you and grounded it uses standard, far out it uses angle and "
                                + "hands the descent to the spear dash, and the rest of the time it uses higher "
                                + "for the most height. The fixed ones: standard = straight up, pearl then charge. "
                                + "higher = charge its own feet first, then throw at the PEAK of that launch. "
                                + "instant = charge in the offhand, both throws back to back, for finishing someone "
                                + "low. angle = aim at them instead of straight up, landing out over them. Wall "
                                + "catches are automatic in all of them"),
                def("chorusescape", new String[]{"chorus", "chorusfruit", "chorusteleport"}, Kind.BOOL,
                        s -> onOff(s.chorusEscape()),
                        (s, v) -> s.setChorusEscape(parseBool(v, s.chorusEscape())), null,
                        "Bots trapped in a cobweb and boxed in eat a chorus fruit (if they have one) to teleport out"),
                def("fireescape", new String[]{"firebucket", "escapefire", "lavaescape", "waterdouse"}, Kind.BOOL,
                        s -> onOff(s.fireEscape()),
                        (s, v) -> s.setFireEscape(parseBool(v, s.fireEscape())), null,
                        "Burning bots with no Fire Resistance water-bucket their own feet to douse, then take "
                                + "the water back (default off)"),
                def("enderchestregear", new String[]{"enderregear", "ender_chest_regear", "echestregear"}, Kind.BOOL,
                        s -> onOff(s.enderChestRegear()),
                        (s, v) -> s.setEnderChestRegear(parseBool(v, s.enderChestRegear())), null,
                        "Regear out of the ENDER CHEST, the way it is done on an SMP: pearl away, put the chest "
                                + "down beside itself, take the shulker out, restock from it, put the shulker back "
                                + "and take the chest with it. It waits for room before opening anything and breaks "
                                + "off if the opponent closes in. Needs an ender chest in the bag and a useful "
                                + "shulker inside it. Default ON"),
                def("shulkersteal", new String[]{"stealshulker", "shulker_steal", "raidshulker"}, Kind.BOOL,
                        s -> onOff(s.shulkerSteal()),
                        (s, v) -> s.setShulkerSteal(parseBool(v, s.shulkerSteal())), null,
                        "Bots mine an opponent's placed shulker box mid-resupply and take the drop"),
                def("webescape", new String[]{"web_escape", "cobwebescape", "escapecobwebs"}, Kind.BOOL,
                        s -> onOff(s.webEscape()),
                        (s, v) -> s.setWebEscape(parseBool(v, s.webEscape())), null,
                        "Webbed bots escape: water bucket first, then ender pearl, then mining (head-only webs pearl out)"),
                def("waterbucketclutch", new String[]{"waterbucketcluch", "water_bucket_clutch", "mlgclutch", "waterclutch"}, Kind.BOOL,
                        s -> onOff(s.waterBucketClutch()),
                        (s, v) -> s.setWaterBucketClutch(parseBool(v, s.waterBucketClutch())), null,
                        "Falling bots do a water-bucket MLG clutch to negate fall damage (difficulty 'clutch' sets the success rate)"),
                def("usebows", new String[]{"bows", "usebow", "bowing"}, Kind.BOOL,
                        s -> onOff(s.useBows()),
                        (s, v) -> s.setUseBows(parseBool(v, s.useBows())), null,
                        "Bot may bow/crossbow a FAR target instead of chasing (cart PvP flame-bow unaffected)"),
                def("pickuploot", new String[]{"pickup_loot", "lootpickup", "takeloot", "pickup"}, Kind.BOOL,
                        s -> onOff(s.pickupLoot()),
                        (s, v) -> s.setPickupLoot(parseBool(v, s.pickupLoot())), null,
                        "Bots pick items up off the ground: FFA loot runs, kill-drop hoovering, walking to a "
                                + "better dropped armour piece, and plain walk-over pickup. Turn it OFF and a bot "
                                + "takes nothing off the floor — it will not eat the items you dropped. Default ON"),
                def("hitweb", new String[]{"hit_web", "knockbackweb", "webhit"}, Kind.BOOL,
                        s -> onOff(s.hitWeb()),
                        (s, v) -> s.setHitWeb(parseBool(v, s.hitWeb())), null,
                        "When webbing, 50% chance to KNOCKBACK-hit the opponent then place the web where they'll land (instead of a normal web)"),
                def("fastshield", new String[]{"fastshieldcooldown", "fast_shield_cooldown", "shieldcd"}, Kind.BOOL,
                        s -> onOff(s.fastShieldCooldown()),
                        (s, v) -> s.setFastShieldCooldown(parseBool(v, s.fastShieldCooldown())), null,
                        "Shield disable cooldown 2.5s instead of 5s"),
                def("speardash", new String[]{"use_spear_dash", "spear"}, Kind.BOOL,
                        s -> onOff(s.useSpearDash()),
                        (s, v) -> s.setUseSpearDash(parseBool(v, s.useSpearDash())), null,
                        "Horizontal spear dash at wind-charge apex"),
                def("backstab", new String[]{"backstabbing", "back_stab"}, Kind.BOOL,
                        s -> onOff(s.useBackstab()),
                        (s, v) -> s.setUseBackstab(parseBool(v, s.useBackstab())), null,
                        "Beat a raised shield by getting BEHIND it instead of stunning it: spear-dash past "
                                + "the target, turn 180° and mace their back. The easier answer to a shield. "
                                + "Turning this ON turns stunslam OFF — they are alternatives, and a bot cannot "
                                + "commit to both"),
                def("stunslam", new String[]{"stun_slam", "stun"}, Kind.BOOL,
                        s -> onOff(s.useStunSlam()),
                        (s, v) -> s.setUseStunSlam(parseBool(v, s.useStunSlam())), null,
                        "Axe-disable a raised shield, then smash through it. Turning this ON turns backstab "
                                + "OFF — they are alternatives"),
                def("stunslamchance", new String[]{"stun_slam_chance", "stunslampercent", "stun_slam_percent"}, Kind.PERCENT,
                        s -> s.stunSlamChance() + "%",
                        (s, v) -> s.setStunSlamChance(parsePercent(v)), null,
                        "Stun slam attempt chance (0–100%) when stun slam is enabled"),
                def("webdrain", new String[]{"web_drain", "drain"}, Kind.BOOL,
                        s -> onOff(s.useWebDrain()),
                        (s, v) -> s.setUseWebDrain(parseBool(v, s.useWebDrain())), null,
                        "Scoop a webbed target's escape water with an empty bucket"),
                def("webdrainchance", new String[]{"web_drain_chance", "webdrainpercent", "web_drain_percent"},
                        Kind.PERCENT,
                        s -> s.webDrainChance() + "%",
                        (s, v) -> s.setWebDrainChance(parsePercent(v)), null,
                        "Web drain chance (0–100%) per opportunity when web drain is enabled"),
                def("jumpresetchance", new String[]{"jump_reset_chance", "jumpreset", "jump_reset"}, Kind.PERCENT,
                        s -> s.jumpResetChance() + "%",
                        (s, v) -> s.setJumpResetChance(parsePercent(v)), null,
                        "Jump-reset chance (0–100%): jump before the opponent's hit to cut knockback taken"),
                def("counterstunchance", new String[]{"counter_stun_chance", "counterstun", "counter_stun"}, Kind.PERCENT,
                        s -> s.counterStunChance() + "%",
                        (s, v) -> s.setCounterStunChance(parsePercent(v)), null,
                        "Counter-stun chance (0–100%): fly out (jump + S) of a hard incoming hit"),
                def("shieldmacedive", new String[]{"shield_on_mace_dive", "shieldmace", "macedive"}, Kind.BOOL,
                        s -> onOff(s.shieldOnMaceDive()),
                        (s, v) -> s.setShieldOnMaceDive(parseBool(v, s.shieldOnMaceDive())), null,
                        "Raise shield against incoming fall attacks"),
                def("pearlcatch", new String[]{"use_pearl_catch", "pearl_catch"}, Kind.BOOL,
                        s -> onOff(s.usePearlCatch()),
                        (s, v) -> s.setUsePearlCatch(parseBool(v, s.usePearlCatch())), null,
                        "Wind charge + pearl stack for bigger mace falls"),
                def("elytraglide", new String[]{"elytra_glide", "glide"}, Kind.BOOL,
                        s -> onOff(s.elytraGlide()),
                        (s, v) -> s.setElytraGlide(parseBool(v, s.elytraGlide())), null,
                        "Pearl-catch glides the elytra onto far targets before smashing"),
                def("usecobwebs", new String[]{"cobwebs", "use_cobwebs"}, Kind.BOOL,
                        s -> onOff(s.useCobwebs()),
                        (s, v) -> s.setUseCobwebs(parseBool(v, s.useCobwebs())), null,
                        "Place cobwebs to slow targets"),
                def("elytramace", new String[]{"useelytramace", "use_elytra_mace", "elytra"}, Kind.BOOL,
                        s -> onOff(s.useElytraMace()),
                        (s, v) -> s.setUseElytraMace(parseBool(v, s.useElytraMace())), null,
                        "Elytra + wind charge mace dive combo"),
                def("elytraspear", new String[]{"useelytraspear", "use_elytra_spear", "spearfly"}, Kind.BOOL,
                        s -> onOff(s.useElytraSpear()),
                        (s, v) -> s.setUseElytraSpear(parseBool(v, s.useElytraSpear())), null,
                        "Elytra + rocket spear charge-attack fly-through")
        );

        // The canonical key goes in first, then each alias, all normalized the same way resolve
        // normalizes input. So "bunny-hop", "Bunny_Hop" and "bunnyhop" all reach one entry.
        for (SettingDef def : SETTINGS) {
            BY_KEY.put(normalize(def.key), def);
            for (String alias : def.aliases) {
                BY_KEY.put(normalize(alias), def);
            }
        }
    }

    /**
     * Only static members; instances are never created.
     */
    private SettingsCli() {
    }

    public static List<String> settingKeys() {
        // Canonical keys only, in table order. Aliases are still accepted by resolve but are not
        // offered.
        return SETTINGS.stream().map(s -> s.key).toList();
    }

    public static CompletableFuture<Suggestions> suggestSettings(CommandSourceStack source, SuggestionsBuilder builder) {
        // The suggestion helper filters the keys against what the user has typed so far.
        return SharedSuggestionProvider.suggest(settingKeys(), builder);
    }

    public static CompletableFuture<Suggestions> suggestValues(
            CommandSourceStack source,
            SuggestionsBuilder builder,
            String settingRaw) {
        // The setting argument may be any alias in any casing. One that cannot be resolved yields
        // an empty suggestion set rather than an error.
        SettingDef def = resolve(settingRaw);
        if (def == null) return builder.buildFuture();
        if (def.kind == Kind.BOOL) {
            // Only some of the words parseBool accepts are offered; yes, no, 1, 0, enable and
            // disable still parse.
            return SharedSuggestionProvider.suggest(new String[]{"on", "off", "toggle", "true", "false"}, builder);
        }
        if (def.kind == Kind.PERCENT) {
            return SharedSuggestionProvider.suggest(new String[]{"0", "25", "50", "75", "100"}, builder);
        }
        if (def.kind == Kind.NUMBER) {
            // One shared list serves both NUMBER settings (hearts threshold and attackrange); each
            // setter still decides what it accepts.
            return SharedSuggestionProvider.suggest(new String[]{"2", "3", "4", "5", "6", "8"}, builder);
        }
        if (def.kind == Kind.STRING) {
            // STRING settings are offered the current team names.
            return SharedSuggestionProvider.suggest(tellarix.team.TeamManager.teamNames(), builder);
        }
        // The remaining kind is ENUM. enumValues is offered as it stands, so both alias spellings
        // appear, such as pre_rail and prerail for cartmode.
        return SharedSuggestionProvider.suggest(def.enumValues, builder);
    }

    public static int listAll(CommandSourceStack source, GameplaySettingsScope scope) {
        // An unknown team gets a failure reply and result 0; otherwise the result is the number of
        // settings listed.
        if (!scope.teamExists()) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[TellaRix] Settings (" + scope.scopeLabel() + "):"), false);
        for (SettingDef def : SETTINGS) {
            // The value is read before the message supplier is built, with the getter called
            // directly rather than through safeGet.
            String current = def.getter.apply(scope);
            source.sendSuccess(() -> Component.literal(
                    "  §e" + def.key + "§r = §f" + current + " §8— " + def.description), false);
        }
        // The footer shows the command form that matches the scope: teamsettings <team> for a team
        // scope, settings otherwise.
        source.sendSuccess(() -> Component.literal(
                "§8Use §e/tellarix " + (scope.isTeamScope() ? "teamsettings <team> " : "settings ") +
                        "<setting> <value>§8 to change."), false);
        // The count becomes the command's result.
        return SETTINGS.size();
    }

    public static int showOne(CommandSourceStack source, GameplaySettingsScope scope, String settingRaw) {
        if (!scope.teamExists()) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
            return 0;
        }
        // Aliases resolve to the same definition, and the reply always shows the canonical key.
        SettingDef def = resolve(settingRaw);
        if (def == null) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Unknown setting '§e" + settingRaw + "§r'. Run §e/tellarix settings list§r for all keys."));
            return 0;
        }
        String current = def.getter.apply(scope);
        // Builds the valid-values text per kind. NUMBER tells its two settings apart by key, so
        // any NUMBER key other than attackrange is shown with the hearts range.
        String options = switch (def.kind) {
            case BOOL -> "on, off, toggle";
            case ENUM -> String.join(", ", def.enumValues);
            case PERCENT -> "0–100 (percent)";
            case NUMBER -> def.key.equals("attackrange") ? "1.0–6.0 (blocks)" : "0.5–10 (hearts)";
            case STRING -> "any team name";
        };
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] " + scope.scopeLabel() + " §e" + def.key + "§r = §f" + current), false);
        source.sendSuccess(() -> Component.literal(
                "§8" + def.description + " — valid: " + options), false);
        // A result of 1 marks the query as answered.
        return 1;
    }

    public static int apply(
            CommandSourceStack source,
            GameplaySettingsScope scope,
            String settingRaw,
            String valueRaw) {
        if (!scope.teamExists()) {
            source.sendFailure(Component.literal("[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
            return 0;
        }
        SettingDef def = resolve(settingRaw);
        if (def == null) {
            source.sendFailure(Component.literal(
                    "[TellaRix] Unknown setting '§e" + settingRaw + "§r'. Run §e/tellarix settings list§r for all keys."));
            return 0;
        }
        // A missing or blank value means a query. showOne answers it, repeating the team and key
        // checks, which give the same outcome.
        if (valueRaw == null || valueRaw.isBlank()) {
            return showOne(source, scope, settingRaw);
        }

        // ensureTeam runs before the first read and before the setter, so both work on the scope
        // it prepares.
        scope.ensureTeam();
        // Both before and after are getter display strings, so the reply shows the stored form.
        // For example, "toggle" on an off switch reports off → on.
        String before = def.getter.apply(scope);
        try {
            // The value is trimmed once here; each parser then trims, lowercases or normalizes as
            // it needs.
            def.setter.accept(scope, valueRaw.trim());
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("[TellaRix] " + e.getMessage()));
            return 0;
        }
        String after = def.getter.apply(scope);
        // persist and then EffectiveSettings.invalidate run after every successful setter call,
        // even when the value did not change.
        scope.persist(source.getServer());
        tellarix.EffectiveSettings.invalidate();
        source.sendSuccess(() -> Component.literal(
                "[TellaRix] " + scope.scopeLabel() + " §e" + def.key + "§r: §f" + before + " §7→ §f" + after), false);
        // The two leave settings get extra notes, each pointing to the other, because their keys
        // read alike but cover world exit versus death.
        if (def.key.equals("botdontleave")) {
            source.sendSuccess(() -> Component.literal(
                    "§7[TellaRix] botdontleave is a §fGLOBAL§7 setting — it applies to every bot in the world, not just this team."), false);
            source.sendSuccess(() -> Component.literal(
                    "§7[TellaRix] This is about §fLEAVING THE WORLD§7 — bots come back when you rejoin. "
                            + "If you wanted bots to stay after they §fDIE§7, that is §e/tellarix settings botleaveondeath false§7."), false);
        }
        if (def.key.equals("botleaveondeath")) {
            source.sendSuccess(() -> Component.literal(
                    "§7[TellaRix] This is about §fDYING§7. If you wanted bots to survive closing and reopening "
                            + "the world, that is §e/tellarix settings botdontleave on§7."), false);
        }
        // The check compares the getter's display text. The warning therefore fires on every
        // successful apply that leaves orbitalstrike on, even one that was already on, and never
        // when turning it off.
        if (def.key.equals("orbitalstrike") && "on".equals(after)) {
            source.sendSuccess(() -> Component.literal(
                    "§c⚠ Orbital Strike is ON — this can be VERY destructive. " +
                            "Bots will fire Orbital Strike Cannon rods from their kit (rains thousands of TNT). " +
                            "Only use it where you're happy to nuke the terrain."), false);
        }
        return 1;
    }

    /**
     * One setting with its key, its kind, a description, the valid values and the current value.
     */
    public record Entry(String key, String kind, String description, List<String> values, String value) {}

    /** Every setting with its current value for {@code scope}. */
    public static List<Entry> entries(GameplaySettingsScope scope) {
        // Pre-sized to the table; order follows SETTINGS.
        java.util.ArrayList<Entry> out = new java.util.ArrayList<>(SETTINGS.size());
        for (SettingDef d : SETTINGS) {
            // values is empty for non-ENUM settings and de-duplicated for ENUM ones. safeGet turns
            // a failing getter into "?", so one bad read does not abort the whole list.
            out.add(new Entry(d.key, d.kind.name(), d.description,
                    distinctValues(d), safeGet(d, scope)));
        }
        return out;
    }

    /** Current value of one setting. Null for an unknown key. */
    public static String currentValue(GameplaySettingsScope scope, String key) {
        // Any alias and any casing, hyphens or underscores are accepted here, since resolve
        // normalizes the key.
        SettingDef d = resolve(key);
        return d == null ? null : safeGet(d, scope);
    }

    /**
     * Runs a setting's getter, falling back to {@code "?"} on any read error.
     */
    private static String safeGet(SettingDef d, GameplaySettingsScope scope) {
        try {
            // Catching Exception covers runtime failures from any getter.
            return d.getter.apply(scope);
        } catch (Exception e) {
            // A "?" fed to leadingNumber becomes 0, so click then steps a number from 0.
            return "?";
        }
    }

    /**
     * Apply a row click: toggle a boolean, step a percent or number, or cycle an enum's value.
     * {@code forward} picks the direction and {@code big} the larger step.
     * Returns a short message, or null on success; values go through the same
     * validation as the chat commands.
     */
    public static String click(GameplaySettingsScope scope, String key, boolean forward, boolean big) {
        // An unknown key is reported as a message and nothing is changed.
        SettingDef d = resolve(key);
        if (d == null) return "Unknown setting '" + key + "'.";
        // Unlike apply, there is no team-existence check here; ensureTeam runs before any setter.
        scope.ensureTeam();
        try {
            switch (d.kind) {
                case BOOL:
                    // The toggle goes through parseBool just like a typed "toggle".
                    d.setter.accept(scope, "toggle");
                    return null;
                case ENUM: {
                    // Cycling uses the de-duplicated values, so cartmode has five stops: smart,
                    // precart, pre_rail, instacart, xbow_cart.
                    List<String> vals = distinctValues(d);
                    if (vals.isEmpty()) return "That setting has no values to cycle.";
                    // The current display text is normalized the same way as the list entries, so
                    // "pre_rail" matches the pre_rail entry.
                    String cur = normalize(safeGet(d, scope));
                    // If the current value is not in the list, idx stays 0 and a forward click
                    // lands on the second value.
                    int idx = 0;
                    for (int i = 0; i < vals.size(); i++) {
                        if (normalize(vals.get(i)).equals(cur)) { idx = i; break; }
                    }
                    // Going backwards adds size-1 instead of subtracting 1, which keeps the sum
                    // non-negative for %. With cartmode at pre_rail (index 2), forward gives 3
                    // (instacart) and backward gives (2+4)%5=1 (precart).
                    idx = (idx + (forward ? 1 : vals.size() - 1)) % vals.size();
                    // The chosen spelling goes to the setter, which has to accept every value its
                    // enumValues lists.
                    d.setter.accept(scope, vals.get(idx));
                    return null;
                }
                case PERCENT: {
                    // The display is "N%", so the leading number is the percent; a "?" read
                    // becomes 0.
                    int cur = (int) leadingNumber(safeGet(d, scope));
                    int step = big ? 25 : 5;
                    // Clamped here, and parsePercent clamps again: 95 plus a big step of 25 gives
                    // 100, and 3 minus 5 gives 0.
                    int next = Math.max(0, Math.min(100, cur + (forward ? step : -step)));
                    d.setter.accept(scope, String.valueOf(next));
                    return null;
                }
                case NUMBER: {
                    // The getter's display starts with the number, which the setter parses back.
                    double cur = leadingNumber(safeGet(d, scope));
                    // attackrange steps 0.25 or 0.5 blocks; the hearts threshold steps 0.5 or 1
                    // heart.
                    double step = d.key.equals("attackrange") ? (big ? 0.5 : 0.25) : (big ? 1.0 : 0.5);
                    double next = cur + (forward ? step : -step);
                    // Two decimals with Locale.ROOT, so the decimal point is '.' for
                    // Double.parseDouble. Nothing is clamped here. attackrange 6.00 plus 0.25
                    // gives "6.25", which parseAttackRange rejects, and that message is returned.
                    // Hearts 10 plus 1 gives "11.00", which parseHearts clamps back to 10.
                    d.setter.accept(scope, String.format(Locale.ROOT, "%.2f", next));
                    return null;
                }
                case STRING:
                    // STRING values are free text, so a click cannot choose one.
                    return "Set this one with §e/tellarix settings " + d.key + " <value>§r.";
                default:
                    return null;
            }
        } catch (IllegalArgumentException e) {
            // Validation messages go back to the caller as the return value instead of being sent
            // to a command source.
            return e.getMessage();
        }
    }

    /**
     * The cyclable values for an ENUM setting, collapsed to one per normalised key. {@code enumValues}
     * sometimes carries aliases alongside the real values (e.g. cartmode lists "pre_rail" next to
     * "prerail"), so alias twins are dropped.
     */
    private static List<String> distinctValues(SettingDef d) {
        // Non-ENUM settings have null enumValues and get an empty list.
        if (d.enumValues == null) return List.of();
        LinkedHashMap<String, String> seen = new LinkedHashMap<>();
        // putIfAbsent keeps the first spelling listed, so table order decides which of two alias
        // twins is shown and cycled.
        for (String v : d.enumValues) seen.putIfAbsent(normalize(v), v);
        // Returned as an unmodifiable copy.
        return List.copyOf(seen.values());
    }

    /** Pull the first number out of a display string ("75%" → 75, "3.00 (vanilla)" → 3.0). */
    private static double leadingNumber(String display) {
        // Matches an optional minus, digits and an optional fractional part, and the first match
        // wins: "3.00 (vanilla)" gives 3.0 and "75%" gives 75. The pattern is compiled on every
        // call.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(display);
        // Text with no digits, such as "?" or "off", gives 0.0.
        return m.find() ? Double.parseDouble(m.group()) : 0.0;
    }

    private static SettingDef resolve(String raw) {
        // Null input returns null, which every caller treats as an unknown setting.
        if (raw == null) return null;
        return BY_KEY.get(normalize(raw));
    }

    private static String normalize(String raw) {
        // Locale.ROOT makes lowercasing independent of the server's default locale. Hyphens and
        // underscores are removed, so "Stun-Slam" and "stun_slam" both become "stunslam".
        return raw.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    }

    private static String onOff(boolean v) {
        return v ? "on" : "off";
    }

    private static boolean parseBool(String raw, boolean current) {
        // Input is normalized, so "ON", "En_abled" and "Disabled" all parse.
        return switch (normalize(raw)) {
            case "on", "true", "yes", "enable", "enabled", "1" -> true;
            case "off", "false", "no", "disable", "disabled", "0" -> false;
            // "toggle" relies on the caller passing the value that is currently stored.
            case "toggle" -> !current;
            // The error quotes the raw text, not the normalized form.
            default -> throw new IllegalArgumentException(
                    "Invalid boolean '§e" + raw + "§r'. Use: on, off, toggle.");
        };
    }

    /**
     * Render a hearts value for display: whole numbers without a trailing {@code .0},
     * so "4 hearts" reads as {@code 4} not {@code 4.0}.
     */
    private static String hearts(double v) {
        // Whole values print as integers: 4.0 gives "4" and 4.5 gives "4.5". The int cast runs
        // only for whole values.
        return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
    }

    /**
     * Parse a retreat-health value in hearts (0.5–10). Accepts a bare number ("2"), a {@code "Nhearts"}
     * form ("2hearts", "0.5 hearts"), or an {@code "Nhp"} form ("4hp" = 4 half-hearts = 2 hearts).
     */
    private static double parseHearts(String raw) {
        String n = raw.trim();
        // The suffix test ignores case, but "heart" without the s is not stripped and then fails
        // as a number.
        if (n.toLowerCase(Locale.ROOT).endsWith("hearts")) {
            // Removes the six characters of "hearts": "2 hearts" becomes "2" and "0.5hearts"
            // becomes "0.5".
            n = n.substring(0, n.length() - 6).trim();
        } else if (n.toLowerCase(Locale.ROOT).endsWith("hp")) {
            try {
                // hp counts half-hearts: "4hp" gives 4 / 2 = 2.0 hearts, and "30hp" gives 15,
                // which is clamped to 10. If the number is unparseable, such as "xhp", the code
                // falls through and the plain parse of "xhp" reports the raw text.
                return Math.clamp(Double.parseDouble(n.substring(0, n.length() - 2).trim()) / 2.0, 0.5, 10.0);
            } catch (NumberFormatException ignored) {
                // fall through to the plain-number attempt's error
            }
        }
        try {
            // Out-of-range numbers are clamped rather than rejected: "0" gives 0.5 and "25" gives
            // 10.
            return Math.clamp(Double.parseDouble(n), 0.5, 10.0);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid hearts value '§e" + raw + "§r'. Use a number from 0.5 to 10.");
        }
    }

    private static int parsePercent(String raw) {
        String n = raw.trim();
        // One trailing % is removed, and a space before it is allowed: "50 %" becomes "50".
        if (n.endsWith("%")) n = n.substring(0, n.length() - 1).trim();
        try {
            // Integers only, clamped to 0–100: "150" gives 100 and "-5" gives 0, while "12.5"
            // fails and is reported.
            return Math.clamp(Integer.parseInt(n), 0, 100);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid percent '§e" + raw + "§r'. Use an integer from 0 to 100.");
        }
    }

    private static <E extends Enum<E>> E parseEnum(String raw, Class<E> type, String label) {
        // A constant matches by its normalized name, so case, hyphens and underscores in the input
        // are ignored.
        String n = normalize(raw);
        for (E constant : type.getEnumConstants()) {
            if (normalize(constant.name()).equals(n)) {
                return constant;
            }
        }
        // The error lists the lowercase constant names, with label naming the setting.
        String valid = String.join(", ", enumNames(type));
        throw new IllegalArgumentException(
                "Invalid " + label + " '§e" + raw + "§r'. Use: " + valid + ".");
    }

    private static TechniqueConfig.PearlCatchVariant parsePearlCatchType(String raw) {
        // Input is normalized first, so "wind_charge" reaches "windcharge" and selects HIGHER.
        // Each of the five canonical words in the table maps to its own variant.
        return switch (normalize(raw)) {
            case "smart", "auto", "best" -> TechniqueConfig.PearlCatchVariant.SMART;
            case "standard", "still", "normal" -> TechniqueConfig.PearlCatchVariant.STANDARD;
            case "higher", "windcharge", "wc", "jump", "high" -> TechniqueConfig.PearlCatchVariant.HIGHER;
            case "instant", "quick", "fast", "offhand" -> TechniqueConfig.PearlCatchVariant.INSTANT;
            case "angle", "angled", "diagonal" -> TechniqueConfig.PearlCatchVariant.ANGLE;
            default -> throw new IllegalArgumentException(
                    "Invalid pearlcatchtype '§e" + raw + "§r'. Use: smart, standard, higher, instant, angle.");
        };
    }

    /**
     * Parse an {@code attackrange} value: a number of blocks (1.0–6.0), or the word
     * {@code default}/{@code vanilla}/{@code reset} to restore the vanilla 3.0. Out-of-range
     * values are rejected rather than clamped.
     */
    private static double parseAttackRange(String raw) {
        // Only trimmed and lowercased, not normalized, so the reset words work in any case but
        // hyphens or underscores are not stripped.
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.equals("default") || v.equals("vanilla") || v.equals("reset")) {
            return 3.0;
        }
        double d;
        try {
            d = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "attackrange must be a number of blocks (1.0–6.0), or 'default' for vanilla 3.0.");
        }
        // The bounds are inclusive: "6" is accepted and "6.5" throws. Either message reaches the
        // user through apply or click.
        if (d < 1.0 || d > 6.0) {
            throw new IllegalArgumentException("attackrange must be between 1.0 and 6.0 blocks (vanilla is 3.0).");
        }
        return d;
    }

    private static BotSettings.GameLogs parseGameLogs(String v, BotSettings.GameLogs fallback) {
        // An unrecognised word is refused, like the other enum settings, so the level is kept and
        // the typo is reported.
        if (v == null) return fallback;
        // Lowercased, but hyphens and underscores are kept. "off" and "none" map to SIMPLE.
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "detailed", "detail", "verbose", "all", "full" -> BotSettings.GameLogs.DETAILED;
            case "brief", "normal", "default", "short" -> BotSettings.GameLogs.BRIEF;
            case "simple", "quiet", "minimal", "off", "none" -> BotSettings.GameLogs.SIMPLE;
            default -> throw new IllegalArgumentException(
                    "Invalid gamelogs '§e" + v + "§r'. Use: detailed, brief, simple.");
        };
    }

    private static BotSettings.BridgeMode parseBridgeMode(String raw) {
        // Input is normalized, so "god_bridge" reaches "godbridge".
        return switch (normalize(raw)) {
            case "ninja", "crouch", "safe", "backwards" -> BotSettings.BridgeMode.NINJA;
            case "god", "godbridge", "gobridge", "fast" -> BotSettings.BridgeMode.GOD;
            case "moonwalk", "moon", "sideways" -> BotSettings.BridgeMode.MOONWALK;
            default -> throw new IllegalArgumentException(
                    "Invalid bridgemode '§e" + raw + "§r'. Use: ninja, god, moonwalk.");
        };
    }

    private static BotSettings.CartMode parseCartMode(String raw) {
        // Each case is a normalized spelling: pre_rail, pre-rail and prerail all reach "prerail",
        // and xbow_cart and xbowcart both reach "xbowcart".
        return switch (normalize(raw)) {
            case "precart" -> BotSettings.CartMode.PRE_CART;
            case "prerail" -> BotSettings.CartMode.PRE_RAIL;
            case "instacart" -> BotSettings.CartMode.INSTA_CART;
            case "xbowcart" -> BotSettings.CartMode.XBOW_CART;
            case "smart" -> BotSettings.CartMode.SMART;
            default -> throw new IllegalArgumentException(
                    "Invalid cartmode '§e" + raw + "§r'. Use: smart, precart, pre_rail, instacart, xbow_cart.");
        };
    }

    private static String cartModeLabel(BotSettings.CartMode mode) {
        // These labels are accepted by parseCartMode once normalized, so the getter's text can be
        // fed back, as click does when cycling. The switch expression has no default, so it must
        // name every CartMode constant to compile.
        return switch (mode) {
            case PRE_CART -> "precart";
            case PRE_RAIL -> "pre_rail";
            case INSTA_CART -> "instacart";
            case XBOW_CART -> "xbow_cart";
            case SMART -> "smart";
        };
    }

    private static <E extends Enum<E>> String[] enumNames(Class<E> type) {
        // Lowercase constant names in declaration order, used as bunnyhop's suggestion and cycle
        // values and in parseEnum's error text.
        return java.util.Arrays.stream(type.getEnumConstants())
                .map(e -> e.name().toLowerCase(Locale.ROOT))
                .toArray(String[]::new);
    }

    private static SettingDef def(
            String key,
            String[] aliases,
            Kind kind,
            java.util.function.Function<GameplaySettingsScope, String> getter,
            BiConsumer<GameplaySettingsScope, String> setter,
            String[] enumValues,
            String description) {
        // A positional factory, so each table row reads as key, aliases, kind, getter, setter,
        // values, description.
        return new SettingDef(key, aliases, kind, getter, setter, enumValues, description);
    }
}
