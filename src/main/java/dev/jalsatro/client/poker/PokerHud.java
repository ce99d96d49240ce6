/*
 * Builds a one-line table status and draws the always-on-top HUD for a seated player. status gives
 * the mode name, then either the lobby label or a label for the current stage; in poker it also
 * adds the pot. render reads the seat from PokerClient each frame. It draws the status and a key
 * hint at the top, the chip box at the bottom right, and then either the poker board with the
 * player's hole cards or the blackjack dealer with the player's hand totals. Card, panel and chip
 * drawing are taken from PokerScreen's static helpers.
 */
package dev.jalsatro.client.poker;

import dev.jalsatro.block.PokerTableBlockEntity;
import dev.jalsatro.client.okey.OkeyClient;
import dev.jalsatro.poker.Blackjack;
import dev.jalsatro.poker.PokerGame;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Always-on-top status line and own-cards panel. Renders nothing when not
 *  seated. */
public final class PokerHud {
    private PokerHud() {}

    /**
     * viewer is the reading player's seat index. It is compared with the game's current seat so
     * that the player's own turn reads as "your turn" and not as a named turn.
     */
    public static Component status(PokerTableBlockEntity be, int viewer) {
        MutableComponent s = Component.translatable(be.mode() == PokerTableBlockEntity.MODE_POKER
                ? "jalsatro.poker.ui.mode_poker" : "jalsatro.poker.ui.mode_bj");
        // Outside PLAYING no stage applies, so the result is only the mode name and the lobby
        // label.
        if (be.phase() != PokerTableBlockEntity.PLAYING)
            return s.append(" · ").append(Component.translatable("jalsatro.poker.ui.lobby"));
        s.append(" · ");
        int st = be.stage();
        if (be.mode() == PokerTableBlockEntity.MODE_POKER) {
            PokerGame g = be.poker();
            switch (st) {
                case PokerTableBlockEntity.ST_WAIT ->
                        s.append(Component.translatable("jalsatro.poker.st.wait"));
                case PokerTableBlockEntity.ST_SHUFFLE ->
                        s.append(Component.translatable("jalsatro.poker.st.shuffle"));
                case PokerTableBlockEntity.ST_DEAL ->
                        s.append(Component.translatable("jalsatro.poker.st.deal"));
                // A current seat below zero shows "?" and so never reaches be.name with a negative
                // index.
                case PokerTableBlockEntity.ST_ACT -> s.append(g.current == viewer
                        ? Component.translatable("jalsatro.poker.st.your_turn")
                        : Component.translatable("jalsatro.poker.st.turn",
                        g.current >= 0 ? be.name(g.current) : "?"));
                case PokerTableBlockEntity.ST_RUNOUT, PokerTableBlockEntity.ST_SHOW ->
                        s.append(Component.translatable("jalsatro.poker.st.show"));
                default -> {}
            }
            // The pot is appended whenever a street is in progress, whichever stage label was
            // chosen above.
            if (g.street != PokerGame.IDLE)
                s.append(" · ").append(Component.translatable("jalsatro.poker.ui.pot_n", g.pot()));
        } else {
            Blackjack bj = be.bj();
            // The blackjack stages have their own labels, and there is no wait case here. Any
            // stage not listed adds nothing after the separator.
            switch (st) {
                case PokerTableBlockEntity.ST_SHUFFLE ->
                        s.append(Component.translatable("jalsatro.poker.st.shuffle"));
                case PokerTableBlockEntity.ST_DEAL ->
                        s.append(Component.translatable("jalsatro.poker.st.deal"));
                case PokerTableBlockEntity.ST_BET ->
                        s.append(Component.translatable("jalsatro.poker.st.bet"));
                case PokerTableBlockEntity.ST_INSURE ->
                        s.append(Component.translatable("jalsatro.poker.st.insure"));
                // As in poker, a negative current seat is shown as "?".
                case PokerTableBlockEntity.ST_PLAY -> s.append(bj.current == viewer
                        ? Component.translatable("jalsatro.poker.st.your_turn")
                        : Component.translatable("jalsatro.poker.st.turn",
                        bj.current >= 0 ? be.name(bj.current) : "?"));
                case PokerTableBlockEntity.ST_DEALER ->
                        s.append(Component.translatable("jalsatro.poker.st.dealer"));
                case PokerTableBlockEntity.ST_SETTLE ->
                        s.append(Component.translatable("jalsatro.poker.st.settle"));
                default -> {}
            }
        }
        return s;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        // no HUD while any screen is open
        if (mc.gui.screen() != null) return;
        var st = PokerClient.seated();
        // A player who is not seated gets no HUD at all.
        if (st == null) return;
        var be = st.be();
        int w = g.guiWidth(), h = g.guiHeight();

        var s = status(be, st.seat());
        int tw = mc.font.width(s);
        // The dark box is the text width plus 6 px on each side, centred, from y 4 to 18. For
        // example, with w = 400 and tw = 100 it spans x 144 to 256.
        g.fill(w / 2 - tw / 2 - 6, 4, w / 2 + tw / 2 + 6, 18, 0x90000000);
        g.centeredText(mc.font, s, w / 2, 7, 0xFFFFE9B0);

        // The hint shows the key currently bound to OkeyClient.keyScreen, so it follows the
        // player's rebinding.
        var hint = Component.translatable("jalsatro.poker.ui.hud_hint",
                OkeyClient.keyScreen.getTranslatedKeyMessage());
        int hw = mc.font.width(hint);
        // The hint box covers y 19 to 30, just under the status box, with lighter shading.
        g.fill(w / 2 - hw / 2 - 4, 19, w / 2 + hw / 2 + 4, 30, 0x50000000);
        g.centeredText(mc.font, hint, w / 2, 21, 0xC0FFFFFF);

        boolean playing = be.phase() == PokerTableBlockEntity.PLAYING;

        // The chip box is anchored to the bottom-right corner and appears only once this seat has
        // bought in.
        if (playing && be.bought(st.seat()))
            PokerScreen.drawChipBox(g, mc.font, be, st.seat(), w - 6, h - 4);

        if (playing && be.mode() == PokerTableBlockEntity.MODE_POKER) {
            var game = be.poker();
            PokerScreen.drawBoard(g, mc.font, game, w / 2, 36);
            // The lookup takes the table, the seat and the game's hand number, and may return
            // null.
            var hole = PokerClient.hole(st.table(), st.seat(), game.handNo);
            // Hole cards show only while this seat is dealt in, has not folded, and a street is
            // under way.
            if (hole != null && game.inHand[st.seat()]
                    && !game.folded[st.seat()] && game.street != PokerGame.IDLE) {
                // The panel's bottom edge is 42 + 4 px above the chip-box anchor at h - 4. The two
                // 34 px cards with a 4 px gap take 72 px. For example, with h = 240, y1 = 190 and
                // cy = 138.
                int x1 = w - 6, y1 = h - 4 - 42 - 4;
                int cx = x1 - 4 - 72, cy = y1 - 4 - 48;
                // the hand name is localised, so measure it to widen the panel
                var name = PokerScreen.handName(game, hole);
                int nw = name != null ? mc.font.width(name) : 0;
                // Whichever is further left wins: the card area's edge, or enough room for the
                // hand name plus 8 px.
                int px0 = Math.min(cx - 4, x1 - nw - 8);
                // The panel starts 16 px above the cards to leave a row for the hand name, which
                // is drawn at cy - 12.
                PokerScreen.panel(g, px0, cy - 16, x1, y1);
                PokerScreen.drawCard(g, hole[0], cx, cy, 34, 48);
                PokerScreen.drawCard(g, hole[1], cx + 38, cy, 34, 48);
                if (name != null) g.text(mc.font, name, px0 + 4, cy - 12, 0xFF9CE89C);
            }
        } else if (be.phase() == PokerTableBlockEntity.PLAYING
                && be.stage() != PokerTableBlockEntity.ST_BET
                && be.bj().inRound(st.seat())) {
            var bj = be.bj();
            MutableComponent line = Component.empty();
            // There is one total per hand this seat holds, separated by bars after a split.
            for (int k = 0; k < bj.hands[st.seat()].size(); k++) {
                if (k > 0) line.append("  |  ");
                var hand = bj.hands[st.seat()].get(k);
                // The hand being played right now is gold. A total over 21 is red, and any other
                // total is white.
                boolean cur = bj.current == st.seat() && bj.currentHand == k
                        && be.stage() == PokerTableBlockEntity.ST_PLAY;
                line.append(Component.literal(PokerScreen.bjTotal(hand))
                        .withColor(cur ? 0xFFFFD35A
                                : hand.total() > 21 ? 0xFFFF8A7A : 0xFFFFFFFF));
            }
            PokerScreen.drawDealer(g, mc.font, bj, w / 2, 36);
            line = Component.translatable("jalsatro.poker.ui.my_hand", line);
            int lw = mc.font.width(line);
            // The totals line sits at y 78 to 91, below the dealer area drawn from y 36.
            g.fill(w / 2 - lw / 2 - 5, 78, w / 2 + lw / 2 + 5, 91, 0x90000000);
            g.centeredText(mc.font, line, w / 2, 81, 0xFFFFFFFF);
        }
    }
}
