/*
 * Records one player's in-game actions into one or more parallel accumulators, called windows, and
 * turns each window's totals into 28-value slice vectors. Every event method updates all
 * accumulators alike and refreshes the last-active time. snapshotSlice closes a window's current
 * slice, appends its vector to that window's cache and resets the counters.
 * flushAndGetSlicesForWindow drains that cache after closing any tail slice.
 * getRiskFeatureForWindow reads the cache plus the unclosed current slice without changing them,
 * normalizes and resamples the rows through MatrixUtils, and reduces them to one fixed-length
 * feature.
 */
package top.evmera.gatemc;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * 会话统计器：按窗口分别累计玩家行为，并切片为 28 维特征向量。
 */
public class SessionStats {

  // ========= 基本 =========
  private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault());
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
  /**
   * Second resolution, so two sessions opened for the same player within one second get the same
   * session id.
   */
  private static final DateTimeFormatter TAG = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

  private final UUID playerId;
  private final String playerName;
  private final String sessionId;

  private final long sessionStartSec; // 会话开始（秒）
  private long lastActiveSec;         // 最近一次活跃（秒）
  private String labelText = "player";
  private int labelNumeric = 0;
  /**
   * -1 means not finalized yet; getEndIso treats any value not above zero as open and falls back
   * to the current time.
   */
  private long finalizedAtSec = -1L;
  private String finalizeReason = "";

  // === 窗口数量（每个窗口一套累计器与切片缓存） ===
  private final int windowCount;

  /**
   * One window's counters for the slice in progress. resetForNextSlice zeroes the totals but keeps
   * the sprinting/sneaking flags and their start times, so a sprint that is still going carries
   * into the next slice.
   */
  private static final class Accum {
    // 运动
    double totalDistance2D = 0.0;     // 水平位移
    double totalUpMoves    = 0.0;     // 累计上移
    double totalYawChange  = 0.0;     // 视角变化累计
    long   moveSamples     = 0L;

    // 奔跑 / 潜行
    long   sprintStartMs   = 0L;
    long   sprintTimeMs    = 0L;
    boolean sprinting      = false;
    long   sneakStartMs    = 0L;
    long   sneakTimeMs     = 0L;
    boolean sneaking       = false;

    // 方块破坏 / 放置
    long   blockBreak      = 0L;
    long   blockPlace      = 0L;
    long   oreBroken       = 0L;    // 矿石
    long   stoneBroken     = 0L;
    long   woodBroken      = 0L;
    long   dirtSandGravelBroken = 0L;

    // 类型统计
    final Set<Material> breakTypes = new HashSet<>();
    final Set<Material> placeTypes = new HashSet<>();

    // 5 秒短期窗口
    final ArrayDeque<Long> breakTimes = new ArrayDeque<>();
    /**
     * Holds break timestamps from the last 5 seconds; it is pruned only when a new break arrives,
     * so its size is a true 5-second count right after an add.
     */
    final ArrayDeque<Long> placeTimes = new ArrayDeque<>();
    int    breakPeak5s     = 0;
    int    placePeak5s     = 0;

    // 与环境 / 交互
    long   interact        = 0L;
    long   invClicks       = 0L;
    long   cmdUsed         = 0L;
    long   dmgDealt        = 0L;
    long   dmgTaken        = 0L;

    // 危险方块
    long   tntPlaced       = 0L;
    long   lavaPlaced      = 0L;
    long   waterPlaced     = 0L;
    long   flintSteelUsed  = 0L;

    // 切片起始时间
    long   sliceStartMs;

    Accum(long nowMs){ sliceStartMs = nowMs; }

    /**
     * Edge-triggered: a true-to-false change adds the elapsed interval, and a false-to-true change
     * records a start. Staying true adds nothing until a later change or a snapshot settles it.
     * Example: a sprint starting at 1000 ms and stopping at 4000 ms adds 3000.
     */
    void syncSprintSneak(boolean sprintNow, boolean sneakNow, long nowMs){
      if (sprinting && !sprintNow) sprintTimeMs += nowMs - sprintStartMs;
      if (!sprinting && sprintNow) sprintStartMs = nowMs;
      sprinting = sprintNow;
      if (sneaking && !sneakNow) sneakTimeMs += nowMs - sneakStartMs;
      if (!sneaking && sneakNow) sneakStartMs = nowMs;
      sneaking = sneakNow;
    }

    void onBlockBreak(Material m, long nowMs){
      blockBreak++;
      breakTypes.add(m);
      String name = m.name();
      // The first matching branch wins, so a name ending in _ORE that also contains DEEPSLATE
      // counts only as ore. Names matching no branch count only in blockBreak.
      if (name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS")) oreBroken++;
      else if (name.contains("LOG") || name.contains("WOOD"))    woodBroken++;
      else if (name.contains("STONE") || name.contains("DEEPSLATE") || name.equals("NETHERRACK") || name.equals("END_STONE")) stoneBroken++;
      else if (name.contains("DIRT") || name.contains("SAND") || name.contains("GRAVEL") || name.contains("CLAY")) dirtSandGravelBroken++;

      breakTimes.addLast(nowMs);
      // Entries exactly at the cutoff are kept. Example: breaks at 1000, 3000 and 6500 give cutoff
      // 1500, so 1000 is dropped and the count is 2.
      long cutoff = nowMs - 5000L;
      while (!breakTimes.isEmpty() && breakTimes.getFirst() < cutoff) breakTimes.removeFirst();
      // The peak is the highest 5-second count seen in this slice, and it is reset with the slice.
      breakPeak5s = Math.max(breakPeak5s, breakTimes.size());
    }

    void onBlockPlace(Material m, long nowMs){
      blockPlace++;
      placeTypes.add(m);
      // Only TNT is detected from the material; lava and water arrive through their own methods.
      if (m == Material.TNT) tntPlaced++;

      placeTimes.addLast(nowMs);
      long cutoff = nowMs - 5000L;
      while (!placeTimes.isEmpty() && placeTimes.getFirst() < cutoff) placeTimes.removeFirst();
      placePeak5s = Math.max(placePeak5s, placeTimes.size());
    }

    void onLavaPlaced(){ lavaPlaced++; }
    void onWaterPlaced(){ waterPlaced++; }

    void resetForNextSlice(long nowMs){
      totalDistance2D = 0;
      totalUpMoves = 0;
      totalYawChange = 0;
      moveSamples = 0;
      sprintTimeMs = 0; sneakTimeMs = 0;
      blockBreak = 0; blockPlace = 0;
      oreBroken = 0; stoneBroken = 0; woodBroken = 0; dirtSandGravelBroken = 0;
      interact = 0; invClicks = 0; cmdUsed = 0; dmgDealt = 0; dmgTaken = 0;
      tntPlaced = 0; lavaPlaced = 0; waterPlaced = 0; flintSteelUsed = 0;
      breakTypes.clear(); placeTypes.clear();
      breakTimes.clear(); placeTimes.clear();
      breakPeak5s = 0; placePeak5s = 0;
      sliceStartMs = nowMs;
    }

    /**
     * Elapsed time, sprint/sneak time and flint-and-steel use alone do not count as activity.
     */
    boolean hasActivity(){
      return moveSamples>0 || blockBreak>0 || blockPlace>0 || interact>0 || invClicks>0 || cmdUsed>0 || dmgDealt>0 || dmgTaken>0
           || tntPlaced>0 || lavaPlaced>0 || waterPlaced>0;
    }
  }

  private final List<Accum> accums;                 // 每个窗口的累计器
  /**
   * Each row is one closed slice in buildSliceVector's column order, and rows are kept in the
   * order they were taken.
   */
  private final List<List<double[]>> slicesPerWindow; // 窗口切片缓存（double[28]）

  private SessionStats(UUID id, String name, String sessionId, int windowCount){
    this.playerId = id;
    this.playerName = name;
    this.sessionId = sessionId;
    this.sessionStartSec = Instant.now().getEpochSecond();
    this.lastActiveSec = this.sessionStartSec;
    // A count of zero or less still yields one window.
    this.windowCount = Math.max(1, windowCount);
    this.accums = new ArrayList<>(this.windowCount);
    this.slicesPerWindow = new ArrayList<>(this.windowCount);
    // All accumulators start their first slice at the same millisecond.
    long now = System.currentTimeMillis();
    for (int i=0;i<this.windowCount;i++) { accums.add(new Accum(now)); slicesPerWindow.add(new ArrayList<>()); }
  }

  public static String nowTag(){ return TAG.format(Instant.now()); }
  public static SessionStats newSession(Player p, int windowCount){
    // Built from the first 8 characters of the UUID string and a local-time stamp.
    String sid = p.getUniqueId().toString().substring(0,8) + "-" + nowTag();
    return new SessionStats(p.getUniqueId(), p.getName(), sid, windowCount);
  }

  // === 会话生命周期 ===
  public void onResume(){ lastActiveSec = Instant.now().getEpochSecond(); }
  public void onPark(){
    // 结算 sprint/sneak 增量到每个窗口
    long now = System.currentTimeMillis();
    // Settles any open sprint or sneak by treating both as stopped. The next move event that
    // reports sprinting opens a new interval.
    for (Accum a : accums) a.syncSprintSneak(false,false, now);
    lastActiveSec = Instant.now().getEpochSecond();
  }
  public void onFinalize(String reason){
    long now = System.currentTimeMillis();
    // Same settling as onPark, so time up to finalization is counted before the end time is
    // stamped.
    for (Accum a : accums) a.syncSprintSneak(false,false, now);
    finalizedAtSec = Instant.now().getEpochSecond();
    finalizeReason = reason;
  }

  // === 事件记录（同步给所有窗口的累计器，确保每个窗口都有独立特征） ===
  public void onMove(double dist2D, double dy, double dyaw, boolean sprintNow, boolean sneakNow){
    long now = System.currentTimeMillis();
    for (Accum a : accums) {
      // Only upward dy is summed. dyaw is added as given, so its sign is up to the caller.
      a.totalDistance2D += dist2D; if (dy>0) a.totalUpMoves += dy; a.totalYawChange += dyaw; a.moveSamples++;
      // Move events also carry the sprint/sneak state, so a missed toggle is caught at the next
      // move.
      a.syncSprintSneak(sprintNow, sneakNow, now);
    }
    lastActiveSec = Instant.now().getEpochSecond();
  }
  public void onBlockBreak(Material m){ long now=System.currentTimeMillis(); for (Accum a : accums) a.onBlockBreak(m, now); lastActiveSec=Instant.now().getEpochSecond(); }
  public void onBlockPlace(Material m){ long now=System.currentTimeMillis(); for (Accum a : accums) a.onBlockPlace(m, now); lastActiveSec=Instant.now().getEpochSecond(); }
  public void onLavaPlaced(){ for (Accum a : accums) a.onLavaPlaced(); lastActiveSec=Instant.now().getEpochSecond(); }
  public void onWaterPlaced(){ for (Accum a : accums) a.onWaterPlaced(); lastActiveSec=Instant.now().getEpochSecond(); }
  public void onInteract(){ for (Accum a : accums) a.interact++; lastActiveSec=Instant.now().getEpochSecond(); }
  public void onInventoryClick(){ for (Accum a : accums) a.invClicks++; lastActiveSec=Instant.now().getEpochSecond(); }
  public void onCommandUsed(){ for (Accum a : accums) a.cmdUsed++; lastActiveSec=Instant.now().getEpochSecond(); }
  public void onDamageDealt(){ for (Accum a : accums) a.dmgDealt++; lastActiveSec=Instant.now().getEpochSecond(); }
  public void onDamageTaken(){ for (Accum a : accums) a.dmgTaken++; lastActiveSec=Instant.now().getEpochSecond(); }
  /**
   * Passes each accumulator's own sneaking flag so only the sprint state changes. Toggles do not
   * update lastActiveSec.
   */
  public void onSprintToggle(boolean nowSprint){ long now=System.currentTimeMillis(); for (Accum a : accums) a.syncSprintSneak(nowSprint, a.sneaking, now); }
  public void onSneakToggle(boolean nowSneak){ long now=System.currentTimeMillis(); for (Accum a : accums) a.syncSprintSneak(a.sprinting, nowSneak, now); }

  // === 切片快照：把当前累计器转为切片向量，追加到该窗口，然后重置累计器 ===
  public synchronized void snapshotSlice(int winIdx, long nowMs){
    // An out-of-range index is ignored without error.
    if (winIdx<0 || winIdx>=windowCount) return;
    Accum a = accums.get(winIdx);
    long durMs = Math.max(1, nowMs - a.sliceStartMs);
    // 结算 sprint/sneak 持续时间到本切片
    if (a.sprinting) { a.sprintTimeMs += nowMs - a.sprintStartMs; a.sprintStartMs = nowMs; }
    if (a.sneaking) { a.sneakTimeMs += nowMs - a.sneakStartMs; a.sneakStartMs = nowMs; }

    double durationSec = Math.max(1e-6, durMs/1000.0);
    double[] vec = buildSliceVector(a, durationSec);
    slicesPerWindow.get(winIdx).add(vec);
    // Must come after the vector is built, since the reset zeroes every counter read above.
    a.resetForNextSlice(nowMs);
  }

  /** 返回某窗口的切片矩阵并清空该窗口；先把当前累计器的残余 snapshot 成一片再导出。*/
  public synchronized double[][] flushAndGetSlicesForWindow(int winIdx){
    // Returns an empty array, not null, for a bad index.
    if (winIdx<0 || winIdx>=windowCount) return new double[0][];
    long now = System.currentTimeMillis();
    // 尾巴：当前累计器有活动或已经过时间就 snapshot 成一小片
    Accum a = accums.get(winIdx);
    // Closes the tail slice if any millisecond has passed since it began, even with no activity,
    // so the result normally ends with the partial slice.
    if (a.hasActivity() || now > a.sliceStartMs) snapshotSlice(winIdx, now);
    List<double[]> lst = slicesPerWindow.get(winIdx);
    double[][] out = lst.toArray(new double[0][]);
    // Emptying the cache means the next call returns only slices taken after this one.
    lst.clear();
    return out;
  }

  public synchronized RiskFeature getRiskFeatureForWindow(int winIdx, int maxSlices){
    // Returns null, unlike flush, for a bad index or a non-positive slice limit.
    if (winIdx<0 || winIdx>=windowCount || maxSlices<=0) return null;
    // Copies the cache so the extra row below does not stay in it.
    List<double[]> rows = new ArrayList<>(slicesPerWindow.get(winIdx));

    Accum current = accums.get(winIdx);
    long nowMs = System.currentTimeMillis();
    long durMs = Math.max(1, nowMs - current.sliceStartMs);
    // The current slice is read without settling open sprint/sneak intervals and without a reset,
    // so calling this changes no state.
    rows.add(buildSliceVector(current, Math.max(1e-6, durMs/1000.0)));

    double[][] matrix = rows.toArray(new double[0][]);
    matrix = MatrixUtils.zscoreNormalizeByColumns(matrix, 1e-8);
    matrix = MatrixUtils.padOrDownsample(matrix, maxSlices);
    double[] feat = shapeFeatures(matrix);
    // activeSlices counts rows that still have any non-zero value after normalization and
    // resampling.
    return new RiskFeature(feat, countNonZeroRows(matrix));
  }

  private static int countNonZeroRows(double[][] matrix){
    int n = 0;
    for (double[] row : matrix) {
      for (double v : row) if (v!=0.0) { n++; break; }
    }
    return n;
  }

  /**
   * Summarizes the rows with any non-zero value. It gives, per column, the mean, the population
   * standard deviation (dividing by n), the min, the max and the mean of absolute values. It then
   * adds the last-minus-first change and the share of active rows.
   */
  private static double[] shapeFeatures(double[][] matrix){
    List<double[]> nonZero = new ArrayList<>();
    for (double[] row : matrix) {
      boolean hasNonZero = false;
      for (double v : row) if (v!=0.0) { hasNonZero = true; break; }
      if (hasNonZero) nonZero.add(row);
    }
    // If every row is all zeros, the first row stands in alone, giving std 0, change 0 and a ratio
    // of 1 divided by the row count.
    if (nonZero.isEmpty()) nonZero.add(matrix[0]);

    // Each row must have at least 28 columns, since exactly that many are read from each.
    int d = rawDimPerSlice();
    double[] mean = new double[d];
    double[] std = new double[d];
    double[] minv = new double[d];
    double[] maxv = new double[d];
    double[] absMean = new double[d];
    Arrays.fill(minv, Double.POSITIVE_INFINITY);
    Arrays.fill(maxv, Double.NEGATIVE_INFINITY);

    for (double[] row : nonZero) {
      for (int i=0;i<d;i++) {
        mean[i] += row[i];
        absMean[i] += Math.abs(row[i]);
        minv[i] = Math.min(minv[i], row[i]);
        maxv[i] = Math.max(maxv[i], row[i]);
      }
    }
    for (int i=0;i<d;i++) {
      mean[i] /= nonZero.size();
      absMean[i] /= nonZero.size();
    }
    for (double[] row : nonZero) {
      for (int i=0;i<d;i++) {
        double diff = row[i] - mean[i];
        std[i] += diff * diff;
      }
    }
    for (int i=0;i<d;i++) std[i] = Math.sqrt(std[i] / nonZero.size());

    // 28 * 6 + 1 = 169 values: mean, std, min, max and absMean at offsets 0, 28, 56, 84 and 112,
    // the change at 140, and the active ratio at index 168.
    double[] out = new double[d * 6 + 1];
    int p = 0;
    for (double[] part : List.of(mean, std, minv, maxv, absMean)) {
      System.arraycopy(part, 0, out, p, d);
      p += d;
    }
    double[] first = nonZero.get(0);
    double[] last = nonZero.get(nonZero.size() - 1);
    for (int i=0;i<d;i++) out[p + i] = last[i] - first[i];
    // Example: 6 active rows out of 8 give 0.75.
    out[out.length - 1] = nonZero.size() * 1.0 / matrix.length;
    return out;
  }

  /**
   * The array order is the column contract shared with shapeFeatures and rawDimPerSlice.
   * Reordering it shifts every feature offset.
   */
  private static double[] buildSliceVector(Accum a, double durationSec){
    // Example: 40 blocks over 20 seconds gives 2.0.
    double avgSpeed = a.totalDistance2D / durationSec;
    // Avoids dividing by zero: with no breaks, the ratio is 1.0 if anything was placed and 0.0
    // otherwise. Example: 3 places over 2 breaks gives 1.5.
    double placeBreakRatio = a.blockBreak==0 ? (a.blockPlace>0 ? 1.0 : 0.0) : (a.blockPlace*1.0/a.blockBreak);
    double sprintSec = a.sprintTimeMs/1000.0;
    double sneakSec  = a.sneakTimeMs/1000.0;
    return new double[]{
        durationSec,
        a.totalDistance2D,
        avgSpeed,
        a.moveSamples,
        a.totalYawChange,
        a.totalUpMoves,
        a.blockBreak,
        a.blockPlace,
        placeBreakRatio,
        a.interact,
        a.invClicks,
        a.cmdUsed,
        a.dmgDealt,
        a.dmgTaken,
        sprintSec,
        sneakSec,
        a.tntPlaced,
        a.lavaPlaced,
        a.waterPlaced,
        a.flintSteelUsed,
        a.oreBroken,
        a.stoneBroken,
        a.woodBroken,
        a.dirtSandGravelBroken,
        a.breakPeak5s,
        a.placePeak5s,
        a.breakTypes.size(),
        a.placeTypes.size()
    }; // 28D（与 rawDimPerSlice 对齐）
  }

  /**
   * Pairs the summary vector with its active-row count.
   */
  public static final class RiskFeature {
    private final double[] values;
    private final int activeSlices;

    private RiskFeature(double[] values, int activeSlices){
      this.values = values;
      this.activeSlices = activeSlices;
    }
    /**
     * Returns the stored array itself, so changes made by a caller are seen by every holder.
     */
    public double[] values(){ return values; }
    public int activeSlices(){ return activeSlices; }
  }

  // === Getter / 基本信息 ===
  public String getPlayerId(){ return playerId.toString(); }
  public String getPlayerName(){ return playerName; }
  public String getSessionId(){ return sessionId; }
  public String getStartIso(){ return ISO.format(Instant.ofEpochSecond(sessionStartSec)); }
  /**
   * Before finalization, each call reports the time of that call.
   */
  public String getEndIso(){ long end = finalizedAtSec>0? finalizedAtSec : Instant.now().getEpochSecond(); return ISO.format(Instant.ofEpochSecond(end)); }
  public String getDate(){ return DATE.format(Instant.ofEpochSecond(sessionStartSec)); }
  public String getLabelText(){ return labelText; }
  public int    getLabelNumeric(){ return labelNumeric; }
  public void   setLabelText(String t){ this.labelText = t; }
  public void   setLabelNumeric(int n){ this.labelNumeric = n; }
  public String getFinalizeReason(){ return finalizeReason; }

  // 当前 28D 切片固定维度
  public static int rawDimPerSlice(){ return 28; }

  // 默认单窗口
  public static SessionStats newSession(Player p){ return newSession(p, 1); }

}
