/*
 * Draws an okey table block entity in two stages: extractRenderState gathers the frame's data
 * (viewer seat, orientation, the tile scene with hover highlights, bot head poses, seat plate
 * lines, name tags and chat bubbles) into an OkeyRenderState, and submit turns that state into
 * geometry and text. The table, racks and tiles are built as custom quads textured from one
 * 1024-pixel atlas. Opaque quads go in a cutout batch and the discard-spot overlay in a later
 * translucent batch. Per-seat items are placed either by rotating 90 degrees per seat index or
 * through OkeyLayout.seatFrame. submit only reads fields that extractRenderState filled, so
 * extraction must run first for the same state.
 */
package dev.jalsatro.client.okey;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.client.ModLang;
import dev.jalsatro.client.TableVillager;
import dev.jalsatro.okey.OkeyMatch;
import dev.jalsatro.okey.Tiles;

import java.util.Set;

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
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Renders an okey table: felt and wooden frame, the four racks, all tiles of the scene as
 * custom geometry, the seat plates, the seated bot villagers with their name tags and their
 * chat bubbles.
 */
public class OkeyTableRenderer implements BlockEntityRenderer<OkeyTableBlockEntity, OkeyRenderState> {

    /**
     * The single texture behind both render types; every UV rect below indexes into it.
     */
    public static final Identifier ATLAS = Identifier.fromNamespaceAndPath("jalsatro", "textures/okey/atlas.png");

    private static final Set<String> HAT_PROFESSIONS =
            Set.of("farmer", "fisherman", "librarian", "shepherd", "butcher", "fletcher");

    // Atlas rects in 1024 px space; tile faces are 64x90 cells, the shared cells start at row 4.
    private static final float ATLAS_SIZE = 1024f;
    /**
     * Each rect is {u0, v0, u1, v1}, the pixel corners divided by ATLAS_SIZE; for example, 514 px
     * gives about 0.502.
     */
    private static final float[] UV_FELT = {2/ATLAS_SIZE, 514/ATLAS_SIZE, 254/ATLAS_SIZE, 766/ATLAS_SIZE};
    private static final float[] UV_WOOD = {258/ATLAS_SIZE, 514/ATLAS_SIZE, 510/ATLAS_SIZE, 766/ATLAS_SIZE};
    private static final float[] UV_RACK = {514/ATLAS_SIZE, 514/ATLAS_SIZE, 766/ATLAS_SIZE, 766/ATLAS_SIZE};
    /**
     * Flat cell used wherever the vertex color alone gives the look: brass strips, the turn trim
     * and the discard overlay.
     */
    private static final float[] UV_WHITE = {770/ATLAS_SIZE, 514/ATLAS_SIZE, 830/ATLAS_SIZE, 574/ATLAS_SIZE};
    private static final float[] UV_BACK = {129/ATLAS_SIZE, 361/ATLAS_SIZE, 191/ATLAS_SIZE, 449/ATLAS_SIZE};
    private static final float[] UV_SIDE = {196/ATLAS_SIZE, 364/ATLAS_SIZE, 252/ATLAS_SIZE, 446/ATLAS_SIZE};

    /**
     * Light value used instead of the block's light, so the turn trim and the bright plate ignore
     * ambient darkness.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * Measures plate text for centering and is handed to the bubble drawer.
     */
    private final Font font;

    public OkeyTableRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public OkeyRenderState createRenderState() {
        return new OkeyRenderState();
    }

