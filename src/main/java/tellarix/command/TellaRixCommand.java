/*
 * Builds the /tellarix Brigadier tree when Fabric's command-registration event fires, and sends
 * each branch to the class that does the work. register makes one root literal and passes it
 * through four groups (settings, teams, kits, bots); each group attaches literal and argument
 * nodes whose executes lambdas read their arguments through small helpers such as s and pos.
 * Subtree builders (settingBranches, techniqueBranches, gearBranches, formed, xyz) return the node
 * they were given, so one subtree can hang under a global literal or under a team argument, and a
 * scope or config function picks what each run touches. Every reply goes out through ok or fail,
 * which add the "[TellaRix] " prefix and return 1 or 0 as the command result. The class keeps no
 * state apart from its shared suggestion providers.
 */
package tellarix.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuConstructor;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.SettingsPersistence;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.bot.loadout.LootChestOps;
import tellarix.bot.loadout.RandomGearConfig;
import tellarix.combat.CombatRecorder;
import tellarix.gui.InventoryViewMenu;
import tellarix.gui.KitListMenu;
import tellarix.gui.KitPreviewMenu;
import tellarix.gui.TeamBuilderMenu;
import tellarix.gui.TeamTargetsMenu;
import tellarix.gui.TellaRixSettingsMenu;
import tellarix.kit.KitCli;
import tellarix.kit.KitManager;
import tellarix.march.TeamMarch;
import tellarix.nick.SkinStorage;
import tellarix.nick.TeamSkinCli;
import tellarix.path.BotPath;
import tellarix.path.PathCli;
import tellarix.path.PathManager;
import tellarix.path.PathWalker;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.settings.TechniquesCli;
import tellarix.spawn.SpawnArea;
import tellarix.team.TeamCreateCli;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetsCli;
import tellarix.util.BotCommands;

/**
 * The {@code /tellarix} command tree. Glue only: each branch hands its arguments to the handler
 * that does the work (the {@code *Cli} classes, the managers and the menus). A bare form that has
 * a menu opens it for a player and prints the text form for any other source.
 */
public final class TellaRixCommand {

    /**
     * Only static members; the class is never instantiated.
     */
    private TellaRixCommand() {}

    /**
     * The providers are built once and shared by every branch, but each lambda reads the current
     * names at tab-completion time, so teams, kits or paths created later show up without
     * registering the tree again.
     */
    private static final SuggestionProvider<CommandSourceStack> TEAMS =
            (c, b) -> SharedSuggestionProvider.suggest(TeamManager.teamNames(), b);
    /**
     * KitManager.list needs the server, which the lambda takes from the command context through
     * server(c).
     */
    private static final SuggestionProvider<CommandSourceStack> KITS =
            (c, b) -> SharedSuggestionProvider.suggest(KitManager.list(server(c)), b);
    /**
     * Path suggestions are the name field of every path PathManager.all returns.
     */
    private static final SuggestionProvider<CommandSourceStack> PATHS =
            (c, b) -> SharedSuggestionProvider.suggest(PathManager.all().stream().map(p -> p.name).toList(), b);
    private static final SuggestionProvider<CommandSourceStack> PLAYERS =
            (c, b) -> SharedSuggestionProvider.suggest(c.getSource().getOnlinePlayerNames(), b);
    /** A follow leader is a player, a bot or a whole team. */
    private static final SuggestionProvider<CommandSourceStack> LEADERS = (c, b) -> {
        // A new list is needed because player names and team names are merged into one set of
        // suggestions for the leader argument.
        List<String> names = new ArrayList<>(c.getSource().getOnlinePlayerNames());
        names.addAll(TeamManager.teamNames());
        return SharedSuggestionProvider.suggest(names, b);
    };
    private static final SuggestionProvider<CommandSourceStack> FORMATIONS =
            (c, b) -> SharedSuggestionProvider.suggest(FollowFormation.names(), b);
    private static final SuggestionProvider<CommandSourceStack> SKINS =
            (c, b) -> SharedSuggestionProvider.suggest(SkinStorage.list(server(c), SkinStorage.TEAM_SKINS), b);
    /**
     * Enum constants are offered in lower case through lower, so a constant FOO_BAR is suggested
     * as "foo_bar"; PathCli receives whatever word is typed.
     */
    private static final SuggestionProvider<CommandSourceStack> PATH_MODES =
            (c, b) -> SharedSuggestionProvider.suggest(lower(BotPath.Mode.values()), b);
    private static final SuggestionProvider<CommandSourceStack> PATH_WALKS =
            (c, b) -> SharedSuggestionProvider.suggest(lower(BotPath.Walk.values()), b);
    private static final SuggestionProvider<CommandSourceStack> GEAR_TOGGLES =
            (c, b) -> SharedSuggestionProvider.suggest(RandomGearConfig.toggles(), b);
    /**
     * These only steer completion: a word argument still accepts any word, so gearBranches checks
     * for on or off itself and setRevenge throws on anything else.
     */
    private static final SuggestionProvider<CommandSourceStack> ON_OFF =
            (c, b) -> SharedSuggestionProvider.suggest(new String[] { "on", "off" }, b);
    private static final SuggestionProvider<CommandSourceStack> ON_OFF_TOGGLE =
            (c, b) -> SharedSuggestionProvider.suggest(new String[] { "on", "off", "toggle" }, b);

