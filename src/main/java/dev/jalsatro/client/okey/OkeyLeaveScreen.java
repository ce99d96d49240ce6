/*
 * Dialog shown to a player seated at one table, offering two ways to stand up or cancel. Either
 * stand button sends a STAND packet with its leave intent through OkeyClient, but only while the
 * client is still seated at this same table, and the dialog closes in both cases. tick closes it
 * on its own as soon as the player is no longer seated there.
 */
package dev.jalsatro.client.okey;

import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.net.OkeyNet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Asks a seated player how to leave the table: return, quit, or cancel.
 */
public class OkeyLeaveScreen extends Screen {
    private static final int PW = 300;
    private static final int PH = 132;

    /**
     * Position of the table the dialog was opened for; checked on every tick and again before
     * sending.
     */
    private final BlockPos table;

    public OkeyLeaveScreen(BlockPos table) {
        super(Component.translatable("jalsatro.okey.leave.title"));
        this.table = table;
    }

    /**
     * The game keeps running while the dialog is up.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // The panel is centred; the return and quit buttons sit 50 px above its bottom, 14 px in
        // from each side, and cancel is centred one row below them.
        int x0 = (width - PW) / 2;
        int y0 = (height - PH) / 2;
        int by = y0 + PH - 50;
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.leave.return"),
                        b -> stand(OkeyTableBlockEntity.LEAVE_RETURN))
                .bounds(x0 + 14, by, 132, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.leave.quit"),
                        b -> stand(OkeyTableBlockEntity.LEAVE_QUIT))
                .bounds(x0 + PW - 146, by, 132, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.leave.cancel"),
                        b -> onClose())
                .bounds(x0 + PW / 2 - 50, by + 24, 100, 20).build());
    }

    private void stand(int intent) {
        OkeyClient.Seated st = OkeyClient.seated();
        // If the seat changed since opening, nothing is sent and the dialog simply closes.
        if (st != null && st.table().equals(table)) {
            OkeyClient.send(st, OkeyNet.STAND, intent, 0);
        }
        onClose();
    }

    @Override
    public void tick() {
        OkeyClient.Seated st = OkeyClient.seated();
        if (st == null || !st.table().equals(table)) {
            onClose();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x0 = (width - PW) / 2;
        int y0 = (height - PH) / 2;
        g.fill(0, 0, width, height, 0x50000000);
        g.fill(x0, y0, x0 + PW, y0 + PH, 0xF0201812);
        g.outline(x0, y0, PW, PH, 0xFF8C6B3A);
        g.fill(x0 + 1, y0 + 1, x0 + PW - 1, y0 + 20, 0xFF5B2E2E);
        g.centeredText(font, Component.translatable("jalsatro.okey.leave.title"), width / 2, y0 + 6, 0xFFFFE9B0);
        g.textWithWordWrap(font, Component.translatable("jalsatro.okey.leave.text"),
                x0 + 14, y0 + 28, PW - 28, 0xFFE8E2D6);
        // The base call comes last so the buttons draw over the dimmed backdrop and panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
