package dev.jalsatro.client.poker;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalsatro.block.PokerTableBlockEntity;
import dev.jalsatro.client.mixin.KeyMappingAccessor;
import dev.jalsatro.client.okey.OkeyClient;
import dev.jalsatro.net.PokerNet;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Client glue for the poker table: where the local player is seated, their own hole cards
 * (server-sent, never on the block), and the controls while seated: left-click is swallowed,
 * right-click and the screen key open the screen, shift asks before leaving with a stake.
 */
public final class PokerClient {

  private PokerClient() {}

  /** Where the local player sits: which table, which seat, and the table's block entity. */
  public record Seated(BlockPos table, int seat, dev.jalsatro.block.PokerTableBlockEntity be) {
    /** True when the seat belongs to the local player. */
    public boolean mine() {
      var p = net.minecraft.client.Minecraft.getInstance().player;
      // The seat is the local player's only when its human UUID matches the player's.
      return p != null && p.getUUID().equals(be.human(seat));
    }
  }

  // ---- own hole cards: server -> client only, derived per recipient -------------------------

  // {seat, handNo, c0, c1} per table. handNo keeps cards from an earlier hand from showing.
  private static final Map<BlockPos, int[]> HOLES = new HashMap<>();

  public static void init() {
    ClientPlayNetworking.registerGlobalReceiver(
        PokerNet.HolePayload.TYPE,
        (p, ctx) -> HOLES.put(p.pos(), new int[] {p.seat(), p.handNo(), p.c0(), p.c1()}));
  }

  public static @Nullable Seated seated() {
    var mc = net.minecraft.client.Minecraft.getInstance();
    if (mc.player == null || mc.level == null) return null;
    // A player counts as seated only while riding a SeatEntity whose chair belongs to a poker
    // table.
    if (!(mc.player.getVehicle() instanceof dev.jalsatro.entity.SeatEntity se)) return null;
    var chair = se.blockPosition();
    var be = dev.jalsatro.block.PokerTableBlockEntity.forChair(mc.level, chair);
    if (be == null) return null;
    return new Seated(be.getBlockPos(), be.seatForChair(chair), be);
  }

  /** The local player's cards at this table for THAT hand, or null. */
  public static int @Nullable [] hole(BlockPos table, int seat, int handNo) {
    int[] h = HOLES.get(table);
    // The stored cards are returned only for the same seat and hand, and only when the first card
    // is not negative. Otherwise null.
    if (h == null || h[0] != seat || h[1] != handNo || h[2] < 0) return null;
    return new int[] {h[2], h[3]};
  }

  // ---- input -------------------------------------------------------------------------------

  /** Send one action for the player's current seat/table. */
  public static void send(Seated st, int action, int a) {
    // The last field is always 0 here.
    ClientPlayNetworking.send(new PokerNet.ActionPayload(st.table(), action, a, 0));
  }

  /** Does the local player currently owe a move at {@code st}'s table? */
  public static boolean myDecision(Seated st) {
    var be = st.be();
    if (be.phase() != PokerTableBlockEntity.PLAYING
        || !be.bought(st.seat())) return false;
    if (be.mode() == PokerTableBlockEntity.MODE_POKER)
      return be.stage() == PokerTableBlockEntity.ST_ACT
          && be.poker().current == st.seat();
    var bj = be.bj();
    return switch (be.stage()) {
      case PokerTableBlockEntity.ST_BET ->
        !be.ready(st.seat()) && be.chipsShown(st.seat()) + bj.bet[st.seat()] >= bj.minBet;
      case PokerTableBlockEntity.ST_INSURE ->
        bj.inRound(st.seat()) && !bj.insuranceDecided[st.seat()];
      case PokerTableBlockEntity.ST_PLAY -> bj.current == st.seat();
      default -> false;
    };
  }

  /** identity of the moment a turn opens, so the screen pops only once per turn */
  private static long decisionKey(Seated st) {
    var be = st.be();
    if (be.mode() == PokerTableBlockEntity.MODE_POKER) {
      var g = be.poker();
      // Example: hand 3, street 2 and a current bet of 40 give 3_002_040.
      return g.handNo * 1_000_000L + g.street * 1_000L + g.currentBet;
    }
    var bj = be.bj();
    return bj.roundNo * 1_000_000L + be.stage() * 1_000L + bj.currentHand;
  }

  private static long lastAutoKey = Long.MIN_VALUE;

  /** Left-click at the table: swallowed while seated, does nothing else. */
  public static boolean onAttack() {
    var st = seated();
    if (st == null) return false;
    // Every left-click is swallowed while seated.
    return true;
  }

  /** Game tick of the last use; a use on consecutive ticks is a held key and opens nothing. */
  private static long lastUseTick = -10;

