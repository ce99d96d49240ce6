/*
 * Draws the seated player's heads-up overlay each frame: a score panel at the top left and a
 * centred status banner with key hints under it. render returns early while any screen is open or
 * the client is not seated, then asks statusLine for one guidance message, chosen by walking the
 * table phase and turn state. The two costlier checks behind that message, whether a 101 player
 * must still use a side-taken tile and whether an Okey hand can finish, are memoised in static
 * fields keyed by hashes of the hand and match state, so frames with an unchanged hand reuse the
 * last answer.
 */
package dev.jalsatro.client.okey;

import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.okey.Joker;
import dev.jalsatro.okey.OkeyMatch;
import dev.jalsatro.okey.Solver;
import dev.jalsatro.okey.Tiles;

import java.util.Arrays;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The Okey in-hand HUD: whose turn it is, a guided next step, score panel. */
public final class OkeyHud {
    private OkeyHud() {
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Any open screen hides the overlay, so it never draws over menus or dialogs.
        if (mc.gui.screen() != null) {
            return;
        }
        OkeyClient.Seated st = OkeyClient.seated();
        if (st == null) {
            return;
        }
        OkeyTableBlockEntity be = st.be();
        Font font = mc.font;

        // The panel sits at a fixed 6,6 offset and draws nothing itself during the lobby.
        scorePanel(g, font, be, st.seat(), 6, 6);

        int w = g.guiWidth();
        int sw;
        Component status = statusLine(be, st.seat());

        var keys = Component.translatable("jalsatro.okey.hud.keys",
                OkeyClient.keySortRuns.getTranslatedKeyMessage(),
                OkeyClient.keySortPairs.getTranslatedKeyMessage(),
                OkeyClient.keyScreen.getTranslatedKeyMessage(),
                OkeyClient.keyTopView.getTranslatedKeyMessage());
        Component keys2 = null;
        if (be.phase() != OkeyTableBlockEntity.LOBBY) {
            // the second key line depends on the game mode
            String k2 = be.match().mode == OkeyMatch.MODE_101
                    ? "jalsatro.okey.hud.keys2_101" : "jalsatro.okey.hud.keys2_okey";
            keys2 = Component.translatable(k2, OkeyClient.keyOpen.getTranslatedKeyMessage());
        }
        sw = font.width(status);
        // keep all lines clear of the top-left score panel
        int widest = Math.max(sw + 12, Math.max(font.width(keys),
                keys2 == null ? 0 : font.width(keys2)));
        // 164 is the panel's x of 6 plus its width of 150 plus an 8 px margin; in the lobby there
        // is no panel to avoid.
        int left = be.phase() == OkeyTableBlockEntity.LOBBY ? 0 : 164;
        // The screen centre is kept unless the widest line's left half would overlap the panel:
        // with w = 320 and widest = 200, max(160, 164 + 100) puts the centre at 264.
        int cx = Math.max(w / 2, left + widest / 2);
        int y = 7;
        // The dark box sits behind the status line only, 6 px wider than the text on each side.
        g.fill(cx - sw / 2 - 6, y - 3, cx + sw / 2 + 6, y + 11, 0x90000000);
        g.centeredText(font, status, cx, y, 0xFFFFE9B0);
        // The hint lines follow at 11 px steps below the status line, dimmed by the lower alpha.
        g.centeredText(font, keys, cx, y + 15, 0x90FFFFFF);
        if (keys2 != null) {
            g.centeredText(font, keys2, cx, y + 26, 0x90FFFFFF);
        }
    }

