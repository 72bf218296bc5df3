package tellarix.bot.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.fakeplayer.bot.pathing.MoveResult;
import tellarix.fakeplayer.bot.pathing.MovementHelper;
import tellarix.fakeplayer.bot.pathing.Moves;
import tellarix.fakeplayer.bot.pathing.PathFinder;
import tellarix.fakeplayer.bot.pathing.PathSettings;

/**
 * Локальный планировщик пути.
 *
 * - Если до цели прямая свободна — ведёт прямо к цели.
 * - Иначе следует по пути {@link PathFinder} (A* с ограничением частоты и бюджета).
 * - Запасной вариант — короткое окно из {@link #WINDOW_LEN} узлов вперёд.
 * - Переиспользует физику {@link PathFinder}: (Moves[] + MovementHelper)
 *   вызываются так же, как в {@link PathFinder}.
 * - Ранжирует варианты окна не по стоимости ходьбы, а по суммарной эвристике
 *   (beam search): прогресс к цели, направление движения, близость к стене, вертикаль.
 * - Плавно скользит: пройденные узлы выкидываются, новые достраиваются от конца окна.
 */
public final class LocalPlanner {
    // длина окна вперёд и ширина beam search
    private static final int WINDOW_LEN = 8;
    private static final int BEAM_WIDTH = 3;

    private static final double REPLAN_GOAL_MOVE = 2.0;
    private static final double REPLAN_DISPLACE = 3.0;
    // тиков без прогресса к ПЕРЕДНЕМУ узлу → считаем, что упёрся, нужен свежий пересчёт
    private static final int NO_PROGRESS_REPLAN = 12;
    // достижимость узла: допуск по горизонтали и вертикали для принятия «дошёл»
    private static final double REACH_HORIZ = 0.6;
    private static final double REACH_VERT = 1.25;

    // веса в итоговой оценке
    private static final double W_PROGRESS = 3.0;   // двигаться к цели — самое важное
    private static final double W_MOVE = 1.0;       // стоимость перемещения
    private static final double W_TURN = 0.8;       // плавность направления
    private static final double W_VERT = 0.6;       // доп. вертикальная работа
    private static final double W_WALLS = 0.25;      // лёгкое отталкивание от узких мест
    private static final double W_DIFFICULTY = 1.2; // избегать паутины/снега/мёда и т. д.

    private final ServerPlayer bot;
    // собственные настройки физики PathFinder для окна
    private final PathSettings settings = new PathSettings();
    // переиспользуемый буфер результата хода
    private final MoveResult scratch = new MoveResult();
    private final Moves[] moves = Moves.values();

    // текущее окно вперёд; в начале - самый ранний узел, в конце - самый дальний
    private final ArrayDeque<BlockPos> window = new ArrayDeque<>();
    private Vec3 lastGoal = null;
    // клетка ног, с которой было (пере)посчитано окно - чтобы не разойтись с фактическим
    // местом и не побрести назад к уже пройденным узлам
    private BlockPos planAnchor = null;
    // прогресс к ПЕРЕДНЕМУ узлу - для распознавания тупика/упора в стену
    private int noProgressTicks = 0;
    private double lastFrontDist = Double.MAX_VALUE;

    public LocalPlanner(ServerPlayer bot) {
        this.bot = bot;
        // паутина для окна не запрещена: её штрафует оценка хода
        settings.removeAvoidedBlock(Blocks.COBWEB);
    }

