/*
 * Spreads a team's bots across its currently online specific player targets so each target gets an
 * almost equal number of attackers. `rebalance` clears the team's pinned assignments, scores each
 * live bot with `BotCombatScoring`, sorts bots strongest first and drops each one into the target
 * bucket `pickBucket` chooses, within per-target caps from `bucketCaps`. `tick` runs a cheap
 * `needsRebalance` check once every 20 calls and rebalances only teams whose pins are missing,
 * stale or uneven. Every public entry point is `synchronized` on the class, so a periodic pass and
 * an explicit rebalance never interleave on the shared assignment state.
 */
package tellarix.team;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;

/**
 * Splits attackers across a team's specific player targets as evenly as possible.
 * With N bots and M targets: floor(N/M) bots each, remainder bots go one each to the
 * first targets in name order. Strongest bots are placed first, onto the weakest buckets.
 */
public final class TeamTargetBalancer {
    /**
     * Counts `tick` calls since the last check; reset to 0 each time it reaches 20.
     */
    private static int tickCounter;

    private TeamTargetBalancer() {
    }

    /**
     * Runs a full `rebalance` for every team, whatever its mode, so teams outside SPECIFIC mode or
     * with too few targets just have their assignments cleared.
     */
    public static synchronized void rebalanceAll(MinecraftServer server) {
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            rebalance(server, team.getName());
        }
    }

    /**
     * Teams outside SPECIFIC mode or with fewer than 2 target names are skipped here rather than
     * cleared, so their existing pins stay until an explicit `rebalance`.
     */
    public static synchronized void tick(MinecraftServer server) {
        if (++tickCounter < 20) {
            return;
        }
        tickCounter = 0;
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            if (team.getMode() != TeamManager.TargetMode.SPECIFIC
                    || team.getTargetNames().size() < 2
                    || !needsRebalance(server, team)) {
                continue;
            }
            rebalance(server, team.getName());
        }
    }

    public static synchronized void rebalance(MinecraftServer server, String teamName) {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            return;
        }
        // Clearing comes before every early return, so a missing mode, too few online targets or
        // no live bots all leave the team with no pinned targets at all.
        team.clearTargetAssignments();
        if (team.getMode() != TeamManager.TargetMode.SPECIFIC || team.getTargetNames().size() < 2) {
            return;
        }

        // The stored name list may name offline, dead or spectating players; only live ones count,
        // so 3 stored names with 1 online ends here with no assignments.
        List<String> targets = resolveOnlineTargets(server, team.getTargetNames());
        if (targets.size() < 2) {
            return;
        }

        List<ScoredBot> bots = new ArrayList<>();
        for (String botName : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
            // Dead, spectating or untracked bots get no pin; `needsRebalance` skips them too, so
            // they never force a pass.
            if (bot == null || !bot.isAlive() || bot.isSpectator()) {
                continue;
            }
            bots.add(new ScoredBot(botName, BotCombatScoring.score(bot)));
        }
        if (bots.isEmpty()) {
            return;
        }

        // Descending power, so the strongest bots are placed while every bucket is still empty and
        // the weaker ones then even out the totals.
        bots.sort((a, b) -> Double.compare(b.power, a.power));
        int n = targets.size();
        int[] bucketCap = bucketCaps(bots.size(), n);
        double[] bucketPower = new double[n];
        int[] bucketCount = new int[n];

        // Example with powers 10, 8, 5 and targets A, B (caps [2,1]): 10 goes to A on the index
        // tie, 8 goes to B for its lower count, 5 goes to A because B is full, giving A 15 and B
        // 8.
        for (ScoredBot sb : bots) {
            int bucket = pickBucket(bucketPower, bucketCount, bucketCap, n);
            team.setTargetAssignment(sb.name, targets.get(bucket));
            bucketPower[bucket] += sb.power;
            bucketCount[bucket]++;
        }
    }

    /** Base amount per target: floor(botCount / targetCount), with remainder spread top-down. */
    private static int[] bucketCaps(int totalBots, int targetCount) {
        // Example: 7 bots over 3 targets gives base 2, remainder 1, caps [3,2,2]; the extra bot
        // goes to the first target in sorted name order.
        int[] caps = new int[targetCount];
        int base = totalBots / targetCount;
        int rem = totalBots % targetCount;
        for (int i = 0; i < targetCount; i++) {
            caps[i] = base + (i < rem ? 1 : 0);
        }
        return caps;
    }

    /**
     * Scans left to right and keeps the current best unless bucket i beats it by having room when
     * best has none, then by a lower count, then by power lower by more than 1e-6; any exact tie
     * keeps the lower index.
     */
    private static int pickBucket(double[] bucketPower, int[] bucketCount, int[] bucketCap, int n) {
        int best = 0;
        for (int i = 1; i < n; i++) {
            boolean iHasRoom = bucketCount[i] < bucketCap[i];
            boolean bestHasRoom = bucketCount[best] < bucketCap[best];
            if (iHasRoom && !bestHasRoom) {
                best = i;
            } else if (!iHasRoom && bestHasRoom) {
                // keep best
            } else if (!iHasRoom && !bestHasRoom) {
                if (bucketCount[i] < bucketCount[best]) {
                    best = i;
                } else if (bucketCount[i] == bucketCount[best]
                        && bucketPower[i] < bucketPower[best] - 1.0e-6) {
                    best = i;
                }
            } else {
                if (bucketCount[i] < bucketCount[best]) {
                    best = i;
                } else if (bucketCount[i] == bucketCount[best]
                        && bucketPower[i] < bucketPower[best] - 1.0e-6) {
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Returns true when any live bot has no pin or is pinned to a target that is not online now,
     * or when per-target counts differ by more than 1; targets with zero bots count too, so [2,0]
     * triggers but [1,0,0] does not.
     */
    private static boolean needsRebalance(MinecraftServer server, TeamManager.BotTeam team) {
        List<String> targets = resolveOnlineTargets(server, team.getTargetNames());
        if (targets.size() < 2) {
            return false;
        }
        int[] counts = new int[targets.size()];
        int assigned = 0;
        for (String botName : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
            if (bot == null || !bot.isAlive() || bot.isSpectator()) {
                continue;
            }
            String pinned = TeamManager.getAssignedTarget(botName);
            if (pinned == null) {
                return true;
            }
            int idx = indexOfTarget(targets, pinned);
            if (idx < 0) {
                return true;
            }
            counts[idx]++;
            assigned++;
        }
        // No live bots means nothing to balance.
        if (assigned == 0) {
            return false;
        }
        int min = counts[0];
        int max = counts[0];
        for (int c : counts) {
            min = Math.min(min, c);
            max = Math.max(max, c);
        }
        return max - min > 1;
    }

    /**
     * Case-insensitive, because a stored pin may differ in case from the live player name used in
     * the target list.
     */
    private static int indexOfTarget(List<String> targets, String pinned) {
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).equalsIgnoreCase(pinned)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tries a non-bot lookup first and falls back to any other player, then keeps the live
     * player's own name, deduplicated; the case-sensitive natural sort fixes bucket order and
     * therefore which targets receive remainder bots.
     */
    private static List<String> resolveOnlineTargets(MinecraftServer server, Set<String> wanted) {
        List<String> out = new ArrayList<>();
        for (String name : wanted) {
            ServerPlayer human = BotManager.resolveNonBotPlayerByName(server, name);
            if (human == null) {
                human = BotManager.resolveOtherPlayerByName(server, null, name);
            }
            if (human == null || !human.isAlive() || human.isSpectator()) {
                continue;
            }
            String live = human.getName().getString();
            if (!out.contains(live)) {
                out.add(live);
            }
        }
        out.sort(Comparator.naturalOrder());
        return out;
    }

    /**
     * Pairs a bot name with its combat score so sorting never re-queries the player.
     */
    private record ScoredBot(String name, double power) {
    }
}
