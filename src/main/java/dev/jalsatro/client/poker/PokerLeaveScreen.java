/*
 * Asks the seated player to confirm leaving a table, showing the chips they hold and their value
 * in the table's currency. Yes sends LEAVE only if the player is still seated at the same table,
 * then closes the dialog. The dialog also closes itself on any tick where the player is no longer
 * seated there. The panel height depends on how many lines the wrapped text takes, so init and
 * each frame both recompute it.
 */
package dev.jalsatro.client.poker;

import dev.jalsatro.block.PokerTableBlockEntity;
import dev.jalsatro.net.PokerNet;
import dev.jalsatro.poker.Chips;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Confirmation before leaving the table. */
public class PokerLeaveScreen extends Screen {
    /**
     * The panel width in GUI pixels. The text wraps at PW - 28 to leave a 14 px margin on each
     * side.
     */
    private static final int PW = 280;

    /**
     * The table position this dialog was opened for. It is checked against the current seat before
     * sending and on every tick.
     */
    private final BlockPos table;

    public PokerLeaveScreen(BlockPos table) {
        super(Component.translatable("jalsatro.poker.leave.title"));
        this.table = table;
    }

    /**
     * Left empty so that neither button is focused when the dialog opens.
     */
    @Override protected void setInitialFocus() {}
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Chips are divided by Chips.PER_UNIT with integer division, so the currency amount counts
     * whole units only. The text is empty when the player is not seated.
     */
    private Component text() {
        var st = PokerClient.seated();
        if (st == null) return Component.empty();
        PokerTableBlockEntity be = st.be();
        int chips = be.chipsShown(st.seat());
        var cur = Component.translatable(be.currency() == PokerTableBlockEntity.CUR_DIAMOND
                ? "jalsatro.poker.ui.diamond_n" : "jalsatro.poker.ui.emerald_n", chips / Chips.PER_UNIT);
        return Component.translatable("jalsatro.poker.leave.text", chips, cur);
    }

    /**
     * The height is 28 px of header, 10 px per wrapped line, an 8 px gap, the 20 px button row and
     * an 8 px bottom margin. For example, three lines give 28 + 30 + 36 = 94.
     */
    private int ph() { return 28 + font.split(text(), PW - 28).size() * 10 + 8 + 20 + 8; }

    @Override
    protected void init() {
        int ph = ph(), x0 = (width - PW) / 2, y0 = (height - ph) / 2;
        int by = y0 + ph - 28;
        // Each button is (280 - 28 - 8) / 2 = 122 px wide. The first starts at x0 + 14 and the
        // second at x0 + 144, leaving an 8 px gap between them.
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.poker.leave.yes"), b -> {
            var st = PokerClient.seated();
            // only if still seated at this table
            if (st != null && st.table().equals(table)) PokerClient.send(st, PokerNet.LEAVE, 1);
            onClose();
        }).bounds(x0 + 14, by, (PW - 28 - 8) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.poker.leave.no"), b -> onClose())
                .bounds(x0 + PW - 14 - (PW - 28 - 8) / 2, by, (PW - 28 - 8) / 2, 20).build());
    }

    @Override
    public void tick() {
        var st = PokerClient.seated();
        if (st == null || !st.table().equals(table)) onClose(); // already gone
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // This is recomputed every frame because the chip text, and so its line count, can change
        // while the dialog is open.
        int ph = ph(), x0 = (width - PW) / 2, y0 = (height - ph) / 2;
        g.fill(0, 0, width, height, 0x50000000);
        g.fill(x0, y0, x0 + PW, y0 + ph, 0xF0201812);
        g.outline(x0, y0, PW, ph, 0xFF8C6B3A);
        g.fill(x0 + 1, y0 + 1, x0 + PW - 1, y0 + 20, 0xFF5B2E2E);
        g.fill(x0 + 1, y0 + 20, x0 + PW - 1, y0 + 21, 0xFF8C6B3A);
        g.centeredText(font, Component.translatable("jalsatro.poker.leave.title"),
                width / 2, y0 + 6, 0xFFFFE9B0);
        g.textWithWordWrap(font, text(), x0 + 14, y0 + 28, PW - 28, 0xFFE8E2D6);
        // The superclass draws the buttons, so it is called last to put them on top of the panel.
        super.extractRenderState(g, mx, my, pt);
    }
}