    /**
     * Отдаёт следующую точку движения к цели.
     *
     * Приоритет: прямая проходка → кэшированный путь A* → новый A* (с ограничением
     * частоты) → окно beam search → {@code null}, если шагов нет.
     */
    public Vec3 tick(Vec3 goal, boolean combat) {
        Level level = bot.level();
        BlockPos botCell = bot.blockPosition();
        if (aStarCooldown > 0) aStarCooldown--;
        if (directCooldown > 0) directCooldown--;

        double distToGoal = bot.position().distanceTo(goal);

        // 1) прямая проходка; проверяется не чаще раза в 3 тика
        if (directCooldown == 0) {
            directOk = directLaneClear(level, botCell, goal, distToGoal);
            directCooldown = 3;
        }
        // A clear straight line beats any cached path, so the path is cleared to stop a stale A*
        // route being resumed once the line is blocked again.
        if (directOk) {
            path.clear();
            return goal;
        }

        // 2) кэшированный путь валиден → идём по нему
        if (!path.isEmpty()) {
            advancePath();
            // The path is dropped when it is used up, when the goal has moved more than
            // ASTAR_GOAL_MOVE from the goal it was built for, when the bot is far from the current
            // node, or when progress has stalled. Squared distances avoid a square root per tick.
            boolean stale = pathIndex >= path.size()
                    || (pathGoal != null && goal.distanceToSqr(pathGoal) > ASTAR_GOAL_MOVE * ASTAR_GOAL_MOVE)
                    || offPath() || noProgressTicks > NO_PROGRESS_REPLAN;
            if (!stale) {
                BlockPos wp = path.get(pathIndex);
                trackProgress(wp);
                return new Vec3(wp.getX() + 0.5, wp.getY(), wp.getZ() + 0.5);
            }
            path.clear();
        }

        // 3) нужен новый путь - A* с ограничением частоты; интервал разнесён по id ботов
        if (aStarCooldown == 0 && distToGoal > 4.5 && distToGoal <= ASTAR_MAX_DIST) {
            // Low two bits of the entity id add 0..3 ticks, so bots created together do not all
            // run A* on the same tick. Example: id 13 → 8 + 1 = 9 ticks.
            aStarCooldown = ASTAR_MIN_INTERVAL + (bot.getId() & 3);
            List<BlockPos> found = PathFinder.findPath(
                    level, botCell, goal, aStarSettings, bot, ASTAR_BUDGET);
            if (found != null && !found.isEmpty()) {
                path = found;
                pathIndex = 0;
                pathGoal = goal;
                noProgressTicks = 0;
                lastFrontDist = Double.MAX_VALUE;
                // The first nodes of a fresh path are often already under the bot; skipping them
                // here keeps it from stepping back to its own cell.
                advancePath();
                if (pathIndex < path.size()) {
                    BlockPos wp = path.get(pathIndex);
                    trackProgress(wp);
                    return new Vec3(wp.getX() + 0.5, wp.getY(), wp.getZ() + 0.5);
                }
                // Every node was already reached, so the path is dropped and the window below
                // takes over in the same tick.
                path.clear();
            }
        }

        // 4) окно: пересчёт или сдвиг
        boolean replan = window.isEmpty()
                || lastGoal == null
                || goal.distanceToSqr(lastGoal) > REPLAN_GOAL_MOVE * REPLAN_GOAL_MOVE
                || (planAnchor != null
                        && bot.position().distanceToSqr(Vec3.atCenterOf(planAnchor)) > REPLAN_DISPLACE * REPLAN_DISPLACE)
                || noProgressTicks > NO_PROGRESS_REPLAN;
        // lastGoal is the goal the window was planned for, so a goal that drifts a little each
        // tick still adds up to a replan.
        if (replan) { rebuild(level, botCell, goal); lastGoal = goal; }
        else slide(level, botCell, goal);
        if (!window.isEmpty()) {
            BlockPos front = window.peekFirst();
            trackProgress(front);
            return new Vec3(front.getX() + 0.5, front.getY(), front.getZ() + 0.5);
        }

        // 5) окно пустое - хода нет
        return null;
    }

    /** Есть ли текущий путь A* или непустое окно. */
    public boolean hasWindow() {
        return !path.isEmpty() || !window.isEmpty();
    }

    // --------------------------------------------------------------------------
    // Окно
    // --------------------------------------------------------------------------