    /** The one-line status the HUD shows. */
    public static Component statusLine(OkeyTableBlockEntity be, int seat) {
        OkeyMatch m = be.match();
        return switch (be.phase()) {
            case OkeyTableBlockEntity.LOBBY -> Component.translatable("jalsatro.okey.hud.lobby",
                    OkeyClient.keyScreen.getTranslatedKeyMessage());
            case OkeyTableBlockEntity.SEQUENCE -> Component.translatable("jalsatro.okey.hud.dealing");
            case OkeyTableBlockEntity.RESULTS -> Component.translatable("jalsatro.okey.hud.results");
            // Play phase, first match wins: hand not yet dealt, someone else's turn, the draw
            // step, the 101 side-tile duty, the Okey indicator, a finishable hand, and otherwise
            // the discard prompt.
            default -> {
                if (!m.handActive) {
                    yield Component.translatable("jalsatro.okey.hud.dealing");
                }
                if (m.current != seat) {
                    yield Component.translatable("jalsatro.okey.hud.turn_other", be.name(m.current));
                }
                if (m.turnPhase == OkeyMatch.DRAW) {
                    yield Component.translatable("jalsatro.okey.hud.turn_you_draw");
                }
                // With no client-side hand for this table the hand-based hints are skipped and the
                // discard prompt is shown.
                int[] hand = OkeyClient.hand(be.getBlockPos(), seat);
                if (hand != null && mustUseSideCached(m, seat, hand)) {
                    yield Component.translatable("jalsatro.okey.hud.use_side",
                            OkeyClient.keyOpen.getTranslatedKeyMessage());
                }
                if (m.mode == OkeyMatch.MODE_OKEY && hand != null) {
                    // The indicator hint is offered only before this seat's first turn is done and
                    // only if it has not shown one yet.
                    if (!m.firstTurnDone[seat] && !m.shownIndicator[seat]
                            && hasIndicator(m, hand)) {
                        yield Component.translatable("jalsatro.okey.hud.indicator_ready");
                    }
                    if (canFinish(m.joker, hand)) {
                        yield Component.translatable("jalsatro.okey.hud.finish_ready");
                    }
                }
                yield Component.translatable("jalsatro.okey.hud.turn_you_discard");
            }
        };
    }

    /**
     * One-entry cache for mustUseSideCached: the key folds the hand, side tile, meld encoding,
     * turn counter and turn phase into one int, and useSideVal holds the answer for that key.
     */
    private static int useSideKey = Integer.MIN_VALUE;
    private static boolean useSideVal;

    private static boolean mustUseSideCached(OkeyMatch m, int seat, int[] hand) {
        // The question only arises in 101 mode once a side tile is recorded (non-negative) and
        // this seat has opened.
        if (m.mode != OkeyMatch.MODE_101 || m.sideTakenTile < 0 || m.opened[seat] == OkeyMatch.OPEN_NONE) {
            return false;
        }
        int key = Arrays.hashCode(hand) * 31 + m.sideTakenTile * 7919
                + Arrays.hashCode(m.encodeMelds()) * 17 + m.turnCounter * 3 + m.turnPhase;
        if (key != useSideKey) {
            useSideKey = key;
            // The match is asked again only when the combined key changes, with empty slots
            // stripped by compact.
            useSideVal = m.mustUseSide(seat, compact(hand));
        }
        return useSideVal;
    }

    /**
     * Separate one-entry cache for compact, keyed by the Arrays.hashCode of the slot array it last
     * compacted.
     */
    private static int sideCacheHash;
    private static int[] sideCacheHand = new int[0];

    /**
     * Negative slots are empty; one pass counts the tiles, a second copies them in order, so {3,
     * -1, 7} becomes {3, 7}. On a hash hit the cached array itself is returned.
     */
    private static int[] compact(int[] slots) {
        int h = Arrays.hashCode(slots);
        if (h == sideCacheHash) {
            return sideCacheHand;
        }
        int n = 0;
        for (int t : slots) {
            if (t >= 0) {
                n++;
            }
        }
        int[] out = new int[n];
        int k = 0;
        for (int t : slots) {
            if (t >= 0) {
                out[k++] = t;
            }
        }
        sideCacheHash = h;
        sideCacheHand = out;
        return out;
    }

    /**
     * True when some real tile other than the gösterge shares both its t / 26 group and its (t %
     * 26) / 2 value; for g = 28 and t = 29 both give 1 and 1, so it matches.
     */
    private static boolean hasIndicator(OkeyMatch m, int[] hand) {
        int g = m.gosterge;
        // A negative gösterge or one at or above FAKE_0 never matches.
        if (g < 0 || g >= Tiles.FAKE_0) {
            return false;
        }
        for (int t : hand) {
            if (t >= 0 && t < Tiles.FAKE_0 && t != g && t / 26 == g / 26
                    && (t % 26) / 2 == (g % 26) / 2) {
                return true;
            }
        }
        return false;
    }

    // cache the expensive solver result per hand-state (non-null hand, re-hashed on change)
    private static int cacheHash;
    private static boolean cacheCanFinish;

