package dev.jalsatro.client.poker;

import dev.jalsatro.poker.Chips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Scheduling for the table animations — chip travel, card flights and the chip stacks at each
 * seat. The rendering code only reads the state at a given time.
 *
 * <p>All times are render ticks (fractional). Memory is keyed by the table block so each table
 * animates independently, and survives close/reopen.
 *
 * <p><b>Cards</b>{@link Card} slides out of the dealer to a target, and turns over once it has
 * landed.
 *
 * <p><b>Chips</b> are simulated. A {@link Pile} is a real stack of chip denominations at a seat.
 * When the declared amount moves around — one pile shrinks while another grows — {@link #resolve}
 * walks the chips across in flight instead.
 */
public final class PokerAnim {

  /** Ticks between successive cards launching. */
  public static final float GAP = 5;
  /** A card's travel from the dealer. */
  public static final float FLY = 8;
  /** A card's turn over. */
  public static final float FLIP = 6;
  /** Ticks between successive chips launching. */
  public static final float EMIT = 1.8f;
  /** Ticks one chip stays in the air. */
  public static final float CHIP_FLY = 5;
  /** Chips stacked in one column at a seat. */
  public static final int COLUMN = 10;

  // ---- cards ----

  public static final class Card {
    /** Render tick it came to life. */
    double appear;
    /** When it starts turning over (set once the face is known). */
    double flip = -1e9;
    /** Last value it was shown with. */
    int value;
    /** Render frame it was last seen — lets the screen drop cards that have left. */
    int frame;
    /** Already played its thud. */
    boolean sounded;
  }

  // ---- chip piles and the transfers between them ----

  /** A real stack of chip denominations at one seat. */
  public static final class Pile {
    /** Denominations, bottom to top. */
    public final List<Integer> chips = new ArrayList<>();
    /** Seat the pile belongs to. */
    int seat;
    /** World position on the felt. */
    public float x, z;
    /** Declared amount last frame — used to tell raises/collects from new deals. */
    int target;
    /** Render frame it was last seen, so piles drop once their seat is gone. */
    int frame;
    /** Declared amount from the latest sync; exact while the pile is visible. */
    int declared;
    boolean fresh = true;

    /**
     * Sum of the chip values in the stack; an empty stack is worth 0.
     */
    int value() {
      int v = 0;
      for (int d : chips) v += Chips.VALUES[d];
      return v;
    }
  }

  /** One denomination in the air. */
  public static final class Flight {
    /** Denomination index. */
    public final int denom;
    /** Launch point. */
    public final float fx, fy, fz;
    /**
     * Key of the pile this chip lands on; null means the trays, so no stack grows on arrival.
     */
    final @Nullable String to;
    final float tx, tz;
    final double start;

    Flight(int denom, float fx, float fy, float fz, @Nullable String to, float tx, float tz, double start) {
      this.denom = denom;
      this.fx = fx;
      this.fy = fy;
      this.fz = fz;
      this.to = to;
      this.tx = tx;
      this.tz = tz;
      this.start = start;
    }
  }

  /** Everything animatable for one table. */
  public static final class Mem {
    final Map<String, Card> cards = new HashMap<>();
    /**
     * Latest launch time handed out to a card. Starting far in the past lets the first card launch
     * at once.
     */
    double lastScheduled = -1e9;
    int frame;
    /** The first frame rests in the final state; later deltas become motion. */
    boolean fresh = true;
    public final Map<String, Pile> piles = new HashMap<>();
    public final List<Flight> flights = new ArrayList<>();
    /** The hand we last observed. */
    public int prevHandKey = Integer.MIN_VALUE;
    public int prevStage = -1;
    /** Sounds already started this frame; many targets can settle at once. */
    int soundsThisFrame;
  }

  private static final Map<BlockPos, Mem> MEM = new HashMap<>();

  private PokerAnim() {}

  public static Mem mem(BlockPos table) {
    // The key is made immutable because a mutable position used as a map key could change later
    // and strand its entry.
    return MEM.computeIfAbsent(table.immutable(), key -> new Mem());
  }

  public static void clear() {
    MEM.clear();
  }

  /** Start a frame: bump the clock. */
  public static void beginFrame(Mem m) {
    m.frame++;
    m.soundsThisFrame = 0;
  }

  /** After the values are known: drop cards that left the layout. */
  public static void endFrame(Mem m, double now) {
    // A card survives only if card() touched it this frame, so every visible card must be
    // requested between beginFrame and endFrame.
    m.cards.values().removeIf(c -> c.frame != m.frame);
    m.fresh = false;
  }

  /** The card keyed {@code key}, scheduling a fresh deal for it if new. */
  public static Card card(Mem m, String key, int value, double now) {
    Card c = m.cards.get(key);
    if (c == null) {
      c = new Card();
      if (m.fresh) {
        // Sets the appear time 1000 ticks back, so flyT is already 125 and the card shows as
        // landed.
        c.appear = now - 1000;
        c.sounded = true;
        // Already in place on the fresh first frame; no retroactive flight or sound.
      } else {
        // Cards queue GAP apart. With lastScheduled 100 and now 101, this card appears at 105 and
        // the next one at 110.
        c.appear = Math.max(now, m.lastScheduled + GAP);
        m.lastScheduled = c.appear;
      }
      c.value = value;
      m.cards.put(key, c);
    } else if (c.value < 0 && value >= 0) {
      // Face-down -> face-up: turn over once it has landed.
      c.flip = Math.max(now, c.appear + FLY);
      c.value = value;
    } else {
      c.value = value;
    }
    c.frame = m.frame;
    return c;
  }

  /** Flight progress of a card at {@code now} (1 and above once landed). */
  public static float flyT(Card c, double now) {
    // Example: with appear at 100 and now at 104, the card is halfway, at 0.5. The value is not
    // clamped, so it can go below 0 or above 1.
    return (float) ((now - c.appear) / FLY);
  }

  /** 0..1 flip progress. */
  public static float flipT(Card c, double now) {
    // The sentinel means no flip was ever scheduled, so the card counts as fully shown.
    if (c.flip < -1e8) return 1;
    return (float) Math.max(0, Math.min(1, (now - c.flip) / FLIP));
  }

  /** Fire the soft card thud exactly once when a scheduled card reaches the felt. */
  public static void cardLanded(
      Mem m, Card c, org.joml.Matrix4f toWorld, float x, float y, float z) {
    if (c.sounded) return;
    c.sounded = true;
    sound(
        m,
        toWorld,
        x,
        y,
        z,
        dev.jalsatro.JalsatroSounds.CARD,
        0.45f,
        0.92f + RANDOM.nextFloat() * 0.16f);
  }

  // ---- chip piles ----

  /**
   * Tell the scheduler where piles live this frame (world position, seat, declared amount). The
   * point is re-read every frame so chips follow a seat that moves.
   */
  public static void pile(Mem m, String key, int seat, float x, float z, int amount) {
    Pile p = m.piles.computeIfAbsent(key, k -> new Pile());
    p.x = x;
    p.z = z;
    p.seat = seat;
    p.frame = m.frame;
    // Negative amounts are treated as an empty pile.
    p.declared = Math.max(0, amount);
  }

  /**
   * Schedule every chip movement implied by the amounts that changed since last frame. Amounts that
   * shrank send chips flying to whatever grew (or to the trays when nothing did); growth that no
   * pile paid for flies out of the trays.
   *
   * @param trayX table coordinates of the dealer's chip trays
   */
  public static void resolve(
      Mem m, double now, org.joml.Matrix4f toWorld, float trayX, float trayZ, float top) {
    // Sources shrink, sinks grow.
    List<Pile> sinks = new ArrayList<>(), srcs = new ArrayList<>();
    List<int[]> sinkLeft = new ArrayList<>(), srcLeft = new ArrayList<>();
    java.util.Iterator<Map.Entry<String, Pile>> it = m.piles.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Pile> entry = it.next();
      Pile p = entry.getValue();
      // Seat piles (keys starting with "s") vanish with their seat; other piles drain first.
      boolean seatPile = entry.getKey().startsWith("s");
      if (p.frame != m.frame && seatPile) {
        it.remove();
        continue;
      }
      // A non-seat pile that was not reported this frame drains its whole stack through the usual
      // source logic.
      if (p.frame != m.frame) p.declared = 0; // gone -> drain its stack
      if (p.fresh) {
        p.fresh = false;
        // On the fresh opening frame every visible pile is already resting; an empty new pile
        // has nothing to animate either.
        if (m.fresh || p.declared == 0) {
          p.chips.clear();
          p.chips.addAll(spread(p.declared, 6, 24));
          p.target = p.declared;
          continue;
        }
        // A new pile that appears with chips later on gets them in flight, starting from zero.
        p.target = 0;
      }
      // Example: with target 20 and declared 50, the pile is a sink for 30. With declared 5, it is
      // a source of 15.
      int delta = p.declared - p.target;
      p.target = p.declared;
      if (delta > 0) {
        sinks.add(p);
        // One-element arrays hold the amount still unmatched, so the matching loops can count it
        // down in place.
        sinkLeft.add(new int[] {delta});
      } else if (delta < 0) {
        srcs.add(p);
        srcLeft.add(new int[] {-delta});
      }

      // The delta is already recorded, so a pile removed here still takes part in this frame's
      // matching.
      if (p.frame != m.frame
          && p.chips.isEmpty()
          && !inbound(m, entry.getKey())) it.remove(); // resolved and settled -> forget it
    }

    // Match same-seat first (a raise returning to the seat's own side bet), then anything.
    for (int pass = 0; pass < 2; pass++) {
      for (int s = 0; s < srcs.size(); s++) {
        for (int r = 0; r < sinks.size() && srcLeft.get(s)[0] > 0; r++) {
          if (sinkLeft.get(r)[0] <= 0) continue;
          // The first pass pairs only piles of the same seat. A negative seat never matches here.
          if (pass == 0 && !(srcs.get(s).seat >= 0 && srcs.get(s).seat == sinks.get(r).seat))
            continue;
          int amt = Math.min(srcLeft.get(s)[0], sinkLeft.get(r)[0]);
          transfer(
              m,
              srcs.get(s),
              keyOf(m, sinks.get(r)),
              sinks.get(r).x,
              sinks.get(r).z,
              amt,
              now,
              top);
          srcLeft.get(s)[0] -= amt;
          sinkLeft.get(r)[0] -= amt;
        }
      }
    }
    // Deals: a fresh stack flies out from the trays.
    for (int r = 0; r < sinks.size(); r++) {
      int amt = sinkLeft.get(r)[0];
      if (amt <= 0) continue;
      List<Integer> plan = spread(amt, 5, 12);
      // A deal waits until chips already bound for that pile have launched, so the bursts stay in
      // order.
      double t = now + stagger(m, keyOf(m, sinks.get(r)), now);
      for (int denom : plan) {
        m.flights.add(
            new Flight(
                denom, trayX, top + 0.03f, trayZ, keyOf(m, sinks.get(r)), sinks.get(r).x, sinks.get(r).z, t));
        t += EMIT;
      }
    }
    // Collects: winnings back to the trays.
    for (int s = 0; s < srcs.size(); s++) {
      int amt = srcLeft.get(s)[0];
      if (amt > 0) transfer(m, srcs.get(s), null, trayX, trayZ, amt, now, top);
    }

    // Land anything that finished flying.
    java.util.Iterator<Flight> fi = m.flights.iterator();
    while (fi.hasNext()) {
      Flight f = fi.next();
      if (now < f.start + CHIP_FLY) continue;
      fi.remove();
      Pile target = f.to == null ? null : m.piles.get(f.to);
      if (target != null) {
        boolean first = target.chips.isEmpty();
        target.chips.add(f.denom);
        Vector3f stackTop = chipPos(target, target.chips.size() - 1, top);
        sound(
            m,
            toWorld,
            stackTop.x,
            stackTop.y,
            stackTop.z,
            first ? dev.jalsatro.JalsatroSounds.CHIP_SOFT : dev.jalsatro.JalsatroSounds.CHIP,
            first ? 0.5f : 0.42f,
            0.92f + RANDOM.nextFloat() * 0.2f + Math.min(0.12f, target.chips.size() * 0.006f));
        // Past 40 chips the stack is rebuilt from its total value, which stays the same, into at
        // most 24 chips.
        if (target.chips.size() > 40) { // re-bank so a long-running pot stays one orderly slab
          int v = target.value();
          target.chips.clear();
          target.chips.addAll(spread(v, 6, 24));
        }
      } else {
        sound(
            m,
            toWorld,
            f.tx,
            top + 0.02f,
            f.tz,
            dev.jalsatro.JalsatroSounds.CHIP,
            0.25f,
            0.85f + RANDOM.nextFloat() * 0.1f);
      }
    }
  }

  private static String keyOf(Mem m, Pile p) {
    for (Map.Entry<String, Pile> e : m.piles.entrySet()) if (e.getValue() == p) return e.getKey();
    return "";
  }

  /** True while a chip is already on its way to {@code key}. */
  private static boolean inbound(Mem m, String key) {
    for (Flight f : m.flights) if (key.equals(f.to)) return true;
    return false;
  }

  /** Wait long enough for every earlier chip bound for the same pile to launch. */
  private static double stagger(Mem m, String to, double now) {
    double last = now;
    for (Flight f : m.flights)
      if (to.equals(f.to)) last = Math.max(last, f.start + EMIT);
    // Example: an earlier chip starts at 10 and now is 9, so last is 11.8 and the delay is 2.8.
    return last - now; // extra delay before this amount starts
  }

  /** Pull chips off a source stack and queue them into {@code to} (null = the trays). */
  private static void transfer(
      Mem m, Pile from, @Nullable String to, float tx, float tz, int amount, double now, float top) {
    List<Integer> move = new ArrayList<>();
    List<Vector3f> launch = new ArrayList<>();
    int got = 0;
    while (got < amount && !from.chips.isEmpty()) {
      // Chips come off the top of the stack.
      int idx = from.chips.size() - 1;
      int d = from.chips.get(idx);
      Vector3f origin = chipPos(from, idx, top);
      from.chips.remove(idx);
      int v = Chips.VALUES[d];
      if (got + v <= amount) {
        move.add(d);
        launch.add(origin);
        got += v;
        continue;
      }
      // The top chip is larger than what remains: launch the part that is owed and put the
      // change back on the stack.
      int need = amount - got;
      int change = got + v - amount;
      for (int chip : spread(need, 1, 6)) {
        move.add(chip);
        launch.add(origin);
      }
      List<Integer> keep = spread(change, 1, 6);
      // spread gives the largest first, so reversing it leaves the largest change chip on top.
      java.util.Collections.reverse(keep);
      from.chips.addAll(keep);
      got = amount;
      break;
    }
    // The stack ran out before the amount was covered. The rest is made up fresh and launches from
    // the pile's centre.
    if (got < amount) {
      for (int d : spread(amount - got, 1, 8)) {
        move.add(d);
        launch.add(new Vector3f(from.x, top + 0.01f, from.z));
      }
    }
    // The same amount is re-broken into 5 to 12 chips, and all of them launch from the pile's
    // centre.
    if (move.size() > 14) { // keep the flight shower small for big moves
      move = spread(amount, 5, 12);
      Vector3f fallback = new Vector3f(from.x, top + 0.02f, from.z);
      launch.clear();
      for (int i = 0; i < move.size(); i++) launch.add(fallback);
    }
    // Chips bound for the trays never wait behind other flights.
    double t = now + (to == null ? 0 : stagger(m, to, now));
    for (int i = 0; i < move.size(); i++, t += EMIT) {
      Vector3f o = launch.get(i);
      m.flights.add(new Flight(move.get(i), o.x, o.y, o.z, to, tx, tz, t));
    }
  }

  /**
   * 3D position of the chip at index {@code i} in a pile: columns of {@link #COLUMN} chips, each
   * column shifted by {@link #offset}.
   */
  public static Vector3f chipPos(Pile p, int i, float top) {
    // Example: with i = 23 the chip sits in column 2, level 3, at offset (-0.076, 0), height top +
    // 3.5 × 0.0078.
    int col = i / COLUMN, h = i % COLUMN;
    float[] o = offset(col);
    return new Vector3f(p.x + o[0], top + (h + 0.5f) * PokerLayout.CHIP_T, p.z + o[1]);
  }

  // Column offsets (col 0 at centre); columns past the last reuse the outermost one.
  private static final float[][] OFFS = {
    {0, 0}, {0.076f, 0}, {-0.076f, 0}, {0.038f, -0.066f}, {-0.038f, -0.066f},
    {0.038f, 0.066f}, {-0.038f, 0.066f},
  };

  /** Horizontal offset of column {@code col}, clamped to the outermost one. */
  public static float[] offset(int col) {
    // Column 6 and every column after it share the same spot.
    return OFFS[Math.min(col, OFFS.length - 1)];
  }

  /**
   * Where a chip flies this frame. The target is re-read every frame so a moving seat and a
   * growing pile stay attached: the chip eases in and out, rises in an arc and lands on the
   * stack top.
   */
  public static Vector3f flightPos(Mem m, Flight f, double now, float top) {
    float t = (float) ((now - f.start) / CHIP_FLY);
    // Before its start time the chip waits at its launch point.
    if (t <= 0) return new Vector3f(f.fx, f.fy, f.fz);
    Pile target = f.to == null ? null : m.piles.get(f.to);
    Vector3f dst;
    if (target != null) {
      int rank = 0; // earlier chips of the same burst land below this one
      for (Flight o : m.flights)
        if (o != f && f.to.equals(o.to) && o.start < f.start) rank++;
      dst = chipPos(target, target.chips.size() + rank, top);
    } else dst = new Vector3f(f.tx, top + 0.01f, f.tz);
    // At t = 0.5 the chip is halfway, u = 0.5, and the arc peaks at 0.075.
    float u = t * t * (3 - 2 * t); // smoothstep
    float arc = 0.075f * (float) Math.sin(Math.PI * t);
    return new Vector3f(
        f.fx + (dst.x - f.fx) * u,
        f.fy + (dst.y - f.fy) * u + arc,
        f.fz + (dst.z - f.fz) * u);
  }

  /**
   * Break an amount into denominations, then — while there are too few items for a nice shower —
   * split the biggest into smaller real denominations, as long as the count stays within
   * {@code maxCount}.
   */
  public static List<Integer> spread(int amount, int minCount, int maxCount) {
    List<Integer> out = new ArrayList<>();
    // Zero or negative amounts give no chips.
    if (amount <= 0) return out;
    int[] n = Chips.breakdown(amount);
    // Largest denominations come first.
    for (int d = Chips.VALUES.length - 1; d >= 0; d--)
      for (int k = 0; k < n[d]; k++) out.add(d);
    while (out.size() < minCount) {
      // Split the largest denomination precisely into lower real denominations.
      int best = -1;
      for (int i = 0; i < out.size(); i++)
        if (out.get(i) > 0 && (best < 0 || out.get(i) > out.get(best))) best = i;
      // Only the lowest denomination is left, so nothing can be split further.
      if (best < 0) break;
      int d = out.remove(best), v = Chips.VALUES[d];
      int[] sub = Chips.breakdownBelow(v, d);
      List<Integer> parts = new ArrayList<>();
      for (int e = d - 1; e >= 0; e--) for (int k = 0; k < sub[e]; k++) parts.add(e);
      // If the split would pass maxCount, the chip goes back and splitting stops, so the result
      // can stay under minCount.
      if (out.size() + parts.size() > maxCount) {
        out.add(best, d);
        break;
      }
      out.addAll(best, parts);
    }
    out.sort(java.util.Collections.reverseOrder());
    return out;
  }

  private static final net.minecraft.util.RandomSource RANDOM =
      net.minecraft.util.RandomSource.create();

  private static void sound(
      Mem m,
      org.joml.Matrix4f toWorld,
      float x,
      float y,
      float z,
      net.minecraft.sounds.SoundEvent e,
      float vol,
      float pitch) {
    // No sounds play on the fresh first frame, and at most 3 play per frame.
    if (m.fresh || m.soundsThisFrame >= 3) return;
    m.soundsThisFrame++;
    // Positions come in table coordinates. toWorld maps them to where the sound plays.
    Vector3f w = toWorld.transformPosition(new Vector3f(x, y, z));
    net.minecraft.client.Minecraft.getInstance()
        .getSoundManager()
        .play(
            new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                e, net.minecraft.sounds.SoundSource.BLOCKS, vol, pitch, RANDOM, w.x, w.y, w.z));
  }
}
