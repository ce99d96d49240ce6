/*
 * A client screen for one table block runs two phases: a host-driven setup dashboard in the lobby,
 * and a play panel for either poker or blackjack. Each call to st() looks up the local player's
 * seating and keeps it only if it points at this table; when it fails, tick closes the screen and
 * nothing is drawn. init builds widgets by phase and records key(); tick rebuilds only when that
 * key changes, and otherwise calls updateActive to refresh enabled flags and labels. Rendering
 * draws panels first and widgets on top. Every action goes through send with an action code and
 * one integer argument.
 */
package dev.jalsatro.client.poker;

import dev.jalsatro.block.PokerTableBlockEntity;
import dev.jalsatro.client.okey.OkeyClient;
import dev.jalsatro.client.okey.OkeySettingsScreen;
import dev.jalsatro.net.PokerNet;
import dev.jalsatro.poker.Blackjack;
import dev.jalsatro.poker.Cards;
import dev.jalsatro.poker.Chips;
import dev.jalsatro.poker.HandEval;
import dev.jalsatro.poker.PokerGame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** Poker table screen: setup dashboard (phase 0) and the in-game panel (after). */
public class PokerScreen extends Screen {
    /**
     * Position of the table this screen belongs to; st() only accepts seating whose table equals
     * it.
     */
    private final BlockPos table;
    /**
     * Layout key recorded by the last init; tick compares key() against it to decide whether the
     * widgets must be rebuilt.
     */
    private String builtKey = "";

    // play: the chosen raise amount and the game state it was last reset for,
    // kept across widget rebuilds
    private int raiseTo = -1;
    /**
     * Starts at a sentinel so the first updateActive always resets raiseTo to the minimum raise.
     */
    private int raiseKey = Integer.MIN_VALUE;
    /**
     * Left edge of the top-right button strip, set by initPlay; extractPlay draws the key hint
     * only if it ends left of this. It starts at MAX_VALUE until a play layout sets it.
     */
    private int topLeft = Integer.MAX_VALUE;
    /**
     * Bet-sizing buttons in poker mode, in build order; updateActive relies on the all-in button
     * being the last entry.
     */
    private final List<Button> pokerBtns = new ArrayList<>();
    /**
     * Each button is null unless the current mode and stage built it; init nulls them all first,
     * so updateActive's null checks skip any button that is not on screen.
     */
    private @Nullable Button foldBtn, callBtn, raiseBtn, hitBtn, standBtn, doubleBtn, splitBtn,
            insYes, insNo, clearBtn, rebetBtn, dealBtn, rebuyBtn;

    /**
     * Setup panel width and the vertical pitch shared by the setup button rows and their labels.
     */
    private static final int PW = 300;
    private static final int ROW = 22;
    /** Setup layout anchors shared between init() and the labels in extractSetup(). */
    private static final int MAP_Y = 26, ROWS_Y = 98;

    /**
     * The title component comes from a translation key; all other state is filled in by init.
     */
    public PokerScreen(BlockPos table) {
        super(Component.translatable("jalsatro.poker.ui.title"));
        this.table = table;
    }

    /**
     * Returns the seating only when the client is seated at this exact table. Any other result is
     * null, which closes the screen on the next tick and skips drawing.
     */
    private PokerClient.@Nullable Seated st() {
        PokerClient.Seated s = PokerClient.seated();
        return s != null && s.table().equals(table) ? s : null;
    }