    /** Hooks the tree into Fabric's command registration. */
    public static void register() {
        // The whole tree is rebuilt inside the callback, so every registration starts from a new
        // root literal.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // All four groups must attach their children before dispatcher.register, because
            // Brigadier builds the node from the builder when it is registered and later additions
            // to root would not be part of it.
            LiteralArgumentBuilder<CommandSourceStack> root = lit("tellarix");
            settings(root);
            teams(root);
            kits(root);
            bots(root);
            dispatcher.register(root);
        });
    }

    // ---- settings and techniques ----

    private static void settings(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The bare /tellarix settings opens the settings menu with a null team for a player and
        // lists every global setting for any other source; settingBranches then adds list and the
        // setting and value forms under the same literal, all with the global scope.
        root.then(settingBranches(lit("settings").executes(c -> menuOr(c.getSource(), "TellaRix settings",
                (id, inv, p) -> new TellaRixSettingsMenu(id, inv, null),
                () -> SettingsCli.listAll(c.getSource(), GameplaySettingsScope.global()))),
                c -> GameplaySettingsScope.global()));
        // The team forms hang below the team argument, so teamScope can read it; the bare form
        // goes through teamMenu, which refuses a team that does not exist.
        root.then(lit("teamsettings").then(settingBranches(word("team", TEAMS).executes(c -> teamMenu(c, "Team settings: ",
                (id, inv, p) -> new TellaRixSettingsMenu(id, inv, s(c, "team")),
                () -> SettingsCli.listAll(c.getSource(), teamScope(c)))),
                TellaRixCommand::teamScope)));
        // techniques has no bare form; both the global and the team trees use the same
        // techniqueBranches subtree, differing only in the scope function.
        root.then(techniqueBranches(lit("techniques"), c -> GameplaySettingsScope.global()));
        root.then(lit("teamtechniques").then(techniqueBranches(word("team", TEAMS), TellaRixCommand::teamScope)));
    }

    /**
     * Reads the team argument, so it only works in nodes below a team argument;
     * StringArgumentType.getString throws IllegalArgumentException when the argument is absent.
     */
    private static GameplaySettingsScope teamScope(CommandContext<CommandSourceStack> c) {
        return GameplaySettingsScope.team(s(c, "team"));
    }

    /** {@code list}, {@code <setting>} and {@code <setting> <value…>} under {@code node}. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T settingBranches(
            T node, Function<CommandContext<CommandSourceStack>, GameplaySettingsScope> scope) {
        // The scope is applied at run time, not when the tree is built, so the team argument is
        // read per command; the value is greedy so a value may contain spaces, and its suggestions
        // already see the typed setting name.
        return node
                .then(lit("list").executes(c -> SettingsCli.listAll(c.getSource(), scope.apply(c))))
                .then(word("setting", (c, b) -> SettingsCli.suggestSettings(c.getSource(), b))
                        .executes(c -> SettingsCli.showOne(c.getSource(), scope.apply(c), s(c, "setting")))
                        .then(greedy("value", (c, b) -> SettingsCli.suggestValues(c.getSource(), b, s(c, "setting")))
                                .executes(c -> SettingsCli.apply(c.getSource(), scope.apply(c), s(c, "setting"), s(c, "value")))));
    }

    /** {@code list}, {@code info <name>}, {@code <name> <state>} and {@code <name> variant <v>} under {@code node}. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T techniqueBranches(
            T node, Function<CommandContext<CommandSourceStack>, GameplaySettingsScope> scope) {
        // Brigadier prefers a literal child when the input matches it, so typing list or info
        // takes those branches instead of the technique argument, and likewise variant below a
        // technique goes to the variant literal rather than the state word.
        return node
                .then(lit("list").executes(c -> inScope(c, scope, sc -> TechniquesCli.listAll(c.getSource(), sc))))
                .then(lit("info").then(word("technique", (c, b) -> TechniquesCli.suggestKeys(b))
                        .executes(c -> inScope(c, scope, sc -> TechniquesCli.showOne(c.getSource(), sc, s(c, "technique"))))))
                .then(word("technique", (c, b) -> TechniquesCli.suggestKeys(b))
                        .then(lit("variant").then(word("variant", (c, b) -> TechniquesCli.suggestVariants(s(c, "technique"), b))
                                .executes(c -> inScope(c, scope, sc -> TechniquesCli.applyVariant(c.getSource(), sc, s(c, "technique"), s(c, "variant"))))))
                        .then(word("state", (c, b) -> TechniquesCli.suggestState(s(c, "technique"), b))
                                .executes(c -> inScope(c, scope, sc -> TechniquesCli.apply(c.getSource(), sc, s(c, "technique"), s(c, "state"))))));
    }

    /** Runs a techniques command in its scope; a team scope's techniques would create a missing team, so that is refused. */
    private static int inScope(CommandContext<CommandSourceStack> c,
                               Function<CommandContext<CommandSourceStack>, GameplaySettingsScope> scope,
                               ToIntFunction<GameplaySettingsScope> run) {
        // Only a scope whose teamExists is false is refused, and the message names its teamName;
        // the run function is not called in that case, so nothing is created.
        GameplaySettingsScope sc = scope.apply(c);
        if (!sc.teamExists()) return fail(c.getSource(), "No team named '§e" + sc.teamName() + "§r'.");
        return run.applyAsInt(sc);
    }

    // ---- teams ----

    private static void teams(LiteralArgumentBuilder<CommandSourceStack> root) {
        // These providers are local because they are used only here; targets and others read the
        // team argument already typed, so their suggestions are limited to that team.
        SuggestionProvider<CommandSourceStack> bots = (c, b) -> TeamCreateCli.suggestBots(c.getSource(), b);
        SuggestionProvider<CommandSourceStack> humans = (c, b) -> TeamCreateCli.suggestOnlineHumans(c.getSource(), b);
        SuggestionProvider<CommandSourceStack> targets = (c, b) -> TeamTargetsCli.suggestAttackablePlayers(c.getSource(), b, s(c, "team"));
        SuggestionProvider<CommandSourceStack> others = (c, b) -> TeamTargetsCli.suggestOtherTeams(c.getSource(), b, s(c, "team"));

        root.then(lit("teamcreate").then(word("team", TEAMS)
                .executes(c -> {
                    // getOrCreate runs before the menu or text view so both always have a team to
                    // show; its return value is not needed here.
                    String team = s(c, "team");
                    TeamManager.getOrCreate(team);
                    // teamcreate calls menuOr directly instead of teamMenu, because teamMenu would
                    // refuse a team that has just been created only if it were missing, and here
                    // the team always exists.
                    return menuOr(c.getSource(), "Team builder: " + team,
                            (id, inv, p) -> new TeamBuilderMenu(id, inv, server(c), team),
                            () -> TeamCreateCli.show(c.getSource(), team));
                })
                .then(lit("addbot").then(word("bot", bots).executes(c -> TeamCreateCli.addBot(c.getSource(), s(c, "team"), s(c, "bot")))))
                .then(lit("removebot").then(word("bot", bots).executes(c -> TeamCreateCli.removeBot(c.getSource(), s(c, "team"), s(c, "bot")))))
                .then(lit("addplayer").then(word("player", humans).executes(c -> TeamCreateCli.addPlayer(c.getSource(), s(c, "team"), s(c, "player")))))
                .then(lit("removeplayer").then(word("player", humans).executes(c -> TeamCreateCli.removePlayer(c.getSource(), s(c, "team"), s(c, "player")))))
                .then(lit("clearbots").executes(c -> TeamCreateCli.clearBots(c.getSource(), s(c, "team"))))
                .then(lit("clearplayers").executes(c -> TeamCreateCli.clearPlayers(c.getSource(), s(c, "team"))))
                .then(lit("clear").executes(c -> TeamCreateCli.clearRoster(c.getSource(), s(c, "team"))))));
        // Unlike teamcreate, teammembers goes through teamMenu, so a missing team is refused
        // rather than created.
        root.then(lit("teammembers").then(word("team", TEAMS).executes(c -> teamMenu(c, "Team members: ",
                (id, inv, p) -> new TeamBuilderMenu(id, inv, server(c), s(c, "team"), true),
                () -> TeamCreateCli.show(c.getSource(), s(c, "team"))))));
        // teamjoin and teamleave take no player argument; they act on the player running the
        // command.
        root.then(lit("teamjoin").then(word("team", TEAMS).executes(c -> teamJoin(c.getSource(), s(c, "team")))));
        root.then(lit("teamleave").executes(c -> teamLeave(c.getSource())));

        // The bare form shows the targets menu or text view, and every sub-branch passes the team
        // argument straight to TeamTargetsCli.
        root.then(lit("teamtargets").then(word("team", TEAMS)
                .executes(c -> teamMenu(c, "Team targets: ",
                        (id, inv, p) -> new TeamTargetsMenu(id, inv, server(c), s(c, "team")),
                        () -> TeamTargetsCli.show(c.getSource(), s(c, "team"))))
                .then(lit("mode").then(word("mode", (c, b) -> TeamTargetsCli.suggestModes(c.getSource(), b))
                        .executes(c -> TeamTargetsCli.setMode(c.getSource(), s(c, "team"), s(c, "mode")))))
                .then(lit("add").then(word("player", targets).executes(c -> TeamTargetsCli.addTarget(c.getSource(), s(c, "team"), s(c, "player")))))
                .then(lit("remove").then(word("player", targets).executes(c -> TeamTargetsCli.removeTarget(c.getSource(), s(c, "team"), s(c, "player")))))
                .then(lit("clear").executes(c -> TeamTargetsCli.clearTargets(c.getSource(), s(c, "team"))))
                .then(lit("addteam").then(word("other", others).executes(c -> TeamTargetsCli.addTargetTeam(c.getSource(), s(c, "team"), s(c, "other")))))
                .then(lit("removeteam").then(word("other", others).executes(c -> TeamTargetsCli.removeTargetTeam(c.getSource(), s(c, "team"), s(c, "other")))))
                .then(lit("clearteams").executes(c -> TeamTargetsCli.clearTargetTeams(c.getSource(), s(c, "team"))))
                .then(lit("revenge").then(word("value", ON_OFF_TOGGLE).executes(c -> {
                    // setRevenge rejects an unknown value by throwing, with a message for the user.
                    try {
                        return TeamTargetsCli.setRevenge(c.getSource(), s(c, "team"), s(c, "value"));
                    } catch (IllegalArgumentException e) {
                        // The exception message is sent as a failure and the command returns 0.
                        return fail(c.getSource(), e.getMessage());
                    }
                })))));

        // The skin name is a greedy argument, so it takes the rest of the line and may contain
        // spaces.
        root.then(lit("teamskin")
                .then(lit("list").executes(c -> TeamSkinCli.list(c.getSource())))
                .then(lit("set").then(word("team", TEAMS).then(greedy("skin", SKINS)
                        .executes(c -> TeamSkinCli.set(c.getSource(), s(c, "team"), s(c, "skin"))))))
                .then(lit("clear").then(word("team", TEAMS).executes(c -> TeamSkinCli.clear(c.getSource(), s(c, "team"))))));

        // integer(1) makes Brigadier reject an amount below one before massSpawn runs.
        root.then(lit("teammass_spawn").then(word("team", TEAMS)
                .then(Commands.argument("amount", IntegerArgumentType.integer(1)).then(word("kit", KITS)
                        .executes(c -> massSpawn(c.getSource(), s(c, "team"), IntegerArgumentType.getInteger(c, "amount"), s(c, "kit")))))));

        // A null result from TeamMarch.stop means the team was not marching, which is reported as
        // a failure; the to form chains x, y and z and then the optional formation levels from
        // formed.
        root.then(lit("team").then(lit("march").then(word("team", TEAMS)
                .then(lit("stop").executes(c -> TeamMarch.stop(s(c, "team")) == null
                        ? fail(c.getSource(), "Team §e" + s(c, "team") + "§r is not marching.")
                        : ok(c.getSource(), "Team §e" + s(c, "team") + "§r stopped marching.")))
                .then(lit("to").then(xyz("", formed(coord("z"),
                        (c, f, w) -> teamMarch(c, TeamMarch.Destination.at(pos(c, "")), TeamMarch.Arrival.hold(), f, w)))))
                .then(lit("follow").then(formed(word("player", PLAYERS),
                        (c, f, w) -> teamMarch(c, TeamMarch.Destination.following(s(c, "player")), TeamMarch.Arrival.hold(), f, w))))
                .then(lit("attack").then(formed(word("player", PLAYERS),
                        (c, f, w) -> teamMarch(c, TeamMarch.Destination.following(s(c, "player")), TeamMarch.Arrival.attack(s(c, "player")), f, w)))))));
        // The solo forms run for every bot the bots argument matches; stop reports through ok in
        // both cases, so a bot that was not marching is not a failure.
        root.then(lit("march").then(bots("bots")
                .then(lit("stop").executes(c -> each(c, n -> ok(c.getSource(), TeamMarch.stopSolo(n) == null
                        ? "§f" + n + "§r was not marching." : "§f" + n + "§r stopped marching."))))
                .then(lit("to").then(xyz("", coord("z")
                        .executes(c -> soloMarch(c, TeamMarch.Destination.at(pos(c, "")), TeamMarch.Arrival.hold())))))
                .then(lit("follow").then(word("player", PLAYERS)
                        .executes(c -> soloMarch(c, TeamMarch.Destination.following(s(c, "player")), TeamMarch.Arrival.hold()))))
                .then(lit("attack").then(word("player", PLAYERS)
                        .executes(c -> soloMarch(c, TeamMarch.Destination.following(s(c, "player")), TeamMarch.Arrival.attack(s(c, "player"))))))));
    }

    /**
     * player(src) has already told a non-player source why, so returning 0 is enough.
     */
    private static int teamJoin(CommandSourceStack src, String team) {
        ServerPlayer player = player(src);
        if (player == null) return 0;
        // The existence check comes first, so a join never creates a team.
        if (!TeamManager.exists(team)) return fail(src, "No team named '§e" + team + "§r'.");
        // addPlayer keeps the one-team rule, saves and confirms.
        return TeamCreateCli.addPlayer(src, team, player.getName().getString());
    }

    private static int teamLeave(CommandSourceStack src) {
        ServerPlayer player = player(src);
        if (player == null) return 0;
        // The team is found from the player's own name, so the command takes no team argument.
        String name = player.getName().getString();
        TeamManager.BotTeam team = TeamManager.getTeamForMember(name);
        if (team == null) return fail(src, "You are not on a team.");
        return TeamCreateCli.removePlayer(src, team.getName(), name);
    }

    /** Spawns {@code amount} bots named {@code <team>1, <team>2, …} (skipping taken names) onto the team, kitted. */
    private static int massSpawn(CommandSourceStack src, String team, int amount, String kit) {
        // advancedSpawn and kitExists each send their own failure message, so this line only
        // returns 0.
        MinecraftServer server = src.getServer();
        if (!advancedSpawn(src) || !kitExists(src, kit)) return 0;
        // The roster starts from the team's current bot names; the LinkedHashSet keeps their order
        // and drops a name already present.
        Set<String> roster = new LinkedHashSet<>(TeamManager.getOrCreate(team).getBotNames());
        int made = 0;
        // Taken or refused names are skipped; the bound stops the search when the team name
        // itself makes every candidate unusable.
        for (int i = 1; made < amount && i <= amount + 100; i++) {
            // Example: team "red" with amount 3 tries red1, red2, red3 and so on; if red2 is
            // refused, red4 is tried, stopping once three are made or after red103.
            String name = team + i;
            if (BotManager.peekSpawnStaticBlockReason(server, name) != null) continue;
            // place returns true even when the kit could not be given, so such a bot still counts
            // as made and joins the roster.
            if (place(src, name, null, kit)) {
                roster.add(name);
                made++;
            }
        }
        // When nothing spawned, the roster is left unchanged and nothing is saved.
        if (made == 0) return fail(src, "Could not spawn any bots for team §e" + team + "§r.");
        // The whole roster is handed over, the old names plus the new ones, and then saved.
        TeamManager.setTeamBots(team, roster);
        SettingsPersistence.save(server);
        return ok(src, "Spawned §f" + made + "§r bot(s) on team §e" + team + "§r with kit §e" + kit + "§r.");
    }

    private static int teamMarch(CommandContext<CommandSourceStack> c, TeamMarch.Destination dest, TeamMarch.Arrival arrival,
                                 FollowFormation.Type formation, int rowWidth) {
        // get does not create the team, so a typo in the team name fails instead of making an
        // empty team.
        TeamManager.BotTeam team = TeamManager.get(s(c, "team"));
        if (team == null) return fail(c.getSource(), "No team named '§e" + s(c, "team") + "§r'.");
        // The march runs in the dimension of the source's level.
        TeamMarch.start(team, dest, dim(c.getSource()), formation, rowWidth, arrival);
        return ok(c.getSource(), "Team §e" + team.getName() + "§r is marching to §e" + where(dest) + "§r"
                + (arrival.kind() == TeamMarch.Arrival.Kind.ATTACK ? " to attack." : "."));
    }

    /**
     * Each matched bot is started on its own with the same destination and arrival, and gets its
     * own confirmation line.
     */
    private static int soloMarch(CommandContext<CommandSourceStack> c, TeamMarch.Destination dest, TeamMarch.Arrival arrival) {
        return each(c, n -> {
            TeamMarch.startSolo(n, dest, dim(c.getSource()), arrival);
            ok(c.getSource(), "§f" + n + "§r is marching to §e" + where(dest) + "§r.");
        });
    }

    /**
     * %.0f rounds each coordinate, so 10.6 prints as 11; Locale.ROOT keeps the number format the
     * same whatever the server's locale.
     */
    private static String where(TeamMarch.Destination dest) {
        return dest.isPlayer() ? dest.playerName()
                : String.format(Locale.ROOT, "%.0f %.0f %.0f", dest.pos().x, dest.pos().y, dest.pos().z);
    }

    // ---- kits ----

    private static void kits(LiteralArgumentBuilder<CommandSourceStack> root) {
        // A new kit name has no suggestions, since a null provider leaves completion to the
        // argument type.
        root.then(lit("createkit").then(word("name", null).executes(c -> createKit(c.getSource(), s(c, "name")))));
        root.then(lit("updatekit").then(word("kit", KITS).executes(c -> KitCli.updateKit(c.getSource(), server(c), s(c, "kit")))));
        root.then(lit("renamekit").then(word("kit", KITS).then(word("name", null).executes(c -> {
            // rename returns an error message or null; the success message shows the sanitized new
            // name because that is the name the kit is stored under.
            String error = KitManager.rename(server(c), s(c, "kit"), s(c, "name"));
            return error != null ? fail(c.getSource(), error)
                    : ok(c.getSource(), "Renamed kit §e" + s(c, "kit") + "§r to §e" + KitManager.sanitize(s(c, "name")) + "§r.");
        }))));
        // The player argument uses the bots target type, so selectors work; the each helper is
        // fixed to the "bots" argument, so this branch calls runForEach with "player" directly.
        root.then(lit("givekit").executes(c -> kitMenu(c, "Give a Kit", KitListMenu.Mode.GIVE))
                .then(lit("list").executes(c -> KitCli.listKits(c.getSource(), server(c))))
                .then(word("kit", KITS).then(bots("player").executes(c -> BotTargetArgument.runForEach(c, "player",
                        n -> KitCli.giveToPlayer(c.getSource(), server(c), s(c, "kit"), n))))));
        root.then(lit("giveallkit").executes(c -> kitMenu(c, "Give a Kit to Everyone", KitListMenu.Mode.GIVE_ALL))
                .then(word("kit", KITS).executes(c -> KitCli.giveToAll(c.getSource(), server(c), s(c, "kit")))));
        // teamMenu gets a null text form here, so menuOr always tries the menu; a console source
        // then fails in player with "Must be run as a player."
        root.then(lit("giveteamkit").then(word("team", TEAMS)
                .executes(c -> teamMenu(c, "Give a Kit to ",
                        (id, inv, p) -> new KitListMenu(id, inv, server(c), s(c, "team")), null))
                .then(word("kit", KITS).executes(c -> KitCli.giveToTeam(c.getSource(), server(c), s(c, "team"), s(c, "kit"))))));
        // The bare form picks a kit to delete from a menu; list prints the kits as text for any
        // source.
        root.then(lit("deletekit").executes(c -> kitMenu(c, "Delete a Kit", KitListMenu.Mode.DELETE))
                .then(lit("list").executes(c -> KitCli.listKits(c.getSource(), server(c))))
                .then(word("kit", KITS).executes(c -> KitCli.deleteKit(c.getSource(), server(c), s(c, "kit")))));
        root.then(lit("getkitid").executes(c -> kitMenu(c, "Get a Kit ID", KitListMenu.Mode.GET_ID))
                .then(word("kit", KITS).executes(c -> KitCli.getKitId(c.getSource(), server(c), s(c, "kit")))));
        // Kit IDs are long codes, so they take the rest of the line.
        root.then(lit("givekitid").then(greedy("id", null).executes(c -> KitCli.giveKitId(c.getSource(), server(c), s(c, "id")))));
        // Both id forms take the id as a greedy argument, the same as givekitid.
        root.then(lit("giveallkitid").then(greedy("id", null).executes(c -> KitCli.giveAllKitId(c.getSource(), server(c), s(c, "id")))));
        root.then(lit("giveteamkitid").then(word("team", TEAMS).then(greedy("id", null)
                .executes(c -> KitCli.giveTeamKitId(c.getSource(), server(c), s(c, "team"), s(c, "id"))))));
        // kiticon has only a menu form, so it needs a player.
        root.then(lit("kiticon").executes(c -> kitMenu(c, "§6Kit Icons", KitListMenu.Mode.ICON)));
        // The kit is checked before the preview menu opens, so a missing kit fails with a message
        // instead of opening a menu.
        root.then(lit("previewkit").then(word("kit", KITS).executes(c -> !kitExists(c.getSource(), s(c, "kit")) ? 0
                : open(c.getSource(), "Kit: " + s(c, "kit"), (id, inv, p) -> new KitPreviewMenu(id, inv, server(c), s(c, "kit"), 0)))));
    }

    private static int createKit(CommandSourceStack src, String name) {
        ServerPlayer player = player(src);
        if (player == null) return 0;
        // The kit is saved from the running player's inventory under the typed name.
        KitManager.save(src.getServer(), player, name);
        // The item count is read under the sanitized name, since that is the name save stored the
        // kit under.
        String saved = KitManager.sanitize(name);
        return ok(src, "Saved kit §e" + saved + "§r from your inventory (§f" + KitManager.countItems(src.getServer(), saved) + "§r item(s)).");
    }

    private static int kitMenu(CommandContext<CommandSourceStack> c, String title, KitListMenu.Mode mode) {
        // Every kit list mode shares one menu class; open refuses a non-player source.
        return open(c.getSource(), title, (id, inv, p) -> new KitListMenu(id, inv, server(c), mode));
    }

    private static boolean kitExists(CommandSourceStack src, String kit) {
        // kitExists sends the failure itself and returns a boolean, so callers can return 0
        // directly.
        if (KitManager.exists(src.getServer(), kit)) return true;
        fail(src, "Kit '§e" + kit + "§r' not found. Run §e/tellarix givekit list§r.");
        return false;
    }

    // ---- bots ----

    private static void bots(LiteralArgumentBuilder<CommandSourceStack> root) {
        // A bare name spawns with no position and no kit; a position form must also name a kit,
        // and that form needs the advancedspawn setting.
        root.then(lit("spawn").then(word("name", null)
                .executes(c -> spawn(c.getSource(), s(c, "name"), null, null))
                .then(xyz("", coord("z").then(word("kit", KITS).executes(c -> !advancedSpawn(c.getSource()) ? 0
                        : spawn(c.getSource(), s(c, "name"), pos(c, ""), s(c, "kit"))))))));
        // report turns the boolean from BotManager into one success or failure line per bot.
        root.then(lit("kill").then(bots("bots").executes(c -> each(c, n -> report(c.getSource(),
                BotManager.kill(server(c), n), "Removed bot §e" + n + "§r.", "§e" + n + "§r is not a bot.")))));
        root.then(lit("target").then(bots("bots").then(word("player", PLAYERS).executes(c -> each(c, n -> report(c.getSource(),
                BotManager.forceTarget(n, s(c, "player")), "§f" + n + "§r is now hunting §e" + s(c, "player") + "§r.",
                "§f" + n + "§r cannot target §e" + s(c, "player") + "§r."))))));
        // Each deeper optional level adds one more value: formation, then rowWidth of at least
        // one, then elytra; left out, they default to no formation, row width 0 and no elytra.
        root.then(lit("follow").then(bots("bots").then(word("leader", LEADERS)
                .executes(c -> follow(c, FollowFormation.Type.NONE, 0, false))
                .then(word("formation", FORMATIONS).executes(c -> follow(c, formation(c), 0, false))
                        .then(Commands.argument("rowWidth", IntegerArgumentType.integer(1))
                                .executes(c -> follow(c, formation(c), IntegerArgumentType.getInteger(c, "rowWidth"), false))
                                .then(Commands.argument("elytra", BoolArgumentType.bool())
                                        .executes(c -> follow(c, formation(c), IntegerArgumentType.getInteger(c, "rowWidth"),
                                                BoolArgumentType.getBool(c, "elytra")))))))));
        root.then(lit("unfollow").then(bots("bots").executes(c -> each(c, n -> {
            BotManager.clearFollowTarget(n);
            ok(c.getSource(), "§f" + n + "§r stopped following.");
        }))));
        // look and unlook act on every matched bot and confirm each one with ok.
        root.then(lit("look").then(bots("bots").then(word("player", PLAYERS).executes(c -> each(c, n -> {
            BotManager.setLookAtTarget(n, s(c, "player"));
            ok(c.getSource(), "§f" + n + "§r is looking at §e" + s(c, "player") + "§r.");
        })))));
        root.then(lit("unlook").then(bots("bots").executes(c -> each(c, n -> {
            BotManager.clearLookAtTarget(n);
            ok(c.getSource(), "§f" + n + "§r stopped looking.");
        }))));
        // stop drops every order the bot has and halts its movement.
        root.then(lit("stop").then(bots("bots").executes(c -> each(c, n -> {
            // The attack, follow and look orders, any path walk and any solo march are all cleared
            // before the movement itself is stopped.
            BotManager.clearAttackTarget(n);
            BotManager.clearFollowTarget(n);
            BotManager.clearLookAtTarget(n);
            PathWalker.clear(n);
            TeamMarch.stopSolo(n);
            BotCommands.stopMoving(server(c), n);
            ok(c.getSource(), "§f" + n + "§r stopped.");
        }))));
        // The radius is limited to 1 through LootChestOps.MAX_RADIUS by the argument type.
        root.then(lit("ffa")
                .then(lit("refill").then(Commands.argument("radius", IntegerArgumentType.integer(1, LootChestOps.MAX_RADIUS))
                        .executes(c -> {
                            Vec3 at = c.getSource().getPosition();
                            // BlockPos.containing floors each coordinate, so a source at 10.7,
                            // 64.0, -3.2 refills around block 10, 64, -4.
                            int n = LootChestOps.replaceNearby(c.getSource().getLevel(), BlockPos.containing(at.x, at.y, at.z),
                                    IntegerArgumentType.getInteger(c, "radius"));
                            return ok(c.getSource(), "Refilled §f" + n + "§r chest(s).");
                        })))
                .then(bots("bots")
                        .then(lit("on").executes(c -> ffa(c, true)))
                        .then(lit("off").executes(c -> ffa(c, false)))));
        // What random gear may hold: globally, per team, and in refilled loot chests.
        root.then(gearBranches(lit("randomgear"), c -> "global", c -> BotSettings.randomGearConfig));
        // The config function returns the team's own config, or null for a missing team, which
        // gearBranches reports; no team is created.
        root.then(lit("teamrandomgear").then(gearBranches(word("team", TEAMS), c -> "team " + s(c, "team"), c -> {
            TeamManager.BotTeam team = TeamManager.get(s(c, "team"));
            return team != null ? team.randomGearConfig : null;
        })));
        // Refilled loot chests have their own config, separate from the global random gear one.
        root.then(gearBranches(lit("chestloot"), c -> "loot chests", c -> BotSettings.randomChestLootConfig));

        // create takes a new name with no suggestions, while every other path form suggests
        // existing path names; spread gives each bot its own starting point, so it goes through
        // the spread helper rather than each.
        root.then(lit("path")
                .then(lit("create").then(word("name", null).executes(c -> PathCli.create(c.getSource(), s(c, "name")))))
                .then(lit("add").then(word("name", PATHS).executes(c -> PathCli.add(c.getSource(), s(c, "name")))))
                .then(lit("removepoint").then(word("name", PATHS).then(Commands.argument("index", IntegerArgumentType.integer())
                        .executes(c -> PathCli.removePoint(c.getSource(), s(c, "name"), IntegerArgumentType.getInteger(c, "index"))))))
                .then(lit("mode").then(word("name", PATHS).then(word("mode", PATH_MODES)
                        .executes(c -> PathCli.mode(c.getSource(), s(c, "name"), s(c, "mode"))))))
                .then(lit("walk").then(word("name", PATHS).then(word("walk", PATH_WALKS)
                        .executes(c -> PathCli.walk(c.getSource(), s(c, "name"), s(c, "walk"))))))
                .then(lit("info").then(word("name", PATHS).executes(c -> PathCli.info(c.getSource(), s(c, "name")))))
                .then(lit("show").then(word("name", PATHS).executes(c -> PathCli.show(c.getSource(), s(c, "name")))))
                .then(lit("delete").then(word("name", PATHS).executes(c -> PathCli.delete(c.getSource(), s(c, "name")))))
                .then(lit("list").executes(c -> PathCli.list(c.getSource())))
                .then(lit("assign").then(word("name", PATHS).then(bots("bots")
                        .executes(c -> each(c, n -> PathCli.assign(c.getSource(), s(c, "name"), n))))))
                .then(lit("spread").then(word("name", PATHS).then(bots("bots").executes(c -> spread(c)))))
                .then(lit("stop").then(bots("bots").executes(c -> each(c, n -> PathCli.stop(c.getSource(), n))))));

        // The bare form prints the current area; set takes two corners, the x1 y1 z1 and x2 y2 z2
        // nodes built with xyz's suffixes so their names do not clash.
        root.then(lit("spawnarea")
                .executes(c -> ok(c.getSource(), "Spawn area: §f" + SpawnArea.describe()))
                .then(lit("set").then(xyz("1", coord("z1").then(xyz("2", coord("z2").executes(c -> {
                    // The area is stored with the source's dimension, which place later uses for
                    // bots spawned inside it.
                    SpawnArea.set(dim(c.getSource()), pos(c, "1"), pos(c, "2"));
                    // Both set and clear save at once, so the area survives a restart.
                    SettingsPersistence.save(server(c));
                    return ok(c.getSource(), "Spawn area set: §f" + SpawnArea.describe());
                }))))))
                .then(lit("clear").executes(c -> {
                    SpawnArea.clear();
                    SettingsPersistence.save(server(c));
                    return ok(c.getSource(), "Spawn area cleared.");
                })));

        root.then(lit("record")
                .then(lit("start").executes(c -> record(c.getSource(), null))
                        .then(word("player", PLAYERS).executes(c -> record(c.getSource(), s(c, "player")))))
                .then(lit("stop").executes(c -> {
                    // stop returns null when nothing was recorded, an "ERROR" message on failure,
                    // and otherwise the saved file name.
                    String file = CombatRecorder.stop(server(c));
                    if (file == null) return fail(c.getSource(), "Nothing was recorded.");
                    return file.startsWith("ERROR") ? fail(c.getSource(), file)
                            : ok(c.getSource(), "Saved the combat recording to §e" + file + "§r.");
                })));

        root.then(lit("inventory").then(bots("target").executes(c -> {
            // Only the first matched player is shown, even when the target matches several.
            List<ServerPlayer> found = BotTargetArgument.resolve(c.getSource(), BotTargetArgument.get(c, "target"));
            if (found.isEmpty()) return fail(c.getSource(), "No targets matched.");
            ServerPlayer target = found.get(0);
            return open(c.getSource(), "Inventory: " + target.getName().getString(),
                    (id, inv, p) -> new InventoryViewMenu(id, inv, server(c), target));
        })));
    }

    /** {@code list} and {@code <toggle> <on|off>} under {@code node}; {@code config} gives null for a missing team. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T gearBranches(T node,
            Function<CommandContext<CommandSourceStack>, String> label,
            Function<CommandContext<CommandSourceStack>, RandomGearConfig> config) {
        return node
                .then(lit("list").executes(c -> {
                    // config is applied per run, so the team form always reads the current team.
                    RandomGearConfig cfg = config.apply(c);
                    if (cfg == null) return fail(c.getSource(), "No team named '§e" + s(c, "team") + "§r'.");
                    // Both maps treat an unknown key as allowed, so a category key is only caught
                    // by allow and a food name only by foodAllowed; for example, after
                    // set("allowmace", false), "allowmace" is listed because allow returns false.
                    List<String> off = RandomGearConfig.toggles().stream().filter(k -> !cfg.allow(k) || !cfg.foodAllowed(k)).toList();
                    ok(c.getSource(), "Random gear (" + label.apply(c) + ") switched off: §f" + (off.isEmpty() ? "nothing" : String.join("§7, §f", off)));
                    // Two lines are sent, the switched-off toggles and then every toggle name; the
                    // result comes from the second ok.
                    return ok(c.getSource(), "§8Toggles: " + String.join(", ", RandomGearConfig.toggles()));
                }))
                .then(word("toggle", GEAR_TOGGLES).then(word("state", ON_OFF).executes(c -> {
                    RandomGearConfig cfg = config.apply(c);
                    if (cfg == null) return fail(c.getSource(), "No team named '§e" + s(c, "team") + "§r'.");
                    // The state is lowercased, so "ON" works; it must still be checked, because
                    // ON_OFF only suggests and the word argument accepts any word.
                    String state = s(c, "state").toLowerCase(Locale.ROOT);
                    if (!state.equals("on") && !state.equals("off")) return fail(c.getSource(), "Use §eon§r or §eoff§r.");
                    // set returns false for a name that is neither a category nor a food, and
                    // nothing is saved in that case.
                    if (!cfg.set(s(c, "toggle"), state.equals("on"))) {
                        return fail(c.getSource(), "Unknown toggle '§e" + s(c, "toggle") + "§r'. See §e/tellarix randomgear list§r.");
                    }
                    // Saving happens only after a toggle changed.
                    SettingsPersistence.save(server(c));
                    return ok(c.getSource(), "Random gear (" + label.apply(c) + "): §e" + s(c, "toggle") + "§r = §f" + state);
                })));
    }

    /** {@code spawn}: checks the name, then places one bot (with {@code kit} when given). */
    private static int spawn(CommandSourceStack src, String name, Vec3 at, String kit) {
        // The kit is checked only when one is given; the bare spawn form passes null for both
        // position and kit.
        if (kit != null && !kitExists(src, kit)) return 0;
        // A non-null reason means the name cannot be used, and it is shown to the user as it is.
        String reason = BotManager.peekSpawnStaticBlockReason(src.getServer(), name);
        if (reason != null) return fail(src, "Cannot spawn §e" + name + "§r: " + reason);
        // A kit that could not be given does not fail the spawn: place has already reported that,
        // and the success line still follows.
        if (!place(src, name, at, kit)) return fail(src, "Could not spawn §e" + name + "§r.");
        return ok(src, "Spawned bot §e" + name + "§r" + (kit != null ? " with kit §e" + kit + "§r." : "."));
    }

    /**
     * Spawns one bot at {@code at} in the source's dimension; without a position, at a random
     * spot of the spawn area when one is set, else where the source stands. The kit is given when
     * the bot is in the world right after the spawn.
     */
    private static boolean place(CommandSourceStack src, String name, Vec3 at, String kit) {
        // The dimension starts as the source's own and only changes when a spawn area supplies the
        // spot.
        MinecraftServer server = src.getServer();
        String dim = dim(src);
        // The assignment inside the condition takes a random spot; if randomSpot returns null, at
        // stays null, the dimension stays the source's, and the next line falls back to the
        // source's position.
        if (at == null && SpawnArea.isSet() && (at = SpawnArea.randomSpot(server)) != null) dim = SpawnArea.dimensionId();
        if (at == null) at = src.getPosition();
        // A source with no entity, such as the console, spawns the bot facing yaw 0; pitch is
        // always 0.
        float yaw = src.getEntity() != null ? src.getEntity().getYRot() : 0.0f;
        if (!BotManager.spawn(server, name, at.x, at.y, at.z, yaw, 0.0f, dim)) return false;
        // The kit needs the live player entity, which is looked up by name right after the spawn.
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, name);
        if (kit != null && (bot == null || !KitManager.give(server, bot, kit))) {
            fail(src, "Kit §e" + kit + "§r could not be given to §e" + name + "§r (not in the world yet).");
        }
        // true means only that the bot spawned; a failed kit has already sent its own message.
        return true;
    }

    /** Spawning at a position or with a kit needs the {@code advancedspawn} setting. */
    private static boolean advancedSpawn(CommandSourceStack src) {
        // Only the global setting is read, so team settings do not affect this check.
        if (GameplaySettingsScope.global().advancedSpawn()) return true;
        fail(src, "Turn this on first with §e/tellarix settings advancedspawn on§r.");
        return false;
    }

    private static int follow(CommandContext<CommandSourceStack> c, FollowFormation.Type formation, int rowWidth, boolean elytra) {
        // The leader name is passed on as typed; it may name a player, a bot or a team.
        String leader = s(c, "leader");
        return each(c, n -> {
            BotManager.setFollowTarget(n, leader, formation, rowWidth, elytra);
            // The formation name is printed in lower case, and only when a formation was chosen.
            ok(c.getSource(), "§f" + n + "§r now follows §e" + leader + "§r"
                    + (formation != FollowFormation.Type.NONE ? " in a " + formation.name().toLowerCase(Locale.ROOT) : "")
                    + (elytra ? " by elytra." : "."));
        });
    }

    private static int ffa(CommandContext<CommandSourceStack> c, boolean on) {
        return each(c, n -> {
            // Each matched bot gets the mode set and its own confirmation line.
            BotManager.setFfaLootMode(n, on);
            ok(c.getSource(), "§f" + n + "§r FFA loot mode " + (on ? "on." : "off."));
        });
    }

    /** {@code path spread}: the matched bots start at points spread evenly along the path. */
    private static int spread(CommandContext<CommandSourceStack> c) {
        List<String> names = BotTargetArgument.resolveNamesGated(c, "bots");
        // A null list returns 0 at once with no message of its own; an empty list gets the "No
        // targets matched." failure.
        if (names == null) return 0;
        if (names.isEmpty()) return fail(c.getSource(), "No targets matched.");
        // Each bot gets its index and the total, so three bots are spread as 0, 1 and 2 of 3.
        for (int i = 0; i < names.size(); i++) PathCli.spread(c.getSource(), s(c, "name"), names.get(i), i, names.size());
        return names.size();
    }

    /** {@code record start}: focuses on {@code focus}, or on the player running it. */
    private static int record(CommandSourceStack src, String focus) {
        // Without a player argument the recording centres on the player running it; a console
        // source has no such player, so it gets the player failure.
        if (focus == null) {
            ServerPlayer player = player(src);
            if (player == null) return 0;
            focus = player.getName().getString();
        }
        // The start time is the wall clock in milliseconds.
        CombatRecorder.start(focus, System.currentTimeMillis());
        return ok(src, "Recording combat around §e" + focus + "§r. Stop with §e/tellarix record stop§r.");
    }

    // ---- shared glue ----

    private static LiteralArgumentBuilder<CommandSourceStack> lit(String name) {
        return Commands.literal(name);
    }

    /**
     * A null provider leaves completion to the argument type; word stops at the first space.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name, SuggestionProvider<CommandSourceStack> suggest) {
        return Commands.argument(name, StringArgumentType.word()).suggests(suggest);
    }

    /**
     * greedyString takes the rest of the line, so a greedy node can only be the last argument on
     * its branch.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> greedy(String name, SuggestionProvider<CommandSourceStack> suggest) {
        return Commands.argument(name, StringArgumentType.greedyString()).suggests(suggest);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, BotTargetArgument.Target> bots(String name) {
        // The target type lets one argument match several bots, which each and runForEach then run
        // over.
        return Commands.argument(name, BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Double> coord(String name) {
        return Commands.argument(name, DoubleArgumentType.doubleArg());
    }

    /** {@code <x…> <y…>} leading into {@code z}, the caller's {@code <z…>} node. */
    private static RequiredArgumentBuilder<CommandSourceStack, Double> xyz(String suffix, ArgumentBuilder<CommandSourceStack, ?> z) {
        // The caller supplies the z node with its own executes or children, so every xyz use ends
        // differently; the suffix keeps two corners apart, as with x1 and x2.
        return coord("x" + suffix).then(coord("y" + suffix).then(z));
    }

    private static Vec3 pos(CommandContext<CommandSourceStack> c, String suffix) {
        // The three names must match those made by xyz with the same suffix, or getDouble throws
        // for the missing argument.
        return new Vec3(DoubleArgumentType.getDouble(c, "x" + suffix), DoubleArgumentType.getDouble(c, "y" + suffix),
                DoubleArgumentType.getDouble(c, "z" + suffix));
    }

    /** A march run given its formation and row width. */
    @FunctionalInterface
    private interface Formed {
        /**
         * Takes the formation and row width that formed read from the command.
         */
        int run(CommandContext<CommandSourceStack> c, FollowFormation.Type formation, int rowWidth);
    }

    /** {@code node [<formation> [<rowWidth>]]}, each level running {@code run}. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T formed(T node, Formed run) {
        // Three levels can run: the bare node with no formation and row width 0, then a formation,
        // then a row width of at least one.
        return node.executes(c -> run.run(c, FollowFormation.Type.NONE, 0))
                .then(word("formation", FORMATIONS).executes(c -> run.run(c, formation(c), 0))
                        .then(Commands.argument("rowWidth", IntegerArgumentType.integer(1))
                                .executes(c -> run.run(c, formation(c), IntegerArgumentType.getInteger(c, "rowWidth")))));
    }

    private static FollowFormation.Type formation(CommandContext<CommandSourceStack> c) {
        // The formation word is passed as typed to FollowFormation.fromString.
        return FollowFormation.fromString(s(c, "formation"));
    }

    private static String s(CommandContext<CommandSourceStack> c, String name) {
        // Brigadier throws IllegalArgumentException when no argument of that name was parsed on
        // the path taken.
        return StringArgumentType.getString(c, name);
    }

    private static MinecraftServer server(CommandContext<CommandSourceStack> c) {
        return c.getSource().getServer();
    }

    private static String dim(CommandSourceStack src) {
        // The full dimension identifier as text, such as "minecraft:overworld".
        return src.getLevel().dimension().identifier().toString();
    }

    private static List<String> lower(Enum<?>[] values) {
        // Used only to build the lower-case suggestion lists for enum values.
        return Arrays.stream(values).map(v -> v.name().toLowerCase(Locale.ROOT)).toList();
    }

    /** Runs {@code action} for each player the {@code <bots>} argument matches. */
    private static int each(CommandContext<CommandSourceStack> c, Consumer<String> action) {
        // Fixed to the argument named "bots"; branches that call their bot argument something else
        // call runForEach themselves.
        return BotTargetArgument.runForEach(c, "bots", action);
    }

    private static int ok(CommandSourceStack src, String msg) {
        // The false flag keeps the message from being broadcast to other operators; the 1 marks
        // the command as successful.
        src.sendSuccess(() -> Component.literal("[TellaRix] " + msg), false);
        return 1;
    }

    private static int fail(CommandSourceStack src, String msg) {
        src.sendFailure(Component.literal("[TellaRix] " + msg));
        // Returns 0 so a handler can end with return fail(...).
        return 0;
    }

    private static void report(CommandSourceStack src, boolean done, String success, String failure) {
        // Handlers that run once per bot have no single result, so they report through this
        // instead of returning ok or fail.
        if (done) ok(src, success);
        else fail(src, failure);
    }

    /** The player running the command, or null after telling a non-player source. */
    private static ServerPlayer player(CommandSourceStack src) {
        // Only a real player entity counts; a command block or the console gets the failure
        // message.
        if (src.getEntity() instanceof ServerPlayer p) return p;
        fail(src, "Must be run as a player.");
        return null;
    }

    private static int open(CommandSourceStack src, String title, MenuConstructor menu) {
        ServerPlayer player = player(src);
        if (player == null) return 0;
        // The menu is built by the MenuConstructor when the player's menu opens, and the title is
        // plain text.
        player.openMenu(new SimpleMenuProvider(menu, Component.literal(title)));
        return 1;
    }

    /** The menu for a player; {@code text} for any other source. */
    private static int menuOr(CommandSourceStack src, String title, MenuConstructor menu, IntSupplier text) {
        // The menu is opened for a player, and also when there is no text form; for example,
        // giveteamkit passes null text, so the console reaches open and gets "Must be run as a
        // player." and 0.
        return src.getEntity() instanceof ServerPlayer || text == null ? open(src, title, menu) : text.getAsInt();
    }

    /** {@link #menuOr} for the team in the {@code <team>} argument, which must exist; the title ends with its name. */
    private static int teamMenu(CommandContext<CommandSourceStack> c, String title, MenuConstructor menu, IntSupplier text) {
        String team = s(c, "team");
        // A missing team fails here before any menu is built, so menu constructors can rely on the
        // team existing.
        if (!TeamManager.exists(team)) return fail(c.getSource(), "No team named '§e" + team + "§r'.");
        return menuOr(c.getSource(), title + team, menu, text);
    }
}