    private static boolean canFinish(Joker j, int[] slots) {
        // The key mixes the joker's hash in, so a changed joker with the same slots forces a fresh
        // solve.
        int h = Arrays.hashCode(slots) * 31 + j.hashCode();
        if (h == cacheHash) {
            return cacheCanFinish;
        }
        cacheHash = h;
        int n = 0;
        for (int t : slots) {
            if (t >= 0) {
                n++;
            }
        }
        boolean ok = false;
        // Only a 15-tile hand can finish; any other count caches false.
        if (n == 15) {
            int[] hand = new int[15];
            int k = 0;
            for (int t : slots) {
                if (t >= 0) {
                    hand[k++] = t;
                }
            }
            // try each tile as the discard and check whether the remaining 14 finish
            for (int skip = 0; skip < 15 && !ok; skip++) {
                int[] rest = new int[14];
                for (int i = 0, r = 0; i < 15; i++) {
                    if (i != skip) {
                        rest[r++] = hand[i];
                    }
                }
                ok = Solver.pairCount(rest, j) >= 7 || Solver.isComplete(rest, j, true);
            }
        }
        cacheCanFinish = ok;
        return ok;
    }

    private static final int PANEL_W = 150;

    /**
     * Height is a 16 px header, 11 px per seat row, then 12 px for the pile line while a hand is
     * active or 2 px of padding otherwise; with four seats and an active hand that is 72.
     */
    public static void scorePanel(GuiGraphicsExtractor g, Font font, OkeyTableBlockEntity be,
                                  int seat, int x, int y) {
        OkeyMatch m = be.match();
        if (be.phase() == OkeyTableBlockEntity.LOBBY) {
            return;
        }
        final int w = PANEL_W;
        final int rows = OkeyMatch.SEATS;
        int h = 16 + rows * 11 + (m.handActive ? 12 : 2);
        g.fill(x, y, x + w, y + h, 0xA0101010);
        g.fill(x, y, x + w, y + 13, 0xC02E5B3E);
        MutableComponent head = Component.literal(m.mode == OkeyMatch.MODE_OKEY ? "OKEY" : "101")
                .append(Component.literal("  "));
        if (m.mode == OkeyMatch.MODE_101) {
            head.append(Component.literal(m.handNo + "/" + m.hands101));
        } else {
            head.append(Component.translatable("jalsatro.okey.ui.hand", m.handNo));
        }
        g.text(font, head, x + 5, y + 3, 0xFFFFE9B0);

        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            int ry = y + 16 + s * 11;
            // The turn arrow and highlight appear only during PLAY with an active hand.
            boolean turn = m.handActive && be.phase() == OkeyTableBlockEntity.PLAY && m.current == s;
            if (turn) {
                g.fill(x + 1, ry - 1, x + w - 1, ry + 10, 0x50FFC94A);
            }
            String prefix = turn ? "\u25B6 " : "   ";
            // Own seat wins over bot colouring; an away seat is greyed afterwards, overriding
            // both.
            int color = s == seat ? 0xFFFFD86B : be.bot(s) ? 0xFFB9D7B0 : 0xFFE8E2D6;
            String name = be.name(s);
            // Names wider than 90 px are cut to 88 px and given an ellipsis.
            if (font.width(name) > 90) {
                name = font.plainSubstrByWidth(name, 88) + "…";
            }
            if (be.away(s)) {
                color = 0xFF8A8A8A;
            }
            g.text(font, prefix + name, x + 4, ry, color);
            String sc = String.valueOf(m.scores[s]);
            // In 101 an opened seat's score gets a marker: one for a pairs opening, a check mark
            // for any other.
            if (m.mode == OkeyMatch.MODE_101 && m.opened[s] != OkeyMatch.OPEN_NONE) {
                sc = (m.opened[s] == OkeyMatch.OPEN_PAIRS ? "Ç " : "✔ ") + sc;
            }
            // Scores are right-aligned 5 px from the panel's right edge.
            g.text(font, sc, x + w - 5 - font.width(sc), ry, 0xFFFFFFFF);
        }
        if (m.handActive) {
            var info = Component.translatable("jalsatro.okey.ui.pile", m.pileSize);
            if (m.mode == OkeyMatch.MODE_101) {
                info.append("  ").append(Component.translatable("jalsatro.okey.ui.req",
                        m.seriesReq(), m.pairsReq()));
            }
            g.text(font, info, x + 5, y + 16 + rows * 11 + 1, 0xFFB0B0B0);
        }
    }
}
