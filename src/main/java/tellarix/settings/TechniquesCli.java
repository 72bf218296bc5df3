/*
 * Backs the techniques sub-command. A fixed table of technique definitions binds command tokens to
 * getter and setter lambdas on the TechniqueConfig that the scope returns. A static initializer
 * indexes every key, alias and sub-option under a normalized token, and the suggestion, write and
 * read methods all resolve user input through those two maps. Each write validates the value,
 * changes the config, persists the scope through the server and echoes a before → after line; a
 * failed write sends an error, returns 0 and does not persist. Reads walk the table in declaration
 * order.
 */
package tellarix.settings;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * The {@code /tellarix techniques} sub-command.
 *
 * <p>One leaf per technique, grouped by category, <b>on/off + description</b> first, with the few that
 * carry configuration exposed as sub-options and — where a technique ships several mutually
 * exclusive <em>implementations</em> rather than an on/off knob — a small variant selector.
 *
 * <ul>
 *   <li>Every entry binds to the real {@link TechniqueConfig} field(s). A
 *       toggle read/writes that boolean; a sub-option read/writes its value; a variant
 *       read/writes the enum.</li>
 *   <li>Every setter persists through {@link GameplaySettingsScope#persist}.</li>
 *   <li>Toggle-vs-variant is <b>explicit</b> (a {@link VarKind}), not inferred from the value.</li>
 *   <li>Values are parsed and validated on write; bad input fails with an error message.</li>
 *   <li>Turning a dangerous technique on gets a one-line warning.</li>
 * </ul>
 */
public final class TechniquesCli {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private TechniquesCli() {}

    /** Whether a technique is a plain on/off toggle or a set of mutually exclusive variants. */
    private enum VarKind { NONE, STUN, ROCKET }

    /** A configurable sub-option of a technique (e.g. crouchboost, or a mode like hitpreference). */
    private record Sub(String key, String[] enumNames,
            Function<TechniqueConfig, String> get, BiConsumer<TechniqueConfig, String> set, String desc) {}

    /**
     * @param key        canonical command token, e.g. {@code wc-reset} (case-insensitive)
     * @param aliases    extra accepted spellings
     * @param category   grouping shown in the list
     * @param get/set    read/write the boolean
     * @param variant    whether this is also a multi-implementation selector
     * @param variantGet current implementation, as a lowercase name
     * @param variantSet set the implementation from a (lowercase) name
     * @param subs       sub-option leaves, if any
     * @param desc       one-line description shown by {@code info}
     * @param dangerous  shows a warning when turning ON
     */
    private record Def(String key, String[] aliases, String category,
            Function<TechniqueConfig, Boolean> get, BiConsumer<TechniqueConfig, Boolean> set,
            VarKind variant,
            Function<TechniqueConfig, String> variantGet, BiConsumer<TechniqueConfig, String> variantSet,
            List<Sub> subs, String desc, boolean dangerous) {}

    /** Plain on/off toggle (no sub-options). */
    private static Def toggle(String key, String[] aliases, String cat,
            Function<TechniqueConfig, Boolean> get, BiConsumer<TechniqueConfig, Boolean> set, String desc) {
        // The variant accessors are null here, but every caller checks for VarKind.NONE before
        // calling them: applyVariant returns early, and listAll and showOne test the kind before
        // touching them.
        return new Def(key, aliases, cat, get, set, VarKind.NONE, null, null, List.of(), desc, false);
    }

    /**
     * List order is the display order, and listAll prints a category heading only when the
     * category changes, so entries of one category must stay next to each other. Boolean sub
     * setters go through parseBool, and enum setters through valueOf on the upper-cased text.
     * Either way, bad input throws IllegalArgumentException before the field is assigned. Both
     * backstab entries read their own fields but write through the same setBackstab call.
     */
    private static final List<Def> DEFS = List.of(
        // ---- core swaps ----
        toggle("mace-swap", new String[] { "maceswap", "attrswap" }, "core-swaps",
            c -> c.maceSwap, (c, v) -> c.maceSwap = v,
            "Build a sword's charge, deliver a mace hit on that cadence (stale-attribute swap)"),
        toggle("spear-mace-swap", new String[] { "spearmaceswap", "smswap" }, "core-swaps",
            c -> c.spearMaceSwap, (c, v) -> c.spearMaceSwap = v, "Spear held for reach, mace delivered — strongest while falling"),
        toggle("sword-windburst-swap", new String[] { "swordswap", "wbswap" }, "core-swaps",
            c -> c.swordWbSwap, (c, v) -> c.swordWbSwap = v, "Sword charge into a Wind Burst mace — a combo STARTER, launches the bot"),
        toggle("breach-swap", new String[] { "breachswap" }, "core-swaps",
            c -> c.breachSwap, (c, v) -> c.breachSwap = v, "Sword charge into a Breach mace vs heavy armour"),
        toggle("spear-reach-swap", new String[] { "reachswap", "spearreach" }, "core-swaps",
            c -> c.spearReachSwap, (c, v) -> c.spearReachSwap = v, "Engage from spear range (3.0-4.3) and deliver with the sword"),
        // ---- fundamentals ----
        new Def("windcharge-mace", new String[] { "wcmace", "windmace" }, "fundamentals",
            c -> c.windchargeMace, (c, v) -> c.windchargeMace = v, VarKind.NONE, null, null, List.of(
                new Sub("crouchboost", new String[0], c -> onOff(c.wcCrouchBoost), (c, v) -> c.wcCrouchBoost = parseBool(v, c.wcCrouchBoost), "Crouch during the wind-charge launch for extra height"),
                new Sub("fullcooldown", new String[0], c -> onOff(c.wcFullCooldownDiscipline), (c, v) -> c.wcFullCooldownDiscipline = parseBool(v, c.wcFullCooldownDiscipline), "Wait for the full mace cooldown before the smash (max damage)"),
                new Sub("hitpreference", names(TechniqueConfig.HitPreference.class),
                    c -> c.wcHitPreference.name().toLowerCase(Locale.ROOT),
                    (c, v) -> c.wcHitPreference = TechniqueConfig.HitPreference.valueOf(v.toUpperCase(Locale.ROOT)),
                    "vertical = more airtime, horizontal = more damage + knockback, auto = read the terrain")),
            "Wind charge up, then mace on the way down", false),
        toggle("hotbar-shield-tracking", new String[] { "hotbarshield", "shieldtrack" }, "fundamentals",
            c -> c.hotbarShieldTracking, (c, v) -> c.hotbarShieldTracking = v, "Keep a shield in the hotbar (totem stays in the offhand) and block with it"),
        toggle("elytra-wc-boost", new String[] { "wcboost", "elytraboost" }, "fundamentals",
            c -> c.elytraWcBoost, (c, v) -> c.elytraWcBoost = v, "Wind charge behind the bot mid-glide for a rocketless speed boost"),
        // ---- movement ----
        toggle("spear-dash", new String[] { "speardash", "lungedash" }, "movement",
            c -> c.spearDash, (c, v) -> c.spearDash = v, "Lunge-swap dash — swap to the spear, attack, swap back"),
        toggle("dash-chain", new String[] { "dashchain" }, "movement",
            c -> c.dashChain, (c, v) -> c.dashChain = v, "Chain dashes airborne instead of one per approach"),
        toggle("spear-macing", new String[] { "spearmacing", "spearmace" }, "movement",
            c -> c.spearMacing, (c, v) -> c.spearMacing = v, "The whole spear-mace combo (master switch for the controller)"),
        new Def("wc-reset", new String[] { "wcreset", "windreset" }, "movement",
            c -> c.wcReset, (c, v) -> c.wcReset = v, VarKind.NONE, null, null, List.of(
                new Sub("selfreset", new String[0], c -> onOff(c.wcSelfReset), (c, v) -> c.wcSelfReset = parseBool(v, c.wcSelfReset), "Also self-reset with a wind charge when Wind Burst didn't launch (new)")),
            "Mid-air wind-charge resets to reposition or re-height", false),
        // ---- pearl ----
        toggle("pearl-catch-glide", new String[] { "catchglide", "pcglide" }, "pearl",
            c -> c.pearlCatchGlide, (c, v) -> c.pearlCatchGlide = v, "Glide with the elytra after a pearl catch"),
        toggle("pearl-grapple", new String[] { "farpearl", "grapple" }, "pearl",
            c -> c.pearlGrapple, (c, v) -> c.pearlGrapple = v, "Far pearl onto an airborne or distant target, then mace for height"),
        // ---- elytra ----
        toggle("dive-bomb", new String[] { "divebomb" }, "elytra",
            c -> c.diveBomb, (c, v) -> c.diveBomb = v, "Unequip the elytra mid-flight and mace on the way down"),
        toggle("elytra-stun-slam", new String[] { "elytrastun" }, "elytra",
            c -> c.elytraStunSlam, (c, v) -> c.elytraStunSlam = v, "Stun slam at dive-bomb speed (independent of the ground stun slam)"),
        toggle("elytra-preservation", new String[] { "preserve", "flightticking" }, "elytra",
            c -> c.elytraPreserve, (c, v) -> c.elytraPreserve = v, "Tick the elytra off and on each second so flight costs no durability"),
        // ---- anti-shield ----
        toggle("ground-backstab", new String[] { "backstab" }, "anti-shield",
            c -> c.groundBackstab, (c, v) -> c.setBackstab(v),
            "Orbit behind a turtling target and hit past the shield arc. Turning this on turns stun slam off"),
        toggle("elytra-backstab", new String[] { "airbackstab" }, "anti-shield",
            c -> c.elytraBackstab, (c, v) -> c.setBackstab(v),
            "Bend the dive path to arrive behind a blocking target. Turning this on turns stun slam off"),
        new Def("stun-slam", new String[] { "stunslam" }, "anti-shield",
            c -> c.stunSlam, (c, v) -> c.setStunSlam(v),
            VarKind.STUN, c -> c.stunSlamVariant.name().toLowerCase(Locale.ROOT),
            (c, v) -> c.stunSlamVariant = TechniqueConfig.StunSlamVariant.valueOf(v.toUpperCase(Locale.ROOT)), List.of(),
            "Axe disables the shield, mace lands. Turning this on turns backstab off. optimal = 2 ticks | easy = spaced | legacy_1tick = pre-2.1.9 timing", false),
        toggle("spear-stun-slam", new String[] { "spearstun" }, "anti-shield",
            c -> c.spearStunSlam, (c, v) -> c.spearStunSlam = v, "Stun slam that finishes with the spear's falling hit instead of the mace"),
        new Def("shield-drain", new String[] { "shielddrain", "drain" }, "anti-shield",
            c -> c.shieldDrain, (c, v) -> c.shieldDrain = v, VarKind.NONE, null, null, List.of(),
            "Relentlessly chip a raised shield until it breaks", true),
        // ---- finishers ----
        toggle("detap-spear-mace", new String[] { "detap", "detapspear" }, "finishers",
            c -> c.detapSpearMace, (c, v) -> c.detapSpearMace = v, "Jab-mode spear pops the totem, mace kills"),
        toggle("detap-breach", new String[] { "detapbreach" }, "finishers",
            c -> c.detapBreach, (c, v) -> c.detapBreach = v, "Breach mace pops a low target, dive finishes"),
        new Def("spear-double-pop", new String[] { "doublepop" }, "finishers",
            c -> c.spearDoublePop, (c, v) -> c.spearDoublePop = v, VarKind.NONE, null, null, List.of(
                new Sub("offhand", new String[0], c -> onOff(c.spearDoublePopOffhand), (c, v) -> c.spearDoublePopOffhand = parseBool(v, c.spearDoublePopOffhand), "Park the spear in the offhand so the mace stays ready (experimental)")),
            "Hold the spear while falling — momentum damage pops twice", false),
        toggle("wc-cancel", new String[] { "wccancel", "windcancel" }, "finishers",
            c -> c.wcCancel, (c, v) -> c.wcCancel = v, "Wind charge to cancel a whiffed smash and re-launch"),
        // ---- rocket ----
        new Def("rocket-mace", new String[] { "rocketmace" }, "rocket-mace",
            c -> c.rocketMace, (c, v) -> c.rocketMace = v,
            VarKind.ROCKET, c -> c.rocketMaceVariant.name().toLowerCase(Locale.ROOT),
            (c, v) -> c.rocketMaceVariant = TechniqueConfig.RocketMaceVariant.valueOf(v.toUpperCase(Locale.ROOT)), List.of(),
            "Rocket-powered dives. OFF makes every bot rocketless. v1_climb_drop | v2_boost_turn_hit | v3_unequip_turn_reequip | v4_windburst_loop", false));

    /** canonical/alias tokens (normalized) → its def */
    private static final Map<String, Def> BY_KEY = new LinkedHashMap<>();
    /** "technique.sub" or sub alone → (def, sub) */
    private static final Map<String, Object[]> BY_SUB = new LinkedHashMap<>();
    static {
        // Runs once at class load, so both maps are fully built before any suggestion or command
        // method can run.
        for (Def def : DEFS) {
            BY_KEY.put(norm(def.key()), def);
            // Aliases point at the same Def object as the canonical key. If two tokens normalize
            // to the same string, the later put replaces the earlier one.
            for (String a : def.aliases()) BY_KEY.put(norm(a), def);
            for (Sub s : def.subs()) {
                // The dot is stripped by norm, so "wc-reset.selfreset" is stored as
                // "wcresetselfreset". The same happens to the user's input, so typing it with or
                // without the dot matches.
                BY_SUB.put(norm(def.key() + "." + s.key()), new Object[] { def, s });
                // Also indexes the bare sub key, so "selfreset" alone resolves to wc-reset's
                // sub-option. A later def with an identical sub key would replace this entry.
                BY_SUB.put(norm(s.key()), new Object[] { def, s });
            }
        }
    }

    /**
     * Lower-cases the token and drops '-', '_' and '.'. For example, "Spear_Dash", "spear-dash"
     * and "speardash" all become "speardash" and hit the same map entry.
     */
    private static String norm(String s) { return s.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(".", ""); }
    private static String onOff(boolean b) { return b ? "on" : "off"; }

    /**
     * Accepts four spellings each for true and false, ignoring case. Any other text throws, and
     * both apply paths forward the exception message to the player as the error.
     */
    private static boolean parseBool(String v, boolean cur) {
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> throw new IllegalArgumentException("Use on or off (got '" + v + "')");
        };
    }

    /**
     * Produces lowercase constant names in declaration order. Setters map a name back by
     * upper-casing it for valueOf, so these names round-trip.
     */
    private static <E extends Enum<E>> String[] names(Class<E> t) {
        return Arrays.stream(t.getEnumConstants()).map(e -> e.name().toLowerCase(Locale.ROOT)).toArray(String[]::new);
    }

    /**
     * An exhaustive switch over VarKind. NONE yields an empty array, so option lists and
     * suggestions for it come out empty.
     */
    private static String[] variantNames(VarKind k) {
        return switch (k) {
            case NONE -> new String[0];
            case STUN -> names(TechniqueConfig.StunSlamVariant.class);
            case ROCKET -> names(TechniqueConfig.RocketMaceVariant.class);
        };
    }

    // ---- suggestions ----

    /** every technique key + every sub-key (dotted for subs) */
    public static CompletableFuture<Suggestions> suggestKeys(SuggestionsBuilder b) {
        // Suggests only canonical keys and dotted sub keys. Aliases and bare sub keys are still
        // accepted by apply, just not offered.
        List<String> out = new ArrayList<>();
        for (Def d : DEFS) {
            out.add(d.key());
            for (Sub s : d.subs()) out.add(d.key() + "." + s.key());
        }
        return SharedSuggestionProvider.suggest(out, b);
    }

    /** on/off, or the enum values if the leaf is an enum sub-option */
    public static CompletableFuture<Suggestions> suggestState(String technique, SuggestionsBuilder b) {
        // Uses the same normalized lookup as apply, so the suggestions match what apply will
        // validate. Only enum sub-options get their names; plain techniques and boolean subs get
        // on/off.
        Object[] sub = BY_SUB.get(norm(technique));
        if (sub != null && ((Sub) sub[1]).enumNames().length > 0) {
            return SharedSuggestionProvider.suggest(((Sub) sub[1]).enumNames(), b);
        }
        return SharedSuggestionProvider.suggest(new String[] { "on", "off" }, b);
    }

    /** variant names for a technique that has them */
    public static CompletableFuture<Suggestions> suggestVariants(String technique, SuggestionsBuilder b) {
        // Unknown tokens and plain toggles give no suggestions rather than an error, because
        // suggestion providers only complete input.
        Def d = BY_KEY.get(norm(technique));
        if (d == null || d.variant() == VarKind.NONE) return Suggestions.empty();
        return SharedSuggestionProvider.suggest(variantNames(d.variant()), b);
    }

    // ---- writes (each persists) ----

    /** {@code /tellarix techniques <key|key.sub> on|off} */
    public static int apply(CommandSourceStack src, GameplaySettingsScope scope, String technique, String value) {
        // Every read and write goes to the config object owned by the given scope, which can be
        // team-specific, as scopeSuffix shows.
        TechniqueConfig cfg = scope.techniqueConfig();

        // Sub-options are checked first, so a token that normalizes to both a sub key and a
        // technique key is treated as the sub-option.
        Object[] subHit = BY_SUB.get(norm(technique));
        if (subHit != null) {
            Def def = (Def) subHit[0];
            Sub sub = (Sub) subHit[1];
            // Taken before the write so the echo can show the old value even though the setter
            // changes it in place.
            String before = sub.get().apply(cfg);
            try {
                // Enum subs are checked against their lowercase names up front, so the error can
                // list the valid options instead of showing a bare valueOf message. Boolean subs
                // have no names and rely on parseBool throwing.
                if (sub.enumNames().length > 0) {
                    String want = value.toLowerCase(Locale.ROOT);
                    if (Arrays.stream(sub.enumNames()).noneMatch(n -> n.equals(want))) {
                        src.sendFailure(Component.literal("§cInvalid value '" + value + "' for " + def.key() + "."
                            + sub.key() + "§c. Options: §e" + String.join(", ", sub.enumNames())));
                        return 0;
                    }
                }
                // Runs only after validation. The catch below covers parseBool rejecting text such
                // as "maybe", which throws before the field is assigned, so nothing changes.
                sub.set().accept(cfg, value);
            } catch (IllegalArgumentException e) {
                src.sendFailure(Component.literal("§c" + e.getMessage()));
                return 0;
            }
            // Read back from the config instead of echoing the input. For example, "ON" on a
            // boolean sub is echoed as "on".
            String after = sub.get().apply(cfg);
            // Persisting happens only on the success path. Every failure above returns before this
            // line, so a rejected value is never saved.
            scope.persist(src.getServer());
            src.sendSuccess(() -> Component.literal("§7[techniques] §e" + def.key() + "." + sub.key()
                + "§7: §f" + before + " §7→ §a" + after + scopeSuffix(scope)), false);
            return 1;
        }

        // Not a sub-option, so the token has to be a technique key or alias to continue.
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            src.sendFailure(Component.literal("§cUnknown technique '" + technique + "'. §7Try §e/tellarix techniques list"));
            return 0;
        }
        boolean before = def.get().apply(cfg);
        boolean now;
        try {
            // The current value is passed to parseBool, but its result depends only on the text;
            // invalid text aborts before any write.
            now = parseBool(value, before);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("§c" + e.getMessage()));
            return 0;
        }
        // Goes through the Def setter, which for stun-slam and the backstab entries is a config
        // method rather than a direct field store.
        def.set().accept(cfg, now);
        scope.persist(src.getServer());
        src.sendSuccess(() -> Component.literal("§7[techniques] §e" + def.key() + "§7: "
            + (before ? "§aon" : "§coff") + " §7→ " + (now ? "§aon" : "§coff") + scopeSuffix(scope)), false);
        // Fires whenever the result is on for a dangerous entry, even if it was already on. In the
        // table, only shield-drain is marked dangerous.
        if (now && def.dangerous()) {
            src.sendSuccess(() -> Component.literal("§c⚠ shield-drain never stops chipping a raised shield. "
                + "Legal cadence, but relentless — off by default for a reason."), false);
        }
        // Returns 1 for success and 0 for failure, following the Brigadier convention for command
        // results.
        return 1;
    }

    /** {@code /tellarix techniques <key> variant <value>} */
    public static int applyVariant(CommandSourceStack src, GameplaySettingsScope scope, String technique, String value) {
        // Looks up only technique keys and aliases, so a sub-option token is reported as unknown
        // here.
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            src.sendFailure(Component.literal("§cUnknown technique '" + technique + "'."));
            return 0;
        }
        // Plain toggles have null variant accessors, so this check must come before either one is
        // called.
        if (def.variant() == VarKind.NONE) {
            src.sendFailure(Component.literal("§c" + def.key() + " has no variants."));
            return 0;
        }
        TechniqueConfig cfg = scope.techniqueConfig();
        String before = def.variantGet().apply(cfg);
        try {
            // Both variant setters throw on an unknown name before assigning, so the old variant
            // stays.
            def.variantSet().accept(cfg, value);   // parse-validated; throws on an unknown constant
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("§cInvalid variant '" + value + "' for " + def.key()
                + "§c. Options: §e" + String.join(", ", variantNames(def.variant()))));
            return 0;
        }
        // Read back so the echo shows the stored lowercase constant name, whatever case the user
        // typed.
        String after = def.variantGet().apply(cfg);
        scope.persist(src.getServer());
        src.sendSuccess(() -> Component.literal("§7[techniques] §e" + def.key() + "§7 variant: §f"
            + before + " §7→ §a" + after + scopeSuffix(scope)), false);
        return 1;
    }

    // ---- reads ----

    /** {@code /tellarix techniques list} */
    public static int listAll(CommandSourceStack src, GameplaySettingsScope scope) {
        TechniqueConfig cfg = scope.techniqueConfig();
        StringBuilder sb = new StringBuilder("§6── TellaRix techniques" + scopeSuffix(scope) + " §6──");
        // Starts empty so the first def always prints its category heading, since no category is
        // the empty string.
        String cat = "";
        for (Def d : DEFS) {
            if (!d.category().equals(cat)) {
                cat = d.category();
                sb.append("\n§6— ").append(cat).append(" —");
            }
            boolean on = d.get().apply(cfg);
            // Enabled entries are drawn green and disabled ones grey, with an ON or OFF tag after
            // the key.
            sb.append("\n").append(on ? "§a" : "§7").append(d.key())
                .append(" §8[").append(on ? "§aON" : "§cOFF").append("§8]");
            // Only entries with a variant kind show the current implementation, which keeps the
            // null accessors of plain toggles uncalled.
            if (d.variant() != VarKind.NONE) sb.append(" §7variant=§e").append(d.variantGet().apply(cfg));
            for (Sub s : d.subs()) {
                // Sub-options are printed indented under their parent as name [value], using the
                // same getter that apply echoes.
                sb.append("\n  §8├ §7").append(s.key()).append(" §8[§f").append(s.get().apply(cfg)).append("§8]");
            }
        }
        sb.append("\n§8/tellarix techniques <name> on|off  ·  <name> variant <v>  ·  info <name>");
        // Built into a final local because the sendSuccess supplier lambda can only capture
        // effectively final variables.
        String out = sb.toString();
        src.sendSuccess(() -> Component.literal(out), false);
        return 1;
    }

    /** {@code /tellarix techniques info <name>} */
    public static int showOne(CommandSourceStack src, GameplaySettingsScope scope, String technique) {
        // Tries technique keys first, then falls back to sub tokens, so "info selfreset" shows the
        // whole wc-reset entry.
        Def d = BY_KEY.get(norm(technique));
        if (d == null) {
            Object[] subHit = BY_SUB.get(norm(technique));
            if (subHit != null) d = (Def) subHit[0];
        }
        if (d == null) {
            src.sendFailure(Component.literal("§cUnknown technique '" + technique + "'."));
            return 0;
        }
        TechniqueConfig cfg = scope.techniqueConfig();
        StringBuilder sb = new StringBuilder("§6" + d.key() + " §8(" + d.category() + ")");
        sb.append("\n§7").append(d.desc());
        // State comes from the boolean getter even for variant techniques, because on/off and the
        // implementation are stored separately.
        sb.append("\n§7state: ").append(d.get().apply(cfg) ? "§aON" : "§cOFF");
        if (d.variant() != VarKind.NONE) {
            String cur = d.variantGet().apply(cfg);
            sb.append("\n§7variants: ");
            // Lists every variant and highlights the one equal to the current lowercase name. For
            // example, if the getter returns the second name, only that name is drawn green.
            for (String n : variantNames(d.variant())) sb.append(n.equals(cur) ? "§a" + n + "§7 " : "§8" + n + "§7 ");
        }
        for (Sub s : d.subs()) {
            sb.append("\n§7  ").append(s.key()).append(" = §f").append(s.get().apply(cfg))
                .append(" §8— ").append(s.desc());
            // Only enum sub-options list their choices; boolean subs are on/off and show no list.
            if (s.enumNames().length > 0) sb.append(" §8(").append(String.join(", ", s.enumNames())).append(")");
        }
        // Static text shown only for entries flagged dangerous, regardless of their current state.
        if (d.dangerous()) sb.append("\n§c⚠ off by default — relentless, reads as inhuman pressure");
        String out = sb.toString();
        src.sendSuccess(() -> Component.literal(out), false);
        return 1;
    }

    /**
     * A null team name means the global scope and adds nothing. Otherwise the team is named after
     * each header and echo.
     */
    private static String scopeSuffix(GameplaySettingsScope scope) {
        String t = scope.teamName();
        return t == null ? "" : " §8(team " + t + ")";
    }
}
