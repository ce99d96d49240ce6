package dev.jalsatro.client.okey;

import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.net.OkeyNet;
import dev.jalsatro.okey.Meld;
import dev.jalsatro.okey.OkeyMatch;
import dev.jalsatro.okey.Tiles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The in game table interface: player list and settings while the
 * match is in its lobby, then the rack: two rows of fifteen tiles, the
 * discard and finish zones at the right, the take slot to the left of the
 * rack, and the opened melds in a panel at the top right.
 *
 * The rack is the player's to arrange. Left click selects a tile, then
 * left click places it in a slot. Dragging works too: hold and drop.
 */
public class OkeyScreen extends Screen {
    private final BlockPos table;

    /** layout built for this phase + config, rebuilt when it changes */
    private int builtPhase = -1;
    private String builtCfg = "";

    /** click-select + drag state */
    private int dragSlot = -1;
    private boolean dragging;
    private double pressX, pressY, dragX, dragY;

    /* cached panel geometry */
    private int tw, th, gap, rx, ry0, ry1;
    /** turn action buttons in one centered row over the rack */
    private final List<Button> playButtons = new ArrayList<>();
    private @Nullable Button drawBtn;
    private @Nullable Button takeBtn;

    public OkeyScreen(BlockPos table) {
        super(Component.translatable("jalsatro.okey.ui.title"));
        this.table = table;
    }

    private OkeyClient.@Nullable Seated st() {
        OkeyClient.Seated s = OkeyClient.seated();
        // This is null while seated at another table, which makes tick close the screen.
        return s != null && s.table().equals(table) ? s : null;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running, so the table keeps updating while the screen is
        // open.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        OkeyClient.Seated s = st();
        // The lobby dims the whole screen, while play only shades the bottom 150px.
        if (s != null && s.be().phase() == OkeyTableBlockEntity.LOBBY) {
            g.fill(0, 0, width, height, 0x60000000);
        } else {
            /* mostly clear, so the world stays visible: only a band behind
               the rack for contrast */
            g.fillGradient(0, height - 150, width, height, 0x00000000, 0x90000000);
        }
    }

    private String cfgKey(OkeyTableBlockEntity be) {
        OkeyMatch m = be.match();
        // The names are part of the key so that a seat being taken or left in the lobby triggers a
        // rebuild.
        return m.mode + ":" + m.okeyStart + ":" + m.hands101 + ":" + m.katlamali + ":"
                + be.host() + ":" + be.name(0) + be.name(1) + be.name(2) + be.name(3);
    }

    @Override
    protected void init() {
        OkeyClient.Seated s = st();
        if (s == null) {
            return;
        }
        OkeyTableBlockEntity be = s.be();
        builtPhase = be.phase();
        builtCfg = cfgKey(be);
        playButtons.clear();
        // These are cleared so tick never toggles buttons from a previous layout; in the lobby
        // they stay null and tick skips them.
        takeBtn = null;
        drawBtn = null;
        if (builtPhase == OkeyTableBlockEntity.LOBBY) {
            initSetup(s);
        } else {
            initPlay(s);
        }
    }

    @Override
    public void tick() {
        OkeyClient.Seated s = st();
        if (s == null) {
            onClose();
            return;
        }
        OkeyTableBlockEntity be = s.be();
        boolean lobbyNow = be.phase() == OkeyTableBlockEntity.LOBBY;
        boolean lobbyBuilt = builtPhase == OkeyTableBlockEntity.LOBBY;
        /* rebuild on a phase change, on a lobby config or roster change, or
           when mode or host changed during play: these come from the shared
           table, not only from local clicks. Plain turn updates don't rebuild. */
        if (lobbyNow != lobbyBuilt
                || (lobbyNow && !cfgKey(be).equals(builtCfg))
                || (!lobbyNow && (be.match().mode != modeBuilt || be.host() != hostBuilt))) {
            rebuildWidgets();
        }
        /* draw and take are only active in the draw step of my turn */
        if (drawBtn != null) {
            OkeyMatch m = be.match();
            boolean drawPhase = be.phase() == OkeyTableBlockEntity.PLAY && m.handActive
                    && m.current == s.seat() && m.turnPhase == OkeyMatch.DRAW;
            drawBtn.active = drawPhase;
            if (takeBtn != null) {
                // Take also needs a side tile on offer to this seat.
                takeBtn.active = drawPhase && m.sideTile(s.seat()) >= 0;
            }
        }
    }

    /* ---- lobby: game selection, settings and the lineup ---- */

    private static final int PW = 280, PH = 206;