    private void rebuild(Level level, BlockPos anchor, Vec3 goal) {
        window.clear();
        planAnchor = anchor;
        noProgressTicks = 0;
        lastFrontDist = Double.MAX_VALUE;
        window.addAll(beam(level, anchor, goal, WINDOW_LEN));
        prunePassed();
    }

    /**
     * Сдвигает окно: сначала выкидывает достигнутые узлы ({@link #reached}),
     * потом достраивает до {@link #WINDOW_LEN} по одному шагу beam search
     * от последнего узла окна.
     */
    private void slide(Level level, BlockPos botCell, Vec3 goal) {
        boolean popped = false;
        // Several nodes can be passed in one tick at speed, so all reached nodes at the front are
        // dropped, not just one.
        while (!window.isEmpty() && reached(window.peekFirst())) { window.pollFirst(); popped = true; }
        if (popped) {
            // передний узел сменился - счётчик прогресса начинается заново
            lastFrontDist = Double.MAX_VALUE;
            noProgressTicks = 0;
        }

        while (window.size() < WINDOW_LEN) {
            BlockPos from = window.isEmpty() ? botCell : window.peekLast();
            List<BlockPos> next = beam(level, from, goal, 1);
            if (next.isEmpty()) break;
            BlockPos b = next.get(0);
            // нельзя добавлять клетку под ногами либо клетку, что уже в окне -
            // иначе окно зациклится на месте
            if (b.equals(botCell) || window.contains(b)) break;
            window.addLast(b);
        }
        if (planAnchor == null) planAnchor = botCell;
    }

    private void prunePassed() {
        while (!window.isEmpty() && reached(window.peekFirst())) window.pollFirst();
    }

    private boolean reached(BlockPos cell) {
        double h = PathFinder.closestHDistToBlock(cell, bot.position());
        double v = Math.abs(bot.getY() - cell.getY());
        return h <= REACH_HORIZ && v <= REACH_VERT;
    }

    // --------------------------------------------------------------------------
    // Beam search
    // --------------------------------------------------------------------------

    /**
     * Строит до {@code count} будущих узлов, удерживая {@link #BEAM_WIDTH} кандидатов.
     * Возвращает ЕДИНСТВЕННЫЙ самый перспективный путь (без ветвлений).
     */
    private List<BlockPos> beam(Level level, BlockPos start, Vec3 goal, int count) {
        int maxJump = maxJump();
        int maxFall = maxFall();

        List<Cand> beam = new ArrayList<>();
        // The empty root candidate carries the current heading, so the first step is penalised for
        // turning away from the way the bot is moving.
        beam.add(new Cand(new ArrayList<>(), botHeading(), 0.0));
        List<BlockPos> best = new ArrayList<>();

        for (int depth = 0; depth < count; depth++) {
            List<Cand> next = new ArrayList<>();
            for (Cand p : beam) {
                BlockPos frontier = p.cells.isEmpty() ? start : p.cells.get(p.cells.size() - 1);
                int fx = frontier.getX(), fy = frontier.getY(), fz = frontier.getZ();
                for (Moves m : moves) {
                    scratch.reset();
                    m.apply(level, fx, fy, fz, settings, maxJump, maxFall, scratch);
                    if (scratch.cost >= Double.POSITIVE_INFINITY) continue; // недостижимо
                    BlockPos cand = new BlockPos(scratch.x, scratch.y, scratch.z);
                    if (cand.equals(frontier)) continue;
                    // Cells already in the window are excluded, so nodes added while sliding never
                    // fold back onto the existing tail.
                    if (p.cells.contains(cand) || window.contains(cand)) continue;
                    double[] stepDir = dir(frontier, cand);
                    double sc = p.score + score(level, frontier, cand, scratch.cost, p.headDir, stepDir, goal);
                    List<BlockPos> cells = new ArrayList<>(p.cells);
                    cells.add(cand);
                    next.add(new Cand(cells, stepDir, sc));
                }
            }
            // At a dead end, best still holds the leader of the last full depth, so the result may
            // be shorter than count or empty.
            if (next.isEmpty()) break; // тупик - возвращаем лучшее из уже построенного
            // Higher score is better, so the sort is descending and only the top BEAM_WIDTH
            // candidates survive each depth.
            next.sort(Comparator.comparingDouble((Cand c) -> c.score).reversed());
            beam = new ArrayList<>(next.subList(0, Math.min(BEAM_WIDTH, next.size())));
            best = beam.get(0).cells;
        }
        return best;
    }

