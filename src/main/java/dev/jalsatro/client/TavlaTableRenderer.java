package dev.jalsatro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.jalsatro.block.TavlaTableBlock;
import dev.jalsatro.block.TavlaTableBlockEntity;
import dev.jalsatro.tavla.Board;
import dev.jalsatro.tavla.BoardLayout;
import dev.jalsatro.tavla.TavlaGame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the tavla table in the block entity's local space: the walnut board with its frame, bar and
 * bear-off tray, the point triangles, the checkers, the dice (rolling, resting or hovering as a roll
 * hint), the glide animation of the last move, translucent shadows and selection/target/source/
 * last-move/hover highlights, stack counts, the table name tag, the frame caption and, when a bot
 * plays, the villager opponent with its speech bubble.
 */
public class TavlaTableRenderer implements BlockEntityRenderer<TavlaTableBlockEntity, TavlaRenderState> {
  private static final Identifier TEX = Identifier.fromNamespaceAndPath("jalsatro", "textures/block/tavla_board.png");

  /** Board top height inside the table. */
  private static final float TOP = 0.8125f;
  /** Height of the frame rails above the board field. */
  private static final float FRAME_H = 0.0240f;
  private static final int SEG = 32;
  private static final int BAR_ROW = 3;

  // board texture UV boxes (u0,v0,u1,v1)
  private static final float[] UV_WALNUT = {0.010f, 0.010f, 0.490f, 0.490f};
  private static final float[] UV_FIELD = {0.510f, 0.010f, 0.990f, 0.490f};
  /** A plain white area of the texture, tinted by vertex colour. */
  private static final float[] UV_WHITE = {0.020f, 0.520f, 0.230f, 0.730f};

  // palette (ARGB)
  private static final int C_TRI_A = 0xff8a2a33, C_TRI_B = 0xff2e3c35, C_INLAY = 0xffc9a44e;
  private static final int C_W_TOP = 0xfff4efe4, C_W_EDGE = 0xffdcd2c0, C_W_LINE = 0xffe2d9c8;
  private static final int C_B_TOP = 0xff222124, C_B_EDGE = 0xff141315, C_B_LINE = 0xff35333a;
  private static final int C_DIE = 0xfffaf8f2, C_DIE_USED = 0xffb9b4ab, C_PIP = 0xff202022, C_PIP_USED = 0xff6e6a64;
  private static final int C_SHADOW = 0x46000000;
  private static final int C_SEL = 0xe6e8b64a, C_TARGET = 0xd84fbf72, C_GHOST_FILL = 0x55ffffff, C_TARGET_TRAY = 0x504fbf72;
  private static final int C_SOURCE = 0x7affffff, C_LAST = 0x28ffffff;
  /** Frame caption colours; the bright one is used while it is the viewer's turn. */
  private static final int C_ENGRAVE = 0xffd9b865, C_ENGRAVE_BRIGHT = 0xffffdc6e, C_TRAY_FLOOR = 0xff74665a, C_TRAY_TEXT = 0xffa88f63;
  private static final int C_HOVER = 0x18ffffff;

  /** Half edge length of a die. */
  private static final float DIE_H = 0.039f;
  /** Mark codes for the bar (100 + player) and borne-off tray (200 + player). */
  private static final int BAR_CODE = 100;
  private static final int OFF_CODE = 200;

  private final Font font;

  /** Ticks a fresh roll tumbles, ticks the last roll stays shown afterwards, ticks a move glides. */
  private static final float ROLL_T = 16f;
  private static final float HOLD_T = 40f;
  private static final float MOVE_T = 7f;

  public TavlaTableRenderer(BlockEntityRendererProvider.Context context) {
    this.font = context.font();
  }

  // ─── extraction ────────────────────────────────────────────────────────

  @Override
  public TavlaRenderState createRenderState() {
    return new TavlaRenderState();
  }