    @Override
    public void extractRenderState(OkeyTableBlockEntity table, OkeyRenderState state, float partialTicks,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Fills the base fields, including the lightCoords that submit reads.
        BlockEntityRenderer.super.extractRenderState(table, state, partialTicks, cameraPos, breakProgress);
        Minecraft mc = Minecraft.getInstance();
        // Tick time with the partial-tick fraction; a table without a level counts from 0.
        double now = (table.getLevel() != null ? table.getLevel().getGameTime() : 0L) + (double) partialTicks;
        // Kept small for float: differences to tick stamps are taken in double first.
        state.time = (float) (now % 100000);
        OkeyMatch match = table.match();
        OkeyClient.Seated mySeat = OkeyClient.seated();
        // The seat index only when the local player sits at this very table, otherwise -1.
        state.viewer = mySeat != null && mySeat.table().equals(table.getBlockPos()) ? mySeat.seat() : -1;

        // the camera's side (the nearest edge) -> the orient for unseated viewers, so a
        // spectator sees the table from their own side
        double rx = cameraPos.x - table.getBlockPos().getX() - 0.5;
        double rz = cameraPos.z - table.getBlockPos().getZ() - 0.5;
        // Picks the dominant axis of the camera offset. Example: rx=0.5 and rz=2 gives seat 0;
        // rx=-3 and rz=1 gives seat 3. A tie goes to the z axis.
        int camSeat = Math.abs(rz) >= Math.abs(rx) ? (rz > 0 ? 0 : 2) : (rx > 0 ? 1 : 3);
        // A seated viewer always sees the table from their own seat, wherever the camera is.
        state.orient = state.viewer >= 0 ? state.viewer : camSeat;

        // Only a seated viewer has a hand to show; unseated viewers pass null to the scene
        // builder.
        int[] myHand = state.viewer >= 0 ? OkeyClient.hand(table.getBlockPos(), state.viewer) : null;
        OkeyScene scene = OkeyScene.build(table, state.viewer, state.orient, myHand, now);
        state.scene = scene;

        // hover picking along the player's view ray, then the matching highlights
        state.hoverMyDisc = false;
        // Outside an active hand in the PLAY phase, turnSeat is -1, which turns off the rack trim,
        // the bright plate and the bots' turn gaze.
        boolean playing = table.phase() == OkeyTableBlockEntity.PLAY && match.handActive;
        state.turnSeat = playing ? match.current : -1;
        // Drives the translucent marker on the viewer's own discard spot in drawOverlays.
        state.myTurnDiscard = playing && state.viewer == match.current && match.turnPhase == OkeyMatch.DISCARD;
        // hoverMyDisc was reset above, so it stays false when there is no seated viewer or no
        // player.
        if (state.viewer >= 0 && mc.player != null) {
            OkeyClient.computeHover(table, state.viewer, scene, cameraPos, mc.player.getViewVector(partialTicks));
            applyHighlights(table, state, scene);
        }

        // villagers + plate lines + bubbles
        for (int i = 0; i < OkeyMatch.SEATS; i++) {
            // Bots are hidden during the lobby even if the seat is flagged as a bot.
            state.bot[i] = table.bot(i) && table.phase() != OkeyTableBlockEntity.LOBBY;
            state.look[i] = table.botLook(i);
            if (state.bot[i]) {
                VillagerRenderState vs = state.villager[i];
                vs.ageInTicks = state.time;
                // idle gaze: mostly on the own rack, with periodic glances towards the seat
                // whose turn it is; on the own turn the head sways over the rack
                float yaw = 0, pitch = 38;
                int turn = state.turnSeat;
                // Counts 20-tick steps, offset by 3 per seat. Within each 9-step cycle, steps 0 to
                // 3 stay on the own rack. Example: now=100 at seat 0 gives 5, so the bot glances
                // away. With nobody on turn, or when it is the bot's own turn, it always looks at
                // its rack.
                boolean ownRack = (int) (now / 20f + i * 3) % 9 < 4 || turn == i || turn < 0;
                if (!ownRack) {
                    // relative seat of the player on turn -> head yaw and pitch
                    int rel = ((turn - i) % 4 + 4) % 4;
                    yaw = rel == 1 ? 58 : rel == 3 ? -58 : 0;
                    pitch = rel == 2 ? 10 : 18;
                }
                // The own-turn sway overrides the idle gaze chosen above.
                if (turn == i) {
                    yaw = 14 * Mth.sin(state.time * 0.045f + i);
                    pitch = 34 + 6 * Mth.sin(state.time * 0.07f);
                }
                // A small seat-phased wobble is added on top of every yaw.
                vs.yRot = yaw + 4 * Mth.sin(state.time * 0.06f + i * 2.1f);
                vs.xRot = pitch;
                // In RESULTS, a seat whose bit is missing from winnersMask looks unhappy; mask
                // 0b0101 marks seats 1 and 3.
                vs.isUnhappy = table.phase() == OkeyTableBlockEntity.RESULTS
                        && (match.winnersMask & (1 << i)) == 0;
            }
        }
        for (int i = 0; i < OkeyMatch.SEATS; i++) {
            String name = table.name(i);
            MutableComponent line;
            if (table.phase() == OkeyTableBlockEntity.LOBBY) {
                // An empty lobby seat shows a dash, and the host star appears only on a named
                // seat.
                line = Component.literal(name.isEmpty() ? "—" : name);
                if (table.host() == i && !name.isEmpty()) line.append(Component.literal("  ★"));
            } else {
                // After the lobby, the plate shows name and score, then the away marker and, in
                // 101 mode, a tick once the seat has opened.
                line = Component.literal(name + "   " + match.scores[i]);
                if (table.away(i)) line.append(Component.literal("  ")).append(Component.translatable("jalsatro.okey.ui.away"));
                if (match.mode == OkeyMatch.MODE_101 && match.opened[i] != OkeyMatch.OPEN_NONE) line.append(Component.literal("  ✔"));
            }
            state.plate[i] = line;
            state.plateBright[i] = state.turnSeat == i;

            // bot nametag -- only for unseated viewers and only up close
            double dist = cameraPos.distanceTo(Vec3.atCenterOf(table.getBlockPos()));
            // A null tag means submit skips that seat's name tag.
            state.botTag[i] = state.bot[i] && dist < 12 && state.viewer < 0
                    ? Component.literal(name).withStyle(ChatFormatting.WHITE) : null;

            // chat bubbles: gated by the "bubbles" flag (default on) and by range; the
            // fade itself is TableVillager.bubble's job, handed its age
            state.talk[i] = null;
            int talk = table.talkLine(i);
            // Ticks since the line started. A start stamp ahead of now gives a negative age, which
            // the check below rejects.
            float age = (float) (now - table.talkStart(i));
            if (state.bot[i] && talk >= 0 && age >= 0f && age < OkeyTableBlockEntity.TALK_TICKS
                    && dist < 20 && ModLang.flag("bubbles", true)) {
                int cat = talk / 100;
                // An out-of-range category leaves talk null, so no bubble is drawn.
                if (cat >= 0 && cat < OkeyTableBlockEntity.TALK_CATS.length) {
                    state.talk[i] = Component.translatable("jalsatro.okey.talk."
                            + OkeyTableBlockEntity.TALK_CATS[cat] + "." + (talk % 100));
                    state.talkAge[i] = age;
                }
            }
        }
    }