    /**
     * Оценка одного хода. Положительный «прогресс» — главное. Штраф за поворот
     * удерживает направление вместо шатания между одинаковыми валидными ходами.
     */
    private double score(Level level, BlockPos from, BlockPos to, double moveCost,
                         double[] prevDir, double[] stepDir, Vec3 goal) {
        // расстояние до цели: по горизонтали до клетки плюс половина разницы по высоте
        double pFrom = PathFinder.closestHDistToBlock(from, goal) + Math.abs(from.getY() - goal.y) * 0.5;
        double pTo = PathFinder.closestHDistToBlock(to, goal) + Math.abs(to.getY() - goal.y) * 0.5;
        double progress = (pFrom - pTo); // >0 - приблизился; <0 - отошёл
        // Dot product of two unit vectors: 1 - cos. Straight gives 0, a right angle 1, turning
        // back 2. A zero vector from dir gives 1.
        double turn = 1.0 - (prevDir[0] * stepDir[0] + prevDir[1] * stepDir[1]); // 0=прямо,2=разворот
        double vert = Math.abs(to.getY() - from.getY());
        double walls = wallProximity(level, to);
        // Difficulty values start at 1 for a plain block, so subtracting 1 leaves ordinary cells
        // at no penalty; a cobweb adds 9 * W_DIFFICULTY.
        double diff = blockDifficulty(level, to) - 1; // 0 для обычной опоры и свободного тела

        return W_PROGRESS * progress
                - W_MOVE * moveCost
                - W_TURN * turn
                - W_VERT * vert
                - W_WALLS * walls
                - W_DIFFICULTY * diff;
    }

    // --------------------------------------------------------------------------
    // Эвристические вклады
    // --------------------------------------------------------------------------

    /** Паутина/лёд и т. п. - не как обычный пол. Берём худшее среди тела и опоры. */
    private int blockDifficulty(Level level, BlockPos cell) {
        // The worst of feet, head and floor counts, so a cobweb at head height costs as much as
        // one at the feet.
        int d = bodyDifficulty(level.getBlockState(cell));
        d = Math.max(d, bodyDifficulty(level.getBlockState(cell.above())));
        d = Math.max(d, floorDifficulty(level.getBlockState(cell.below())));
        return d;
    }

    /** Сложность прохода ЧЕРЕЗ блок тела/головы. */
    private static int bodyDifficulty(BlockState s) {
        if (s.is(Blocks.COBWEB)) return 10;
        if (s.is(Blocks.POWDER_SNOW)) return 9;
        if (s.is(Blocks.SWEET_BERRY_BUSH)) return 8;
        if (s.is(Blocks.WATER)) return 6;
        if (s.is(Blocks.BAMBOO) || s.is(Blocks.BAMBOO_SAPLING) || s.is(Blocks.SUGAR_CANE)) return 4;
        if (s.is(Blocks.SCAFFOLDING)) return 3;
        if (s.is(Blocks.SNOW)) return 2;
        return 1; // всё остальное без штрафа
    }