  @Override
  public void extractRenderState(TavlaTableBlockEntity be, TavlaRenderState s, float partialTicks, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
    BlockEntityRenderer.super.extractRenderState(be, s, partialTicks, camera, breakProgress);
    TavlaGame g = be.game();
    Minecraft mc = Minecraft.getInstance();
    UUID me = mc.player != null ? mc.player.getUUID() : null;
    // Without a level the clock starts at 0; partialTicks smooths animation between ticks.
    double now = (be.getLevel() != null ? be.getLevel().getGameTime() : 0L) + (double) partialTicks;
    // Kept small for float: differences to tick stamps are taken in double first.
    s.time = (float) (now % 100000);
    s.facing = be.getBlockState().getValue(TavlaTableBlock.FACING);
    s.board = g.encodeBoard();
    s.phase = g.phase();
    s.current = g.current();
    boolean playing = g.phase() == TavlaGame.ROLL || g.phase() == TavlaGame.MOVING;
    boolean myTurn = playing && me != null && me.equals(g.players[g.current()]);

    // ── dice: while moving, the rolled values (greyed once used); while waiting for a roll, the
    //    previous roll stays for a while, otherwise two hovering dice invite the roll ──
    s.dice.clear();
    s.ghostDice = false;
    s.rollT = -1f;
    s.rollSide = g.rollSide();
    s.rollSeq = g.rollSeq();
    // Long.MIN_VALUE means no roll animation was ever started; MAX_VALUE then fails every "still
    // rolling" and "still holding" check below.
    float rt = be.rollAnimStart() == Long.MIN_VALUE ? Float.MAX_VALUE : (float) (now - be.rollAnimStart());
    int[] r = g.rolled();
    // Doubles render as four dice, one for each move they grant.
    int n = r[0] == r[1] ? 4 : 2; // doubles render as four dice showing the same face
    if (g.phase() == TavlaGame.MOVING) {
      List<Integer> rem = new ArrayList<>(g.remaining());
      for (int i = 0; i < n; i++) {
        int v = r[0] == r[1] ? r[0] : r[i];
        // The cast selects remove(Object), not remove(int index). Each die then uses up one
        // matching remaining value. For 5-5 with remaining [5, 5], the first two dice show as
        // available and the last two greyed.
        boolean avail = rem.remove((Integer) v);
        s.dice.add(new int[]{v, avail ? 1 : 0});
      }
      if (rt < ROLL_T) s.rollT = rt;
    } else if (g.phase() == TavlaGame.ROLL) {
      // r[0] > 0 means a previous roll exists. It stays visible for ROLL_T + HOLD_T = 56 ticks
      // after the throw. Dice count as available (bright) while tumbling and grey once they have
      // settled.
      if (r[0] > 0 && rt < ROLL_T + HOLD_T) {
        for (int i = 0; i < n; i++) s.dice.add(new int[]{r[0] == r[1] ? r[0] : r[i], rt < ROLL_T ? 1 : 0});
        if (rt < ROLL_T) s.rollT = rt;
      } else s.ghostDice = true;
    }
    // ── bot opponent: head sways faster while it is the bot's turn, unhappy when it lost ──
    s.bot = be.bot() && g.phase() != TavlaGame.WAITING;
    s.botLook = be.botLook();
    s.talk = null;
    if (s.bot) {
      VillagerRenderState vs = s.villager;
      vs.ageInTicks = s.time;
      boolean botTurn = playing && g.current() == 1;
      // The head sways wider and faster while the bot is to move.
      vs.yRot = (botTurn ? 16f : 9f) * Mth.sin(s.time * (botTurn ? 0.09f : 0.04f));
      vs.xRot = 30.0f + 5f * Mth.sin(s.time * 0.07f);
      vs.isUnhappy = g.phase() == TavlaGame.OVER && g.winner() == 0;
      // a spoken line is shown as a bubble for 76 ticks; line = category * 100 + index
      int line = be.talkLine();
      float age = (float) (now - be.talkStart());
      if (line >= 0 && age >= 0f && age < TavlaTableBlockEntity.TALK_TICKS && ModLang.flag("bubbles", true)) {
        int cat = line / 100;
        if (cat >= 0 && cat < TavlaTableBlockEntity.TALK_CATS.length) {
          s.talk = Component.translatable("jalsatro.tavla.talk." + TavlaTableBlockEntity.TALK_CATS[cat] + "." + (line % 100));
          s.talkAge = age;
        }
      }
    }
    // ── marks ──
    s.selected.clear();
    s.targets.clear();
    s.sources.clear();
    s.last.clear();
    if (g.phase() == TavlaGame.MOVING) {
      int p = g.current();
      if (g.selected() >= 0) s.selected.add(code(p, g.selected()));
      for (int t : be.targets()) s.targets.add(code(p, t));
      // Sources are hidden while the dice are still tumbling.
      if (s.rollT < 0f) for (int t : be.sources()) s.sources.add(code(p, t));
    }
    if (playing) {
      // A value of 0 means no last move; only points 1..24 are tinted later.
      if (g.lastFromAbs() > 0) s.last.add(g.lastFromAbs());
      if (g.lastToAbs() > 0) s.last.add(g.lastToAbs());
    }
    // ── glide animation: the moved checker is taken off its destination and drawn flying there
    //    from its source for MOVE_T ticks ──
    s.moveT = -1f;
    float mt = be.moveAnimStart() == Long.MIN_VALUE ? Float.MAX_VALUE : (float) (now - be.moveAnimStart());
    int side = g.animSide();
    if (mt < MOVE_T && g.phase() != TavlaGame.WAITING && side >= 0 && g.animFrom() >= 0 && g.animTo() >= 0) {
      int sign = side == 0 ? 1 : -1;
      int to = g.animTo();
      boolean ok = false;
      // Take the moved checker off its destination so it is not drawn twice while it glides there.
      // White counts are positive and black negative, so `sign` removes one checker of the mover's
      // colour. The glide only starts if the destination really holds one of the mover's checkers;
      // otherwise the board is left untouched and no animation plays.
      if (to >= 1 && to <= 24 && s.board[to] * sign > 0) { s.board[to] -= sign; ok = true; }
      else if (to == 0 && s.board[27 + side] > 0) { s.board[27 + side]--; ok = true; }
      if (ok) {
        // mt is clamped so the first frame before the start tick gives 0 rather than a negative
        // fraction; moveT stays in [0, 1) because mt < MOVE_T.
        s.moveT = Math.max(0f, mt / MOVE_T);
        s.animFrom = g.animFrom();
        s.animTo = to;
        s.animSide = side;
      }
    }
    // ── hover: the board spot under the crosshair (either table block), strong when clicking it
    //    would act (a legal target, or a source while nothing is selected) ──
    s.hover = -1;
    s.hoverStrong = false;
    Direction right = TavlaTableBlock.rightOf(s.facing);
    // Hover is only computed during the viewer's own move phase.
    if (myTurn && g.phase() == TavlaGame.MOVING && mc.hitResult instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK) {
      BlockPos mp = be.getBlockPos();
      BlockPos hp = bh.getBlockPos();
      if (hp.equals(mp) || hp.equals(mp.relative(right))) {
        Vec3 loc = bh.getLocation();
        // The hit point is taken relative to this block but may lie on the right-hand block,
        // because the board spans both.
        double[] b = BoardLayout.localToBoard(loc.x - mp.getX(), loc.z - mp.getZ(), s.facing.toYRot());
        int pk = BoardLayout.pick(b[0], b[1]);
        if (pk != BoardLayout.PICK_NONE) {
          // pick() returns 25 for the bar and 0 for the tray; these map to the same mark codes as
          // code() so they can be compared with targets and sources.
          int c = pk == BoardLayout.PICK_BAR ? BAR_CODE + g.current() : pk == BoardLayout.PICK_OFF ? OFF_CODE + g.current() : pk;
          s.hover = c;
          // A hover is strong when a click would act: either on a legal target, or on a source
          // while no checker is selected.
          s.hoverStrong = s.targets.contains(c) || (s.selected.isEmpty() && s.sources.contains(c));
        }
      }
    }
    // ── name tag above the table: only in a middle distance band ──
    s.tagLines.clear();
    // The middle of the two-block table, 0.94 up; used for the distance checks below.
    Vec3 center = Vec3.atBottomCenterOf(be.getBlockPos()).add(right.getStepX() * 0.5, 0.94, right.getStepZ() * 0.5);
    double dist = camera.distanceTo(center);
    // The tag shows only between 3.2 and 10 blocks.
    if (dist >= 3.2 && dist < 10.0) buildTag(g, s.tagLines);
    // ── frame caption: only up close ──
    s.frameText = dist < 6.0 ? frameLine(g, me) : null;
    s.frameBright = myTurn;
    // which side of the board the viewer stands on (labels are turned to face them)
    double[] bc = BoardLayout.localToBoard(camera.x - be.getBlockPos().getX(), camera.z - be.getBlockPos().getZ(), s.facing.toYRot());
    // The viewer counts as standing on black's side when their position falls in the board-z half
    // below 0.5. Numerals and the frame caption are then turned 180 degrees for them.
    s.viewerBlack = bc[1] < 0.5;
  }

  /**
   * The board-frame caption for the viewer: what they (or the player to act) should do, plus the
   * pot when there is a stake. Null when there is nothing to say.
   */
  private static @Nullable Component frameLine(TavlaGame g, @Nullable UUID me) {
    boolean seatedWhite = me != null && me.equals(g.players[0]);
    boolean seated = seatedWhite || (me != null && me.equals(g.players[1]));
    boolean myTurn = me != null && me.equals(g.players[g.current()]);
    String cur = g.names[g.current()];
    MutableComponent c;
    switch (g.phase()) {
      case TavlaGame.WAITING -> c = seatedWhite ? Component.translatable("jalsatro.tavla.frame.waiting_you")
          : g.names[0].isEmpty() ? Component.translatable("jalsatro.tavla.tag.empty")
          : Component.translatable("jalsatro.tavla.frame.join", g.names[0]);
      case TavlaGame.ROLL -> c = myTurn ? Component.translatable("jalsatro.tavla.frame.your_roll")
          : seated ? Component.translatable("jalsatro.tavla.frame.opp_roll", cur)
          : Component.translatable("jalsatro.tavla.tag.roll", cur);
      case TavlaGame.MOVING -> {
        if (myTurn) c = Component.translatable(g.selected() >= 0 ? "jalsatro.tavla.frame.your_target" : "jalsatro.tavla.frame.your_move");
        else if (seated) c = Component.translatable("jalsatro.tavla.frame.opp_move", cur);
        else {
          int[] r = g.rolled();
          c = Component.translatable("jalsatro.tavla.tag.move", cur, r[0] + "-" + r[1]);
        }
      }
      default -> {
        // A finished game with no winner has no caption.
        if (g.winner() < 0) return null;
        c = Component.translatable(g.mars() ? "jalsatro.tavla.tag.won_mars" : "jalsatro.tavla.tag.won", g.names[g.winner()]);
      }
    }
    // while the viewer is picking a target, the pot is left out
    boolean busyHint = g.phase() == TavlaGame.MOVING && myTurn && g.selected() >= 0;
    if (g.stake > 0 && !busyHint) {
      // Before the game starts only the host's stake is in; once both are seated, the pot is twice
      // the stake.
      int pot = g.phase() == TavlaGame.WAITING ? g.stake : g.stake * 2;
      c = c.copy().append("   ").append(Component.translatable("jalsatro.tavla.tag.pot", pot));
    }
    return c;
  }