    /** Per-tile recolors out of the hover state. */
    private void applyHighlights(OkeyTableBlockEntity table, OkeyRenderState state, OkeyScene scene) {
        // The hover state lives in static OkeyClient fields shared by all tables, so only the
        // table it points at gets recolored.
        if (!table.getBlockPos().equals(OkeyClient.hoverTable)) return;
        int hovK = OkeyClient.hoverKind;
        int hovA = OkeyClient.hoverA;
        OkeyMatch m = table.match();
        // The seat before the viewer; viewer 0 gives 3.
        int left = (state.viewer + 3) % 4;
        // Tints and matrices are changed in place on the scene built this frame, before submit
        // draws it.
        for (OkeyScene.Tile tile : scene.tiles) {
            switch (tile.tag) {
                case OkeyScene.T_SLOT -> { // rack tile of my seat
                    if (tile.a != state.viewer) break;
                    // A selected slot wins over hover on the same slot; both rebuild the tile's
                    // matrix through rackTile with their own arguments.
                    if (tile.b == OkeyClient.selected) {
                        tile.m = OkeyLayout.rackTile(state.viewer, tile.b, 0.034f, -6f);
                        tile.tint = 0xFFFFD98A;
                    } else if (hovK == OkeyClient.H_SLOT && hovA == tile.b) {
                        tile.m = OkeyLayout.rackTile(state.viewer, tile.b, 0.012f, 0f);
                        tile.tint = 0xFFFFF4D2;
                    }
                }
                case OkeyScene.T_PILE -> {
                    // The draw pile lights up when hovered directly, or when the ghost spot is
                    // hovered while a tile is selected.
                    if (hovK == OkeyClient.H_PILE || (hovK == OkeyClient.H_GOST && OkeyClient.selected >= 0))
                        tile.tint = 0xFFE4FFD8;
                }
                case OkeyScene.T_DISC -> { // discard piles: the top tile of the left seat's pile, and my own
                    // Only the top tile of the left seat's pile matches, at index discardCount -
                    // 1.
                    if (hovK == OkeyClient.H_SIDE && tile.a == left && tile.b == m.discardCount[left] - 1)
                        tile.tint = 0xFFD8FFD8;
                    if (hovK == OkeyClient.H_MYDISC && tile.a == state.viewer)
                        tile.tint = 0xFFFFE8C0;
                }
                case OkeyScene.T_MELD -> {
                    if (hovK == OkeyClient.H_MELD && hovA == tile.a)
                        tile.tint = OkeyClient.selected >= 0 ? 0xFFD8FFD8 : 0xFFF4F4F4;
                }
                case OkeyScene.T_GOST -> {
                    if (hovK == OkeyClient.H_GOST) tile.tint = 0xFFFFF0B0;
                }
                default -> {}
            }
        }
        // Set after the loop and read by drawOverlays to brighten the discard marker.
        state.hoverMyDisc = hovK == OkeyClient.H_MYDISC;
    }