  public static boolean onUse() {
    var st = seated();
    if (st == null) return false; // not seated: this is how you sit down
    var mc = net.minecraft.client.Minecraft.getInstance();
    long now = mc.level.getGameTime();
    // Example: uses at ticks 100 and 101 open the screen only once, while uses at 100 and 102
    // count as separate presses.
    boolean fresh = now - lastUseTick > 1; // a held use repeats every tick
    lastUseTick = now;
    if (fresh && mc.gui.screen() == null) mc.gui.setScreen(new PokerScreen(st.table()));
    return true; // swallowed while seated
  }

  /**
   * Key interception while the local player sits in their own seat: the screen key opens the
   * poker screen, shift asks for confirmation before leaving with a stake.
   *
   * @return true = swallowed. Never when not seated, so an unseated player's keys keep working.
   */
  public static boolean interceptKey(InputConstants.Key key, boolean click, boolean state) {
    var mc = net.minecraft.client.Minecraft.getInstance();
    if (mc.player == null) return false;
    var st = seated();
    if (st == null || !st.mine()) return false;
    if (mc.options.keyShift.matches(key) && needsLeaveConfirm(st)) {
      // Shift-down opens the leave confirmation on the next task run.
      if (state) {
        var table = st.table();
        // Opening is deferred to a task and done only if the player is still seated and no screen
        // is up by then.
        mc.execute(() -> {
          if (mc.gui.screen() == null && PokerClient.seated() != null)
            mc.gui.setScreen(new PokerLeaveScreen(table));
        });
      }
      return state; // key-down is eaten, key-up passes through
    }
    // The screen key: presses are counted for tick() to consume, other edges set its held state.
    if (OkeyClient.keyScreen != null && OkeyClient.keyScreen.matches(key)) {
      if (click) { // swallow the press, count it for our processing
        var accessor = (KeyMappingAccessor) OkeyClient.keyScreen;
        // The press is counted through the accessor so that consumeClick in tick() sees it.
        accessor.jalsatro$setClickCount(accessor.jalsatro$getClickCount() + 1);
      } else OkeyClient.keyScreen.setDown(state);
      // Presses and key-downs are eaten, but the release passes through so the key is not left
      // held.
      return click || state;
    }
    return false;
  }

  /** Leaving with a stake at the table costs a confirmation. */
  public static boolean needsLeaveConfirm(Seated st) {
    // A stake means chips on show or a buy-in while the phase is 1.
    return st.be().phase() == PokerTableBlockEntity.PLAYING
        && (st.be().chipsShown(st.seat()) > 0 || st.be().bought(st.seat()));
  }

  /**
   * Catch a held shift before the tick reads it: release the key and ask for confirmation
   * instead of leaving.
   */
  public static void preTick(net.minecraft.client.Minecraft mc) {
    if (mc.player == null || mc.gui.screen() != null) return;
    var st = seated();
    if (st == null || !st.mine() || !needsLeaveConfirm(st)) return;
    if (mc.options.keyShift.isDown()) {
      // The key is released so this tick does not read a held shift and leave the seat.
      mc.options.keyShift.setDown(false);
      mc.gui.setScreen(new PokerLeaveScreen(st.table()));
    }
  }

  /** Stand up from {@code st}'s chair, confirming first when money is down. */
  public static void requestStand(Seated st) {
    var mc = net.minecraft.client.Minecraft.getInstance();
    if (needsLeaveConfirm(st)) mc.gui.setScreen(new PokerLeaveScreen(st.table()));
    else {
      send(st, PokerNet.LEAVE, 0);
      // After the action is sent, any open screen closes.
      if (mc.gui.screen() != null) mc.gui.setScreen(null); // a stand-up closes the screen
    }
  }

  public static void tick(net.minecraft.client.Minecraft mc) {
    if (mc.level == null) {
      // Without a level, all per-table client state is dropped.
      HOLES.clear();
      lastSeated = null;
      PokerAnim.clear();
      return;
    }
    var st = seated();
    var table = st == null ? null : st.table();
    // The screen opens once on sitting down at a different table, and never over another screen.
    if (table != null && !table.equals(lastSeated) && mc.gui.screen() == null)
      mc.gui.setScreen(new PokerScreen(table));
    if (table == null && lastSeated != null && mc.gui.screen() instanceof PokerScreen)
      mc.gui.setScreen(null); // any unmount while the screen is up
    lastSeated = table;
    if (st == null) return;
    // screen key presses counted by interceptKey open the screen
    while (dev.jalsatro.client.okey.OkeyClient.keyScreen.consumeClick())
      if (mc.gui.screen() == null) mc.gui.setScreen(new PokerScreen(st.table()));
    // open once per new turn, never over another screen
    if (myDecision(st)) {
      var k = decisionKey(st);
      if (k != lastAutoKey) {
        // The key is stored even when another screen blocks opening, so that turn never pops up
        // later.
        lastAutoKey = k; // a turn missed behind another screen is not reopened
        if (mc.gui.screen() == null) mc.gui.setScreen(new PokerScreen(st.table()));
      }
    }
  }

  private static @Nullable BlockPos lastSeated;
}