  /** Player-relative point → absolute point / bar (100+p) / off (200+p). */
  private static int code(int player, int rel) {
    // Player-relative 25 is the bar and 0 is borne off; for player 1, code(1, 25) gives 101.
    if (rel == Board.BAR) return BAR_CODE + player;
    if (rel == Board.OFF) return OFF_CODE + player;
    return Board.toAbs(player, rel);
  }

  /** Name tag lines: players and pot, then whose roll/move it is, or the result. */
  private static void buildTag(TavlaGame g, List<Component> lines) {
    String w = g.names[0], k = g.names[1];
    switch (g.phase()) {
      case TavlaGame.WAITING -> {
        lines.add((w.isEmpty() ? Component.translatable("jalsatro.tavla.tag.empty") : Component.translatable("jalsatro.tavla.tag.waiting", w)).copy().withStyle(ChatFormatting.WHITE));
        if (g.stake > 0) lines.add(Component.translatable("jalsatro.tavla.tag.pot", g.stake).withStyle(ChatFormatting.GREEN));
      }
      case TavlaGame.ROLL, TavlaGame.MOVING -> {
        MutableComponent top = Component.literal(w).withStyle(ChatFormatting.WHITE)
            .append(Component.literal("  |  ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal(k).withStyle(ChatFormatting.GRAY));
        if (g.stake > 0) top.append(Component.literal("  |  ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.translatable("jalsatro.tavla.tag.pot", g.stake * 2).withStyle(ChatFormatting.GREEN));
        lines.add(top);
        if (g.phase() == TavlaGame.ROLL) lines.add(Component.translatable("jalsatro.tavla.tag.roll", g.names[g.current()]).withStyle(ChatFormatting.YELLOW));
        else {
          int[] r = g.rolled();
          lines.add(Component.translatable("jalsatro.tavla.tag.move", g.names[g.current()], r[0] + "-" + r[1]).withStyle(ChatFormatting.YELLOW));
        }
      }
      default -> { if (g.winner() >= 0) {
        String key = g.mars() ? "jalsatro.tavla.tag.won_mars" : "jalsatro.tavla.tag.won";
        lines.add(Component.translatable(key, g.names[g.winner()]).withStyle(ChatFormatting.GREEN)); } }
    }
  }

  // ─── submit ────────────────────────────────────────────────────────────

  @Override
  public void submit(TavlaRenderState s, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
    int light = s.lightCoords;
    // name tag lines above the middle of the two-block table, last line lowest
    if (!s.tagLines.isEmpty()) {
      Direction right = TavlaTableBlock.rightOf(s.facing);
      pose.pushPose();
      pose.translate(0.5 + right.getStepX() * 0.5, 1.55, 0.5 + right.getStepZ() * 0.5);
      pose.scale(0.6f, 0.6f, 0.6f);
      int n = s.tagLines.size();
      for (int i = 0; i < n; i++) {
        // Each earlier line is raised by another 10 units, so the last line sits at the anchor and
        // the first line highest.
        out.submitNameTag(pose, Vec3.ZERO, -10 * (n - 1 - i), s.tagLines.get(i), true, light, camera);
      }
      pose.popPose();
    }
    // bot speech bubble above the villager's head: its seat position taken through the board transform
    if (s.bot && s.talk != null) {
      // This matrix repeats the board transform pushed below (translate, rotate 180 minus facing,
      // translate to TOP). It places the bubble over the villager's seat without entering the
      // rotated pose. Keep it in step with the pose steps and with the seat offset used for the
      // villager.
      Vector3f bp = new Matrix4f().translate(0.5f, 0, 0.5f).rotateY((float) Math.toRadians(180.0f - s.facing.toYRot())).translate(-0.5f, TOP, -0.5f)
          .transformPosition(new Vector3f(1.0f, 1.2674999f, -0.36f));
      pose.pushPose();
      pose.translate(bp.x, bp.y, bp.z);
      // The 76-tick lifetime has to match the bubble window checked when the render state is
      // extracted.
      TableVillager.bubble(pose, out, font, s.talk, s.talkAge, TavlaTableBlockEntity.TALK_TICKS, camera);
      pose.popPose();
    }

    pose.pushPose();
    pose.translate(0.5f, 0f, 0.5f);
    pose.mulPose(Axis.YP.rotationDegrees(180.0f - s.facing.toYRot()));
    pose.translate(-0.5f, TOP, -0.5f);

    // the bot villager sits on the far side of the board, facing it
    if (s.bot) {
      pose.pushPose();
      // -TOP undoes the board lift so the villager stands on the floor of the block space. The 180
      // degree turn makes it face the board.
      pose.translate(1.0f, -TOP, -0.36f);
      pose.mulPose(Axis.YP.rotationDegrees(180.0f));
      TableVillager.submit(pose, out, s.villager, s.botLook, false, 0.95f, light);
      pose.popPose();
    }

    // opaque board and checkers, dice, then translucent shadows and highlights
    float[][] dp = dicePoses(s);
    // The opaque board goes first; translucent shadows and highlights are submitted after it so
    // they blend over the finished board.
    out.submitCustomGeometry(pose, RenderTypes.entityCutout(TEX), (p, buf) -> drawOpaque(s, p, buf, light));
    for (int i = 0; i < dp.length; i++) {
      int[] d = s.dice.get(i);
      submitDie(pose, out, dp[i], d[0], d[1] == 1, false, light);
    }
    // Hovering roll-hint dice always show 6 and 5 and are drawn translucent.
    if (s.ghostDice) for (int i = 0; i < 2; i++) submitDie(pose, out, ghostPose(s, i), i == 0 ? 6 : 5, true, true, light);
    out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(TEX), (p, buf) -> drawTranslucent(s, dp, p, buf, light));
    submitCounts(s, pose, out, light);
    submitTrayLabels(pose, out, light);

    // frame caption on the rail nearest the viewer, bright when it is their turn
    if (s.frameText != null) {
      // Just above FRAME_H, so the caption sits on top of the rail.
      float y = 0.0248f;
      int color = s.frameBright ? C_ENGRAVE_BRIGHT : C_ENGRAVE;
      if (s.viewerBlack) frameLabel(pose, out, 1.0f, y, 0.03f, s.frameText, true, color, light);
      else frameLabel(pose, out, 1.0f, y, 0.97f, s.frameText, false, color, light);
    }

    pose.popPose();
  }

  // ─── board layout ─────────────────────────────────────────────────────

  /** Centre of the `index`-th checker on absolute point `abs`. */
  private static double[] slot(int abs, int index) {
    return BoardLayout.checkerCenter(abs, index, index + 1);
  }

  /** Centre of a player's `index`-th checker on the bar (rows of three, stacked above). */
  private static double[] barSlot(int player, int index) {
    double x = 0.96;
    // Bar checkers sit in rows of three, 0.086 apart, away from the centre line toward their own
    // side. Index 4 sits at off = 0.147, which is z = 0.647 for white.
    double off = 0.061 + (index % BAR_ROW) * 0.08600000000000001;
    double z = player == 0 ? 0.5 + off : 0.5 - off;
    return new double[]{x, z};
  }

  /** Base height of the `index`-th checker on a point: five per layer, then stacked. */
  private static float checkerBase(int index) {
    // Five checkers per layer; index 7 sits one layer up at 0.0035 + 0.018 = 0.0215, and 0.018 is
    // the checker height.
    return 0.0035f + (index / BoardLayout.ROW) * 0.018f;
  }

  private static float barBase(int index) {
    // Bar layers hold three checkers each, matching the rows in barSlot().
    return 0.0245f + (index / BAR_ROW) * 0.018f;
  }

  // ─── quads ─────────────────────────────────────────────────────────────

  private void drawOpaque(TavlaRenderState s, PoseStack.Pose p, VertexConsumer buf, int light) {
    int W = 0xffffffff;
    // playing field and the bear-off tray floor
    quadUp(buf, p, 0f, 0.0005f, 0f, 2.0f, 1.0f, UV_FIELD, W, light);
    quadUp(buf, p, 1.872f, 0.0009f, 0.06f, 1.99f, 0.94f, UV_WALNUT, C_TRAY_FLOOR, light);
    // frame rails, bar, tray wall and tray divider
    box(buf, p, 0f, 0f, 0f, 0.06f, FRAME_H, 1.0f, UV_WALNUT, W, light);
    box(buf, p, 0f, 0f, 0f, 2.0f, FRAME_H, 0.06f, UV_WALNUT, W, light);
    box(buf, p, 0f, 0f, 0.94f, 2.0f, FRAME_H, 1.0f, UV_WALNUT, W, light);
    box(buf, p, 0.91f, 0f, 0.06f, 1.01f, FRAME_H, 0.94f, UV_WALNUT, W, light);
    box(buf, p, 1.86f, 0f, 0.06f, 1.872f, FRAME_H, 0.94f, UV_WALNUT, W, light);
    box(buf, p, 1.99f, 0f, 0f, 2.0f, FRAME_H, 1.0f, UV_WALNUT, W, light);
    box(buf, p, 1.872f, 0f, 0.494f, 1.99f, FRAME_H, 0.506f, UV_WALNUT, W, light);
    // inlay frames around the two halves
    float iy = 0.0012f;
    inlayRect(buf, p, 0.06f, 0.06f, 0.91f, 0.94f, iy, light);
    inlayRect(buf, p, 1.01f, 0.06f, 1.86f, 0.94f, iy, light);

    // point triangles in alternating colours
    for (int abs = 1; abs <= 24; abs++) {
      // 0.14166667 is one point column: (0.91 - 0.06) / 6 across each half.
      float x0 = (float) BoardLayout.columnX(abs), x1 = x0 + 0.14166667f, xm = (x0 + x1) / 2;
      boolean bottom = BoardLayout.isBottom(abs);
      float inset = 0.008f;
      float zEdge = (float) (bottom ? 0.94 - inset : 0.06 + inset);
      // Tips stop at 0.56 and 0.44, leaving a 0.12 gap along the middle where the dice rest.
      float zTip = (float) (bottom ? 0.5599999999999999 : 0.44);
      int color = abs % 2 == 0 ? C_TRI_A : C_TRI_B;
      tri(buf, p, x0 + 0.007f, 0.0016f, zEdge, x1 - 0.007f, 0.0016f, zEdge, xm, 0.0016f, zTip, 0, 1, 0, color, light, UV_WHITE);
    }

    // checkers on the points (positive = white)
    for (int abs = 1; abs <= 24; abs++) {
      int v = s.board[abs];
      if (v == 0) continue;
      int n = Math.abs(v);
      for (int i = 0; i < n; i++) {
        double[] c = slot(abs, i);
        checker(buf, p, (float) c[0], (float) c[1], checkerBase(i), v > 0, light);
      }
    }
    // checkers on the bar
    for (int pl = 0; pl < 2; pl++) {
      // Bar and tray counts are stored per player and are not signed.
      int n = s.board[25 + pl];
      for (int i = 0; i < n; i++) {
        double[] c = barSlot(pl, i);
        checker(buf, p, (float) c[0], (float) c[1], barBase(i), pl == 0, light);
      }
    }
    // borne-off checkers lie on edge in the tray, white from the front, black from the back
    for (int pl = 0; pl < 2; pl++) {
      int n = s.board[27 + pl];
      float x0 = 1.8840001f, x1 = 1.978f;
      boolean white = pl == 0;
      for (int i = 0; i < n; i++) {
        // Borne-off checkers stand 0.022 apart with a 0.003 gap. White stacks from 0.934 toward
        // the divider; i = 0 spans 0.912 to 0.931. Black stacks from 0.066 forward. A half is deep
        // enough for 19 before crossing the divider at 0.494 to 0.506.
        float z0 = white ? (float) (0.9339999999999999 - (i + 1) * 0.022) : (float) (0.066 + i * 0.022);
        float z1 = z0 + 0.022f - 0.003f;
        box(buf, p, x0, 0.001f, z0, x1, 0.016f, z1, UV_WHITE, white ? C_W_TOP : C_B_TOP, light);
      }
    }
    // the checker in flight
    if (s.moveT >= 0) {
      float[] f = flyPos(s);
      // flyPos() returns x, y, z, whereas checker() takes x, z, then base height.
      checker(buf, p, f[0], f[2], f[1], s.animSide == 0, light);
    }
  }

  /** Four thin inlay strips along the edges of a rectangle. */
  private void inlayRect(VertexConsumer buf, PoseStack.Pose p, float x0, float z0, float x1, float z1, float y, int light) {
    float t = 0.005f;
    quadUp(buf, p, x0, y, z0, x1, z0 + t, UV_WHITE, C_INLAY, light);
    quadUp(buf, p, x0, y, z1 - t, x1, z1, UV_WHITE, C_INLAY, light);
    quadUp(buf, p, x0, y, z0, x0 + t, z1, UV_WHITE, C_INLAY, light);
    quadUp(buf, p, x1 - t, y, z0, x1, z1, UV_WHITE, C_INLAY, light);
  }

  // ─── checkers & dice ─────────────────────────────────────────────────

  /** One checker: cylinder wall, bevelled rim, flat cap and an engraved ring on the cap. */
  private void checker(VertexConsumer buf, PoseStack.Pose p, float cx, float cz, float y0, boolean white, int light) {
    float r = 0.041f, h = 0.0180f;
    // With r = 0.041 the bevel is 0.00574 wide. The rim drops 0.004 below the top, and the cap
    // radius is 0.03526.
    float bevel = r * 0.14f, yTop = y0 + h, ySide = yTop - bevel * 0.7f, rTop = r - bevel;
    int top = white ? C_W_TOP : C_B_TOP, edge = white ? C_W_EDGE : C_B_EDGE, line = white ? C_W_LINE : C_B_LINE;
    for (int i = 0; i < SEG; i++) {
      // 32 segments per checker; the same SEG is used for shadows and rings so their outlines
      // match.
      double a0 = Math.PI * 2 * i / SEG, a1 = Math.PI * 2 * (i + 1) / SEG;
      float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
      float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
      float nx = (float) Math.cos((a0 + a1) / 2), nz = (float) Math.sin((a0 + a1) / 2);
      // wall
      quad(buf, p, cx + c0 * r, y0, cz + s0 * r, cx + c0 * r, ySide, cz + s0 * r, cx + c1 * r, ySide, cz + s1 * r,
          cx + c1 * r, y0, cz + s1 * r, nx, 0, nz, edge, light);
      // bevel
      quad(buf, p, cx + c0 * r, ySide, cz + s0 * r, cx + c0 * rTop, yTop, cz + s0 * rTop, cx + c1 * rTop, yTop,
          cz + s1 * rTop, cx + c1 * r, ySide, cz + s1 * r, nx * 0.6f, 0.8f, nz * 0.6f, blend(edge, top, 0.5f), light);
      // cap
      tri(buf, p, cx, yTop, cz, cx + c1 * rTop, yTop, cz + s1 * rTop, cx + c0 * rTop, yTop, cz + s0 * rTop, 0, 1, 0, top, light, UV_WHITE);
      // engraved ring
      float ra = rTop * 0.64f, rb = rTop * 0.71f, yl = yTop + 0.0012f;
      quad(buf, p, cx + c0 * ra, yl, cz + s0 * ra, cx + c1 * ra, yl, cz + s1 * ra, cx + c1 * rb, yl, cz + s1 * rb,
          cx + c0 * rb, yl, cz + s0 * rb, 0, 1, 0, line, light);
    }
  }

  /**
   * Pose {x, y, z, yaw, pitch, roll} of each die. At rest the dice lie in a row across the middle
   * with a small seeded yaw; during a roll they are thrown in from the roller's side, tumbling and
   * bouncing with ease-out, and lifted while tilted so corners don't sink into the board.
   */
  private static float[][] dicePoses(TavlaRenderState s) {
    int nd = s.dice.size();
    float[][] out = new float[nd][];
    float rest = 0.043f;
    for (int i = 0; i < nd; i++) {
      // Dice are centred on x = 0.485, 0.1 apart: two dice sit at 0.435 and 0.535, four span 0.335
      // to 0.635.
      float fx = (float) (0.485 + (i - (nd - 1) / 2.0) * 0.100);
      float fz = 0.5f;
      // Resting yaw is seeded by roll number and die, within plus or minus 13 degrees. It stays
      // the same from frame to frame.
      float yawEnd = (hash(s.rollSeq, i, 1) - 0.5f) * 26f;
      if (s.rollT < 0f) {
        out[i] = new float[]{fx, rest, fz, yawEnd, 0, 0};
      } else {
        float t = Math.min(1f, Math.max(0f, s.rollT / ROLL_T)), u = 1f - t;
        // With no known roller, even dice come in from one side and odd dice from the other.
        int side = s.rollSide >= 0 ? s.rollSide : (i % 2 == 0 ? 0 : 1);
        float dir = side == 0 ? 1f : -1f;
        // Dice start near the roller's rail, at z 0.86 or 0.14.
        float sz = side == 0 ? 0.86f : 0.14f;
        float sx = fx + (hash(s.rollSeq, i, 2) - 0.5f) * 0.20f;
        float e = 1f - u*u*u; // ease-out cubic
        // k = u squared goes to 0 at t = 1. All tumbling angles and the extra yaw vanish there, so
        // the die lands exactly in its rest pose.
        float k = u*u;
        // This gives three to five quarter turns; six only when hash returns exactly 1.
        int spins = 3 + (int) (hash(s.rollSeq, i, 3) * 3f);
        float ax = dir * k * spins * 90f, az = k * (1 + (int) (hash(s.rollSeq, i, 4) * 2f)) * 90f
            * (hash(s.rollSeq, i, 5) < 0.5f ? 1f : -1f);
        float yaw = yawEnd + k * 150f * dir;
        // lift while tilted so the cube's corners stay above the board
        float clip = 0.014040001f * (Math.abs(Mth.sin(2 * ax * Mth.DEG_TO_RAD)) + Math.abs(Mth.sin(2 * az * Mth.DEG_TO_RAD)));
        // rest = 0.043 keeps the die centre just above half its size (0.039) over the board.
        out[i] = new float[]{Mth.lerp(e, sx, fx), rest + bounce(t) + clip, Mth.lerp(e, sz, fz), yaw, ax, az};
      }
    }
    return out;
  }

  /** Height of a thrown die: a drop followed by two shrinking bounces. */
  private static float bounce(float t) {
    // The drop falls from 0.2. Two bounces follow, peaking at 0.22 / 4 = 0.055 and 0.056 / 4 =
    // 0.014. Each piece starts at 0, so the height is continuous.
    if (t < 0.42f) {
      float u = t / 0.42f;
      return 0.2f * (1f - u * u);
    }
    if (t < 0.72f) {
      float u = (t - 0.42f) / 0.3f;
      return 0.22f * u * (1f - u);
    }
    if (t < 0.9f) {
      float u = (t - 0.72f) / 0.18f;
      return 0.056f * u * (1f - u);
    }
    return 0f;
  }

  /** Pose of the two hovering, slowly turning dice shown while a roll is awaited. */
  private static float[] ghostPose(TavlaRenderState s, int i) {
    float x = 0.485f + (i - 0.5f) * 0.120f;
    float y = 0.093f + 0.014f * Mth.sin(s.time * 0.12f + i * 1.7f);
    return new float[]{x, y, 0.5f, s.time * 2.4f + i * 47f,
        28 + 6 * Mth.sin(s.time * 0.07f + i), 18 - 36 * i};
  }

  /** Deterministic pseudo-random value in [0, 1] for a roll, die and purpose. */
  private static float hash(int seq, int i, int k) {
    int h = seq * 73856093 ^ ((i + 1) * 19349663) ^ (k * 83492791);
    h ^= h >>> 13;
    h *= 1540483477;
    h ^= h >>> 15;
    // The low 16 bits are divided by 65535, so both 0 and 1 can occur.
    return (h & 0xffff) / 65535f;
  }

  /** One die at the given pose; rotation order yaw, then pitch, then roll. */
  private void submitDie(PoseStack pose, SubmitNodeCollector out, float[] d, int value, boolean avail, boolean ghost, int light) {
    pose.pushPose();
    pose.translate(d[0], d[1], d[2]);
    pose.mulPose(Axis.YP.rotationDegrees(d[3]));
    // Yaw is applied first, so pitch and roll tilt about the die's own turned axes.
    if (d[4] != 0) pose.mulPose(Axis.XP.rotationDegrees(d[4]));
    if (d[5] != 0) pose.mulPose(Axis.ZP.rotationDegrees(d[5]));

      out.submitCustomGeometry(pose, ghost ? RenderTypes.entityTranslucent(TEX) : RenderTypes.entityCutout(TEX),
          (p, buf) -> dieCube(buf, p, value, avail, ghost, light));

    pose.popPose();
  }

  /** Face values on +X,-X,+Y,-Y,+Z,-Z for each top value (index 1..6). */
  private static final int[][] FACES = {null, {3, 4, 1, 6, 2, 5}, {3, 4, 2, 5, 6, 1}, {6, 1, 3, 4, 2, 5},
      {1, 6, 4, 3, 2, 5}, {3, 4, 5, 2, 1, 6}, {3, 4, 6, 1, 5, 2}};
  // face {normal, pip-plane u, pip-plane v}: normals +X,-X,+Y,-Y,+Z,-Z
  private static final float[][] FN = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
  private static final float[][] FU = {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {1, 0, 0}};
  private static final float[][] FV = {{0, 1, 0}, {0, 1, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, 1, 0}};

  /** Die with chamfered edges and corners and disc pips; greyed when used, translucent as a ghost. */
  private void dieCube(VertexConsumer buf, PoseStack.Pose p, int value, boolean avail, boolean ghost, int light) {
    // The face squares are shrunk to 0.8 of the half size; the chamfer strips and corner triangles
    // fill the rest.
    float h = DIE_H, a = h * 0.80f;
    int body = ghost ? 0x80ffffff : (avail ? C_DIE : C_DIE_USED);
    int edge = ghost ? 0x80e6e1d8 : blend(body, 0xff000000, 0.12f);
    int pipC = ghost ? 0x9a2a2826 : (avail ? C_PIP : C_PIP_USED);

    // faces with pips
    float g = h * 0.5f, pr = h * 0.16f;
    for (int f = 0; f < 6; f++) {
      float[] n = FN[f], u = FU[f], v = FV[f];
      float[] q0 = facePt(n, u, v, h, -a, -a), q1 = facePt(n, u, v, h, -a, a),
          q2 = facePt(n, u, v, h, a, a), q3 = facePt(n, u, v, h, a, -a);
      quad(buf, p, q0[0], q0[1], q0[2], q1[0], q1[1], q1[2], q2[0], q2[1], q2[2], q3[0], q3[1], q3[2], n[0], n[1], n[2], body, light);
      boolean[][] pips = pipLayout(FACES[Math.max(1, Math.min(6, value))][f]);
      for (int gx = 0; gx < 3; gx++) {
        for (int gy = 0; gy < 3; gy++) {
          if (pips[gx][gy]) {
            float[] c = facePt(n, u, v, h + 0.0007f, (gx - 1) * g, (gy - 1) * g);
            discPlane(buf, p, c, u, v, n, pr, 10, pipC, light);
          }
        }
      }
    }

    // chamfers along the 12 edges
    for (int i = 0; i < 3; i++) {
      for (int j = i + 1; j < 3; j++) {
        // w is the remaining axis. Three axis pairs with four sign combinations make the 12 edges.
        int w = 3 - i - j;
        for (int si = -1; si <= 1; si += 2) for (int sj = -1; sj <= 1; sj += 2) {
          float[] a0 = new float[3], a1 = new float[3], b0 = new float[3], b1 = new float[3];
          a0[i] = a1[i] = si * h; a0[j] = a1[j] = sj * a; b0[j] = b1[j] = sj * h; b1[i] = b0[i] = si * a;
          a0[w] = b0[w] = -a; b1[w] = a; a1[w] = a;
          float[] nn = new float[3];
          // 0.7071 is 1 / sqrt(2), the diagonal normal of an edge chamfer; 0.577 below is 1 /
          // sqrt(3) for corners.
          nn[i] = si * 0.7071f;
          nn[j] = sj * 0.7071f;
          quad(buf, p, a0[0], a0[1], a0[2], a1[0], a1[1], a1[2], b1[0], b1[1], b1[2], b0[0], b0[1], b0[2], nn[0], nn[1], nn[2], edge, light);
        }
      }
    }
    // corner triangles closing the 8 corners
    for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) for (int sz = -1; sz <= 1; sz += 2)
      tri(buf, p, sx * h, sy * a, sz * a, sx * a, sy * h, sz * a, sx * a, sy * a, sz * h, sx * 0.577f, sy * 0.577f, sz * 0.577f, edge, light, UV_WHITE);
  }

  /** Point `d` along the face normal plus (a, c) in the face plane. */
  private static float[] facePt(float[] n, float[] u, float[] v, float d, float a, float c) {
    return new float[]{n[0] * d + u[0] * a + v[0] * c, n[1] * d + u[1] * a + v[1] * c, n[2] * d + u[2] * a + v[2] * c};
  }

  /** Flat disc in the plane spanned by u and v around c. */
  private static void discPlane(VertexConsumer buf, PoseStack.Pose p, float[] c, float[] u, float[] v, float[] n,
      float r, int seg, int color, int light) {
    for (int i = 0; i < seg; i++) {
      double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
      float c0 = (float) Math.cos(a0) * r, s0 = (float) Math.sin(a0) * r;
      float c1 = (float) Math.cos(a1) * r, s1 = (float) Math.sin(a1) * r;
      tri(buf, p, c[0], c[1], c[2], c[0] + u[0] * c0 + v[0] * s0, c[1] + u[1] * c0 + v[1] * s0,
          c[2] + u[2] * c0 + v[2] * s0, c[0] + u[0] * c1 + v[0] * s1, c[1] + u[1] * c1 + v[1] * s1,
          c[2] + u[2] * c1 + v[2] * s1, n[0], n[1], n[2], color, light, UV_WHITE);
    }
  }

  // ─── glide animation ────────────────────────────────────────────────────

  /**
   * Position (board-local x, y, z) of the checker in flight: smooth-step between the two ends plus
   * an arc that grows with the distance.
   */
  private static float[] flyPos(TavlaRenderState s) {
    float[] a = moveEnd(s, true);
    float[] b = moveEnd(s, false);
    // Smoothstep starts and stops the glide gently. The arc is a parabola peaking at t = 0.5; for
    // a move 1.0 long it rises 0.085.
    float t = s.moveT, e = t * t * (3 - 2 * t);
    float dist = (float) Math.hypot(b[0] - a[0], b[2] - a[2]);
    float arc = (0.035f + dist * 0.05f) * 4 * t * (1 - t);  // parabola peaking mid-flight
    return new float[]{Mth.lerp(e, a[0], b[0]), Mth.lerp(e, a[1], b[1]) + arc, Mth.lerp(e, a[2], b[2])};
  }

  /**
   * One end of the glide as `[x, y, z]`: the next free slot on the bar (25), in the tray (0) or on
   * the point, taken from the board with the moving checker removed from its destination.
   */
  private static float[] moveEnd(TavlaRenderState s, boolean start) {
    int code = start ? s.animFrom : s.animTo;
    int side = s.animSide;
    if (code == 25) {
      // By now the moved checker has already been taken off its destination, so the current count
      // `n` is the index of the next free slot. At the start end it is the index where the checker
      // sat before it left.
      int n = s.board[25 + side];
      double[] c = barSlot(side, n);
      return new float[]{(float) c[0], barBase(n), (float) c[1]};
    }
    if (code == 0) {
      int n = s.board[27 + side];
      float x = 1.931f;
      // n + 0.5 centres the landing spot on the tray slot the next borne-off checker will fill.
      float z = side == 0 ? (float) (0.9339999999999999 - (n + 0.5) * 0.022) :
          (float) (0.066 + (n + 0.5) * 0.022);
      return new float[]{x, 0.001f, z};
    }
    int n = Math.abs(s.board[code]);
    double[] c = slot(code, n);
    return new float[]{(float) c[0], checkerBase(n), (float) c[1]};
  }

  // ─── die layout ───────────────────────────────────────────────────────

  /** 3x3 pip occupancy for face value (1..6): standard pip positions. */
  private static boolean[][] pipLayout(int v) {
    boolean[][] m = new boolean[3][3];
    // Odd values have a centre pip; 5 is the centre plus four corners.
    m[1][1] = v % 2 == 1;
    if (v >= 2) { m[0][0] = true; m[2][2] = true; }
    if (v >= 4) { m[2][0] = true; m[0][2] = true; }
    if (v == 6) { m[0][1] = true; m[2][1] = true; }
    return m;
  }

  // ─── translucent overlays ─────────────────────────────────────────────

  private void drawTranslucent(TavlaRenderState s, float[][] dp, PoseStack.Pose p, VertexConsumer buf, int light) {
    float r = 0.041f;
    // dice shadows, fainter and wider the higher the die is
    for (float[] d : dp) {
      // Shadows fade as the die lifts and are gone 0.22 above rest, close to the first drop
      // height. They also spread by 1.5 times the lift.
      float lift = Math.max(0f, d[1] - 0.043f);
      float k = 1f - Math.min(1f, lift / 0.22f);
      int a = (int) (80f * k);
      if (a > 2) disc(buf, p, d[0] + 0.005f, 0.0022f, d[2] + 0.007f, 0.039f * (1.25f + lift * 1.5f), 20, a << 24, light);
    }
    // shadow of the checker in flight
    if (s.moveT >= 0) {
      float[] f = flyPos(s);
      disc(buf, p, f[0] + 0.004f, 0.0023f, f[2] + 0.006f, r, SEG, C_SHADOW, light);
    }
    // checker shadows on the points (first layer only)
    for (int abs = 1; abs <= 24; abs++) {
      int v = s.board[abs];
      if (v == 0) continue;
      // Only the bottom layer of five casts a shadow; higher layers sit on checkers.
      int n = Math.min(Math.abs(v), BoardLayout.ROW);
      for (int i = 0; i < n; i++) {
        double[] c = slot(abs, i);
        disc(buf, p, (float) c[0] + 0.004f, 0.0021f, (float) c[1] + 0.006f, r * 1.04f, SEG, C_SHADOW, light);
      }
    }

    // highlights: last move first (lowest), then pulsing sources, selection and targets
    for (int c : s.last) if (c >= 1 && c <= 24) pointTint(buf, p, c, C_LAST, light);
    // Source ring alpha pulses between 0x9a and 0xea.
    int srcA = (int) (0x9a + 0x50 * (0.5f + 0.5f * Mth.sin(s.time * 0.20f)));
    for (int c : s.sources) ringOnTop(buf, p, s, c, (srcA << 24) | 0x00ffffff, light, 0.008f);
    for (int c : s.selected) ringOnTop(buf, p, s, c, C_SEL, light, 0.011f);

    // Target ring alpha pulses between 0x70 and 0xf0, staying within one byte.
    int pulse = (int) (0xb0 + 0x40 * Mth.sin(s.time * 0.25f));
    int targetRing = (pulse << 24) | 0x4fbf72;
    for (int c : s.targets) ghost(buf, p, s, c, light, C_GHOST_FILL, targetRing, C_TARGET_TRAY);
    // hover: stronger ghost on a target, ring on a source, faint tint on any other point
    if (s.hover >= 0) {
      int c = s.hover;
      if (s.hoverStrong && s.targets.contains(c)) {
        ghost(buf, p, s, c, light, 0x99ffffff, 0xff62e38c, 0x7a4fbf72);
      } else if (s.hoverStrong) {
        ringOnTop(buf, p, s, c, 0xf5ffffff, light, 0.012f);
        // Adding 0x18000000 doubles the hover alpha from 0x18 to 0x30 without touching the colour.
        if (c >= 1 && c <= 24) pointTint(buf, p, c, C_HOVER + 0x18000000, light);
      } else if (c >= 1 && c <= 24) {
        pointTint(buf, p, c, C_HOVER, light);
      }
    }
  }

  /** {x, z, top height} of the topmost checker for a mark code, or null if there is none. */
  private static float @Nullable [] topChecker(TavlaRenderState s, int code) {
    // Tray codes (200+) have no top checker; bar codes are 100..199; anything lower is a point.
    if (code >= OFF_CODE) return null;
    if (code >= BAR_CODE) {
      int pl = code - BAR_CODE, n = s.board[25 + pl];
      if (n == 0) return null;
      double[] c = barSlot(pl, n - 1);
      // 0.018 is the checker height, so this is the top of the cap.
      return new float[]{(float) c[0], (float) c[1], barBase(n - 1) + 0.018f};
    }
    int v = s.board[code];
    if (v == 0) return null;
    int n = Math.abs(v);
    double[] c = slot(code, n - 1);
    return new float[]{(float) c[0], (float) c[1], checkerBase(n - 1) + 0.018f};
  }

  /** A ring on the board around the top checker and one on its cap. */
  private void ringOnTop(VertexConsumer buf, PoseStack.Pose p, TavlaRenderState s, int code, int color, int light, float width) {
    float[] t = topChecker(s, code);
    if (t == null) return;
    float rPeg = 0.041f;
    ring(buf, p, t[0], 0.0024f, t[1], rPeg + 0.002f, rPeg + 0.002f + width, color, light);
    ring(buf, p, t[0], t[2] + 0.0008f, t[1], rPeg * 0.86f - width * 0.6f, rPeg * 0.86f, color, light);
  }

  /**
   * Ghost checker for a move target: the player's tray half for bearing off, nothing for the bar,
   * otherwise a disc with a ring where the moved checker would land (on top of an opponent blot).
   */
  private void ghost(VertexConsumer buf, PoseStack.Pose p, TavlaRenderState s, int code, int light, int fill, int ringC, int trayC) {
    if (code >= OFF_CODE) {
      int pl = code - OFF_CODE;
      float x0 = 1.872f, x1 = 1.99f;
      float z0 = pl == 0 ? 0.506f : 0.06f;
      float z1 = pl == 0 ? 0.94f : 0.494f;
      quadUp(buf, p, x0, 0.02f, z0, x1, z1, UV_WHITE, trayC, light);
      return;
    }
    // Bar targets draw no ghost.
    if (code >= BAR_CODE) return;
    int v = s.board[code];
    // On an own stack the ghost goes on top at the next index; on an empty point or an opponent
    // blot it takes the bottom slot.
    boolean own = (v > 0 && s.current == 0) || (v < 0 && s.current == 1);
    int idx = own ? Math.abs(v) : 0;
    double[] c = slot(code, idx);
    // Within the first layer the ghost lies flat on the board; higher up it uses that layer's base
    // height.
    float y = own && idx >= BoardLayout.ROW ? checkerBase(idx) + 0.002f : 0.004f;
    // Over an opponent checker the ghost rests on top of it.
    if (!own && v != 0) y = checkerBase(0) + 0.018f + 0.002f;
    float gr = 0.038540002f;
    disc(buf, p, (float) c[0], y, (float) c[1], gr, SEG, fill, light);
    ring(buf, p, (float) c[0], y + 0.0006f, (float) c[1], gr - 0.009f, gr, ringC, light);
  }

  /** The whole point triangle tinted. */
  private void pointTint(VertexConsumer buf, PoseStack.Pose p, int abs, int color, int light) {
    float x0 = (float) BoardLayout.columnX(abs), x1 = x0 + 0.14166667f;
    boolean bottom = BoardLayout.isBottom(abs);
    float zEdge = (float) (bottom ? 0.94 : 0.06), zTip = (float) (bottom ? 0.5599999999999999 : 0.44);
    tri(buf, p, x0 + 0.007f, 0.0019f, zEdge, x1 - 0.007f, 0.0019f, zEdge, (x0 + x1) / 2, 0.0019f, zTip, 0, 1, 0, color, light, UV_WHITE);
  }

  /** Count numerals on top of stacks of more than five on a point or more than three on the bar. */
  private void submitCounts(TavlaRenderState s, PoseStack pose, SubmitNodeCollector out, int light) {
    for (int abs = 1; abs <= 24; abs++) {
      int n = Math.abs(s.board[abs]);
      if (n > BoardLayout.ROW) {
        double[] c = slot(abs, n - 1);
        boolean white = s.board[abs] > 0;
        // Dark numerals on white stacks, light ones on black.
        label(pose, out, (float) c[0], checkerBase(n - 1) + 0.018f + 0.001f, (float) c[1], String.valueOf(n), white ? 0xff3a332c : 0xffede6d8, s.viewerBlack, light);
      }
    }
    for (int pl = 0; pl < 2; pl++) {
      int n = s.board[25 + pl];
      if (n > BAR_ROW) {
        double[] c = barSlot(pl, n - 1);
        label(pose, out, (float) c[0], barBase(n - 1) + 0.018f + 0.001f, (float) c[1], String.valueOf(n), pl == 0 ? 0xff3a332c : 0xffede6d8, s.viewerBlack, light);
      }
    }
  }

  /** The tray caption, laid flat along each half of the bear-off tray. */
  private void submitTrayLabels(PoseStack pose, SubmitNodeCollector out, int light) {
    FormattedCharSequence seq = Component.translatable("jalsatro.tavla.tray").getVisualOrderText();
    float w = font.width(seq);
    float x = 1.931f;
    for (int pl = 0; pl < 2; pl++) {
      pose.pushPose();
      // 0.72 and 0.28 are roughly the centres of the two tray halves, either side of the divider
      // at 0.5.
      pose.translate(x, 0.0013f, pl == 0 ? 0.72f : 0.28f);
      pose.mulPose(Axis.YP.rotationDegrees(pl == 0 ? 90.0f : -90.0f));
      pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
      float sc = 0.0052f;
      // Negative y scale turns the text right side up, since font coordinates grow downward.
      pose.scale(sc, -sc, sc);
      out.submitText(pose, -w / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET, light, C_TRAY_TEXT, 0, 0);
      pose.popPose();
    }
  }

  /** Small flat text centred at (x, y, z), turned around for the viewer on the black side. */
  private void label(PoseStack pose, SubmitNodeCollector out, float x, float y, float z, String text, int color, boolean flip, int light) {
    pose.pushPose();
    pose.translate(x, y, z);
    if (flip) pose.mulPose(Axis.YP.rotationDegrees(180.0f));
    pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
    float sc = 0.0058f;
    pose.scale(sc, -sc, sc);
    FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
    float w = font.width(seq);
    out.submitText(pose, -w / 2f, -3.5f, seq, false, Font.DisplayMode.POLYGON_OFFSET, light, color, 0, 0);
    pose.popPose();
  }

  /** Flat caption on the frame rail. */
  private void frameLabel(PoseStack pose, SubmitNodeCollector out, float x, float y, float z, Component text, boolean flip, int color, int light) {
    pose.pushPose();
    pose.translate(x, y, z);
    if (flip) pose.mulPose(Axis.YP.rotationDegrees(180.0f));
    pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
    float sc = 0.0042f;
    pose.scale(sc, -sc, sc);
    FormattedCharSequence seq = text.getVisualOrderText();
    float w = font.width(seq);
    out.submitText(pose, -w / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET, light, color, 0, 0);
    pose.popPose();
  }

  // ─── primitives ────────────────────────────────────────────────────────

  /** RGB blend from a toward b by t, keeping a's alpha. */
  private static int blend(int a, int b, float t) {
    int ar = a >> 16 & 0xff, ag = a >> 8 & 0xff, ab = a & 0xff;
    int br = b >> 16 & 0xff, bg = b >> 8 & 0xff, bb = b & 0xff;
    int r = (int) (ar + (br - ar) * t);
    int g = (int) (ag + (bg - ag) * t);
    int bl = (int) (ab + (bb - ab) * t);
    // The alpha is taken from a; only RGB is blended.
    return a & ~0xffffff | r << 16 | g << 8 | bl;
  }

  private static void vertex(VertexConsumer buf, PoseStack.Pose p, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
    buf.addVertex(p, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
  }

  /** Horizontal quad (+Y normal) over the UV box [u0,v0,u1,v1]. */
  private static void quadUp(VertexConsumer buf, PoseStack.Pose p, float x0, float y, float z0, float x1, float z1, float[] uv, int color, int light) {
    vertex(buf, p, x0, y, z0, uv[0], uv[1], color, light, 0, 1, 0);
    vertex(buf, p, x0, y, z1, uv[0], uv[3], color, light, 0, 1, 0);
    vertex(buf, p, x1, y, z1, uv[2], uv[3], color, light, 0, 1, 0);
    vertex(buf, p, x1, y, z0, uv[2], uv[1], color, light, 0, 1, 0);
  }

  /** Quad over the white texture area with a constant normal. */
  private static void quad(VertexConsumer buf, PoseStack.Pose p, float ax, float ay, float az, float bx, float by, float bz,
                   float cx, float cy, float cz, float dx, float dy, float dz, float nx, float ny, float nz, int color, int light) {
    quad(buf, p, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, nx, ny, nz, color, light, UV_WHITE);
  }

  private static void quad(VertexConsumer buf, PoseStack.Pose p, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float nx, float ny, float nz, int color, int light, float[] uv) {
    vertex(buf, p, ax, ay, az, uv[0], uv[1], color, light, nx, ny, nz);
    vertex(buf, p, bx, by, bz, uv[0], uv[3], color, light, nx, ny, nz);
    vertex(buf, p, cx, cy, cz, uv[2], uv[3], color, light, nx, ny, nz);
    vertex(buf, p, dx, dy, dz, uv[2], uv[1], color, light, nx, ny, nz);
  }

  /** Triangle as a quad with the last vertex repeated. */
  private static void tri(VertexConsumer buf, PoseStack.Pose p, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float nx, float ny, float nz, int color, int light, float[] uv) {
    vertex(buf, p, ax, ay, az, uv[0], uv[1], color, light, nx, ny, nz);
    vertex(buf, p, bx, by, bz, uv[0], uv[3], color, light, nx, ny, nz);
    vertex(buf, p, cx, cy, cz, uv[2], uv[3], color, light, nx, ny, nz);
    // The buffer takes quads, so a triangle repeats its last vertex.
    vertex(buf, p, cx, cy, cz, uv[2], uv[3], color, light, nx, ny, nz);
  }

  /** Triangle fan disc at local (cx, y, cz) with radius r (+Y normal). */
  private static void disc(VertexConsumer buf, PoseStack.Pose p, float cx, float y, float cz, float r, int seg, int color, int light) {
    for (int i = 0; i < seg; i++) {
      double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
      tri(buf, p, cx, y, cz, cx + (float) Math.cos(a1) * r, y, cz + (float) Math.sin(a1) * r, cx + (float) Math.cos(a0) * r, y, cz + (float) Math.sin(a0) * r, 0, 1, 0, color, light, UV_WHITE);
    }
  }

  /** Flat annulus between radii r0 and r1 at local (cx, y, cz), +Y normal. */
  private static void ring(VertexConsumer buf, PoseStack.Pose p, float cx, float y, float cz, float r0, float r1, int color, int light) {
    for (int i = 0; i < SEG; i++) {
      double a0 = Math.PI * 2 * i / SEG, a1 = Math.PI * 2 * (i + 1) / SEG;
      float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
      quad(buf, p, cx + c0 * r0, y, cz + s0 * r0, cx + c1 * r0, y, cz + s1 * r0, cx + c1 * r1, y, cz + s1 * r1, cx + c0 * r1, y, cz + s0 * r1, 0, 1, 0, color, light);
    }
  }

  /** Axis-aligned box, every face mapped to the same UV box. */
  private static void box(VertexConsumer buf, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1, float[] uv, int color, int light) {
    quad(buf, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, color, light, uv);      // top
    quad(buf, p, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, color, light, uv);     // bottom
    quad(buf, p, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, color, light, uv);     // -z
    quad(buf, p, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, color, light, uv);      // +z
    quad(buf, p, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, color, light, uv);     // -x
    quad(buf, p, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, color, light, uv);      // +x
  }

  public boolean shouldRenderOffScreen() {
    return true; // the board extends into the neighbouring block
  }

  public int getViewDistance() {
    // The table stays rendered up to 48 blocks away.
    return 48;
  }
}