    /** Сложность стоять/ходить по этому блоку. */
    private static int floorDifficulty(BlockState s) {
        if (s.is(Blocks.HONEY_BLOCK)) return 7;
        if (s.is(Blocks.SOUL_SAND)) return 6;
        if (s.is(Blocks.SLIME_BLOCK)) return 5;
        if (s.is(Blocks.MUD) || s.is(Blocks.MUDDY_MANGROVE_ROOTS)) return 5;
        if (s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE) || s.is(Blocks.BLUE_ICE) || s.is(Blocks.FROSTED_ICE)) return 4;
        if (s.is(Blocks.SOUL_SOIL)) return 2;
        return 1;
    }

    /** Сколько из четырёх соседних клеток на высоте бота заняты - грубый индикатор тесноты. */
    private double wallProximity(Level level, BlockPos cell) {
        int solid = 0;
        for (BlockPos n : new BlockPos[]{cell.north(), cell.south(), cell.east(), cell.west()}) {
            // A neighbour counts as blocked if either its feet or head block has collision,
            // matching the two-block height of the bot.
            if (isSolid(level, n) || isSolid(level, n.above())) solid++;
        }
        return solid;
    }

    private static boolean isSolid(Level level, BlockPos p) {
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private static double[] dir(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Guards against division by zero when a move changes only height; the zero vector then
        // counts as a quarter-turn in score.
        return len < 1e-6 ? new double[]{0, 0} : new double[]{dx / len, dz / len};
    }

    /** Направление на ПЕРВОМ шаге - по текущей скорости или куда «смотрит» тело. */
    private double[] botHeading() {
        Vec3 v = bot.getDeltaMovement();
        double len = Math.sqrt(v.x * v.x + v.z * v.z);
        // Below 0.05 blocks per tick the velocity direction is unreliable, so the body yaw is used
        // instead; the sin/cos form turns yaw into an x/z heading.
        if (len > 0.05) return new double[]{v.x / len, v.z / len};
        double yaw = Math.toRadians(bot.getYRot());
        return new double[]{-Math.sin(yaw), Math.cos(yaw)};
    }

    private int maxJump() {
        int lvl = bot.hasEffect(MobEffects.JUMP_BOOST)
                ? bot.getEffect(MobEffects.JUMP_BOOST).getAmplifier() + 1 : 0;
        // Jump height in blocks from the launch speed squared over a fixed divisor, truncated.
        // With no Jump Boost: 0.42*0.42/0.16 = 1.10 → 1. Jump Boost II (lvl 2): 0.62*0.62/0.16 =
        // 2.40 → 2. Truncation keeps the estimate from claiming a block the bot cannot clear.
        return (int) ((0.42 + lvl * 0.1) * (0.42 + lvl * 0.1) / 0.16);
    }

    private int maxFall() {
        // Creative mode takes no fall damage, so falls are capped only by the fixed 256.
        if (bot.gameMode.getGameModeForPlayer() == GameType.CREATIVE) return 256;
        return (int) bot.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
    }

    /** Полный сброс: путь, окно и счётчики прогресса. */
    public void reset() {
        window.clear();
        path.clear(); pathIndex = 0; pathGoal = null; lastGoal = null; planAnchor = null;
        aStarCooldown = 0; directCooldown = 0; directOk = false;
        noProgressTicks = 0; lastFrontDist = Double.MAX_VALUE;
    }

    // --------------------------------------------------------------------------
    // Прямой путь и A*
    // --------------------------------------------------------------------------

    /** Сбрасывает путь, окно и кулдауны; счётчики прогресса не трогает. */
    public void invalidate() {
        window.clear();
        path.clear(); pathIndex = 0; pathGoal = null; lastGoal = null; planAnchor = null;
        aStarCooldown = 0; directCooldown = 0; directOk = false;
    }

    /**
     * Можно ли идти к цели по прямой: клетки вдоль линии проходимы (с подъёмом или
     * спуском на 1 блок) и без паутины, кроме клеток рядом с целью.
     */
    private boolean directLaneClear(Level level, BlockPos botCell, Vec3 goal, double dist) {
        if (dist > 24.0 || Math.abs(goal.y - bot.getY()) > 2.5) return false;
        double dx = goal.x - bot.getX(), dz = goal.z - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Under 1.5 blocks horizontally there is no cell between bot and goal worth checking.
        if (horiz < 1.5) return true;

        double stepX = dx / horiz, stepZ = dz / horiz;
        int y = botCell.getY();
        // The walk samples one point per block along the line, capped at 24 to match the distance
        // cutoff above.
        int steps = (int) Math.min(horiz, 24.0);
        BlockPos goalCell = BlockPos.containing(goal);
        for (int i = 1; i <= steps; i++) {
            int x = Mth.floor(bot.getX() + stepX * i);
            int z = Mth.floor(bot.getZ() + stepZ * i);
            if (!MovementHelper.isWalkable(level, x, y, z, settings)) {
                // The line may climb or drop one block per cell; y carries over, so a gentle slope
                // can be followed over several cells.
                if (MovementHelper.isWalkable(level, x, y + 1, z, settings)) y++;
                else if (MovementHelper.isWalkable(level, x, y - 1, z, settings)) y--;
                else return false;
            }
            // A cobweb next to the goal does not block the line, since the goal itself may be
            // inside it.
            if (webAt(level, x, y, z) && !nearGoal(x, y, z, goalCell)) return false;
        }
        return true;
    }

    private static boolean webAt(Level level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).is(Blocks.COBWEB)
                || level.getBlockState(new BlockPos(x, y + 1, z)).is(Blocks.COBWEB);
    }

    private static boolean nearGoal(int x, int y, int z, BlockPos goalCell) {
        return Math.abs(x - goalCell.getX()) <= 1 && Math.abs(z - goalCell.getZ()) <= 1
                && Math.abs(y - goalCell.getY()) <= 2;
    }

    private static final int ASTAR_BUDGET = 1500;
    private static final int ASTAR_MIN_INTERVAL = 8;
    private static final double ASTAR_MAX_DIST = 40.0;
    private static final double ASTAR_GOAL_MOVE = 3.0;
    private static final double REACH_H_PATH = 0.9;

    private final PathSettings aStarSettings = new PathSettings(); // настройки по умолчанию

    private List<BlockPos> path = new ArrayList<>();
    private int pathIndex = 0;
    private Vec3 pathGoal = null;
    private int aStarCooldown = 0;
    private int directCooldown = 0;
    private boolean directOk = false;

    /** Пропускает уже достигнутые узлы пути. */
    private void advancePath() {
        while (pathIndex < path.size()) {
            BlockPos wp = path.get(pathIndex);
            double h = PathFinder.closestHDistToBlock(wp, bot.position());
            double v = Math.abs(bot.getY() - wp.getY());
            // Paths use the looser REACH_H_PATH (0.9) compared with the window (0.6), so nodes
            // count as passed sooner and the bot cuts corners.
            if (h <= REACH_H_PATH && v <= REACH_VERT) {
                pathIndex++;
                lastFrontDist = Double.MAX_VALUE;
                noProgressTicks = 0;
            } else break;
        }
    }

    /** Путь кончился или бот ушёл далеко от текущего узла - путь устарел. */
    private boolean offPath() {
        if (pathIndex >= path.size()) return true;
        BlockPos wp = path.get(pathIndex);
        double h = PathFinder.closestHDistToBlock(wp, bot.position());
        double v = Math.abs(bot.getY() - wp.getY());
        // Far off the current node, more than 8 horizontally or 4 vertically, the path is treated
        // as stale and rebuilt.
        return h > 8.0 || v > 4.0;
    }

    /** Тот же счётчик прогресса, что для окна. */
    private void trackProgress(BlockPos wp) {
        double d = bot.position().distanceTo(Vec3.atCenterOf(wp));
        // A gain of 0.02 or less counts as no progress, so jitter in place still fills the counter
        // toward NO_PROGRESS_REPLAN.
        if (d < lastFrontDist - 0.02) {
            lastFrontDist = d;
            noProgressTicks = 0;
        } else {
            noProgressTicks++;
        }
    }

    private static final class Cand {
        final List<BlockPos> cells;   // узлы по порядку, cells.get(0) - ближайший к ногам
        final double[] headDir;
        final double score;

        Cand(List<BlockPos> cells, double[] headDir, double score) {
            this.cells = cells;
            this.headDir = headDir;
            this.score = score;
        }
    }
}