    @Override
    public void submit(OkeyRenderState state, PoseStack poseStack, SubmitNodeCollector out, CameraRenderState camera) {
        int light = state.lightCoords;
        poseStack.pushPose();
        // All coordinates below are centered on the block's middle at floor height.
        poseStack.translate(0.5f, 0f, 0.5f); // one frame for tiles, racks and table
        // Order within the batch: table, the four racks, then every scene tile.
        out.submitCustomGeometry(poseStack, RenderTypes.entityCutout(ATLAS), (entry, buf) -> {
            drawTable(entry, buf, light);
            for (int s = 0; s < OkeyMatch.SEATS; s++) drawRack(entry, buf, state, s, light);
            // Without a scene, only the empty table and racks are drawn.
            if (state.scene != null)
                for (OkeyScene.Tile tile : state.scene.tiles)
                    tile(buf, entry, tile.m, tile.id, tile.tint, light);
        });
        // translucent quads after the opaque batch
        out.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(ATLAS),
                (entry, buf) -> drawOverlays(entry, buf, state, light));
        for (int s = 0; s < OkeyMatch.SEATS; s++) plate(poseStack, out, state, s, light);
        // the seated figures
        for (int s = 0; s < OkeyMatch.SEATS; s++)
            if (state.bot[s]) submitVillager(poseStack, out, state, s, light);
        // bot nametags through the vanilla nametag renderer, at half size
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            if (state.botTag[s] == null) continue;
            // An offset in seat space, turned into table space by the seat's frame.
            Vector3f t = new Vector3f(0f, 1.42f, 1.29f);
            OkeyLayout.seatFrame(s).transformPosition(t);
            poseStack.pushPose();
            poseStack.translate(t.x, t.y, t.z);
            poseStack.scale(0.5f, 0.5f, 0.5f);
            out.submitNameTag(poseStack, Vec3.ZERO, 0, state.botTag[s], true, light, camera);
            poseStack.popPose();
        }
        // Bubbles go last; each seat without a line returns at once.
        for (int s = 0; s < OkeyMatch.SEATS; s++) bubble(poseStack, out, state, s, camera);
        // Matches the push at the start of submit.
        poseStack.popPose();
    }

    private void bubble(PoseStack st, SubmitNodeCollector out, OkeyRenderState state, int seat, CameraRenderState camera) {
        Component line = state.talk[seat];
        if (line == null) return;
        // seats to the seated viewer's sides get the bubble lower and closer to the table
        int rel = state.viewer >= 0 ? ((seat - state.viewer) % 4 + 4) % 4 : 0;
        // For the far and near seats, unseated viewers get the bubble higher (1.98 against 1.74).
        Vector3f t = (rel == 1 || rel == 3)
                ? new Vector3f(0f, 1.6f, 0.8f)
                : new Vector3f(0f, state.viewer < 0 ? 1.98f : 1.74f, 1.26f);
        OkeyLayout.seatFrame(seat).transformPosition(t);
        st.pushPose();
        st.translate(t.x, t.y, t.z);
        // Age and the full talk length go to TableVillager.bubble, which handles the fade.
        TableVillager.bubble(st, out, font, line, state.talkAge[seat], OkeyTableBlockEntity.TALK_TICKS, camera);
        st.popPose();
    }

    // ---- table geometry --------------------------------------------------------------

    private void drawTable(PoseStack.Pose e, VertexConsumer b, int light) {
        // Opaque white, meaning no tint on the atlas texels.
        int w = 0xFFFFFFFF;
        // felt is the half-width of the playing surface, apron the outer half-width of the frame,
        // and top and topTop the frame's bottom and top heights.
        float felt = 0.835f, top = 0.745f, topTop = 0.8305f, apron = OkeyLayout.HALF;
        // felt and the wooden frame
        quadUp(b, e, -felt, OkeyLayout.TOP, -felt, felt, felt, UV_FELT, w, light);
        // A tinted wooden slab under the felt, spanning the felt's own area.
        box(b, e, null, -felt, top, -felt, felt, 0.8115f, felt, UV_WOOD, 0xFFCFC2B4, light);
        // The four frame bars fill the ring between felt and apron: the -z side, the +z side, the
        // -x side and the +x side.
        box(b, e, null, -apron, top, -apron, apron, topTop, -felt, UV_WOOD, w, light);
        box(b, e, null, -apron, top, felt, apron, topTop, apron, UV_WOOD, w, light);
        box(b, e, null, -apron, top, -felt, -felt, topTop, felt, UV_WOOD, w, light);
        box(b, e, null, felt, top, -felt, apron, topTop, felt, UV_WOOD, w, light);
        // thin brass strips along the frame's inner edge, lifted just above the frame top
        float m = 0.004f; int brass = 0xFFC9A44E;
        // Each strip is m = 0.004 wide and sits 0.0006 above the frame top, which keeps it from
        // z-fighting with the frame.
        quadUp(b, e, -felt - m, topTop + 0.0006f, -felt - m, felt + m, -felt, UV_WHITE, brass, light);
        quadUp(b, e, -felt - m, topTop + 0.0006f, felt, felt + m, felt + m, UV_WHITE, brass, light);
        quadUp(b, e, -felt - m, topTop + 0.0006f, -felt, -felt, felt, UV_WHITE, brass, light);
        quadUp(b, e, felt, topTop + 0.0006f, -felt, felt + m, felt, UV_WHITE, brass, light);
    }

    private void drawRack(PoseStack.Pose e, VertexConsumer b, OkeyRenderState state, int seat, int light) {
        // A seat's rack tilts by the scene's rackAngle, and lies flat when there is no scene.
        float lift = state.scene != null ? state.scene.rackAngle[seat] : 0f;
        Matrix4f m = OkeyLayout.rackMatrix(seat, lift);
        int white = 0xFFFFFFFF, rim = 0xFFB8A490;
        float cy = OkeyLayout.TOP;
        // bed, step, tall wall and the two end caps
        box(b, e, m, -0.642f, cy, 0.662f, 0.642f, 0.8235f, 0.83f, UV_RACK, white, light);
        box(b, e, m, -0.642f, cy, 0.662f, 0.642f, 0.8805f, 0.748f, UV_RACK, white, light);
        box(b, e, m, -0.642f, cy, 0.66f, 0.642f, 0.9475f, 0.678f, UV_RACK, rim, light);
        box(b, e, m, -0.656f, cy, 0.66f, -0.642f, 0.8875f, 0.83f, UV_RACK, rim, light);
        box(b, e, m, 0.642f, cy, 0.66f, 0.656f, 0.8875f, 0.83f, UV_RACK, rim, light);
        if (state.turnSeat == seat) {
            // the turn trim pulses, drawn full bright
            float pulse = 0.75f + 0.25f * Mth.sin(state.time * 0.16f);
            // pulse runs from 0.5 to 1.0. At 1.0 the color is 0xFFFFC446; at 0.5 the channels are
            // 127, 98 and 35.
            int trim = 0xFF000000 | ((int) (255 * pulse) << 16) | ((int) (196 * pulse) << 8) | (int) (70 * pulse);
            box(b, e, m, -0.642f, 0.8235f, 0.82199997f, 0.642f, 0.8265f, 0.83f, UV_WHITE, trim, FULL_BRIGHT);
            box(b, e, m, -0.642f, 0.9475f, 0.66f, 0.642f, 0.9505f, 0.678f, UV_WHITE, trim, FULL_BRIGHT);
        }
    }

    // ---- translucent overlays -------------------------------------------------------

    private void drawOverlays(PoseStack.Pose e, VertexConsumer b, OkeyRenderState state, int light) {
        // Overlays exist only for a seated viewer.
        if (state.viewer < 0) return;
        if (state.myTurnDiscard || state.hoverMyDisc) {
            // The discard spot, moved from seat space into table space for the viewer's seat.
            Vector3f c = new Vector3f(OkeyLayout.DISC_X, 0, OkeyLayout.DISC_Z);
            OkeyLayout.seatFrame(state.viewer).transformPosition(c);
            // brighter while hovered
            int col = state.hoverMyDisc ? 0x80FFE27A : 0x38FFFFFF;
            float hw = 0.052f, ht = 0.062f;
            // A flat quad 2*hw by 2*ht centered on the spot.
            quadUp(b, e, c.x - hw, 0.8137f, c.z - ht, c.x + hw, c.z + ht, UV_WHITE, col, light);
        }
    }

    // ---- seat plates ----------------------------------------------------------------

    private void plate(PoseStack poseStack, SubmitNodeCollector out, OkeyRenderState state, int idx, int light) {
        Component line = state.plate[idx];
        if (line == null) return;
        poseStack.pushPose();
        // Rotates 90 degrees per seat index around the table's center.
        poseStack.mulPose(Axis.YP.rotationDegrees(idx * 90f));
        poseStack.translate(0, 0.8314f, 0.8625f);
        // Lays the text flat on the frame.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
        float sc = 0.0036f;
        // The negative y scale flips the glyphs, since font coordinates grow downward.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = line.getVisualOrderText();
        float w = font.width(seq);
        int color = state.plateBright[idx] ? 0xFFFFDC6E : 0xFFD9C08A;
        // Drawn at -w/2 so the line centers on the plate; the turn seat's plate ignores ambient
        // light.
        out.submitText(poseStack, -w / 2f, -4, seq, false, Font.DisplayMode.POLYGON_OFFSET, state.plateBright[idx] ? FULL_BRIGHT : light, color, 0, 0);
        poseStack.popPose();
    }

    // ---- the villagers --------------------------------------------------------------

    private void submitVillager(PoseStack poseStack, SubmitNodeCollector out, OkeyRenderState state, int idx, int light) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(idx * 90f));
        // Seats the figure 1.29 out from the center and slightly below the block floor.
        poseStack.translate(0, -0.12f, 1.29f);
        TableVillager.submit(poseStack, out, state.villager[idx], state.look[idx], true, 0.85f, light);
        poseStack.popPose();
    }

    // ---- geometry primitives ---------------------------------------------------------

    /** Atlas rect of a tile face; negative ids and ids from 104 up use the two shared cells in row 4. */
    private static float[] faceUv(int id) {
        // Ids pair up into columns, 13 columns per 26-id row. Example: id 5 gives column 2, row 0;
        // id 27 gives column 0, row 1. Negative ids are checked before the shared-cell bound.
        int c, r;
        if (id < 0) { c = 1; r = 4; }
        else if (id >= Tiles.FAKE_0) { c = 0; r = 4; }
        else { c = (id % 26) / 2; r = id / 26; }
        // Insets half a pixel on each side, so sampling stays inside the cell.
        return new float[] {(c * 64 + 0.5f) / ATLAS_SIZE, (r * 90 + 0.5f) / ATLAS_SIZE, (c * 64 + 63.5f) / ATLAS_SIZE, (r * 90 + 89.5f) / ATLAS_SIZE};
    }

    private static void tile(VertexConsumer b, PoseStack.Pose e, Matrix4f m, int id, int tint, int light) {
        // Half extents, giving a tile of 0.08 by 0.107 by 0.0215.
        float hx = 0.04f, hy = 0.0535f, hz = 0.01075f;
        // 8 corners, transformed once
        Vector3f[] c = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 picks x, bit 1 y and bit 2 z; i=5 gives (+hx, -hy, +hz).
            float x = (i & 1) == 0 ? -hx : hx, y = (i & 2) == 0 ? -hy : hy, z = (i & 4) == 0 ? -hz : hz;
            c[i] = m.transformPosition(new Vector3f(x, y, z));
        }
        int col = tint == -1 ? 0xFFFFFFFF : tint;
        // Edges and back keep the tint but are darkened slightly on the sides.
        int side = mul(col, 0xFFF2EEE4);
        // Only the +z face carries the tile's own face cell; the back and the edges use shared
        // cells.
        face(b, e, m, c[4], c[5], c[7], c[6], 0, 0, 1, faceUv(id), col, light);   // front
        face(b, e, m, c[1], c[0], c[2], c[3], 0, 0, -1, UV_BACK, col, light);     // back
        face(b, e, m, c[5], c[1], c[3], c[7], 1, 0, 0, UV_SIDE, side, light);     // right edge
        face(b, e, m, c[0], c[4], c[6], c[2], -1, 0, 0, UV_SIDE, side, light);    // left edge
        face(b, e, m, c[6], c[7], c[3], c[2], 0, 1, 0, UV_SIDE, side, light);     // top edge
        face(b, e, m, c[0], c[1], c[5], c[4], 0, -1, 0, UV_SIDE, side, light);    // bottom edge
    }

    private static void face(VertexConsumer b, PoseStack.Pose e, Matrix4f m, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, float nx, float ny, float nz, float[] uv, int color, int light) {
        // The face normal is turned by m's rotation and normalized; setNormal then applies the
        // pose.
        Vector3f n = m.transformDirection(new Vector3f(nx, ny, nz)).normalize();
        // p0 to p3 map to UV corners (u0,v1), (u1,v1), (u1,v0) and (u0,v0).
        vertex(b, e, p0.x, p0.y, p0.z, uv[0], uv[3], color, light, n.x, n.y, n.z);
        vertex(b, e, p1.x, p1.y, p1.z, uv[2], uv[3], color, light, n.x, n.y, n.z);
        vertex(b, e, p2.x, p2.y, p2.z, uv[2], uv[1], color, light, n.x, n.y, n.z);
        vertex(b, e, p3.x, p3.y, p3.z, uv[0], uv[1], color, light, n.x, n.y, n.z);
    }

    private static int mul(int c, int by) {
        // Multiplies channel by channel, scaled back by 255, and keeps c's alpha. Example: 200
        // times 0xE6 (230) gives 180.
        int r = ((c >> 16 & 0xFF) * (by >> 16 & 0xFF)) / 255;
        int g = ((c >> 8 & 0xFF) * (by >> 8 & 0xFF)) / 255;
        int bl = (c & 0xFF) * (by & 0xFF) / 255;
        return c & 0xFF000000 | r << 16 | g << 8 | bl;
    }

    private static void vertex(VertexConsumer b, PoseStack.Pose e, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
        b.addVertex(e, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(e, nx, ny, nz);
    }

    /**
     * A flat quad at height y from (x0,z0) to (x1,z1), facing straight up.
     */
    private static void quadUp(VertexConsumer b, PoseStack.Pose e, float x0, float y, float z0, float x1, float z1, float[] uv, int color, int light) {
        vertex(b, e, x0, y, z1, uv[0], uv[3], color, light, 0, 1, 0);
        vertex(b, e, x1, y, z1, uv[2], uv[3], color, light, 0, 1, 0);
        vertex(b, e, x1, y, z0, uv[2], uv[1], color, light, 0, 1, 0);
        vertex(b, e, x0, y, z0, uv[0], uv[1], color, light, 0, 1, 0);
    }

    /** An axis-aligned box in local (or the given matrix's) space; the top carries the color, sides and bottom are darkened. */
    private static void box(VertexConsumer b, PoseStack.Pose e, @Nullable Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1, float[] uv, int color, int light) {
        // Corners use the same bit layout as the tile: bit 0 is x, bit 1 y, bit 2 z.
        Vector3f[] c = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            Vector3f p = new Vector3f((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
            c[i] = m == null ? p : m.transformPosition(p);
        }
        // Uses identity when there is no matrix, so normals stay axis-aligned.
        Matrix4f mm = m == null ? new Matrix4f() : m;
        // The sides get about 90% brightness and the bottom about 69%, while the top keeps the
        // full color.
        int side = mul(color, 0xFFE6E6E6);
        face(b, e, mm, c[4], c[5], c[7], c[6], 0, 0, 1, uv, side, light);
        face(b, e, mm, c[1], c[0], c[2], c[3], 0, 0, -1, uv, side, light);
        face(b, e, mm, c[5], c[1], c[3], c[7], 1, 0, 0, uv, side, light);
        face(b, e, mm, c[0], c[4], c[6], c[2], -1, 0, 0, uv, side, light);
        face(b, e, mm, c[6], c[7], c[3], c[2], 0, 1, 0, uv, color, light);
        face(b, e, mm, c[0], c[1], c[5], c[4], 0, -1, 0, uv, mul(color, 0xFFB0B0B0), light);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The felt alone reaches 0.835 from the block center, beyond the block's own 0.5.
        return true;
    }

    @Override
    public int getViewDistance() {
        // The table is drawn up to 48 blocks away.
        return 48;
    }
}