    // No button is focused when the screen opens.
    @Override
    protected void setInitialFocus() {}

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * In the lobby the whole screen is dimmed behind the dashboard. During play only a gradient in
     * the bottom 140 px is drawn, so the table stays visible above the controls.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        PokerClient.Seated s = st();
        if (s != null && s.be().phase() == PokerTableBlockEntity.LOBBY)
            g.fill(0, 0, width, height, 0x60000000);
        else
            g.fillGradient(0, height - 140, width, height, 0x00000000, 0xB0000000);
    }

    /** Anything that decides which widgets exist: a mismatch rebuilds. */
    private String key(PokerClient.Seated s) {
        // Builds a colon-separated string from phase, mode and host, followed by phase-specific
        // parts.
        PokerTableBlockEntity be = s.be();
        StringBuilder sb = new StringBuilder();
        sb.append(be.phase()).append(':').append(be.mode()).append(':').append(be.host()).append(':');
        // In the lobby, button labels (selection markers, buy-in value, seat names) and their
        // active flags are computed only inside initSetup. Every setting, the bot mask and every
        // seat name therefore goes into the key, so that any change forces a rebuild.
        if (be.phase() == PokerTableBlockEntity.LOBBY) {
            sb.append(be.currency()).append(be.buyInIdx()).append(be.blindIdx()).append(be.bjMinIdx())
                    .append(':').append(be.botMask());
            for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) sb.append(be.name(i)).append(',');
        } else if (be.mode() == PokerTableBlockEntity.MODE_BJ) {
            // Blackjack swaps its whole button set between stages, so the stage group is part of
            // the key. Poker keeps one set for the whole game, and updateActive relabels those
            // buttons in place.
            sb.append(stageGroup(be.stage()));
        }
        return sb.toString();
    }

    /** Blackjack stages that get their own button set; every other stage shares group 0. */
    private static int stageGroup(int stage) {
        // ST_BET, ST_INSURE and ST_PLAY each get a distinct group. Any other stage maps to 0,
        // which still builds the hit/stand/double/split row in initPlay but with a different key,
        // so moving between ST_PLAY and another stage rebuilds.
        return switch (stage) {
            case PokerTableBlockEntity.ST_BET -> 1;
            case PokerTableBlockEntity.ST_INSURE -> 2;
            case PokerTableBlockEntity.ST_PLAY -> 3;
            default -> 0;
        };
    }

    @Override
    protected void init() {
        // With no seating at this table, nothing is built; tick will then close the screen.
        PokerClient.Seated s = st();
        if (s == null) return;
        // Recorded before building, so a tick that sees the same state won't rebuild again.
        builtKey = key(s);
        // References to the previous build's buttons are dropped, so updateActive never touches
        // buttons that are no longer on screen.
        pokerBtns.clear();
        rebuyBtn = dealBtn = rebetBtn = clearBtn = insNo = insYes =
                splitBtn = doubleBtn = standBtn = hitBtn = raiseBtn = callBtn = foldBtn = null;
        // The phase picks one of the two layouts.
        if (s.be().phase() == PokerTableBlockEntity.LOBBY) initSetup(s);
        else initPlay(s);
    }

    @Override
    public void tick() {
        // Losing the seat at this table, such as after standing up, closes the screen.
        PokerClient.Seated s = st();
        if (s == null) { onClose(); return; }
        // only rebuild when the layout actually changed; otherwise just refresh
        // which buttons are active
        if (!key(s).equals(builtKey)) rebuildWidgets();
        // Runs every tick, rebuilt or not, because turn order, readyAt delays and call amounts
        // change without changing the key.
        updateActive(s);
    }

    /* ── setup dashboard ───────────────────────────────────────────────── */

    /** Seat button positions (x, y, w) relative to the setup panel. */
    private static final int[][] SEAT_BTN = {
            {244, 44, 48},
            {221, 72, 66},
            {152, 72, 66},
            {83, 72, 66},
            {14, 72, 66},
            {8, 44, 48}
    };

    /** Hole card size in the poker panel. */
    private static final int CW = 46, CH = 65;
    /**
     * Left edge and width of the bottom-left hand panel. Action rows with avoid set, the chip
     * picker and the not-bought notice all keep right of PANEL_R.
     */
    private static final int PANEL_X = 8, PANEL_W = 112, PANEL_R = PANEL_X + PANEL_W;

    /** Size of the chip box in the bottom-right corner. */
    public static final int CHIPBOX_W = 102, CHIPBOX_H = 42;
    /** Rolling count state for {@link #drawChipBox}: shown → target eases between. */
    private static float chipShown;
    /**
     * These are static, so the animation survives closing and reopening the screen; drawChipBox
     * keys them by table and seat.
     */
    private static int chipTarget, chipDelta;

    /** How many setup-hint lines fit in the panel (0 = it wouldn't fit). */
    private int hintLines() {
        // Wraps the hint to the panel's inner width. The lines are kept only if rows, hint and the
        // 44 px below still end 8 px above the screen bottom. For example, three lines need
        // 184+30+44 = 258 ≤ height-8, so a screen of at least 266 px.
        int n = font.split(Component.translatable("jalsatro.poker.ui.setup_hint"), PW - 28).size();
        return rowsBottom() + n * 10 + 44 <= height - 8 ? n : 0;
    }

    /** Where the settings rows end, relative to the panel top. */
    private static int rowsBottom() {
        // Panel-relative y where the settings rows end; both ph() and the hint placement in
        // extractSetup start from here.
        return 184;
    }

    /**
     * Panel height is the rows, plus an optional hint block (6 px padding and 10 px per line),
     * plus 42 px for the bottom buttons. Two hint lines give 184+26+42 = 252; no hint gives 226.
     */
    private int ph() {
        int n = hintLines();
        return rowsBottom() + (n > 0 ? 6 + n * 10 : 0) + 42;
    }

    private void initSetup(PokerClient.Seated s) {
        PokerTableBlockEntity be = s.be();
        // Only the host's client gets enabled setting buttons; the rest see the same layout,
        // disabled.
        boolean host = be.host() == s.seat();
        int pw = PW, ph = ph();
        // Centred horizontally; extractSetup repeats the same x0/y0 maths so its labels line up
        // with these buttons.
        int x0 = (width - pw) / 2;
        // vertically centred, at least 4px from the top
        int y0 = Math.max(4, (height - ph) / 2);
        int y = y0 + ROWS_Y;
        List<Button> cfg = new ArrayList<>();

        // The two mode buttons each send CFG_MODE with their own mode, and sel() marks whichever
        // is current.
        cfg.add(addRenderableWidget(Button
                .builder(sel(be.mode() == PokerTableBlockEntity.MODE_POKER, "jalsatro.poker.ui.mode_poker"),
                        b -> send(s, PokerNet.CFG_MODE, PokerTableBlockEntity.MODE_POKER))
                .bounds(x0 + 90, y, 96, 20).build()));
        cfg.add(addRenderableWidget(Button
                .builder(sel(be.mode() == PokerTableBlockEntity.MODE_BJ, "jalsatro.poker.ui.mode_bj"),
                        b -> send(s, PokerNet.CFG_MODE, PokerTableBlockEntity.MODE_BJ))
                .bounds(x0 + 190, y, 96, 20).build()));
        // Each settings row advances by ROW; extractSetup steps its labels by the same ROW from
        // ROWS_Y.
        y += ROW;

        cfg.add(addRenderableWidget(Button
                .builder(sel(be.currency() == PokerTableBlockEntity.CUR_EMERALD, "jalsatro.poker.ui.emerald"),
                        b -> send(s, PokerNet.CFG_CURRENCY, PokerTableBlockEntity.CUR_EMERALD))
                .bounds(x0 + 90, y, 96, 20).build()));
        cfg.add(addRenderableWidget(Button
                .builder(sel(be.currency() == PokerTableBlockEntity.CUR_DIAMOND, "jalsatro.poker.ui.diamond"),
                        b -> send(s, PokerNet.CFG_CURRENCY, PokerTableBlockEntity.CUR_DIAMOND))
                .bounds(x0 + 190, y, 96, 20).build()));
        y += ROW;

        // The stepper sends the neighbouring index, and its lambda reads buyInIdx() at click time.
        // The range limits are enforced only by the active flags set below.
        Button minus = addRenderableWidget(Button.builder(Component.literal("−"),
                b -> send(s, PokerNet.CFG_BUYIN, be.buyInIdx() - 1))
                .bounds(x0 + 90, y, 20, 20).build());
        // A disabled button used as a read-only display of the buy-in, both in currency and in
        // chips (buyIn × Chips.PER_UNIT).
        Button info = addRenderableWidget(Button.builder(
                Component.translatable("jalsatro.poker.ui.buyin_val",
                        currency(be, be.buyIn()), be.buyIn() * Chips.PER_UNIT),
                b -> {})
                .bounds(x0 + 112, y, 152, 20).build());
        Button plus = addRenderableWidget(Button.builder(Component.literal("+"),
                b -> send(s, PokerNet.CFG_BUYIN, be.buyInIdx() + 1))
                .bounds(x0 + 266, y, 20, 20).build());
        // The stepper arrows stay outside cfg because each also needs its own range check on top
        // of the host check.
        info.active = false;
        minus.active = host && be.buyInIdx() > 0;
        plus.active = host && be.buyInIdx() < PokerTableBlockEntity.BUYINS.length - 1;
        y += ROW;

        if (be.mode() == PokerTableBlockEntity.MODE_POKER) {
            // Clicking cycles the blind level, wrapping back to index 0 after the last entry of
            // BLINDS.
            int[] bl = PokerTableBlockEntity.BLINDS[be.blindIdx()];
            cfg.add(addRenderableWidget(Button
                    .builder(Component.translatable("jalsatro.poker.ui.blinds", bl[0] + "/" + bl[1]),
                            b -> send(s, PokerNet.CFG_BLINDS, (be.blindIdx() + 1) % PokerTableBlockEntity.BLINDS.length))
                    .bounds(x0 + 90, y, pw - 104, 20).build()));
        } else {
            // The label shows the allowed bet range as the minimum up to ten times that minimum;
            // clicking cycles BJ_MINS with wrap-around.
            int mn = PokerTableBlockEntity.BJ_MINS[be.bjMinIdx()];
            cfg.add(addRenderableWidget(Button
                    .builder(Component.translatable("jalsatro.poker.ui.bet_range", mn, mn * 10),
                            b -> send(s, PokerNet.CFG_BJMIN, (be.bjMinIdx() + 1) % PokerTableBlockEntity.BJ_MINS.length))
                    .bounds(x0 + 90, y, pw - 104, 20).build()));
        }

        // Mode, currency and blind/bet buttons are host-only; non-hosts still see them as a
        // read-out.
        for (Button b : cfg) b.active = host;

        // seats
        for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) {
            final int seat = i;
            String n = be.name(i);
            // A seat is human when it has a name and is not marked as a bot. Human seats are never
            // clickable. The host can click any other seat, which sends CFG_BOTS with the seat
            // index.
            boolean human = !n.isEmpty() && !be.bot(i);
            Component label;
            if (human) {
                // The host gets a star, names are clipped to 9 characters on wide buttons and 6 on
                // narrow ones, and your own seat gets a distinct colour.
                label = Component.literal((be.host() == i ? "★ " : "")
                                + clip(n, SEAT_BTN[i][2] > 50 ? 9 : 6))
                        .withColor(i == s.seat() ? 0xFFFFD86B : 0xFFFFFFFF);
            } else if (be.botWanted(i)) {
                label = Component.translatable("jalsatro.poker.ui.seat_villager")
                        .withColor(0xFF9CE89C);
            } else {
                label = Component.translatable("jalsatro.poker.ui.seat_empty")
                        .withColor(0xFFA0A0A0);
            }
            Button sb = addRenderableWidget(Button.builder(label,
                            b -> send(s, PokerNet.CFG_BOTS, seat))
                    .bounds(x0 + SEAT_BTN[i][0], y0 + SEAT_BTN[i][1], SEAT_BTN[i][2], 18).build());
            sb.active = host && !human;
        }

        // bottom buttons
        int by = y0 + ph - 28;
        Button start = addRenderableWidget(Button
                .builder(Component.translatable("jalsatro.poker.ui.start"), b -> {
                    // The screen closes right after START is sent; if the table moves into play,
                    // the screen can be reopened into the play layout.
                    send(s, PokerNet.START, 0);
                    onClose();
                }).bounds(x0 + 14, by, 120, 20).build());
        start.active = host;
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.stand"),
                b -> PokerClient.requestStand(s)).bounds(x0 + 138, by, 72, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.close"), b -> onClose())
                .bounds(x0 + 214, by, 72, 20).build());
        // settings sits in the panel's top-right corner during setup
        Component set = Component.translatable("jalsatro.okey.ui.settings");
        // Sized to its text plus padding and pinned to the title bar's right end, 3 px inside the
        // border.
        int sw = font.width(set) + 10;
        addRenderableWidget(Button.builder(set,
                        b -> minecraft.gui.setScreen(new OkeySettingsScreen(this)))
                .bounds(x0 + pw - sw - 3, y0 + 2, sw, 16).build());
    }

    /**
     * Wraps the label in » « markers when that option is the current one.
     */
    private static Component sel(boolean selected, String key) {
        Component base = Component.translatable(key);
        return selected ? Component.literal("» ").append(base).append(" «") : base;
    }

    /** An amount labelled in the table's chosen currency. */
    private static Component currency(PokerTableBlockEntity be, int n) {
        return Component.translatable(
                be.currency() == PokerTableBlockEntity.CUR_DIAMOND
                        ? "jalsatro.poker.ui.diamond_n" : "jalsatro.poker.ui.emerald_n", n);
    }

    /**
     * Recomputes ph, x0 and y0 exactly as initSetup does, so the frame and labels line up with the
     * buttons built there.
     */
    private void extractSetup(GuiGraphicsExtractor g, PokerClient.Seated s) {
        PokerTableBlockEntity be = s.be();
        int pw = PW, ph = ph();
        int x0 = (width - pw) / 2;
        int y0 = Math.max(4, (height - ph) / 2);
        g.fill(x0, y0, x0 + pw, y0 + ph, 0xE8201812);
        g.outline(x0, y0, pw, ph, 0xFF8C6B3A);
        g.fill(x0 + 1, y0 + 1, x0 + pw - 1, y0 + 20, 0xFF2E5B3E);
        g.fill(x0 + 1, y0 + 20, x0 + pw - 1, y0 + 21, 0xFF8C6B3A);
        g.centeredText(font, Component.translatable("jalsatro.poker.ui.title"), width / 2, y0 + 6, 0xFFFFE9B0);

        // table preview: the dealer and how many villagers will play
        int fx0 = x0 + 58, fx1 = x0 + pw - 58;
        int fy0 = y0 + MAP_Y + 8, fy1 = y0 + MAP_Y + 42;
        g.fill(fx0 - 2, fy0 - 2, fx1 + 2, fy1 + 2, 0xFF4A2E1A);
        g.fill(fx0, fy0, fx1, fy1, 0xFF1F6B45);
        g.centeredText(font, Component.translatable("jalsatro.poker.ui.dealer"), width / 2, fy0 + 4, 0xFFFFE9B0);
        // Counts seats that are empty but want a villager; seated humans are not counted even if
        // the bot flag is set.
        int bots = 0;
        for (int i = 0; i < PokerTableBlockEntity.SEATS; i++)
            if (be.name(i).isEmpty() && be.botWanted(i)) bots++;
        g.centeredText(font, Component.translatable("jalsatro.poker.ui.villager_count", bots),
                width / 2, fy0 + 17, 0xFFB8E0C4);

        // A thin divider just above the first settings row.
        g.fill(x0 + 10, y0 + ROWS_Y - 5, x0 + pw - 10, y0 + ROWS_Y - 4, 0x608C6B3A);
        // One label per settings row, offset 6 px to align with the 20 px buttons. The fourth
        // label follows the mode, just as the fourth row of buttons does.
        int ly = y0 + ROWS_Y + 6;
        String[] labels = {"jalsatro.poker.ui.game", "jalsatro.poker.ui.currency",
                "jalsatro.poker.ui.buyin",
                be.mode() == PokerTableBlockEntity.MODE_POKER ? "jalsatro.poker.ui.blinds_l"
                        : "jalsatro.poker.ui.bet_l"};
        for (String l : labels) {
            g.text(font, Component.translatable(l), x0 + 14, ly, 0xFFCFC7B4);
            ly += ROW;
        }
        int lines = hintLines();
        // Draws nothing when hintLines() found the hint would push the panel off screen; ph() left
        // that space out in the same case.
        if (lines > 0) {
            g.textWithWordWrap(font, Component.translatable("jalsatro.poker.ui.setup_hint"),
                    x0 + 14, y0 + rowsBottom() + 6, pw - 28, 0xFFB8C9B0);
        }
        // Shown only to non-hosts, and only when a host seat exists (host ≥ 0).
        if (be.host() != s.seat() && be.host() >= 0) {
            g.centeredText(font, Component.translatable("jalsatro.okey.ui.waiting_host", be.name(be.host())),
                    width / 2, y0 + ph - 40, 0xFFFFC870);
        }
    }

    /**
     * Keeps n-1 characters and adds an ellipsis, so "abcdefghij" with n=6 becomes "abcde…".
     * Strings of length n or less are returned unchanged; n must be at least 1.
     */
    private static String clip(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    /* ── in-game panel ─────────────────────────────────────────────────── */

    private void initPlay(PokerClient.Seated s) {
        // Top-right buttons are placed first so topLeft is known before the hint is drawn. The
        // action rows follow, sized by row().
        PokerTableBlockEntity be = s.be();
        // Layout starts 6 px from the right edge; right() returns each next button's right edge.
        int bx = width - 6;
        // top-right buttons, laid out right-to-left by their measured widths
        Button stand = Button.builder(Component.translatable("jalsatro.okey.ui.stand"),
                b -> PokerClient.requestStand(s)).build();
        bx = right(stand, bx);
        Button settings = Button.builder(Component.translatable("jalsatro.okey.ui.settings"),
                b -> minecraft.gui.setScreen(new OkeySettingsScreen(this))).build();
        bx = right(settings, bx);
        rebuyBtn = Button.builder(Component.translatable("jalsatro.poker.ui.rebuy",
                        currency(be, be.buyIn())),
                b -> send(s, PokerNet.REBUY, 0)).build();
        bx = right(rebuyBtn, bx);
        // Only the host gets a reset button, placed leftmost in the strip.
        if (be.host() == s.seat()) {
            Button reset = Button.builder(Component.translatable("jalsatro.poker.ui.reset"),
                    b -> send(s, PokerNet.RESET, 0)).build();
            bx = right(reset, bx);
        }
        // Marks where the strip ends, so extractPlay can keep the key hint from running under
        // these buttons.
        topLeft = bx;

        // The main action row sits 30 px above the bottom; poker's sizing row goes 24 px above it.
        int y = height - 30;
        if (be.mode() == PokerTableBlockEntity.MODE_POKER) {
            foldBtn = Button.builder(Component.translatable("jalsatro.poker.ui.fold"),
                    b -> send(s, PokerNet.FOLD, 0)).build();
            callBtn = Button.builder(Component.translatable("jalsatro.poker.ui.check"),
                    b -> send(s, PokerNet.CALL, 0)).build();
            // The raise lambda reads raiseTo when clicked, so it always sends the amount last set
            // by adjust, preset or updateActive's clamp.
            raiseBtn = Button.builder(Component.translatable("jalsatro.poker.ui.raise", 0),
                    b -> send(s, PokerNet.RAISE, raiseTo)).build();
            // Poker rows pass avoid=true because the hole-card panel occupies the bottom-left.
            row(y, 96, true, foldBtn, callBtn, raiseBtn);

            Button minus = Button.builder(Component.literal("−"), b -> adjust(s, -1)).build();
            Button plus = Button.builder(Component.literal("+"), b -> adjust(s, 1)).build();
            Button min = Button.builder(Component.translatable("jalsatro.poker.ui.min"), b -> preset(s, 0)).build();
            Button half = Button.builder(Component.translatable("jalsatro.poker.ui.half_pot"), b -> preset(s, 1)).build();
            Button pot = Button.builder(Component.translatable("jalsatro.poker.ui.pot"), b -> preset(s, 2)).build();
            Button all = Button.builder(Component.translatable("jalsatro.poker.ui.allin"),
                    b -> send(s, PokerNet.ALLIN, 0)).build();
            // Sizing row: ± step, minimum, half pot, pot, all-in.
            row(y - 24, 44, true, minus, plus, min, half, pot, all);
            // Order matters: updateActive treats the last entry as the all-in button.
            pokerBtns.add(minus); pokerBtns.add(plus); pokerBtns.add(min);
            pokerBtns.add(half); pokerBtns.add(pot); pokerBtns.add(all);
        } else {
            switch (be.stage()) {
                // Betting stage: clear the bet, repeat the last bet (its amount shown in the
                // label), or mark ready to deal.
                case PokerTableBlockEntity.ST_BET -> {
                    clearBtn = Button.builder(Component.translatable("jalsatro.poker.ui.clear"),
                            b -> send(s, PokerNet.BET_CLEAR, 0)).build();
                    rebetBtn = Button.builder(
                            Component.translatable("jalsatro.poker.ui.rebet", be.rebet(s.seat())),
                            b -> send(s, PokerNet.REBET, 0)).build();
                    dealBtn = Button.builder(Component.translatable("jalsatro.poker.ui.deal"),
                            b -> send(s, PokerNet.READY, 0)).build();
                    // Blackjack rows lay out from 6 px without avoiding the hand panel.
                    row(y, 96, false, clearBtn, rebetBtn, dealBtn);
                }
                case PokerTableBlockEntity.ST_INSURE -> {
                    // half the first hand's bet, rounded down to a multiple of 5
                    int half = 0;
                    if (be.bj().inRound(s.seat())) half = be.bj().hands[s.seat()].get(0).bet / 2;
                    half -= half % 5;
                    insYes = Button.builder(Component.translatable("jalsatro.poker.ui.insure_yes", half),
                            b -> send(s, PokerNet.INSURE, 1)).build();
                    insNo = Button.builder(Component.translatable("jalsatro.poker.ui.insure_no"),
                            b -> send(s, PokerNet.INSURE, 0)).build();
                    row(y, 120, false, insYes, insNo);
                }
                // Used for ST_PLAY and for every stage not matched above.
                default -> {
                    hitBtn = Button.builder(Component.translatable("jalsatro.poker.ui.hit"),
                            b -> send(s, PokerNet.HIT, 0)).build();
                    standBtn = Button.builder(Component.translatable("jalsatro.poker.ui.stand_bj"),
                            b -> send(s, PokerNet.STAND, 0)).build();
                    doubleBtn = Button.builder(Component.translatable("jalsatro.poker.ui.double"),
                            b -> send(s, PokerNet.DOUBLE, 0)).build();
                    splitBtn = Button.builder(Component.translatable("jalsatro.poker.ui.split"),
                            b -> send(s, PokerNet.SPLIT, 0)).build();
                    row(y, 84, false, hitBtn, standBtn, doubleBtn, splitBtn);
                }
            }
        }
        // Sets active flags and labels right away, so freshly built buttons don't show one frame
        // with default states before the next tick.
        updateActive(s);
    }

    /** Right-align one widget and return the next one's right edge. */
    private int right(Button b, int bx) {
        // Width is the text plus 12, but at least 50. The button is 18 px tall at y=6, its left
        // edge becomes bx, and the returned edge leaves a 4 px gap.
        int w = Math.max(50, font.width(b.getMessage()) + 12);
        bx -= w;
        b.setRectangle(w, 18, bx, 6);
        addRenderableWidget(b);
        return bx - 4;
    }

    /**
     * Lay out one action row centred on the screen, kept right of the hand
     * panel when {@code avoid} is set and left of the chip box. When the row
     * doesn't fit, widths shrink towards their text and the gap narrows.
     */
    private void row(int y, int minW, boolean avoid, Button... bs) {
        // Natural width is the text plus 14, but at least minW; the tight width is the text plus
        // 10. Example: width 400 with avoid gives left 128, rightEdge 400-8-102-6 = 284 and avail
        // 156. Three 96 px buttons (296 with gaps) don't fit. Tight widths 40, 40 and 50 leave
        // extra = 156-8-130 = 18, so each width becomes min(96, tight+6): 46, 46, 56, which is 156
        // in total.
        int n = bs.length;
        int[] w = new int[n];
        int[] tight = new int[n];
        int total = 0, tightTotal = 0;
        for (int i = 0; i < n; i++) {
            tight[i] = font.width(bs[i].getMessage()) + 10;
            w[i] = Math.max(minW, tight[i] + 4);
            total += w[i];
            tightTotal += tight[i];
        }
        int gap = 4;
        int left = avoid ? PANEL_R + 8 : 6;
        int rightEdge = width - 8 - CHIPBOX_W - 6;
        int avail = rightEdge - left;
        // Shrinking happens only when the natural widths plus 4 px gaps overflow the available
        // span.
        if (total + (n - 1) * gap > avail) {
            int extra = avail - (n - 1) * gap - tightTotal;
            // Even tight widths overflow, so the gaps drop to 2 px. extra is floored at 0, so
            // buttons never go below their tight width; the row may then still overflow.
            if (extra < 0) {
                // still too wide: tighter gap, widths down to their text
                gap = 2;
                extra = Math.max(0, avail - (n - 1) * gap - tightTotal);
            }
            total = 0;
            for (int i = 0; i < n; i++) {
                // The spare space is split evenly, and a button never grows past its natural
                // width.
                w[i] = Math.min(w[i], tight[i] + extra / n);
                total += w[i];
            }
        }
        total += (n - 1) * gap;
        // Centred on the screen, but never left of the panel limit.
        int x = Math.max((width - total) / 2, left);
        // If the centred row passes the chip box, it is shifted left, but never past left. Rows
        // wider than the span still overflow on the right.
        if (x + total > rightEdge) x = Math.max(left, rightEdge - total);
        for (int i = 0; i < n; i++) {
            bs[i].setRectangle(w[i], 20, x, y);
            addRenderableWidget(bs[i]);
            x += w[i] + gap;
        }
    }

    /**
     * Does nothing outside the PLAYING phase; the lobby sets its flags once in initSetup.
     */
    private void updateActive(PokerClient.Seated s) {
        PokerTableBlockEntity be = s.be();
        if (be.phase() != PokerTableBlockEntity.PLAYING) return;
        // World game time, compared with readyAt and the stage start times, all on the same tick
        // clock.
        long now = minecraft.level.getGameTime();
        int seat = s.seat();

        // re-buy between hands, never while your money is on the table
        if (rebuyBtn != null) {
            // In poker, money counts as on the table while the seat is live on a street other than
            // IDLE or SHOWDOWN. In blackjack it counts while the seat is in the round or has a bet
            // placed. Re-buy is disabled in either case.
            boolean inHand = be.mode() == PokerTableBlockEntity.MODE_POKER
                    ? be.poker().live(seat) && be.poker().street != PokerGame.SHOWDOWN
                            && be.poker().street != PokerGame.IDLE
                    : be.bj().inRound(seat) || be.bj().bet[seat] > 0;
            rebuyBtn.active = !inHand;
        }

        if (be.mode() == PokerTableBlockEntity.MODE_POKER) {
            PokerGame g = be.poker();
            // It is your turn only in ST_ACT, with this seat current and game time past readyAt,
            // so the buttons stay disabled through that delay.
            boolean my = be.stage() == PokerTableBlockEntity.ST_ACT && g.current == seat
                    && now >= be.readyAt();
            // A new hand, street, turn change or current bet changes this key and resets the
            // chosen raise to the minimum. Otherwise raiseTo persists across ticks and rebuilds.
            int key = g.handNo * 100 + g.street * 10 + (g.current == seat ? 1 : 0) + g.currentBet * 1000;
            if (key != raiseKey) {
                raiseKey = key;
                raiseTo = g.minRaiseTo(seat);
            }
            // Clamps raiseTo into [min(minRaise, maxRaise), maxRaise]. A short stack with maxRaise
            // below minRaise collapses both bounds to maxRaise, so min 40 and max 25 give 25.
            raiseTo = Math.max(Math.min(raiseTo, g.maxRaiseTo(seat)),
                    Math.min(g.minRaiseTo(seat), g.maxRaiseTo(seat)));
            if (foldBtn != null) foldBtn.active = my;
            if (callBtn != null) {
                callBtn.active = my;
                int need = g.toCall(seat);
                // Nothing to call shows Check; a call that takes all the shown chips shows the
                // all-in call label; otherwise it shows the amount.
                callBtn.setMessage(need == 0 ? Component.translatable("jalsatro.poker.ui.check")
                        : need >= be.chipsShown(seat)
                        ? Component.translatable("jalsatro.poker.ui.call_allin", need)
                        : Component.translatable("jalsatro.poker.ui.call", need));
            }
            boolean canRaise = my && g.canRaise(seat);
            if (raiseBtn != null) {
                raiseBtn.active = canRaise;
                // The label says Bet when nobody has bet this street, and Raise otherwise, with
                // the current raiseTo either way.
                raiseBtn.setMessage(Component.translatable(
                        g.currentBet == 0 ? "jalsatro.poker.ui.bet" : "jalsatro.poker.ui.raise", raiseTo));
            }
            // Sizing buttons follow canRaise. The last entry (all-in) is then re-enabled whenever
            // it is your turn, since going all-in is offered even when a raise is not.
            for (Button b : pokerBtns) b.active = canRaise;
            if (!pokerBtns.isEmpty())
                pokerBtns.get(pokerBtns.size() - 1).active = my; // all-in
        } else {
            Blackjack bj = be.bj();
            // Betting needs the betting stage and a bought-in seat. Clear also needs a placed bet;
            // rebet needs a previous bet and the seat not yet ready.
            boolean betting = be.stage() == PokerTableBlockEntity.ST_BET && be.bought(seat);
            if (clearBtn != null) clearBtn.active = betting && bj.bet[seat] > 0;
            if (rebetBtn != null) rebetBtn.active = betting && be.rebet(seat) > 0 && !be.ready(seat);
            if (dealBtn != null) {
                dealBtn.active = betting && !be.ready(seat);
                // With no bet placed, the same button reads "sit out" and still sends READY.
                dealBtn.setMessage(Component.translatable(
                        bj.bet[seat] > 0 ? "jalsatro.poker.ui.deal" : "jalsatro.poker.ui.sit_out"));
            }
            // Insurance buttons stay live only until this seat has made its choice.
            boolean ins = be.stage() == PokerTableBlockEntity.ST_INSURE && bj.inRound(seat) && !bj.insuranceDecided[seat];
            if (insYes != null) insYes.active = ins;
            if (insNo != null) insNo.active = ins;
            // Like poker, your turn also waits for readyAt before any play button enables.
            boolean my = be.stage() == PokerTableBlockEntity.ST_PLAY && bj.current == seat
                    && now >= be.readyAt();
            // Hit is blocked on a hand made by splitting aces; stand stays available.
            if (hitBtn != null) hitBtn.active = my && bj.hand() != null && !bj.hand().splitAces;
            if (standBtn != null) standBtn.active = my;
            if (doubleBtn != null) doubleBtn.active = my && canDouble(be, seat);
            if (splitBtn != null) splitBtn.active = my && canSplit(be, seat);
        }
    }

    /**
     * Doubling needs exactly two cards, a hand not from split aces, and shown chips at least equal
     * to the hand's bet, to cover the matching extra bet.
     */
    private static boolean canDouble(PokerTableBlockEntity be, int seat) {
        Blackjack.Hand h = be.bj().hand();
        return h != null && h.n == 2 && !h.splitAces && be.chipsShown(seat) >= h.bet;
    }

    /**
     * Splitting needs two cards, fewer than MAX_HANDS hands for the seat, chips to cover another
     * bet of the same size, no split-aces hand, and two cards of equal bjValue.
     */
    private static boolean canSplit(PokerTableBlockEntity be, int seat) {
        Blackjack bj = be.bj();
        Blackjack.Hand h = bj.hand();
        if (h == null || h.n != 2 || bj.hands[seat].size() >= Blackjack.MAX_HANDS || be.chipsShown(seat) < h.bet
                || h.splitAces) return false;
        if (Cards.bjValue(h.cards[0]) != Cards.bjValue(h.cards[1])) return false;
        // a pair of aces that came from an earlier split can't be split again
        return Cards.rank(h.cards[0]) != 12 || !h.fromSplit;
    }

    /**
     * Steps by the big blind, but at least 5; a big blind of 2 still moves by 5. The result is
     * clamped to [minRaise, maxRaise], and the next updateActive clamps it again.
     */
    private void adjust(PokerClient.Seated s, int dir) {
        PokerGame g = s.be().poker();
        int step = Math.max(5, g.bb);
        raiseTo = Math.max(g.minRaiseTo(s.seat()), Math.min(g.maxRaiseTo(s.seat()), raiseTo + dir * step));
    }

    /**
     * Pot sizing counts the chips you'd put in to call first. With currentBet 20, pot 100 and
     * toCall 20, pot is 120: half gives 20+60 = 80 and full gives 140. Any other kind falls back
     * to the minimum raise.
     */
    private void preset(PokerClient.Seated s, int kind) {
        PokerGame g = s.be().poker();
        int seat = s.seat();
        int pot = g.pot() + g.toCall(seat);
        int to = switch (kind) {
            case 1 -> g.currentBet + pot / 2;
            case 2 -> g.currentBet + pot;
            default -> g.minRaiseTo(seat);
        };
        // Rounded down to a multiple of 5 before clamping, so 77 becomes 75.
        to -= to % 5;
        raiseTo = Math.max(g.minRaiseTo(seat), Math.min(g.maxRaiseTo(seat), to));
    }

    /**
     * Panels are drawn first, then super draws the widgets over them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        PokerClient.Seated s = st();
        if (s != null) {
            if (s.be().phase() == PokerTableBlockEntity.LOBBY) extractSetup(g, s);
            else extractPlay(g, s, mouseX, mouseY);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** A card face (rank = column, suit = row), or the back for a negative id, with a drop shadow. */
    public static void drawCard(GuiGraphicsExtractor g, int id, int x, int y, int w, int h) {
        drawCard(g, id, x, y, w, h, 0xFFFFFFFF);
    }

    /**
     * Cards come from a sprite sheet, with the rank as the column and the suit as the row. Any
     * negative id uses the back at column 0, row 4. The CW×CH source cell is scaled to w×h.
     */
    public static void drawCard(GuiGraphicsExtractor g, int id, int x, int y, int w, int h, int tint) {
        int col, row;
        if (id < 0) { col = 0; row = 4; }
        else { col = Cards.rank(id); row = Cards.suit(id); }
        // The shadow is offset 2 px down-right and drawn before the card, so it only shows at the
        // edges.
        g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x70000000); // drop shadow
        g.blit(RenderPipelines.GUI_TEXTURED, CardFaces.texture(),
                x, y, col * CardFaces.CW, row * CardFaces.CH, w, h, CardFaces.CW, CardFaces.CH, CardFaces.TEX_W, CardFaces.TEX_H, tint);
    }

    /* ── chip box ───────────────────────────────────────────────────── */

    // Client-side bookkeeping keyed by (table, seat): switching either
    // restarts the animation.
    private static int chipKeySeat = -1;
    /**
     * The shown count animates across frames and across opened screens, so these stay static; the
     * table position is stored as a packed long.
     */
    private static long chipKeyTable, chipDeltaAt, chipLastMs;

    /**
     * The chip box: icon, chip count at 1.5× scale and its currency value. The
     * count eases towards its target, and each change tints the panel
     * green/red briefly and leaves a floating ±delta above it.
     */
    static void drawChipBox(GuiGraphicsExtractor g, Font font, PokerTableBlockEntity be,
                            int seat, int x1, int y1) {
        // The real target each frame; chipShown eases towards it.
        int target = be.chipsShown(seat);
        long nowMs = Util.getMillis();

        // switching tables or seats re-arms the tracker
        if (chipKeySeat != seat || chipKeyTable != be.getBlockPos().asLong()) {
            chipKeySeat = seat;
            chipKeyTable = be.getBlockPos().asLong();
            chipShown = chipTarget = target;
            chipDeltaAt = 0;
        }
        if (target != chipTarget) {
            // consecutive moves inside the window add up: 2+2+2 reads as +6,
            // not +2 then +4
            chipDelta = target - chipTarget + (nowMs - chipDeltaAt < 1500 ? chipDelta : 0);
            chipDeltaAt = nowMs;
            chipTarget = target;
        }
        // Frame time is capped at 0.1 s so a stall doesn't snap the count. Each frame closes dt×6
        // of the remaining gap, about 10% per frame at 60 fps.
        float dt = Math.min(0.1f, (nowMs - chipLastMs) / 1000f);
        chipLastMs = nowMs;
        chipShown += (chipTarget - chipShown) * Math.min(1f, dt * 6f);
        // Snaps once within half a chip, so the rounded number settles exactly on the target.
        if (Math.abs(chipTarget - chipShown) < 0.5f) chipShown = chipTarget;

        int x0 = x1 - CHIPBOX_W, y0 = y1 - CHIPBOX_H;
        long age = nowMs - chipDeltaAt;
        // A green or red tint, by the sign of the accumulated delta, for 900 ms after the latest
        // change.
        int flash = age < 900 ? (chipDelta > 0 ? 0x3040E060 : 0x30E04040) : 0;
        panel(g, x0, y0, x1, y1);
        if (flash != 0) g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, flash);

        // chip icon from the table texture
        g.blit(RenderPipelines.GUI_TEXTURED, PokerTableRenderer.TABLE,
                x0 + 5, y0 + 6, 256f, 256f, 20, 20, 128, 128, 1024, 1024, 0xFFFFFFFF);
        g.text(font, Component.translatable("jalsatro.poker.ui.chips_label"),
                x0 + 30, y0 + 4, 0xFFB8A77A);

        String num = String.valueOf(Math.round(chipShown));
        // The number uses the flash colour while flashing, and gold otherwise.
        int col = flash != 0 ? (chipDelta > 0 ? 0xFF8CFF8C : 0xFFFF9A8A) : 0xFFFFE08A;
        // the count at 1.5× scale
        g.pose().pushMatrix();
        g.pose().translate(x0 + 30, y0 + 14);
        g.pose().scale(1.5f, 1.5f);
        g.text(font, Component.literal(num), 0, 0, col);
        g.pose().popMatrix();

        // Uses the target, not the animated value, and integer division, so leftover chips below
        // one unit are not shown.
        Component worth = Component.literal("= ").append(currency(be, target / Chips.PER_UNIT));
        g.text(font, worth, x0 + 6, y0 + 31, 0xFF9AA89A);

        // the floating ± notification: rises, then fades out
        if (age < 2200 && chipDelta != 0) {
            // Full opacity up to 1600 ms, then a linear fade to 0 at 2200 ms; at 1900 ms alpha is
            // 127. It rises 1 px per 200 ms, so up to 11 px.
            int a = age < 1600 ? 255 : (int) (255 * (2200 - age) / 600f);
            int rise = (int) (age / 200); // 1px every 200ms
            String d = (chipDelta > 0 ? "+" : "") + chipDelta;
            int color = a << 24 | (chipDelta > 0 ? 0x8CFF8C : 0xFF9A8A);
            g.text(font, Component.literal(d), x1 - 4 - font.width(d), y0 - 11 - rise, color);
        }
    }

    /* ── board and dealer read-outs ─────────────────────────────────── */

    /** The community cards and the pot. */
    static void drawBoard(GuiGraphicsExtractor g, Font font, PokerGame gm, int cx, int y) {
        // Nothing is drawn between hands or before any community card is dealt.
        if (gm.street == PokerGame.IDLE || gm.boardCount <= 0) return;
        int cw = 30, ch = 42, step = 33;
        Component pot = Component.translatable("jalsatro.poker.ui.pot_n", gm.pot());
        int pw = font.width(pot);
        // Width is always reserved for five cards (4×33+30 = 162), so the pot text doesn't move as
        // the flop, turn and river arrive.
        int cardsW = step * 4 + cw; // reserved for 5 cards so nothing shifts
        int w = cardsW + 10 + pw;
        int x0 = cx - w / 2;
        panel(g, x0 - 5, y - 4, x0 + w + 5, y + ch + 4);
        for (int i = 0; i < 5; i++) {
            int x = x0 + i * step;
            // Slots past boardCount or holding an unknown card get a faint outlined placeholder.
            if (i < gm.boardCount && gm.board[i] >= 0) {
                drawCard(g, gm.board[i], x, y, cw, ch);
            } else {
                g.fill(x, y, x + cw, y + ch, 0x30FFFFFF);
                g.outline(x, y, cw, ch, 0x50FFFFFF);
            }
        }
        g.text(font, pot, x0 + cardsW + 10, y + ch / 2 - 4, 0xFFFFE08A);
    }

    /** The shared translucent panel behind a read-out group. */
    static void panel(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, 0xE0141009);
        g.outline(x0, y0, x1 - x0, y1 - y0, 0x908C6B3A);
    }

    /** What your hole cards + the shared board currently make. */
    static @Nullable Component handName(PokerGame gm, int @Nullable [] own) {
        // Needs both hole cards known; otherwise there is no hand name. Known board cards, at most
        // five, are appended after them, and unknown (negative) board cards are skipped.
        if (own == null || own[0] < 0 || own[1] < 0) return null;
        int[] cards = new int[7];
        cards[0] = own[0];
        cards[1] = own[1];
        int n = 2;
        for (int i = 0; i < gm.boardCount && i < 5; i++) if (gm.board[i] >= 0) cards[n++] = gm.board[i];
        // The evaluator scores the first n cards; only its category is used, to pick the hand-name
        // translation key.
        int cat = HandEval.category(HandEval.evaluate(cards, n));
        return Component.translatable("jalsatro.poker.ui.my_hand",
                Component.translatable("jalsatro.poker.hand." + HandEval.CATEGORY_KEYS[cat]));
    }

    static void drawDealer(GuiGraphicsExtractor g, Font font, Blackjack bj, int cx, int y) {
        // Nothing is drawn until the dealer has at least one card.
        if (bj.dealerN <= 0) return;
        int cw = 24, ch = 34, step = 17;
        // While the hole card is hidden, not yet dealt or unknown, only the up-card's value is
        // shown, followed by "+ ?".
        boolean hid = bj.holeHidden || bj.dealerN < 2 || bj.dealer[1] < 0;
        int t = hid ? Cards.bjValue(bj.dealer[0]) : bj.dealerTotal();
        // label on the left with the total beneath it, cards to the right
        Component label = Component.translatable("jalsatro.poker.ui.dealer");
        Component total = Component.literal(hid ? t + " + ?"
                : t > 21 ? t + " ✖" : String.valueOf(t));
        // Cards overlap at a 17 px step, so the row is (dealerN-1)×17 + 24 wide.
        int cardsW = step * (bj.dealerN - 1) + cw;
        int lw = Math.max(font.width(label), font.width(total));
        int w = lw + 8 + cardsW;
        int x0 = cx - w / 2;
        panel(g, x0 - 5, y - 3, x0 + w + 5, y + ch + 3);
        g.text(font, label, x0, y + 6, 0xFFCFE8D0);
        g.text(font, total, x0, y + 18, !hid && t > 21 ? 0xFFFF8A7A : 0xFFFFF0C0);
        int x = x0 + lw + 8;
        for (int i = 0; i < bj.dealerN; i++) {
            // Cards.HIDDEN is mapped to -1 so drawCard shows the back.
            int id = bj.dealer[i] == Cards.HIDDEN ? -1 : bj.dealer[i];
            drawCard(g, id, x + i * step, y, cw, ch);
        }
    }

    /** "20" or "4/14": the total plus its soft form when a live ace is counting 11. */
    static String bjTotal(Blackjack.Hand h) {
        // A natural blackjack shows "BJ". A soft total under 21 shows hard/soft, so an ace and a 3
        // read "4/14"; a soft 21 shows just "21".
        if (h.blackjack()) return "BJ";
        int t = h.total();
        return h.soft() && t < 21 ? (t - 10) + "/" + t : String.valueOf(t);
    }

    private void extractPlay(GuiGraphicsExtractor g, PokerClient.Seated s, int mx, int my) {
        PokerTableBlockEntity be = s.be();
        int seat = s.seat();
        long now = minecraft.level.getGameTime();

        // the status banner
        Component status = PokerHud.status(be, seat);
        // The banner background is sized to the status text plus 6 px each side.
        int sw = font.width(status);
        g.fill(width / 2 - sw / 2 - 6, 28, width / 2 + sw / 2 + 6, 41, 0x90000000);
        // the same colour as the title text
        g.centeredText(font, status, width / 2, 31, 0xFFFFE9B0);

        // timer bar under the banner: the acting seat's clock, or my own betting/insurance clock
        int turnSeat = be.mode() == PokerTableBlockEntity.MODE_POKER
                ? (be.stage() == PokerTableBlockEntity.ST_ACT ? be.poker().current : -1)
                : (be.stage() == PokerTableBlockEntity.ST_PLAY ? be.bj().current : -1);
        // Your own betting clock runs only once betting has started, you are bought in and you are
        // not ready. The insurance clock runs only while you are in the round and undecided.
        boolean betClock = be.mode() == PokerTableBlockEntity.MODE_BJ
                && be.stage() == PokerTableBlockEntity.ST_BET
                && be.betStart() >= 0 && be.bought(seat) && !be.ready(seat);
        boolean insClock = be.mode() == PokerTableBlockEntity.MODE_BJ
                && be.stage() == PokerTableBlockEntity.ST_INSURE
                && be.bj().inRound(seat) && !be.bj().insuranceDecided[seat];
        if (turnSeat >= 0 || betClock || insClock) {
            // The fraction left runs over 400 game ticks for betting, 300 for insurance and 600
            // for a turn. Betting that began 100 ticks ago leaves 0.75.
            float left = betClock
                    ? 1f - Math.min(1f, (now - be.betStart()) / 400f)
                    : insClock
                            ? 1f - Math.min(1f, (now - be.stageStart()) / 300f)
                            : 1f - Math.min(1f, (now - be.actStart()) / 600f);
            // Personal clocks are attributed to your seat, so they draw in the "your turn" colour.
            if (betClock || insClock) turnSeat = seat;
            int bw = Math.max(sw + 12, 120);
            g.fill(width / 2 - bw / 2, 41, width / 2 + bw / 2, 44, 0x80000000);
            // The bar turns red below a quarter; otherwise it is green on your turn and yellow on
            // someone else's.
            g.fill(width / 2 - bw / 2, 41, width / 2 - bw / 2 + (int) (bw * left), 44,
                    left < 0.25f ? 0xFFFF6A5A : turnSeat == seat ? 0xFF7CE07C : 0xFFFFD35A);
        }

        // The chip box appears only once you have bought in.
        if (be.bought(seat)) drawChipBox(g, font, be, seat, width - 8, height - 6);

        // game-specific read-outs
        if (be.mode() == PokerTableBlockEntity.MODE_POKER) {
            drawBoard(g, font, be.poker(), width / 2, 52);
            extractPokerPanel(g, be, seat);
        } else {
            // During betting no dealer cards are on the table, so the dealer read-out is skipped.
            if (be.stage() != PokerTableBlockEntity.ST_BET)
                drawDealer(g, font, be.bj(), width / 2, 50);
            extractBjPanel(g, be, s, mx, my);
        }

        if (!be.bought(seat)) {
            Component nb = Component.translatable("jalsatro.poker.ui.not_bought", currency(be, be.buyIn()));
            // The notice is centred, but pushed right if it would overlap the hand panel. It sits
            // higher in blackjack, where the chip picker and hand panel are arranged differently.
            int cx = Math.max(width / 2, PANEL_R + 8 + font.width(nb) / 2);
            g.centeredText(font, nb, cx,
                    height - (be.mode() == PokerTableBlockEntity.MODE_POKER ? 70 : 76), 0xFFFFB070);
        }

        Component hint = Component.translatable("jalsatro.poker.ui.hint",
                OkeyClient.keyScreen.getTranslatedKeyMessage());
        // The key hint shows only if it ends left of the top-right button strip.
        if (6 + font.width(hint) < topLeft - 6)
            g.text(font, hint, 6, 11, 0x90FFFFFF);
    }

    /** Your hole cards with their hand name above, plus the amount to call. */
    private void extractPokerPanel(GuiGraphicsExtractor g, PokerTableBlockEntity be, int seat) {
        PokerGame gm = be.poker();
        // Hole cards sit 75 px above the bottom, with the hand name 12 px above them.
        int cy = height - 65 - 10;

        // Hole cards are fetched by table, seat and hand number; hasCards also requires the seat
        // to be dealt into a non-idle hand.
        int[] own = PokerClient.hole(table, seat, gm.handNo);
        boolean hasCards = own != null && gm.inHand[seat] && gm.street != PokerGame.IDLE;
        boolean folded = hasCards && gm.folded[seat];

        int need = gm.toCall(seat);
        boolean showCall = gm.street != PokerGame.IDLE && need > 0 && gm.live(seat);
        int lines = (showCall ? 1 : 0);
        // The panel grows upward by one 11 px line when a "to call" amount is shown.
        int top = cy - 14 - lines * 11 - 4;
        panel(g, PANEL_X, top, PANEL_R, height - 5);
        int ty = top + 5;
        if (showCall) {
            g.text(font, Component.translatable("jalsatro.poker.ui.to_call", need), PANEL_X + 6, ty, 0xFFFFB070);
        }

        int x = PANEL_X + 8;
        if (hasCards) {
            // Folded cards stay visible but are tinted grey, and the hand name is replaced by a
            // folded label.
            int tint = folded ? 0xFF6E6E6E : 0xFFFFFFFF;
            drawCard(g, own[0], x, cy, CW, CH, tint);
            drawCard(g, own[1], x + CW + 4, cy, CW, CH, tint);
            Component name = folded ? Component.translatable("jalsatro.poker.ui.folded")
                    : handName(gm, own);
            if (name != null)
                g.text(font, name, PANEL_X + 6, cy - 12, folded ? 0xFF9A9A9A : 0xFF9CE89C);
        } else {
            // With no cards, two empty outlines keep the panel's shape.
            for (int i = 0; i < 2; i++) {
                int cx = x + i * (CW + 4);
                g.outline(cx, cy, CW, CH, 0x40FFFFFF);
            }
        }
    }

    private void extractBjPanel(GuiGraphicsExtractor g, PokerTableBlockEntity be, PokerClient.Seated s, int mx, int my) {
        Blackjack bj = be.bj();
        int seat = s.seat();
        boolean betting = be.stage() == PokerTableBlockEntity.ST_BET;
        boolean settle = be.stage() == PokerTableBlockEntity.ST_SETTLE;

        // your hands, side by side
        int cw = 34, ch = 48;
        // Cards overlap more tightly (14 px instead of 20) once the seat has split into several
        // hands.
        int step = bj.inRound(seat) && bj.hands[seat].size() > 1 ? 14 : 20;
        int cy = height - 36 - ch;
        // Hands show only after betting, while the seat is in the round. During betting the panel
        // shows the bet line instead.
        boolean hands = bj.inRound(seat) && !betting;
        int right = 120;
        if (hands) {
            int hx = PANEL_X + 6;
            for (Blackjack.Hand h : bj.hands[seat])
                hx += Math.max(step * (h.n - 1) + cw, font.width("00/00 (0000)")) + 10;
            right = Math.max(right, hx - 4);
        }
        int lines = betting ? 1 : 0;
        if (hands || betting) {
            int top = (hands ? cy - 14 : height - 36) - lines * 11 - 4;
            // The panel's right edge is capped to stay clear of the chip box, even if the hands
            // are wider.
            panel(g, PANEL_X, top, Math.min(right, width - 8 - CHIPBOX_W - 4), height - 33);
            if (betting) {
                Component msg = Component.translatable("jalsatro.poker.ui.my_bet",
                        bj.bet[seat], bj.minBet, bj.maxBet);
                g.text(font, msg, PANEL_X + 6, top + 5, 0xFFE8E2D6);
            }
        }
        if (hands) {
            int x = PANEL_X + 6;
            for (int k = 0; k < bj.hands[seat].size(); k++) {
                Blackjack.Hand h = bj.hands[seat].get(k);
                // Highlights the hand being played: this seat is current, this hand index is
                // active, and the stage is ST_PLAY.
                boolean cur = bj.current == seat && bj.currentHand == k && be.stage() == PokerTableBlockEntity.ST_PLAY;
                // In settlement, losing or busted hands are drawn greyed.
                boolean lost = settle && (h.result == Blackjack.R_LOSE || h.result == Blackjack.R_BUST);
                int cx = x;
                for (int i = 0; i < h.n; i++) {
                    drawCard(g, h.cards[i], cx, cy, cw, ch, lost ? 0xFF8A8A8A : 0xFFFFFFFF);
                    cx += step;
                }
                int t = h.total();
                int col = cur ? 0xFFFFD35A : t > 21 ? 0xFFFF8A7A : 0xFFE8E2D6;
                Component label = Component.literal(bjTotal(h) + " (" + h.bet + ")");
                // After settlement the label colour follows the result: green for a win or
                // blackjack, yellow for a push, red otherwise.
                if (settle && h.result != Blackjack.R_NONE) {
                    boolean good = h.result == Blackjack.R_WIN
                            || h.result == Blackjack.R_BJ;
                    col = good ? 0xFF8CFF8C : h.result == Blackjack.R_PUSH ? 0xFFFFF0A0 : 0xFFFF9A8A;
                }
                if (cur) g.fill(x - 2, cy - 13, x + font.width(label) + 2, cy - 2, 0x60FFD35A);
                g.text(font, label, x, cy - 12, col);
                x += Math.max(step * (h.n - 1) + cw, font.width("00/00 (0000)")) + 10;
            }
        }
        if (betting) drawChipPicker(g, be, s, mx, my);
    }

    private int chipX(int i, int n) {
        // Chips are 30 px with 6 px gaps. Example: width 400 and n=5 give total 174. Centring
        // gives 113, raised to PANEL_R+10 = 130, then lowered to 400-8-102-8-174 = 108 for the
        // chip box, then raised to PANEL_R+4 = 124.
        int size = 30, gap = 6;
        int total = n * size + (n - 1) * gap;
        int x0 = Math.max((width - total) / 2, PANEL_R + 10); // keep clear of the hand panel
        x0 = Math.max(PANEL_R + 4, Math.min(x0, width - 8 - CHIPBOX_W - 8 - total)); // and of the chip box
        return x0 + i * (size + gap);
    }

    /** How many chip values are not above the table's max bet. */
    private int chipsVisible(PokerTableBlockEntity be) {
        // The picker shows the first n entries of Chips.VALUES, with n counting the values not
        // above the table's maximum bet.
        int n = 0;
        for (int v : Chips.VALUES) if (v <= be.bj().maxBet) n++;
        return n;
    }

    private void drawChipPicker(GuiGraphicsExtractor g, PokerTableBlockEntity be,
            PokerClient.Seated s, int mx, int my) {
        int n = chipsVisible(be);
        int y = height - 66;
        // Chips look live and react to hover only while you are bought in and not yet ready;
        // otherwise they are drawn dimmed.
        boolean can = be.bought(s.seat()) && !be.ready(s.seat());
        for (int i = 0; i < n; i++) {
            int x = chipX(i, n);
            // Hovering lifts the chip 3 px and shows the value it would add.
            boolean hot = can && mx >= x && mx < x + 30 && my >= y && my < y + 30;
            int lift = hot ? 3 : 0;
            // shadow, then the chip from the table texture
            g.fill(x + 2, y + 2, x + 31, y + 31, 0x50000000);
            // Chip i is taken from column i of the table texture's 128 px row at y=256.
            g.blit(RenderPipelines.GUI_TEXTURED, PokerTableRenderer.TABLE,
                    x, y - lift, i * 128, 256f, 30, 30, 128, 128, 1024, 1024,
                    can ? 0xFFFFFFFF : 0x90909090);
            if (hot) g.centeredText(font, Component.literal("+" + Chips.VALUES[i]),
                    x + 15, y - lift - 11, 0xFFFFE08A);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first. Focus is then cleared so a later key press doesn't
        // re-trigger the button.
        if (super.mouseClicked(event, doubleClick)) {
            // don't leave the clicked button focused
            setFocused(null);
            return true;
        }
        PokerClient.Seated s = st();
        // Chips are clickable only in the blackjack stage 10 panel, as drawChipPicker lights them
        // (bought in, not ready), and only after the widgets decline the click.
        if (s == null || s.be().phase() != PokerTableBlockEntity.PLAYING || s.be().mode() != PokerTableBlockEntity.MODE_BJ
                || s.be().stage() != PokerTableBlockEntity.ST_BET || !s.be().bought(s.seat()) || s.be().ready(s.seat())) return false;
        // Uses the same chipX geometry and row y as drawChipPicker, so the hit boxes match the
        // drawn chips (ignoring the hover lift).
        int n = chipsVisible(s.be());
        int y = height - 66;
        for (int i = 0; i < n; i++) {
            int x = chipX(i, n);
            if (event.x() >= x && event.x() < x + 30 && event.y() >= y && event.y() < y + 30) {
                // Each click adds that chip's value to the bet; the amount is left to whatever
                // handles BET_ADD.
                send(s, PokerNet.BET_ADD, Chips.VALUES[i]);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The same key that opens the screen closes it.
        if (OkeyClient.keyScreen.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Every action funnels through here: an action code and one integer argument, with 0 for
     * actions that take none.
     */
    private static void send(PokerClient.Seated s, int action, int a) {
        PokerClient.send(s, action, a);
    }
}