    private void initSetup(OkeyClient.Seated s) {
        OkeyTableBlockEntity be = s.be();
        OkeyMatch m = be.match();
        boolean host = be.host() == s.seat();
        int x0 = (width - PW) / 2, y0 = (height - PH) / 2;
        int y = y0 + 78;
        Button okey = addRenderableWidget(Button.builder(label(m.mode == OkeyMatch.MODE_OKEY, "jalsatro.okey.ui.mode_okey"), b -> send(s, OkeyNet.CFG_MODE, OkeyMatch.MODE_OKEY))
                .bounds(x0 + 20, y, 118, 20).build());
        Button yuzbir = addRenderableWidget(Button.builder(label(m.mode == OkeyMatch.MODE_101, "jalsatro.okey.ui.mode_101"), b -> send(s, OkeyNet.CFG_MODE, OkeyMatch.MODE_101))
                .bounds(x0 + 142, y, 118, 20).build());
        okey.active = host;
        yuzbir.active = host;
        y += 26;
        if (m.mode == OkeyMatch.MODE_OKEY) {
            Component pts = m.okeyStart == 0 ? Component.translatable("jalsatro.okey.ui.single") : Component.literal(String.valueOf(m.okeyStart));
            Button b = addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.points", pts), x -> {
                // Each press cycles 20, 12, 6, 0, then back to 20; any other value jumps to 20.
                // Zero is labelled as single.
                int next = m.okeyStart == 20 ? 12 : m.okeyStart == 12 ? 6 : m.okeyStart == 6 ? 0 : 20;
                send(s, OkeyNet.CFG_OKEY_START, next);
            }).bounds(x0 + 20, y, 240, 20).build());
            b.active = host;
        } else {
            /* hand count and the katlamali toggle */
            Button minus = addRenderableWidget(Button.builder(Component.literal("−"), x -> send(s, OkeyNet.CFG_HANDS, m.hands101 - 1))
                    .bounds(x0 + 20, y, 20, 20).build());
            Button hands = addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.hands", m.hands101), x -> {
            }).bounds(x0 + 42, y, 96, 20).build());
            Button plus = addRenderableWidget(Button.builder(Component.literal("+"), x -> send(s, OkeyNet.CFG_HANDS, m.hands101 + 1))
                    .bounds(x0 + 140, y, 20, 20).build());
            hands.active = false;
            // This keeps the hand count within 1..21 from this screen.
            minus.active = host && m.hands101 > 1;
            plus.active = host && m.hands101 < 21;
            /* quick picks for common game lengths */
            int px = x0 + 166;
            for (int n : new int[]{5, 7, 9}) {
                Button p = addRenderableWidget(Button.builder(label(m.hands101 == n, String.valueOf(n)),
                        b -> send(s, OkeyNet.CFG_HANDS, n)).bounds(px, y, 30, 20).build());
                p.active = host;
                px += 32;
            }
            y += 24;
            Button k = addRenderableWidget(Button.builder(
                    Component.translatable(m.katlamali ? "jalsatro.okey.ui.katla_on" : "jalsatro.okey.ui.katla_off"),
                    x -> send(s, OkeyNet.CFG_KATLA, m.katlamali ? 0 : 1)).bounds(x0 + 20, y, 240, 20).build());
            k.active = host;
        }
        /* start, stand up and close */
        int by = y0 + PH - 28;
        Button start = addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.start"), b -> {
            // The screen closes right after the start request, so the rack is opened fresh.
            send(s, OkeyNet.START, 0);
            onClose();
        }).bounds(x0 + 20, by, 118, 20).build());
        start.active = host;
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.stand"), b -> OkeyClient.requestStand(s))
                .bounds(x0 + 142, by, 58, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.close"), b -> onClose())
                .bounds(x0 + 202, by, 58, 20).build());
        /* settings button in the title bar */
        Component set = Component.translatable("jalsatro.okey.ui.settings");
        int sw = font.width(set) + 10;
        addRenderableWidget(Button.builder(set, b -> minecraft.gui.setScreen(new OkeySettingsScreen(this)))
                .bounds(x0 + PW - sw - 3, y0 + 2, sw, 16).build());
    }

    /** bracketed with « » while it is the current choice; jalsatro.* keys are translated */
    private static Component label(boolean selected, String keyOrText) {
        Component base = keyOrText.startsWith("jalsatro.") ? Component.translatable(keyOrText) : Component.literal(keyOrText);
        return selected ? Component.literal("» ").append(base).append(" «") : base;
    }

    private void extractSetup(GuiGraphicsExtractor g, OkeyClient.Seated s) {
        OkeyTableBlockEntity be = s.be();
        OkeyMatch m = be.match();
        int x0 = (width - PW) / 2, y0 = (height - PH) / 2;
        g.fill(x0, y0, x0 + PW, y0 + PH, 0xE0201812);
        g.outline(x0, y0, PW, PH, 0xFF8C6B3A);
        g.fill(x0 + 1, y0 + 1, x0 + PW - 1, y0 + 20, 0xFF2E5B3E);
        g.centeredText(font, Component.translatable("jalsatro.okey.ui.title"), width / 2, y0 + 6, 0xFFFFE9B0);
        /* players */
        for (int i = 0; i < OkeyMatch.SEATS; i++) {
            // Seats are shown two per line: even seats on the left, odd seats on the right.
            int cx = x0 + 20 + (i % 2) * 124, cy = y0 + 28 + (i / 2) * 14;
            String n = be.name(i);
            // An empty name means no player in that seat, shown as the villager label.
            Component line = n.isEmpty() ? Component.literal("○ ").append(Component.translatable("jalsatro.okey.ui.villager").withColor(0xFF9E9E9E))
                    : Component.literal((be.host() == i ? "★ " : "● ") + n);
            g.text(font, line, cx, cy, i == s.seat() ? 0xFFFFD86B : 0xFFE8E2D6);
        }
        g.textWithWordWrap(font, Component.translatable("jalsatro.okey.ui.bots_hint"),
                x0 + 20, y0 + 58, PW - 40, 0xFFB8C9B0);
        if (m.mode == OkeyMatch.MODE_101) {
            g.textWithWordWrap(font, Component.translatable("jalsatro.okey.ui.katla_hint"),
                    x0 + 20, y0 + 156, PW - 40, 0xFF9FB2C8);
        }
        if (be.host() != s.seat() && be.host() >= 0) {
            g.centeredText(font, Component.translatable("jalsatro.okey.ui.waiting_host", be.name(be.host())), width / 2, y0 + PH - 42, 0xFFFFC870);
        }
    }

    private int modeBuilt = -1;
    /**
     * This starts at -2 rather than -1 because a host of -1 occurs (the lobby checks host() >= 0),
     * so the start value matches no real host.
     */
    private int hostBuilt = -2;

    /* ---- in game: two rows of fifteen ---- */

    private final ArrayList<int[]> meldRects = new ArrayList<>();

    private void initPlay(OkeyClient.Seated s) {
        OkeyMatch m = s.be().match();
        modeBuilt = m.mode;
        hostBuilt = s.be().host();
        // layout() runs first because the button row is placed from ry0.
        layout();
        /* the turn buttons, laid out below in one row over the rack */
        List<Button> row = new ArrayList<>();
        drawBtn = Button.builder(Component.translatable("jalsatro.okey.ui.draw"), b -> send(s, OkeyNet.DRAW, 0)).build();
        takeBtn = Button.builder(Component.translatable("jalsatro.okey.ui.take"), b -> send(s, OkeyNet.TAKE_SIDE, 0)).build();
        row.add(drawBtn);
        row.add(takeBtn);
        row.add(Button.builder(Component.translatable("jalsatro.okey.ui.sort_runs"), b -> OkeyClient.sortRuns(s)).build());
        row.add(Button.builder(Component.translatable("jalsatro.okey.ui.sort_pairs"), b -> OkeyClient.sortPairs(s)).build());
        if (m.mode == OkeyMatch.MODE_OKEY) {
            row.add(Button.builder(Component.translatable("jalsatro.okey.ui.indicator"), b -> send(s, OkeyNet.INDICATOR, 0)).build());
        } else {
            row.add(Button.builder(Component.translatable("jalsatro.okey.ui.open"), b -> send(s, OkeyNet.OPEN, 0)).build());
            row.add(Button.builder(Component.translatable("jalsatro.okey.ui.open_pairs"), b -> send(s, OkeyNet.OPEN_PAIRS, 0)).build());
        }
        /* utility buttons placed right to left from the top-right corner */
        int bx = width - 6;
        Button stand = Button.builder(Component.translatable("jalsatro.okey.ui.stand"), b -> OkeyClient.requestStand(s)).build();
        int sw = Math.max(50, font.width(stand.getMessage()) + 12);
        bx -= sw;
        stand.setRectangle(sw, 18, bx, 6);
        addRenderableWidget(stand);
        Button settings = Button.builder(Component.translatable("jalsatro.okey.ui.settings"),
                b -> minecraft.gui.setScreen(new OkeySettingsScreen(this))).build();
        int setW = Math.max(50, font.width(settings.getMessage()) + 12);
        bx -= setW + 4;
        settings.setRectangle(setW, 18, bx, 6);
        addRenderableWidget(settings);
        Button top = Button.builder(Component.translatable("jalsatro.okey.ui.top_view"), b -> {
            OkeyClient.toggleTopView();
            onClose();
        }).build();
        int topW = Math.max(56, font.width(top.getMessage()) + 12);
        bx -= topW + 4;
        top.setRectangle(topW, 18, bx, 6);
        addRenderableWidget(top);
        /* host only: reset the table */
        if (s.be().host() == s.seat()) {
            Button reset = Button.builder(Component.translatable("jalsatro.okey.ui.reset"), b -> send(s, OkeyNet.RESET, 0)).build();
            int rw = Math.max(60, font.width(reset.getMessage()) + 12);
            bx -= rw + 4;
            reset.setRectangle(rw, 18, bx, 6);
            addRenderableWidget(reset);
        }
        /* turn buttons centered as one group over the rack */
        int total = 0;
        for (Button b : row) {
            total += Math.max(56, font.width(b.getMessage()) + 12);
        }
        // The group width is each button at least 56px wide plus 3px between neighbours. For
        // example, six 56px buttons give 336 + 15 = 351.
        total += (row.size() - 1) * 3;
        int x = (width - total) / 2;
        // The 18px row ends 8px above the top row, just clear of the rack background that starts
        // at ry0 - 6.
        int y = ry0 - 26;
        for (Button b : row) {
            int w = Math.max(56, font.width(b.getMessage()) + 12);
            b.setRectangle(w, 18, x, y);
            addRenderableWidget(b);
            playButtons.add(b);
            x += w + 3;
        }
    }

    private void layout() {
        gap = 2;
        // Tile width fits fifteen tiles into the width left after 190px of side zones, clamped to
        // 16..30. For example, width 640 gives (450 / 15) - 2 = 28, th = round(28 * 1.38) = 39,
        // and a rack of 15 * 28 + 14 * 2 = 448 starting at rx = 96.
        tw = Math.max(16, Math.min(30, ((width - 190) / 15) - gap));
        th = Math.round(tw * 1.38f);
        int rackW = 15 * tw + 14 * gap;
        rx = (width - rackW) / 2;
        ry1 = height - 10 - th;
        ry0 = ry1 - th - 7;
    }

    private int slotX(int col) {
        return rx + col * (tw + gap);
    }

    private int slotY(int row) {
        return row == 0 ? ry0 : ry1;
    }

    private int slotAt(double mx, double my) {
        for (int row = 0; row < 2; row++) {
            int y = slotY(row);
            if (my < y - 2 || my > y + th + 2) {
                continue;
            }
            for (int col = 0; col < 15; col++) {
                int x = slotX(col);
                // With gap 2, each slot's 1px margins meet the neighbour's exactly, so the columns
                // tile without overlap. Rows keep their own 2px margin, which leaves a 3px dead
                // band between the rows, since they sit th + 7 apart.
                if (mx >= x - 1 && mx < x + tw + 1) {
                    // Slots are numbered 0..14 on the top row and 15..29 on the bottom.
                    return row * 15 + col;
                }
            }
        }
        return -1;
    }

    /** drop zone width: discard on top, finish below, at least a tile wide plus margin */
    private int zoneW() {
        return Math.max(44, tw + 20);
    }

    private boolean inDiscardZone(double mx, double my) {
        int x = rx + 15 * (tw + gap) + 8;
        return mx >= x && mx < x + zoneW() && my >= ry0 && my < ry0 + th;
    }

    private boolean inSecondZone(double mx, double my) {
        // Only mode 0 has the finish zone, so in 101 this is always false.
        OkeyClient.Seated s = st();
        if (s != null && s.be().match().mode == OkeyMatch.MODE_OKEY) {
            int x = rx + 15 * (tw + gap) + 8;
            return mx >= x && mx < x + zoneW() && my >= ry1 && my < ry1 + th;
        }
        return false;
    }

    /** the take slot to the left of the rack */
    private boolean inSideTile(double mx, double my) {
        int x = rx - 8 - zoneW();
        // The take slot spans the height of both rows.
        return mx >= x && mx < x + zoneW() && my >= ry0 && my < ry1 + th;
    }

    private void extractPlay(GuiGraphicsExtractor g, OkeyClient.Seated s, int mx, int my) {
        // Geometry is recomputed every frame from the current size, so the rack follows a resize
        // even when the widgets are not rebuilt.
        layout();
        OkeyTableBlockEntity be = s.be();
        OkeyMatch m = be.match();
        // While phase is 1 no hand is read, and every slot draws as empty.
        int[] hand = be.phase() == OkeyTableBlockEntity.SEQUENCE ? null : OkeyClient.hand(table, s.seat());
        boolean myTurn = be.phase() == OkeyTableBlockEntity.PLAY && m.handActive && m.current == s.seat();
        int rackW = 15 * tw + 14 * gap;
        /* the rack background with a ledge under each row. Hit areas line
           up with slotAt. The ground is translucent so the world stays
           visible behind it. */
        g.fill(rx - 8, ry0 - 6, rx + rackW + 8, ry1 + th + 6, 0xF0402A18);
        g.fill(rx - 6, ry0 + th + 1, rx + rackW + 6, ry0 + th + 4, 0xFF6B4A2B);
        g.fill(rx - 6, ry1 + th + 1, rx + rackW + 6, ry1 + th + 4, 0xFF6B4A2B);
        if (myTurn) {
            g.outline(rx - 8, ry0 - 6, rackW + 16, ry1 + th + 12 - ry0, 0xFFFFC94A);
        }
        int hover = slotAt(mx, my);
        for (int i = 0; i < OkeyMatch.SLOTS; i++) {
            int x = slotX(i % 15), y = slotY(i / 15);
            int id = hand != null ? hand[i] : -1;
            boolean draggingThis = dragging && dragSlot == i;
            // The slot being dragged draws as empty, since its tile is drawn at the cursor further
            // down.
            if (id < 0 || draggingThis) {
                /* empty or dragged-out slot: a faint ledge mark, lit while
                   dragging over it */
                g.fill(x, y + th - 3, x + tw, y + th, 0x40FFFFFF);
                if (dragging && hover == i) {
                    g.fill(x, y, x + tw, y + th, 0x40FFE27A);
                }
                continue;
            }
            int tint = (OkeyClient.selected == i) ? 0xFFFFD98A : 0xFFFFFFFF;
            // A selected tile rises 5px; hover lifts 2px, but not during a drag.
            int lift = (OkeyClient.selected == i) ? 5 : (hover == i && !dragging) ? 2 : 0;
            drawTile(g, id, x, y - lift, tw, th, tint);
            if (dragging && hover == i) {
                g.outline(x - 1, y - 1, tw + 2, th + 2, 0xFFFFE27A);
            }
        }
        /* take slot: the side tile offered to this seat, face up, outlined
           while it can be taken */
        int zx = rx - 8 - zoneW();
        int side = m.sideTile(s.seat());
        g.fill(zx, ry0, zx + zoneW(), ry1 + th, 0xB0203A2A);
        g.centeredText(font, Component.translatable("jalsatro.okey.ui.take"), zx + zoneW() / 2, ry0 + 3, 0xFFCFE8D0);
        if (side >= 0) {
            boolean canTake = myTurn && m.turnPhase == OkeyMatch.DRAW;
            drawTile(g, side, zx + (zoneW() - tw) / 2, ry0 + 16, tw, th,
                    canTake && inSideTile(mx, my) ? 0xFFD8FFD8 : 0xFFFFFFFF);
            if (canTake) {
                g.outline(zx, ry0, zoneW(), ry1 + th - ry0, 0xFF7FE08A);
            }
        }
        /* drop zones, enabled in the discard step of my turn */
        int dx = rx + 15 * (tw + gap) + 8;
        boolean dropOk = myTurn && m.turnPhase == OkeyMatch.DISCARD;
        zone(g, dx, ry0, "jalsatro.okey.ui.discard_zone", dropOk,
                (dragging && inDiscardZone(mx, my)) || (!dragging && inDiscardZone(mx, my) && OkeyClient.selected >= 0), 0xFFE0A050);
        if (m.mode == OkeyMatch.MODE_OKEY) {
            zone(g, dx, ry1, "jalsatro.okey.ui.finish_zone", dropOk,
                    (dragging && inSecondZone(mx, my)) || (!dragging && inSecondZone(mx, my) && OkeyClient.selected >= 0), 0xFF7FD0FF);
        }
        /* opened melds (101 only) */
        extractMelds(g, s, mx, my, dropOk);
        /* the dragged tile follows the cursor */
        if (dragging && hand != null && dragSlot >= 0 && hand[dragSlot] >= 0) {
            drawTile(g, hand[dragSlot], (int) dragX - tw / 2, (int) dragY - th / 2, tw, th, 0xFFFFF4D2);
        }
        /* prompt + scoreboard + shortcut help */
        Component status = OkeyHud.statusLine(be, s.seat());
        int sw = font.width(status);
        g.fill(width / 2 - sw / 2 - 6, ry0 - 43, width / 2 + sw / 2 + 6, ry0 - 30, 0xB0000000);
        g.centeredText(font, status, width / 2, ry0 - 40, 0xFFFFE9B0);
        g.centeredText(font, Component.translatable("jalsatro.okey.ui.drag_hint", OkeyClient.keyScreen.getTranslatedKeyMessage()),
                width / 2, height - 9, 0x90FFFFFF);
        OkeyHud.scorePanel(g, font, be, s.seat(), 6, 6);
    }

    private void zone(GuiGraphicsExtractor g, int x, int y, String key, boolean enabled, boolean hot, int color) {
        int w = zoneW();
        // A hot zone takes its own colour at 0xA0 alpha.
        g.fill(x, y, x + w, y + th, hot ? (0xA0000000 | (color & 0x00FFFFFF)) : (enabled ? 0x70202020 : 0x40202020));
        g.outline(x, y, w, th, enabled ? color : 0x80606060);
        g.centeredText(font, Component.translatable(key), x + w / 2, y + th / 2 - 4,
                enabled ? 0xFFFFFFFF : 0xFF909090);
    }

    /**
     * Draws a tile from the atlas at the given position and size.
     *
     * @param id the tile: 0..103 a numbered tile, 104 and up a joker, negative the back
     * @param tint the tile tint, -1 for none
     */
    static void drawTile(GuiGraphicsExtractor g, int id, int x, int y, int w, int h, int tint) {
        int col, row;
        // Ids 0..103 use atlas rows 0..3, and every id outside that range shares row 4.
        if (id < 0) { col = 1; row = 4; } /* hidden tile back */
        else if (id >= Tiles.FAKE_0) {
            /* jokers */
            col = 0; row = 4;
        } else {
            /* 26 ids per atlas row, two copies of each number side by side */
            int face = id % 26;
            col = face / 2;
            row = id / 26;
        }
        /* a short, soft drop shadow under the tile so it lifts off the panel */
        g.fill(x + 1, y + h - 1, x + w + 1, y + h + 2, 0x60000000);
        g.blit(RenderPipelines.GUI_TEXTURED, OkeyTableRenderer.ATLAS,
                x, y, col * 64, row * 90, w, h, 64, 90, 1024, 1024, tint);
    }

    /* ---- rendering and input: click-to-select placement plus drag and drop ---- */

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        OkeyClient.Seated s = st();
        if (s != null) {
            if (s.be().phase() == OkeyTableBlockEntity.LOBBY) {
                extractSetup(g, s);
            } else {
                extractPlay(g, s, mouseX, mouseY);
            }
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        OkeyClient.Seated s = st();
        if (s == null || s.be().phase() == OkeyTableBlockEntity.LOBBY) {
            return super.mouseClicked(event, doubleClick);
        }
        // Widgets get the click first, so a button over the rack area wins.
        if (super.mouseClicked(event, doubleClick)) {
            return true; /* a widget took the click */
        }
        double mx = event.x(), my = event.y();
        int[] hand = OkeyClient.hand(table, s.seat());
        int slot = slotAt(mx, my);
        /* right click: discard the tile under the cursor */
        if (event.button() == 1) {
            // A right click discards straight from the rack, with no need for a drop zone or a
            // prior selection.
            if (slot >= 0 && hand != null && hand[slot] >= 0) {
                send(s, OkeyNet.DISCARD, slot);
                OkeyClient.selected = -1;
                return true;
            }
            return false;
        }
        if (event.button() != 0) {
            return false;
        }
        /* clicking the side tile takes it */
        if (inSideTile(mx, my)) {
            send(s, OkeyNet.TAKE_SIDE, 0);
            return true;
        }
        /* click placement: a selected tile clicked onto a drop zone */
        if (OkeyClient.selected >= 0 && (inDiscardZone(mx, my) || inSecondZone(mx, my))) {
            dropOnZone(s, OkeyClient.selected, mx, my);
            OkeyClient.selected = -1;
            return true;
        }
        // Slots take precedence, so a meld counts only where no slot was hit.
        int meld = slot >= 0 ? -1 : meldAt(mx, my);
        if (OkeyClient.selected >= 0 && meld >= 0) {
            /* a selected tile clicked onto an opened meld is added to it */
            OkeyClient.send(s, OkeyNet.ISLE, OkeyClient.selected, meld);
            OkeyClient.selected = -1;
            return true;
        }
        if (slot >= 0) {
            /* a filled slot starts a press that becomes a drag or a select,
               an empty one is the spot a selected tile lands on */
            dragSlot = hand != null && hand[slot] >= 0 ? slot : -1;
            dragX = pressX = mx;
            dragY = pressY = my;
            dragging = false;
            if (dragSlot < 0 && OkeyClient.selected >= 0) {
                move(s, OkeyClient.selected, slot);
                OkeyClient.selected = -1;
            }
            return true;
        }
        // A left click on nothing drops the selection and lets the click fall through.
        OkeyClient.selected = -1;
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double ddx, double ddy) {
        if (dragSlot >= 0) {
            dragX = event.x();
            dragY = event.y();
            // Past 4px of Manhattan distance from the press, the press becomes a drag; 3 right and
            // 2 down is 5, so it drags. Below that, release treats it as a click.
            if (Math.abs(dragX - pressX) + Math.abs(dragY - pressY) > 4) {
                dragging = true;
            }
            return true;
        }
        return super.mouseDragged(event, ddx, ddy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        OkeyClient.Seated s = st();
        if (dragSlot >= 0 && s != null) {
            double mx = event.x(), my = event.y();
            int from = dragSlot;
            // The press state is cleared before acting, so a drop that sends nothing still ends
            // the drag.
            dragSlot = -1;
            if (dragging) {
                /* drop: arrange, place on a zone, or add to a meld */
                dragging = false;
                int to = slotAt(mx, my);
                // The meld lookup uses the hit boxes from the last drawn frame.
                int meld = meldAt(mx, my);
                // Drop priority is a different slot, then a drop zone, then a meld. Releasing over
                // the slot it came from only clears the selection.
                if (to >= 0 && to != from) {
                    move(s, from, to);
                } else if (inDiscardZone(mx, my) || inSecondZone(mx, my)) {
                    dropOnZone(s, from, mx, my);
                } else if (meld >= 0) {
                    OkeyClient.send(s, OkeyNet.ISLE, from, meld);
                }
                OkeyClient.selected = -1;
            } else {
                /* plain click: select, deselect or move the selected tile here */
                if (OkeyClient.selected < 0) {
                    OkeyClient.selected = from;
                } else if (OkeyClient.selected == from) {
                    OkeyClient.selected = -1;
                } else {
                    move(s, OkeyClient.selected, from);
                    OkeyClient.selected = -1;
                }
            }
            return true;
        }
        dragging = false;
        return super.mouseReleased(event);
    }

    private void dropOnZone(OkeyClient.Seated s, int slot, double mx, double my) {
        if (inDiscardZone(mx, my)) {
            send(s, OkeyNet.DISCARD, slot);
        } else if (s.be().match().mode == OkeyMatch.MODE_OKEY) {
            send(s, OkeyNet.FINISH, slot);
        }
    }

    private int meldAt(double mx, double my) {
        for (int[] r : meldRects) {
            if (mx >= r[0] - 2 && mx < r[0] + r[2] + 2 && my >= r[1] - 2 && my < r[1] + r[3] + 2) {
                // This returns the index into m.melds, not the rect's position in the list.
                return r[4];
            }
        }
        return -1;
    }

    /** opened 101 melds in a panel at the top right, grouped by seat in
        turn order starting from your own */
    private void extractMelds(GuiGraphicsExtractor g, OkeyClient.Seated s, int mx, int my, boolean myDiscardTurn) {
        boolean carrying = dragging || OkeyClient.selected >= 0;
        // The hot meld is looked up before meldRects is cleared, so it uses the hit boxes recorded
        // in the previous frame; moving the clear above this line would leave nothing to hit.
        int hot = carrying ? meldAt(mx, my) : -1;
        meldRects.clear();
        OkeyMatch m = s.be().match();
        if (m.mode != OkeyMatch.MODE_101 || m.melds.isEmpty()) {
            return;
        }
        /* pick the largest tile size whose layout fits the available height */
        int pw = Math.min(240, width / 2 - 24), x0 = width - pw - 6, y0 = 30;
        int yMax = ry0 - 50;
        // The panel is skipped when it would be under 120px wide (width below 288) or when fewer
        // than 50px fit between its top and the status line.
        if (yMax - y0 < 50 || pw < 120) {
            return;
        }
        // 7 is used when even 8 does not fit, and the drawing pass then clips at yMax.
        int size = 7;
        for (int cand : new int[]{14, 12, 10, 8}) {
            if (layoutMelds(null, s, x0 + 6, y0 + 16, pw - 12, cand, -1, Integer.MAX_VALUE) <= yMax) {
                size = cand;
                break;
            }
        }
        /* trim the box to what it ended up holding */
        int end = Math.min(yMax, layoutMelds(null, s, x0 + 6, y0 + 16, pw - 12, size, -1, Integer.MAX_VALUE));
        g.fill(x0, y0, x0 + pw, end + 2, 0xB0101010);
        g.outline(x0, y0, pw, end + 2 - y0, 0xFF5E7C62);
        boolean dropHint = carrying && myDiscardTurn;
        g.text(font, Component.translatable(dropHint ? "jalsatro.okey.ui.melds_drop" : "jalsatro.okey.ui.melds_title"),
                x0 + 6, y0 + 4, dropHint ? 0xFF9CFF9C : 0xFFFFE9B0);
        layoutMelds(g, s, x0 + 6, y0 + 16, pw - 12, size, hot, yMax);
    }

    /**
     * Lays out the melds and, with a non-null graphics, draws them and
     * records their hit boxes.
     *
     * @return the y it stopped at, so the panel can be trimmed to content.
     */
    private int layoutMelds(@Nullable GuiGraphicsExtractor g, OkeyClient.Seated s, int x0, int y0, int w, int tw, int hot, int yMax) {
        OkeyTableBlockEntity be = s.be();
        OkeyMatch m = be.match();
        int th = Math.round(tw * 1.38f), y = y0;
        for (int k = 0; k < OkeyMatch.SEATS; k++) {
            // Groups start at this seat and follow seat order.
            int owner = (s.seat() + k) % 4;
            int v = 0, pairs = 0;
            boolean any = false;
            for (Meld md : m.melds) {
                if (md.owner != owner) {
                    continue;
                }
                any = true;
                v += md.value();
                if (md.type == Meld.PAIR) {
                    pairs++;
                }
            }
            if (!any) {
                continue;
            }
            if (g != null && y + 9 <= yMax) {
                // An owner whose opened value is 2 shows a pair count; others show the summed meld
                // value.
                Component info = m.opened[owner] == OkeyMatch.OPEN_PAIRS
                        ? Component.translatable("jalsatro.okey.ui.pairs_n", pairs)
                        : Component.literal(String.valueOf(v));
                g.text(font, Component.literal(be.name(owner) + "  ").append(info.copy().withColor(0xFF9FB2C8)),
                        x0, y, owner == s.seat() ? 0xFFFFD86B : 0xFFE8E2D6);
            }
            y += 11;
            int x = x0;
            for (int mi = 0; mi < m.melds.size(); mi++) {
                Meld md = m.melds.get(mi);
                if (md.owner != owner) {
                    continue;
                }
                // Tiles sit 1px apart, so three tiles at size 10 are 3 * 11 - 1 = 32 wide. A meld
                // wraps to a new line only when it is not first on its line, so one meld wider
                // than w still stays on its own line.
                int mw = md.size() * (tw + 1) - 1;
                if (x > x0 && x + mw > x0 + w) {
                    x = x0;
                    y += th + 4;
                }
                // Melds past yMax still advance y but are neither drawn nor hit-testable.
                if (g != null && y + th <= yMax) {
                    if (mi == hot) {
                        g.fill(x - 2, y - 2, x + mw + 2, y + th + 2, 0xA05CD65C);
                    }
                    for (int i = 0; i < md.size(); i++) {
                        drawTile(g, md.tiles[i], x + i * (tw + 1), y, tw, th, 0xFFFFFFFF);
                    }
                    meldRects.add(new int[]{x, y, mw, th, mi});
                }
                x += mw + 6;
            }
            y += th + 7;
        }
        return y;
    }

    private void move(OkeyClient.Seated s, int from, int to) {
        int[] hand = OkeyClient.hand(table, s.seat());
        if (hand != null) {
            // The hand array is rearranged here as well as action 1 being sent, so the rack shows
            // the move without waiting for the table.
            OkeyMatch.moveInArray(hand, from, to);
        }
        OkeyClient.send(s, OkeyNet.MOVE, from, to);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        OkeyClient.Seated s = st();
        /* the close key always works, even in the lobby */
        if (OkeyClient.keyScreen.matches(event)) {
            onClose();
            return true;
        }
        if (s != null && s.be().phase() != OkeyTableBlockEntity.LOBBY) {
            if (OkeyClient.keySortRuns.matches(event)) {
                OkeyClient.sortRuns(s);
                return true;
            }
            if (OkeyClient.keySortPairs.matches(event)) {
                OkeyClient.sortPairs(s);
                return true;
            }
            if (OkeyClient.keyOpen.matches(event) && s.be().match().mode == OkeyMatch.MODE_101) {
                send(s, OkeyNet.OPEN, 0);
                return true;
            }
            /* toggle the top view and close the screen */
            if (OkeyClient.keyTopView.matches(event)) {
                OkeyClient.toggleTopView();
                onClose();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    private static void send(OkeyClient.Seated s, int action, int value) {
        // The second value is always 0 for these single-value actions.
        OkeyClient.send(s, action, value, 0);
    }
}
