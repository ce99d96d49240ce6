/*
 * Builds a centered settings panel with a language choice, one rebind button per mapping from
 * OkeyClient.ourKeys(), a bubbles toggle, and reset and done buttons. init() places the widgets
 * and extractRenderState() draws the backdrop and labels. Both compute x0, y0 and row offsets from
 * PW and panelH(), so any change to row spacing must be made in both. The listening field survives
 * rebuildWidgets(): clicking a key button sets it, and the next keyPressed consumes it. Each
 * change rebuilds the widgets so button labels show the new state.
 */
package dev.jalsatro.client.okey;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalsatro.client.ModLang;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Okey settings: language, rebindable key mappings, bubbles toggle. */
public class OkeySettingsScreen extends Screen {
    /**
     * Panel width in pixels; both layout passes center on it.
     */
    private static final int PW = 300;
    private final @Nullable Screen parent;
    /**
     * Mapping waiting for a new key, or null when no capture is active.
     */
    private @Nullable KeyMapping listening;

    public OkeySettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("jalsatro.okey.ui.settings"));
        this.parent = parent;
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Height grows 22 per mapping, matching the per-row step in both layout passes; with three
     * mappings it is 78 + 66 + 4 + 26 + 26 + 30 = 230.
     */
    private int panelH() { return 78 + 22 * OkeyClient.ourKeys().length + 4 + 26 + 26 + 30; }

    @Override
    protected void init() {
        int x0 = (this.width - PW) / 2;
        int y0 = (this.height - this.panelH()) / 2;
        // The first row sits 40 below the panel top, clear of the 20-pixel title bar.
        int y = y0 + 40;

        // language row — auto / Türkçe / English
        String cur = ModLang.setting();
        this.addRenderableWidget(Button.builder(sel("auto".equals(cur), Component.translatable("jalsatro.okey.ui.lang_auto")),
                b -> this.setLang("auto")).bounds(x0 + 100, y - 4, 64, 20).build());
        this.addRenderableWidget(Button.builder(sel("tr_tr".equals(cur), Component.literal("Türkçe")),
                b -> this.setLang("tr_tr")).bounds(x0 + 166, y - 4, 58, 20).build());
        this.addRenderableWidget(Button.builder(sel("en_us".equals(cur), Component.literal("English")),
                b -> this.setLang("en_us")).bounds(x0 + 226, y - 4, 58, 20).build());
        // 38 equals the 24-pixel language row plus the 14-pixel keys heading used in
        // extractRenderState, so the key buttons line up with their labels.
        y += 38;

        for (KeyMapping km : OkeyClient.ourKeys()) {
            // The mapping being captured shows a press-key prompt instead of its current binding.
            Component label = (km == this.listening) ? Component.translatable("jalsatro.okey.ui.press_key")
                    : km.getTranslatedKeyMessage();
            this.addRenderableWidget(Button.builder(label, b -> {
                // Rebuilding re-runs init so the clicked button switches to the prompt.
                this.listening = km;
                this.rebuildWidgets();
            }).bounds(x0 + PW - 116, y - 5, 100, 20).build());
            y += 22;
        }
        y += 4;

        // bubbles toggle
        boolean bubbles = ModLang.flag("bubbles", true);
        this.addRenderableWidget(Button.builder(
                Component.translatable("jalsatro.okey.ui.bubbles", Component.translatable(bubbles ? "jalsatro.okey.ui.on" : "jalsatro.okey.ui.off")),
                b -> { ModLang.setFlag("bubbles", !ModLang.flag("bubbles", true)); this.rebuildWidgets(); })
                .bounds(x0 + 16, y, PW - 32, 20).build());
        y += 26;

        this.addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.reset_keys"), b -> {
            for (KeyMapping km : OkeyClient.ourKeys()) km.setKey(km.getDefaultKey());
            // resetMapping refreshes the key lookup from the new bindings, and save persists them.
            KeyMapping.resetMapping();
            this.minecraft.options.save();
            // Also cancels any pending capture.
            this.listening = null;
            this.rebuildWidgets();
        }).bounds(x0 + 16, y, 132, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("jalsatro.okey.ui.done"), b -> this.onClose())
                .bounds(x0 + 20 + 132, y, 132, 20).build());
    }

    private static Component sel(boolean on, Component c) {
        // Styling a fresh empty wrapper marks the selected option in yellow and underline without
        // styling c itself.
        return on ? Component.empty().append(c).withStyle(ChatFormatting.YELLOW, ChatFormatting.UNDERLINE) : c;
    }

    private void setLang(String l) {
        ModLang.setLang(l);
        // reload the client's language so the new choice applies right away
        this.minecraft.getLanguageManager().onResourceManagerReload(this.minecraft.getResourceManager());
        this.rebuildWidgets();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.listening != null) {
            // Escape cancels the capture and leaves the binding unchanged. Any key ends listening
            // and is consumed, so Escape here does not close the screen.
            if (event.key() != org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                this.listening.setKey(InputConstants.getKey(event));
                KeyMapping.resetMapping();
                this.minecraft.options.save();
            }
            this.listening = null;
            this.rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() { this.minecraft.gui.setScreen(this.parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int h = this.panelH();
        int x0 = (this.width - PW) / 2;
        int y0 = (this.height - h) / 2;
        // Translucent black dims everything behind the panel.
        g.fill(0, 0, this.width, this.height, 0x60000000);
        g.fill(x0, y0, x0 + PW, y0 + h, 0xF0201812);
        g.outline(x0, y0, PW, h, 0xFF8C6B3A);
        g.fill(x0 + 1, y0 + 1, x0 + PW - 1, y0 + 20, 0xFF2E5B3E);

        g.centeredText(this.font, Component.translatable("jalsatro.okey.ui.settings"), this.width / 2, y0 + 6, 0xFFFFE9B0);
        int y = y0 + 40;
        g.text(this.font, Component.translatable("jalsatro.okey.ui.language"), x0 + 16, y + 2, 0xFFE8E2D6);
        y += 24;
        g.text(this.font, Component.translatable("jalsatro.okey.ui.keys"), x0 + 16, y, 0xFFFFD86B);
        y += 14;
        for (KeyMapping km : OkeyClient.ourKeys()) {
            g.text(this.font, Component.translatable(km.getName()), x0 + 16, y + 1, 0xFFE8E2D6);
            y += 22;
        }
        // The note sits 28 above the panel bottom, inside the final 30 pixels reserved by panelH.
        g.textWithWordWrap(this.font, Component.translatable("jalsatro.okey.ui.keys_note"), x0 + 16, y0 + h - 28, PW - 32, 0xFF9FB2C8);
        // Drawn last, so the widgets appear on top of the panel background.
        super.extractRenderState(g, mx, my, pt);
    }
}
