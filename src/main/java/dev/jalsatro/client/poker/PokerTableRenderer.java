/*
 * Draws a poker or blackjack table block in two steps. Each frame, extractRenderState reads the
 * block entity and fills a PokerRenderState with card matrices, chip positions, flat text, rings,
 * villager poses, name tags and speech bubbles. Motion is kept in a per-table PokerAnim.Mem:
 * beginFrame runs first, then the game extraction registers cards and piles, then resolve, then
 * resting piles and flights are read, and endFrame runs last. The submit step reads only that
 * state. It sends table-sheet geometry and card-sheet geometry as two custom batches in
 * table-local space, then text, villagers, tags and bubbles. The toWorld field links the two card
 * paths: extraction sets it before any card call reads it.
 */
package dev.jalsatro.client.poker;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.block.PokerTableBlockEntity;
import dev.jalsatro.client.ModLang;
import dev.jalsatro.client.TableVillager;
import dev.jalsatro.poker.Blackjack;
import dev.jalsatro.poker.Cards;
import dev.jalsatro.poker.Chips;
import dev.jalsatro.poker.HandEval;
import dev.jalsatro.poker.PokerGame;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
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
 * Renders the poker/blackjack table block: felt, tray, shoe, chips, cards, name plates,
 * the dealer and the bot villagers. Card and chip motion comes from {@link PokerAnim}.
 */
public class PokerTableRenderer implements BlockEntityRenderer<PokerTableBlockEntity, PokerRenderState> {
    /**
     * Sheet bound for the table body, tray, shoe, rings, chips and dealer button in submit; the UV
     * rects below are fractions of its width and height.
     */
    public static final Identifier TABLE = Identifier.fromNamespaceAndPath("jalsatro", "textures/poker/table.png");
    /**
     * Used as the divisor on both axes of the table sheet, and also inside backUv and the first
     * and third entries of UV_CARD_EDGE.
     */
    private static final float TEXTURE_SIZE = 1024f;

    // UV rects on the 1024 px table sheet.
    private static final float[] UV_FELT = {2f / TEXTURE_SIZE, 2f / TEXTURE_SIZE, 254f / TEXTURE_SIZE, 254f / TEXTURE_SIZE};
    /**
     * Each rect is ordered u0, v0, u1, v1; quad maps the first corner to (u0, v1) and the third to
     * (u1, v0). For example, 258 px becomes 258/1024, about 0.252.
     */
    private static final float[] UV_LEATHER = {258f / TEXTURE_SIZE, 30f / TEXTURE_SIZE, 510f / TEXTURE_SIZE, 226f / TEXTURE_SIZE};
    private static final float[] UV_WOOD = {514f / TEXTURE_SIZE, 2f / TEXTURE_SIZE, 766f / TEXTURE_SIZE, 254f / TEXTURE_SIZE};
    private static final float[] UV_WHITE = {770f / TEXTURE_SIZE, 2f / TEXTURE_SIZE, 830f / TEXTURE_SIZE, 62f / TEXTURE_SIZE};
    /**
     * Packed light passed in place of the sampled light, so rings and highlighted text keep their
     * colour whatever the light is around the block.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    // Texel sizes of the 2048 x 1024 px card sheet.
    private static final float CT = 1f / CardFaces.TEX_W;
    private static final float CV = 1f / CardFaces.TEX_H;

    // Name plate positions and yaw per seat, table-local.
    private static final float[] PLATE_X = {2.015f, 1.76f, 0.5f, -0.5f, -1.76f, -2.015f};
    /**
     * PLATE_X, PLATE_Z and PLATE_YAW are parallel arrays indexed by seat, so each must have at
     * least SEATS entries.
     */
    private static final float[] PLATE_Z = {0.12f, 0.90f, 1.155f, 1.155f, 0.90f, 0.12f};
    /**
     * Degrees about Y; the end seats turn a full quarter so their plates face outward over the
     * short ends.
     */
    private static final float[] PLATE_YAW = {90, 45, 0, 0, -45, -90};

    /**
     * Taken from the provider context and used to measure text width in text() and to lay out
     * speech bubbles.
     */
    private final Font font;
    /**
     * Table-local to world matrix, rebuilt at the start of every extraction. card() passes it to
     * PokerAnim.cardLanded, so card() must only run after it has been set in the same call.
     */
    private Matrix4f toWorld = new Matrix4f();
    public PokerTableRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    @Override
    public PokerRenderState createRenderState() {
        return new PokerRenderState();
    }

    /**
     * Runs once per frame per table. The state object is reused between frames, so every list and
     * per-actor slot is reset or overwritten here before it is filled.
     */
    @Override
    public void extractRenderState(PokerTableBlockEntity be, PokerRenderState s, float partialTicks, Vec3 camera,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTicks, camera, breakProgress);
        // Game time plus the partial tick gives smooth animation between ticks; for example, tick
        // 1200 with partial 0.25 gives 1200.25. Without a level it counts from 0.
        double now = (be.getLevel() != null ? be.getLevel().getGameTime() : 0) + partialTicks;
        // Wrapping at 100000 keeps the float small enough to hold the fraction: 1200.25 stays as
        // it is, while 100001.5 becomes 1.5. The sine-based sways only see a jump at the wrap.
        s.time = (float)(now % 100000);
        s.facing = be.facing();
        s.mode = be.mode();
        s.playing = be.phase() == PokerTableBlockEntity.PLAYING;
        s.cardTex = CardFaces.texture();
        // Cleared because the lists persist on the reused state; without this, last frame's cards,
        // chips, text and rings would be drawn again.
        s.cards.clear(); s.chips.clear(); s.texts.clear(); s.rings.clear();
        // -1 hides the dealer button and 0 hides the shoe; extractPoker sets the deck to 1 and
        // extractBj sets it to 2.
        s.buttonSeat = -1; s.deck = 0;

        PokerClient.Seated st = PokerClient.seated();
        // The local player's seat if they sit at this very table, else -1. It drives tilted own
        // hole cards, tag visibility and the lower dealer bubble.
        s.viewer = st != null && st.table().equals(be.getBlockPos()) ? st.seat() : -1;
        // Animation memory is kept per block position, so it outlives this renderer's state and
        // carries card and chip progress across frames.
        PokerAnim.Mem mem = PokerAnim.mem(be.getBlockPos());
        PokerAnim.beginFrame(mem);

        // Table-local to world: block position plus the facing rotation.
        toWorld = new Matrix4f()
                .translate((float) be.getBlockPos().getX(), (float) be.getBlockPos().getY(), (float) be.getBlockPos().getZ())
                .mul(PokerLayout.tableToBlock(s.facing));

        // Printed felt lettering.
        if (s.mode == PokerTableBlockEntity.MODE_BJ) {
            // Blackjack has two lines of felt print at different scales, both laid flat on the
            // table centre line.
            felt(s, 0f, -0.13f, 0f, Component.translatable("jalsatro.poker.felt.bj1"), 0xFFE2C46A, 0.0042f);
            felt(s, 0f, -0.04f, 0f, Component.translatable("jalsatro.poker.felt.bj2"), 0xFFCDB36A, 0.0024f);
            // Seat marks on the front curve for blackjack.
            for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) {
                // One ring per seat, placed 0.10 forward in the seat spot's own frame and drawn
                // under that seat's cards.
                Vector3f p = local(i, 0f, 0.10f);
                s.rings.add(new PokerRenderState.Ring(p.x, p.z, 0.07f, 0xFFB89A4E));
            }
        } else {
            // Poker mode prints a single centred word further toward the dealer side (negative z).
            felt(s, 0f, -0.58f, 0f, Component.literal("JALSATRO"), 0xFF3C8E58, 0.006f);
        }
        // Whether any human sits at the table; the dealer shows up then too.
        boolean anyone = false;
        // Only humans count here; bots do not make the dealer appear outside play.
        for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) if (be.human(i) != null) anyone = true;
        if (s.playing) {
            // Cards, bets, piles and labels are only extracted while playing; between games only
            // the piles already in memory remain.
            if (s.mode == PokerTableBlockEntity.MODE_POKER) extractPoker(be, s, mem, now);
            else extractBj(be, s, mem, now);
        }

        // Stored after the game extraction, so the calls above still saw the previous frame's
        // stage in mem.
        mem.prevStage = be.stage();
        // Called after every card and pile for this frame has been registered and before piles and
        // flights are read below. It gets the world matrix plus the tray point (0, TRAY_Z) at
        // tabletop height.
        PokerAnim.resolve(mem, now, toWorld, 0f, PokerLayout.TRAY_Z, PokerLayout.TOP);

        // Resting piles, then chips in flight.
        for (PokerAnim.Pile pl : mem.piles.values()) {
            // Each chip of a resting pile becomes its own ChipDraw, positioned by
            // PokerAnim.chipPos.
            int n = pl.chips.size();
            for (int i = 0; i < n; i++) {
                Vector3f c = PokerAnim.chipPos(pl, i, PokerLayout.TOP);
                // Top face only on the last chip and on every tenth.
                boolean topOfColumn = i == n - 1 || (i + 1) % PokerAnim.COLUMN == 0;
                // Shifted down 0.0039 so the chip's lower face sits at the position PokerAnim
                // reports; resting chips never draw an underside.
                s.chips.add(new PokerRenderState.ChipDraw(c.x, c.y - 0.0039f, c.z, pl.chips.get(i), topOfColumn, false));
            }
        }
        for (PokerAnim.Flight f : mem.flights) {
            Vector3f c = PokerAnim.flightPos(mem, f, now, PokerLayout.TOP);
            // A chip in flight can be seen from any side, so it always gets both faces.
            s.chips.add(new PokerRenderState.ChipDraw(c.x, c.y - 0.0039f, c.z, f.denom, true, true));
        }

        // Bot villagers and the dealer: idle sway, attention on the acting seat.
        int turn = currentSeat(be);
        for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) {
            // The bot flag is false outside play, so bot villagers are hidden between games even
            // if a seat holds a bot.
            s.bot[i] = s.playing && be.bot(i);
            s.look[i] = be.botLook(i);
            if (s.bot[i]) {
                var vs = s.villager[i];
                vs.ageInTicks = s.time;
                // An 8-degree sway with a per-seat phase of i*1.7, so neighbouring bots do not
                // move in step.
                float yaw = 8.0f * Mth.sin(s.time * 0.05f + i * 1.7f);
                float pitch = 30f; // leaning over the rail
                // The acting bot sways wider and bobs its head over 36±6 degrees. Other bots
                // glance down when (int)(time/30 + i) % 3 is 0, which is 30 ticks in every 90,
                // staggered by seat: at time 65, seat 1 gives 3, which is a glance.
                if (turn == i) { yaw = 14f * Mth.sin(s.time * 0.045f + i); pitch = 36f + 6f * Mth.sin(s.time * 0.07f); }
                else if (turn >= 0 && (int)(s.time / 30 + i) % 3 == 0) pitch = 12f; // glancing at the felt
                vs.yRot = yaw; vs.xRot = pitch;
                // Forced off every frame, so the villager model never shows its unhappy look here.
                vs.isUnhappy = false;
            }
        }
        // The dealer stands while a game runs, and also while any human sits, even between games.
        s.dealer = s.playing || anyone;
        // fixed per table
        s.dealerLook = Math.floorMod(be.getBlockPos().hashCode(), OkeyTableBlockEntity.PROFESSIONS.length) * 8
                + Math.floorMod(be.getBlockPos().hashCode() / 7, OkeyTableBlockEntity.BIOMES.length);
        // dealerLook above is a profession index times 8 plus a biome index, both from the block
        // position's hash; floorMod keeps them in range even when the hash is negative.
        var ds = s.dealerState;
        ds.ageInTicks = s.time;
        float dyaw = 6.0f * Mth.sin(s.time * 0.03f); // slow idle sway
        // The dealer stands at (0, DEALER_Z), and atan2 of the spot's x offset against its z
        // offset from him gives the bearing. A spot straight in front gives 0; the bearing is
        // negated and damped to 80%.
        if (turn >= 0) {
            // Turn him toward the seat being served.
            double ang = Math.toDegrees(Math.atan2(PokerLayout.SPOT_X[turn], PokerLayout.SPOT_Z[turn] - PokerLayout.DEALER_Z));
            dyaw = (float)-ang * 0.8f;
        }
        ds.yRot = dyaw; ds.xRot = 26f; // head dipped toward the hands, not the face

        // Seat plates: name, chip count while playing, and the host's star.
        for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) {
            // Seats with no name get no plate.
            String name = be.name(i);
            if (name.isEmpty()) continue;
            MutableComponent c = Component.literal(name);
            // Chip count for bots and bought-in players.
            if (s.playing && (be.bot(i) || be.bought(i)))
                c.append(Component.literal("  " + be.chipsShown(i)).withStyle(ChatFormatting.YELLOW));
            // The star marks the host only in the lobby; during play the chip count takes that
            // space.
            if (!s.playing && be.host() == i) c.append(Component.literal("  ★"));
            // Plates sit at a fixed height on the rail. rotateY turns a plate to its seat, and
            // rotateX -90 lays the text flat facing up.
            Matrix4f m = new Matrix4f().translate(PLATE_X[i], 0.8615f, PLATE_Z[i])
                    .rotateY((float)Math.toRadians(PLATE_YAW[i]))
                    .rotateX((float)Math.toRadians(-90));
            // The acting seat's plate is gold and full-bright; the others use the sampled light.
            s.texts.add(new PokerRenderState.TextDraw(m, c, turn == i ? 0xFFFFDC6E : 0xFFE9DDBE, turn == i, 0.0042f));
        }

        // Name tags and speech bubbles over the actors; index 6 is the dealer.
        double dist = camera.distanceTo(Vec3.atCenterOf(be.getBlockPos()));
        // Client option, true by default; turning it off suppresses every bubble but leaves tags.
        boolean bubbles = ModLang.flag("bubbles", true);
        // Slots 0 to 5 are seats and slot DEALER is the dealer; the tag, talk and talkAge arrays
        // are indexed the same way.
        for (int i = 0; i < 7; i++) {
            // Cleared every frame so absent actors or expired lines leave nothing behind.
            s.talk[i] = null; s.tag[i] = null;
            boolean present = i == PokerTableBlockEntity.DEALER ? s.dealer : s.bot[i];
            if (!present) continue;
            // Name tags for nearby onlookers who aren't seated.
            if (s.viewer < 0 && dist < 12) {
                // Only when the viewer is not seated at this table; the dealer uses a translated
                // title, bots their seat name.
                s.tag[i] = i == PokerTableBlockEntity.DEALER ? Component.translatable("jalsatro.poker.ui.dealer") : Component.literal(be.name(i));
            }
            // A negative line means nothing is being said; otherwise the line is shown for
            // TALK_TICKS ticks after talkStart.
            int line = be.talkLine(i);
            float age = (float)(now - be.talkStart(i));
            if (!bubbles || line < 0 || age < 0 || age >= PokerTableBlockEntity.TALK_TICKS || dist >= 24) continue;
            int cat = line / 100;
            if (cat < 0 || cat >= PokerTableBlockEntity.TALK_CATS.length) continue;
            int arg = be.talkArg(i);
            // Place name and its qualified form as the line's arguments.
            Object locName = arg > 0 && arg < 32 ? Component.translatable("jalsatro.poker.loc." + arg) : "";
            Object locQualified = arg > 0 && arg < 32 ? Component.translatable("jalsatro.poker.locq." + arg) : "";
            s.talk[i] = Component.translatable("jalsatro.poker.talk."
                    + PokerTableBlockEntity.TALK_CATS[cat] + "." + line % 100, locName, locQualified, String.valueOf(arg));
            s.talkAge[i] = age;
        }
        // Must come last, after every card, pile and flight this frame has touched.
        PokerAnim.endFrame(mem, now);
    }

    // ------------------------------------------------------------------ layout helpers

    private static int currentSeat(PokerTableBlockEntity be) {
        // Only stage ST_ACT in poker and ST_PLAY in blackjack have an acting seat; every other
        // stage returns -1.
        if (be.phase() != PokerTableBlockEntity.PLAYING) return -1;
        if (be.mode() == PokerTableBlockEntity.MODE_POKER) return be.stage() == PokerTableBlockEntity.ST_ACT ? be.poker().current : -1;
        return be.stage() == PokerTableBlockEntity.ST_PLAY ? be.bj().current : -1;
    }

    /**
     * Maps an offset in a seat spot's frame (x across, z toward the table centre) to table-local
     * coordinates at height 0.
     */
    private static Vector3f local(int seat, float x, float z) {
        return PokerLayout.spotFrame(seat).transformPosition(new Vector3f(x, 0f, z));
    }

    private static void felt(PokerRenderState s, float x, float z, float yaw,
                             Component text, int color, float scale) {
        // Flat text heights differ slightly by layer: rings 0.8009, cards 0.8011, centre text
        // 0.8012, seat text 0.8014. This keeps coplanar layers apart.
        Matrix4f m = new Matrix4f().translate(x, 0.80120003f, z)
                .rotateY((float)Math.toRadians(yaw))
                .rotateX((float)Math.toRadians(-90));
        s.texts.add(new PokerRenderState.TextDraw(m, text, color, false, scale));
    }

    private static void feltAtSeat(PokerRenderState s, int seat, float x, float z,
                                   Component text, int color, boolean bright, float scale) {
        // Like felt(), but the offset is in the seat's frame and the text turns with the seat's
        // yaw, so it reads from that seat.
        Vector3f p = local(seat, x, z);
        Matrix4f m = new Matrix4f().translate(p.x, 0.8014f, p.z)
                .rotateY((float)Math.toRadians(PokerLayout.SPOT_YAW[seat]))
                .rotateX((float)Math.toRadians(-90));
        s.texts.add(new PokerRenderState.TextDraw(m, text, color, bright, scale));
    }

    /**
     * Same as the full overload with scale 1.
     */
    private void card(PokerRenderState s, PokerAnim.Mem mem, String key, int id,
                      float x, float y, float z, float yaw, float tilt, double now) {
        card(s, mem, key, id, x, y, z, yaw, tilt, now, 1f);
    }

    private void card(PokerRenderState s, PokerAnim.Mem mem, String key, int id,
                      float x, float y, float z, float yaw, float tilt, double now, float scale) {
        // The string key identifies one physical card across frames. Reusing a key continues its
        // animation, and a new key (for example, a new hand number) starts a fresh deal.
        PokerAnim.Card c = PokerAnim.card(mem, key, id, now);
        float t = PokerAnim.flyT(c, now);
        // A negative progress means the card has not left the shoe yet, so nothing is drawn.
        if (t < 0) return;
        Matrix4f m = new Matrix4f();
        if (t < 1) {
            // Arc from the shoe.
            float u = PokerLayout.smooth(t);
            float px = Mth.lerp(u, PokerLayout.SHOE_X, x);
            float pz = Mth.lerp(u, PokerLayout.SHOE_Z, z);
            float py = Mth.lerp(u, 0.875f, y) + 0.09f * Mth.sin(u * Mth.PI);
            m.translate(px, py, pz).rotateY((float)Math.toRadians(yaw * u + (1 - u) * 90));
            // Face-up cards travel upside down (180) until t 0.55, then roll flat by t 1; at t
            // 0.775 the roll is 90. Backs (negative id) never roll.
            float flip = id >= 0 ? (t < 0.55f ? 180 : 180 * (1 - (t - 0.55f) / 0.45f)) : 0;
            m.rotateZ((float)Math.toRadians(flip));
        } else {
            // Tells PokerAnim where the card rests in world space once its flight is over.
            PokerAnim.cardLanded(mem, c, toWorld, x, y, z);
            float ft = PokerAnim.flipT(c, now);
            // During a reveal the card rises up to 0.035 and rolls from 180 to 0 about its long
            // axis; at ft 0.5 it is at full lift and half-turned.
            float lift = ft < 1 ? 0.035f * Mth.sin(ft * Mth.PI) : 0;
            m.translate(x, y + lift, z).rotateY((float)Math.toRadians(yaw)).rotateX((float)Math.toRadians(tilt));
            if (ft < 1) m.rotateZ((float)Math.toRadians(180 * (1 - ft)));
        }
        // Only the footprint scales; thickness stays the same so larger board and dealer cards are
        // not thicker.
        if (scale != 1f) m.scale(scale, 1f, scale);
        s.cards.add(new PokerRenderState.CardDraw(m, id));
    }

    // ------------------------------------------------------------------ game extraction

    private static void pileAt(PokerAnim.Mem mem, String key, int seat, float lx, float lz, int amount) {
        // Places a chip pile at a seat-frame offset; the seat number goes to PokerAnim along with
        // the table-local x and z.
        Vector3f p = local(seat, lx, lz);
        PokerAnim.pile(mem, key, seat, p.x, p.z, amount);
    }

    private void extractPoker(PokerTableBlockEntity be, PokerRenderState s, PokerAnim.Mem mem, double now) {
        PokerGame g = be.poker();
        int stage = be.stage();
        // 1 selects the white shoe and the deck top at its height.
        s.deck = 1;
        // Cards are on the felt only while a hand is live and the stage is deal, act, runout or
        // show.
        boolean cardsOn = g.street != PokerGame.IDLE && (stage == PokerTableBlockEntity.ST_DEAL || stage == PokerTableBlockEntity.ST_ACT || stage == PokerTableBlockEntity.ST_RUNOUT || stage == PokerTableBlockEntity.ST_SHOW);
        int handKey = g.handNo;
        if (mem.prevHandKey != handKey) { mem.prevHandKey = handKey; }
        // In show, once payAt has passed, the pot has been paid: the pot pile empties and hand
        // names appear.
        boolean paid = stage == PokerTableBlockEntity.ST_SHOW && now >= be.payAt(); // pot has been paid out
        if (cardsOn) {
            s.buttonSeat = g.button;
            // The viewer's own hole cards for this hand, known only on their client; other seats
            // show backs until shown.
            int[] own = s.viewer >= 0 ? PokerClient.hole(be.getBlockPos(), s.viewer, g.handNo) : null;
            // Hole cards in deal order starting with the small blind; the viewer's own are tilted up toward them.
            for (int round = 0; round < 2; round++) {
                for (int i = 1; i <= PokerTableBlockEntity.SEATS; i++) {
                    // Starting one seat before the small blind, i=1 lands on it. With sbSeat 4 of
                    // 6 seats the order is 4, 5, 0, 1, 2, 3. A missing small blind counts as seat
                    // 0.
                    int seat = ((g.sbSeat < 0 ? 0 : g.sbSeat) - 1 + i + PokerTableBlockEntity.SEATS) % PokerTableBlockEntity.SEATS;
                    if (!g.inHand[seat]) continue;
                    // The key carries hand number, seat and card index, so the next hand's cards
                    // deal fresh instead of sliding from the old spot.
                    String key = "p" + handKey + "_" + seat + "_" + round;
                    if (g.folded[seat]) continue; // mucked before showing
                    // Shown cards use the public ids, the viewer sees their own from PokerClient,
                    // and everyone else gets -1, which draws the back.
                    int id = g.shown[seat] ? g.hole[seat][round] : (seat == s.viewer && own != null ? own[round] : -1);
                    // Only the viewer's own unshown cards tilt; once shown they lie flat like
                    // everyone's.
                    boolean mine = seat == s.viewer && own != null && !g.shown[seat];
                    float ox = round == 0 ? -0.04f : 0.04f;
                    Vector3f p = local(seat, ox, mine ? 0.02f : 0);
                    float tilt = mine ? 38 : 0;
                    // Each second card sits 0.0015 higher than the first. A tilted card is raised
                    // by its half length (0.083, as in cardBox) times sin(tilt) plus 0.004, so its
                    // lower edge stays on the felt: 38 degrees gives about 0.051.
                    float y = 0.8011f + round * 0.0015f
                            + (mine ? 0.083f * Mth.sin((float)Math.toRadians(tilt)) + 0.004f : 0);
                    // The two cards are fanned 5 degrees either way from the seat's yaw.
                    card(s, mem, key, id, p.x, y, p.z, PokerLayout.SPOT_YAW[seat] + (round == 0 ? -5 : 5), tilt, now);
                }
            }
            // Board cards are centred on the third slot: (i-2)*0.158 gives -0.316 to 0.316 for
            // five cards, drawn 1.28 times larger.
            for (int i = 0; i < g.boardCount; i++)
                card(s, mem, "b" + handKey + "_" + i, g.board[i], (i - 2) * 0.158f, 0.8011f, PokerLayout.BOARD_Z, 0, 0, now, 1.28f);
        }
        for (int seat = 0; seat < PokerTableBlockEntity.SEATS; seat++) {
            // Empty or unbought seats get no piles; occupied seats register both piles every
            // frame, with amount 0 when nothing should show.
            if (!be.bot(seat) && !be.bought(seat)) continue; // nobody sits here, nothing to pile
            // Stack in front of the seat.
            pileAt(mem, "s" + seat, seat, 0.22f, 0.14f, be.chipsShown(seat));
            // Current bet, toward the middle.
            pileAt(mem, "b" + seat, seat, 0f, -0.19f, cardsOn ? g.bet[seat] : 0);
            // Action words sit beyond the bet.
            if (cardsOn && g.inHand[seat]) {
                // Null when the seat has no recorded action, so nothing is printed.
                Component act = actionLabel(g, seat);
                // Folded seats keep their label in grey; the others are gold.
                if (act != null) feltAtSeat(s, seat, 0f, -0.31f, act, g.folded[seat] ? 0xFF9A9A9A : 0xFFFFE08A, false, 0.0034f);
                // Hand names wait for the payout and appear only for shown hands with a positive
                // score; winners are gold and full-bright.
                if (paid && g.shown[seat] && g.handScore[seat] > 0) {
                    String k = "jalsatro.poker.hand." + HandEval.CATEGORY_KEYS[HandEval.category(g.handScore[seat])];
                    feltAtSeat(s, seat, 0f, 0.13f, Component.translatable(k), g.won[seat] > 0 ? 0xFFFFD34A : 0xFFD8D8D8,
                            g.won[seat] > 0, 0.0036f);
                }
            }
        }
        // The pot pile until it is paid out.
        int pot = 0;
        if (cardsOn && !paid) {
            // During runout and show the pile holds the whole pot, otherwise only the collected
            // pot. The printed total always uses pot() and shows only when positive.
            pot = stage == PokerTableBlockEntity.ST_SHOW || stage == PokerTableBlockEntity.ST_RUNOUT ? g.pot() : g.collectedPot();
            if (g.pot() > 0) felt(s, 0f, 0.325f, 0f, Component.translatable("jalsatro.poker.ui.pot_n", g.pot()), 0xFFFFE9A8, 0.0030f);
        }
        // Registered every frame, even at 0, so the pot pile empties when it is paid or the hand
        // ends; seat -1 marks it as belonging to no seat.
        PokerAnim.pile(mem, "pot", -1, PokerLayout.POT_X, PokerLayout.POT_Z, pot);
        // Turn marker on the acting seat.
        int cur = currentSeat(be);
        // The marker waits until readyAt, and its colour pulses from 0.2 to 1 times an amber base;
        // at full pulse it is 0xFFFFC83C.
        if (cur >= 0 && now >= be.readyAt()) {
            float pulse = 0.6f + 0.4f * Mth.sin(s.time * 0.2f);
            Vector3f p = local(cur, 0, 0);
            s.rings.add(new PokerRenderState.Ring(p.x, p.z, 0.12f, 0xFF000000 | ((int)(255 * pulse) << 16) | ((int)(200 * pulse) << 8) | (int)(60 * pulse)));
        }
    }

    /**
     * Maps the seat's last action to a key suffix; an unknown code gives null and no label.
     */
    private static @Nullable Component actionLabel(PokerGame g, int seat) {
        String k = switch (g.lastAction[seat]) {
            case PokerGame.A_FOLD -> "fold";
            case PokerGame.A_CHECK -> "check";
            case PokerGame.A_CALL -> "call";
            case PokerGame.A_BET -> "bet";
            case PokerGame.A_RAISE -> "raise";
            case PokerGame.A_ALLIN -> "allin";
            case PokerGame.A_SB -> "sb";
            case PokerGame.A_BB -> "bb";
            default -> null;
        };
        if (k == null) return null;
        int amt = g.lastAmount[seat];
        // A positive amount adds the _n form with the number, except for fold and check. A raise
        // of 40 gives act.raise_n with 40.
        return amt > 0 && !k.equals("fold") && !k.equals("check")
                ? Component.translatable("jalsatro.poker.act." + k + "_n", amt)
                : Component.translatable("jalsatro.poker.act." + k);
    }

    /**
     * Draws blackjack cards in deal order, then the dealer total, stacks, bets, insurance,
     * winnings, hand totals, results and the turn ring.
     */
    private void extractBj(PokerTableBlockEntity be, PokerRenderState s, PokerAnim.Mem mem, double now) {
        Blackjack bj = be.bj();
        int stage = be.stage();
        // 2 selects the wooden shoe and its higher deck top.
        s.deck = 2;
        // Blackjack cards stay on the felt from the deal through settlement; during betting only
        // piles and ready marks show.
        boolean cardsOn = stage == PokerTableBlockEntity.ST_DEAL || stage == PokerTableBlockEntity.ST_INSURE
                || stage == PokerTableBlockEntity.ST_PLAY || stage == PokerTableBlockEntity.ST_DEALER
                || stage == PokerTableBlockEntity.ST_SETTLE;
        // Deal order: first cards round with the dealer's, second cards round, then the rest.
        int round = bj.roundNo;
        if (mem.prevHandKey != round) { mem.prevHandKey = round; }
        if (cardsOn) {
            // The first two card rounds go seat by seat, with the dealer's card after each round,
            // matching the real deal so the flight timings line up.
            for (int r = 0; r < 2; r++) {
                for (int seat = 0; seat < PokerTableBlockEntity.SEATS; seat++) {
                    if (bj.inRound(seat)) handCard(s, mem, bj, seat, 0, r, round, now);
                }
                if (bj.dealerN > r) dealerCard(s, mem, bj, r, round, now);
            }
            // Everything after the opening two is drawn here. Hand 0 skips its first two cards,
            // and split hands (k>0) are drawn in full.
            for (int seat = 0; seat < PokerTableBlockEntity.SEATS; seat++) {
                List<Blackjack.Hand> hs = bj.hands[seat];
                for (int k = 0; k < hs.size(); k++)
                    for (int i = 0; i < hs.get(k).n; i++) {
                        if (k == 0 && i < 2) continue;
                        handCard(s, mem, bj, seat, k, i, round, now);
                    }
            }
            // Dealer cards from the third on, in order.
            for (int i = 2; i < bj.dealerN; i++) dealerCard(s, mem, bj, i, round, now);
            // Dealer's visible total.
            if (bj.dealerN >= 1) {
                // While the hole card is hidden, missing or marked unknown, only the up card's
                // value is shown, followed by "+ ?".
                boolean hid = bj.holeHidden || bj.dealerN < 2 || bj.dealer[1] < 0;
                int t = hid ? Cards.bjValue(bj.dealer[0]) : bj.dealerTotal();
                // The total sits just right of the dealer's card row. With three cards lx is 0.25,
                // and the text lands at 0.29.
                float lx = (bj.dealerN - 1) / 2f * 0.125f + 0.125f;
                // Totals over 21 get a cross and a reddish colour.
                Component label = Component.literal(hid ? t + " + ?" : (t > 21 ? t + " ✖" : String.valueOf(t)));
                felt(s, lx + 0.04f, -0.43f, 0f, label, hid || t <= 21 ? 0xFFFFF0C0 : 0xFFFF8A7A, 0.006f);
            }
        }
        boolean settle = stage == PokerTableBlockEntity.ST_SETTLE;
        for (int seat = 0; seat < PokerTableBlockEntity.SEATS; seat++) {
            if (!be.bot(seat) && !be.bought(seat)) continue;
            List<Blackjack.Hand> hands = bj.hands[seat];
            int onTable = 0;
            // At settlement the chips still on the felt come off the shown stack.
            if (settle && cardsOn) { for (Blackjack.Hand h : hands) { boolean lost = h.result == Blackjack.R_LOSE || h.result == Blackjack.R_BUST; onTable += (lost ? 0 : h.bet) + Math.max(0, h.paid - h.bet); } onTable += bj.insurancePaid[seat]; }
            // At settlement, the chips still on the felt (unlost bets, winnings over the bet, and
            // paid insurance) are taken off the shown stack. With 120 shown and one won hand of
            // bet 10 paid 20, 20 is on the felt and the stack shows 100.
            pileAt(mem, "s" + seat, seat, 0.25f, 0.15f, Math.max(0, be.chipsShown(seat) - onTable));
            // Insurance has its own pile, apart from the bet.
            int insShown = stage == PokerTableBlockEntity.ST_INSURE || (stage == PokerTableBlockEntity.ST_DEAL && bj.phase == Blackjack.INSURANCE)
                    ? bj.insurance[seat] : (settle ? bj.insurancePaid[seat] : 0);
            pileAt(mem, "i" + seat, seat, 0f, -0.24f, insShown);
            if (!cardsOn) {
                // Betting: the bet placed so far, and a check mark once ready.
                pileAt(mem, "b" + seat + "_0", seat, 0f, 0.10f, bj.bet[seat]);
                // The check mark appears only for a ready seat with a positive bet during ST_BET.
                if (stage == PokerTableBlockEntity.ST_BET && be.ready(seat) && bj.bet[seat] > 0)
                    feltAtSeat(s, seat, 0f, 0.20f, Component.literal("✔"), 0xFF8CFF8C, true, 0.0040f);
            } else {
                List<Blackjack.Hand> hs = bj.hands[seat];
                int nh = hs.size();
                for (int k = 0; k < nh; k++) {
                    Blackjack.Hand h = hs.get(k);
                    // Split hands spread sideways; the spot ring, bet, winnings and text all use
                    // this centre.
                    float hx = handX(k, nh);
                    // Lost bets vanish at settlement; winnings get their own pile beside the bet.
                    boolean lost = settle && (h.result == Blackjack.R_LOSE || h.result == Blackjack.R_BUST);
                    Vector3f cp = local(seat, hx, 0.10f);
                    // A lost or busted hand's pile is set to 0 at settlement, so its chips leave
                    // the felt.
                    pileAt(mem, "b" + seat + "_" + k, seat, hx, 0.10f, lost ? 0 : h.bet);
                    // Winnings are the payout minus the returned bet, placed beside the bet. A win
                    // on 10 paid 20 adds 10; a push adds nothing.
                    pileAt(mem, "w" + seat + "_" + k, seat, hx + 0.07f, 0.10f, settle && h.paid > h.bet ? h.paid - h.bet : 0);
                    int t = h.total();
                    // A blackjack prints BJ. A soft total under 21 prints both values, so ace and
                    // six shows "7/17"; anything else prints the plain total.
                    String tt = h.blackjack() ? "BJ" : (h.soft() && t <= 21 && t != 21) ? (t - 10) + "/" + t : String.valueOf(t);
                    int col = t > 21 ? 0xFFFF8A7A : (h.blackjack() ? 0xFFFFD34A : 0xFFFFF0C0);
                    // Empty hands get no total.
                    if (h.n > 0) {
                        // Totals go to the left of the hand.
                        feltAtSeat(s, seat, hx - 0.085f, -0.02f, Component.literal(tt), col, false, 0.0034f);
                    }
                    if (settle && h.result != Blackjack.R_NONE) {
                        // Any result code outside win, push, blackjack and bust prints as a loss.
                        String rk = switch (h.result) { case Blackjack.R_WIN -> "win"; case Blackjack.R_PUSH -> "push"; case Blackjack.R_BJ -> "bj"; case Blackjack.R_BUST -> "bust"; default -> "lose"; };
                        boolean good = h.result == Blackjack.R_WIN || h.result == Blackjack.R_BJ;
                        feltAtSeat(s, seat, hx, 0.20f, Component.translatable("jalsatro.poker.res." + rk), good ? 0xFF8CFF8C : (h.result == Blackjack.R_PUSH ? 0xFFFFF0A0 : 0xFFFF9A8A), good, 0.0030f);
                    }
                    // Only the hand being played gets the pulsing ring, and only after readyAt.
                    if (stage == PokerTableBlockEntity.ST_PLAY && bj.current == seat && bj.currentHand == k
                            && now >= be.readyAt()) {
                        float pulse = 0.6f + 0.4f * Mth.sin(s.time * 0.2f);
                        s.rings.add(new PokerRenderState.Ring(cp.x, cp.z, 0.085f,
                                0xFF000000 | ((int)(255 * pulse) << 16) | ((int)(200 * pulse) << 8) | (int)(60 * pulse)));
                    }
                }
            }
        }
    }

    /** Hand centers spread sideways around the seat spot. */
    private static float handX(int k, int nh) {
        // With three hands the centres are -0.15, 0 and 0.15; a single hand sits at 0.
        return (k - (nh - 1) / 2f) * 0.15f;
    }

    /**
     * The first loop calls this for hand 0 and card r before that card may exist, so indices past
     * the hand or its cards draw nothing.
     */
    private void handCard(PokerRenderState s, PokerAnim.Mem mem, Blackjack bj, int seat, int k, int i, int round, double now) {
        List<Blackjack.Hand> hs = bj.hands[seat];
        if (k >= hs.size()) return;
        Blackjack.Hand h = hs.get(k);
        if (i >= h.n) return;
        float hx = handX(k, hs.size());
        // Each later card shifts 0.022 sideways and 0.03 toward the dealer, so the earlier cards
        // stay partly visible.
        Vector3f p = local(seat, hx + i * 0.022f, -0.035f - i * 0.03f);
        // A doubled hand's third card lies crosswise; the other cards alternate ±3 degrees.
        float yaw = PokerLayout.SPOT_YAW[seat] + (h.doubled && i == 2 ? 90 : (i % 2 == 0 ? -3 : 3));
        card(s, mem, "j" + round + "_" + seat + "_" + k + "_" + i, h.cards[i], p.x, 0.8011f + i * 0.0014f, p.z, yaw, 0, now);
    }

    private void dealerCard(PokerRenderState s, PokerAnim.Mem mem, Blackjack bj, int i, int round, double now) {
        // A HIDDEN dealer card draws its back; once the id is known the same key reveals it in
        // place.
        int id = bj.dealer[i] == Cards.HIDDEN ? -1 : bj.dealer[i];
        // The dealer's row is centred on x 0 with 0.125 spacing, so every card slides when the
        // count changes.
        float x = (i - (bj.dealerN - 1) / 2f) * 0.125f;
        card(s, mem, "d" + round + "_" + i, id, x, 0.8011f + i * 0.0014f, PokerLayout.DEALER_CARDS_Z, 0, 0, now, PokerLayout.DEALER_CARD_SCALE);
    }

    // ------------------------------------------------------------------ submit

    @Override
    public void submit(PokerRenderState s, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        // The pose already has the block origin; multiplying by the facing turns it into
        // table-local space, so the same coordinates as extraction apply.
        int light = s.lightCoords;
        pose.pushPose();
        pose.mulPose(PokerLayout.tableToBlock(s.facing));
        // Table, rings, tray, shoe and chips from the table texture.
        out.submitCustomGeometry(pose, RenderTypes.entityCutout(TABLE), (p, buf) -> {
            drawTable(p, buf, light);
            for (PokerRenderState.Ring r : s.rings) ring(buf, p, r, light);
            tray(buf, p, light);
            if (s.deck > 0) shoe(buf, p, s.deck, light);
            for (PokerRenderState.ChipDraw c : s.chips) chipOne(buf, p, c, light);
            if (s.buttonSeat >= 0) dealerButton(buf, p, s.buttonSeat, light);
        });
        // Cards (card sheet).
        out.submitCustomGeometry(pose, RenderTypes.entityCutout(s.cardTex), (p, buf) -> {
            for (PokerRenderState.CardDraw c : s.cards) cardBox(buf, p, c.m(), c.id(), light);
            if (s.deck > 0) deckTop(buf, p, s.deck, light);
        });
        // Flat text, and the D on the dealer button.
        for (PokerRenderState.TextDraw t : s.texts) text(pose, out, t, light);
        if (s.buttonSeat >= 0) {
            // Same seat offset as dealerButton, so the D lands on the disc.
            Vector3f bp = local(s.buttonSeat, -0.20f, -0.10f);
            Matrix4f m = new Matrix4f().translate(bp.x, 0.81020004f, bp.z)
                    .rotateY((float)Math.toRadians(PokerLayout.SPOT_YAW[s.buttonSeat])).rotateX((float)Math.toRadians(-90));
            text(pose, out, new PokerRenderState.TextDraw(m, Component.literal("D"), 0xFF202020, false, 0.0035f), light);
        }
        // Villagers: bots at their seats, the dealer behind the back curve.
        for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) {
            if (!s.bot[i]) continue;
            pose.pushPose();
            // a touch toward the table
            float ax = i == 0 ? 0.27f : (i == 5 ? -0.27f : 0f);
            float az = (i == 0 || i == 5) ? 0f : 0.27f;
            pose.translate(PokerLayout.SEAT_X[i] + ax, -0.12f, PokerLayout.SEAT_Z[i] + az);
            // +180 turns the model to face the table instead of away from it.
            pose.mulPose(Axis.YP.rotationDegrees(PokerLayout.SEAT_YAW[i] + 180));
            TableVillager.submit(pose, out, s.villager[i], s.look[i], true, 0.85f, light);
            pose.popPose();
        }
        if (s.dealer) {
            pose.pushPose();
            // The dealer stands on the table axis at DEALER_Z, turned 180 to face the seats.
            pose.translate(0f, 0f, PokerLayout.DEALER_Z);
            pose.mulPose(Axis.YP.rotationDegrees(180));
            TableVillager.submit(pose, out, s.dealerState, s.dealerLook, false, 0.95f, light);
            pose.popPose();
        }
        // Names and speech bubbles over the actors. Seats 0..5, dealer = 6.
        for (int i = 0; i < 7; i++) {
            Vector3f head = headPos(i);
            if (s.tag[i] != null) {
                pose.pushPose();
                pose.translate(head.x, head.y - 0.02f, head.z);
                // Tags are drawn at half size.
                pose.scale(0.5f, 0.5f, 0.5f);
                out.submitNameTag(pose, net.minecraft.world.phys.Vec3.ZERO, 0, s.tag[i], true, light, camera);
                pose.popPose();
            }
            if (s.talk[i] != null) {
                pose.pushPose();
                // A seated viewer gets the dealer's bubble lower and nearer the felt.
                float up = s.tag[i] != null ? 0.5f : (i == PokerTableBlockEntity.DEALER && s.viewer >= 0 ? 0.08f : 0.30f);
                pose.translate(head.x, head.y + up, head.z + (i == PokerTableBlockEntity.DEALER && s.viewer >= 0 ? 0.25f : 0));
                // The age and the full duration let the bubble time its own display.
                TableVillager.bubble(pose, out, font, s.talk[i], s.talkAge[i], PokerTableBlockEntity.TALK_TICKS, camera);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    /** Head position of the 7 "actors" (0..5 seats, 6 = dealer), for name tags and bubbles. */
    private static Vector3f headPos(int i) {
        // The dealer's head sits higher than the seated bots' heads, for tags and bubbles.
        if (i == PokerTableBlockEntity.DEALER) return new Vector3f(0f, 1.95f, PokerLayout.DEALER_Z);
        float ax = i == 0 ? 0.27f : (i == 5 ? -0.27f : 0f);
        float az = (i == 0 || i == 5) ? 0f : 0.27f;
        return new Vector3f(PokerLayout.SEAT_X[i] + ax, 1.42f, PokerLayout.SEAT_Z[i] + az);
    }

    /**
     * Applies the stored matrix, then scales with y negated, since font glyphs run downward. -w/2
     * centres each line horizontally, and -4 roughly centres a single line vertically.
     */
    private void text(PoseStack pose, SubmitNodeCollector out, PokerRenderState.TextDraw t, int light) {
        pose.pushPose();
        pose.mulPose(t.m());
        pose.scale(t.scale(), -t.scale(), t.scale());
        FormattedCharSequence seq = t.text().getVisualOrderText();
        float w = font.width(seq);
        out.submitText(pose, -w / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                t.bright() ? FULL_BRIGHT : light, t.color(), 0, 0);
        pose.popPose();
    }

    // ------------------------------------------------------------------ drawing

    private static void drawTable(PoseStack.Pose p, VertexConsumer buf, int light) {
        // White vertex colour leaves the texture unchanged; darker colours below shade parts of
        // the same sheet.
        final int W = 0xFFFFFFFF; // vertex color multiplied by texture
        // The inner outline is indexed by the outer outline's size, so both calls must give the
        // same point count.
        List<float[]> outer = PokerLayout.outline(0f, 10);
        List<float[]> inner = PokerLayout.outline(PokerLayout.RAIL, 10); // felt inset from the outer edge
        int n = outer.size();
        float bottom = 0.73f;
        float band = 0.765f;
        float railLow = 0.838f;
        float railIn = 0.846f;
        // Felt: a separate inner face (fan from the centroid).
        for (int i = 0; i < n; i++) {
            float[] a = inner.get(i), b = inner.get((i + 1) % n);
            tri(buf, p, 0, PokerLayout.TOP, 0, b[0], PokerLayout.TOP, b[1], a[0], PokerLayout.TOP, a[1], UV_FELT, W, light, 0, 1, 0, true);
        }
        // Bottom.
        for (int i = 0; i < n; i++) {
            // Reverse winding from the felt, with a downward normal, so the underside faces down.
            float[] a = outer.get(i), b = outer.get((i + 1) % n);
            tri(buf, p, 0, bottom, 0, a[0], bottom, a[1], b[0], bottom, b[1], UV_WOOD, 0xFFB09A86, light, 0, -1, 0, false);
        }
        // Rim: wooden band, leather rail with its sloped top, inner face down to the felt.
        for (int i = 0; i < n; i++) {
            float[] o0 = outer.get(i), o1 = outer.get((i + 1) % n);
            float[] i0 = inner.get(i), i1 = inner.get((i + 1) % n);
            float nx = o1[1] - o0[1], nz = -(o1[0] - o0[0]); // outward-ish
            float len = (float)Math.sqrt(nx * nx + nz * nz);
            // Skips zero-length edges, whose normal would divide by zero.
            if (len < 1e-5f) continue;
            nx /= len; nz /= len;
            // The side is built from the bottom up: a wooden band, then leather up to railLow, a
            // slope up to the ridge, a slope down to railIn, and an inner face down to the felt.
            quad(buf, p, o1[0], bottom, o1[1], o0[0], bottom, o0[1], o0[0], band, o0[1], o1[0], band, o1[1], UV_WOOD, W, light, nx, 0, nz);
            quad(buf, p, o1[0], band, o1[1], o0[0], band, o0[1], o0[0], railLow, o0[1], o1[0], railLow, o1[1], UV_LEATHER, 0xFFD8D0C8, light, nx, 0, nz);
            // The rail top rises to a ridge midway between the outer and inner edge.
            float mx0 = (o0[0] + i0[0]) / 2, mz0 = (o0[1] + i0[1]) / 2;
            float mx1 = (o1[0] + i1[0]) / 2, mz1 = (o1[1] + i1[1]) / 2;
            quad(buf, p, mx0, PokerLayout.RAIL_TOP, mz0, mx1, PokerLayout.RAIL_TOP, mz1, o1[0], railLow, o1[1], o0[0], railLow, o0[1], UV_LEATHER, W, light, nx * 0.5f, 0.87f, nz * 0.5f);
            quad(buf, p, i0[0], railIn, i0[1], i1[0], railIn, i1[1], mx1, PokerLayout.RAIL_TOP, mz1, mx0, PokerLayout.RAIL_TOP, mz0, UV_LEATHER, 0xFFF0E8E0, light, -nx * 0.4f, 0.9f, -nz * 0.4f);
            quad(buf, p, i0[0], PokerLayout.TOP, i0[1], i1[0], PokerLayout.TOP, i1[1], i1[0], railIn, i1[1], i0[0], railIn, i0[1], UV_LEATHER, 0xFFB8B0A8, light, -nx, 0, -nz);
        }
        // Legs: four corners plus a cross brace.
        float lh = bottom;
        // Legs are 0.1 square posts from the floor to the table bottom; the front pair stands
        // wider than the back pair.
        for (float[] l : new float[][]{{-1.60f, -0.62f}, {1.60f, -0.62f}, {-1.35f, 0.62f}, {1.35f, 0.62f}}) {
            box(buf, p, l[0] - 0.05f, 0, l[1] - 0.05f, l[0] + 0.05f, lh, l[1] + 0.05f, UV_WOOD, 0xFF8A6A4E, light);
        }
        // The brace is a thin bar joining the legs on the negative-z side.
        box(buf, p, -1.60f, 0.12f, -0.64f, 1.60f, 0.18f, -0.60f, UV_WOOD, 0xFF7A5A40, light);
    }

    /** Chip tray on the tabletop in front of the dealer. */
    private static void tray(VertexConsumer buf, PoseStack.Pose p, int light) {
        // A rectangle of four thin wooden walls, 0.02 high, around the chip columns.
        float z0 = -0.90f, z1 = -0.78f, y = PokerLayout.TOP;
        int w = 0xFF6E4E36;
        box(buf, p, -0.42f, y, z0, 0.42f, y + 0.020f, z0 + 0.012f, UV_WOOD, w, light);
        box(buf, p, -0.42f, y, z1 - 0.012f, 0.42f, y + 0.020f, z1, UV_WOOD, w, light);
        box(buf, p, -0.42f, y, z0, -0.408f, y + 0.020f, z1, UV_WOOD, w, light);
        box(buf, p, 0.408f, y, z0, 0.42f, y + 0.020f, z1, UV_WOOD, w, light);
        // One chip column per denomination.
        for (int d = 0; d < Chips.VALUES.length; d++) {
            float x = -0.35f + d * 0.14f;
            // Since * and % bind left to right, the heights are 9 + (3d mod 5): for d = 0 to 4,
            // that is 9, 12, 10, 13, 11. The columns sit 0.14 apart from x -0.35.
            chipColumn(buf, p, x, y, PokerLayout.TRAY_Z, 9 + d * 3 % 5, d, light);
        }
    }

    /**
     * Kind 2 draws a taller wooden shoe; any other kind draws a lower white box.
     */
    private static void shoe(VertexConsumer buf, PoseStack.Pose p, int kind, int light) {
        if (kind == 2) {
            // Blackjack deals from a wooden shoe.
            box(buf, p, 0.705f, PokerLayout.TOP, -0.81f,
                    0.85499996f, 0.885f, -0.59f, UV_WOOD, 0xFF5E3E2A, light);
        } else {
            box(buf, p, 0.72099996f, PokerLayout.TOP, -0.783f,
                    0.839f, 0.822f, -0.617f, UV_WHITE, 0xFFEAE4D8, light);
        }
    }

    private static void deckTop(VertexConsumer buf, PoseStack.Pose p, int kind, int light) {
        // Each height sits just above its shoe's top (0.885 and 0.822). The footprint matches the
        // white box for both kinds.
        float y = kind == 2 ? 0.88560003f : 0.8226f;
        float x0 = 0.72099996f, x1 = 0.839f;
        float z0 = -0.783f, z1 = -0.617f;
        float[] uv = backUv();
        quad(buf, p, x0, y, z1, x1, y, z1, x1, y, z0, x0, y, z0, uv, 0xFFFFFFFF, light, 0, 1, 0);
    }

    private static void dealerButton(VertexConsumer buf, PoseStack.Pose p, int seat, int light) {
        // Offset back and to the side in the button seat's frame, matching the D drawn in submit.
        Vector3f bp = local(seat, -0.20f, -0.10f);
        cylinder(buf, p, bp.x, PokerLayout.TOP, bp.z, 0.036f, 0.010f, UV_WHITE, UV_WHITE, 0xFFF4F0E6, light);
    }

    private static void ring(VertexConsumer buf, PoseStack.Pose p, PokerRenderState.Ring r, int light) {
        // The ring is drawn as 24 flat quads, each 0.008 wide, always full-bright, just above the
        // felt.
        int seg = 24;
        float y = 0.8009f;
        for (int i = 0; i < seg; i++) {
            double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
            float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0), c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
            float ro = r.r(), ri = r.r() - 0.008f;
            quad(buf, p, r.x() + c0 * ri, y, r.z() + s0 * ri, r.x() + c1 * ri, y, r.z() + s1 * ri,
                    r.x() + c1 * ro, y, r.z() + s1 * ro, r.x() + c0 * ro, y, r.z() + s0 * ro, UV_WHITE, r.color(), FULL_BRIGHT, 0, 1, 0);
        }
    }

    // Chip faces and edge strips on the table sheet, one 128 px column per denomination.
    private static float[] chipTop(int d) {
        // Each denomination owns a 128 px column; the face is inset 1 px. Denomination 2 spans 257
        // to 383 px across.
        return new float[]{(d * 128f + 1f) / TEXTURE_SIZE, 257f / TEXTURE_SIZE, (d * 128f + 127f) / TEXTURE_SIZE, 383f / TEXTURE_SIZE};
    }

    private static float[] chipEdge(int d) {
        // The edge strip spans the full 128 px column below the face, at 385 to 415 px down.
        return new float[]{(d * 128f) / TEXTURE_SIZE, 385f / TEXTURE_SIZE, (d * 128f + 128f) / TEXTURE_SIZE, 415f / TEXTURE_SIZE};
    }

    private static void chipOne(VertexConsumer buf, PoseStack.Pose p, PokerRenderState.ChipDraw c, int light) {
        float[] edge = chipEdge(c.denom());
        int seg = 12;
        float r = PokerLayout.CHIP_R, t = PokerLayout.CHIP_T;
        float x = c.x(), y0 = c.y(), z = c.z(), y1 = y0 + t;
        // deterministic per-position rotation so adjacent chips' stripes don't line up
        double rot = (x * 13.7 + z * 7.3 + y0 * 91.0) % (2 * Math.PI);
        for (int i = 0; i < seg; i++) {
            double a0 = 2 * Math.PI * i / seg + rot, a1 = 2 * Math.PI * (i + 1) / seg + rot;
            float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0), c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
            // Each of the 12 sides takes one twelfth of the strip, so the strip wraps once around
            // the chip.
            float u0 = edge[0] + (edge[2] - edge[0]) * i / seg, u1 = edge[0] + (edge[2] - edge[0]) * (i + 1) / seg;
            quad(buf, p, x + c1 * r, y0, z + s1 * r, x + c0 * r, y0, z + s0 * r, x + c0 * r, y1, z + s0 * r, x + c1 * r, y1, z + s1 * r,
                    new float[]{u1, edge[1], u0, edge[3]}, 0xFFFFFFFF, light, (c0 + c1) / 2, 0, (s0 + s1) / 2);
        }
        // Chips in flight also show their underside, a little darker.
        if (c.top()) { float[] face = chipTop(c.denom()); quad(buf, p, x - r, y1, z + r, x + r, y1, z + r, x + r, y1, z - r, x - r, y1, z - r, face, 0xFFFFFFFF, light, 0, 1, 0); }
        // The underside reuses the face art tinted darker through the vertex colour, which darkens
        // it without a separate texture.
        if (c.bottom()) { float[] face = chipTop(c.denom()); quad(buf, p, x - r, y0, z - r, x + r, y0, z - r, x + r, y0, z + r, x - r, y0, z + r, face, 0xFFB0B0B0, light, 0, -1, 0); }
    }

    /** Contiguous column for the bank tray: edge strip repeats down the stack. */
    private static void chipColumn(VertexConsumer buf, PoseStack.Pose p, float x, float yBase, float z, int h, int d, int light) {
        // Unlike chipOne, each layer turns 0.4 radians more than the one below, and only the top
        // of the column gets a face.
        float[] edge = chipEdge(d);
        int seg = 12;
        float r = PokerLayout.CHIP_R, t = PokerLayout.CHIP_T;
        for (int k = 0; k < h; k++) {
            float y0 = yBase + k * t, y1 = y0 + t;
            for (int i = 0; i < seg; i++) {
                double a0 = 2 * Math.PI * i / seg + k * 0.4, a1 = 2 * Math.PI * (i + 1) / seg + k * 0.4;
                float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0), c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
                float u0 = edge[0] + (edge[2] - edge[0]) * i / seg, u1 = edge[0] + (edge[2] - edge[0]) * (i + 1) / seg;
                float[] uv = {u0, edge[1], u1, edge[3]};
                float nx = (c0 + c1) / 2, nz = (s0 + s1) / 2;
                quad(buf, p, x + c1 * r, y0, z + s1 * r, x + c0 * r, y0, z + s0 * r, x + c0 * r, y1, z + s0 * r, x + c1 * r, y1, z + s1 * r,
                        new float[]{uv[2], uv[1], uv[0], uv[3]}, 0xFFFFFFFF, light, nx, 0, nz);
            }
        }
        float top = yBase + h * t;
        float[] ct = chipTop(d);
        quad(buf, p, x - r, top, z + r, x + r, top, z + r, x + r, top, z - r, x - r, top, z - r, ct, 0xFFFFFFFF, light, 0, 1, 0);
    }

    /**
     * A cylinder with darker sides: a side quad and a top fan triangle per segment, without a
     * bottom cap.
     */
    private static void cylinder(VertexConsumer buf, PoseStack.Pose p, float x, float y, float z, float r, float h, float[] top, float[] side, int color, int light) {
        int seg = 16;
        for (int i = 0; i < seg; i++) {
            double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
            float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0), c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
            // The side colour is multiplied by a light grey to set the edge apart from the top.
            quad(buf, p, x + c1 * r, y, z + s1 * r, x + c0 * r, y, z + s0 * r, x + c0 * r, y + h, z + s0 * r, x + c1 * r, y + h, z + s1 * r,
                    side, mul(color, 0xFFD8D8D8), light, (c0 + c1) / 2, 0, (s0 + s1) / 2);
            tri(buf, p, x, y + h, z, x + c1 * r, y + h, z + s1 * r, x + c0 * r, y + h, z + s0 * r, top, color, light, 0, 1, 0, false);
        }
    }

    // ------------------------------------------------------------------ cards (card sheet, 128x180 cells)

    /** UV rect of a card's face; negative ids show the back. */
    private static float[] faceUv(int id) {
        // The rank picks the column and the suit the row on the card sheet. The half-texel inset
        // keeps neighbouring cells from bleeding in.
        if (id < 0) return backUv();
        int col = Cards.rank(id), row = Cards.suit(id);
        return new float[]{(col * CardFaces.CW + 0.5f) * CT, (row * CardFaces.CH + 0.5f) * CV, (col * CardFaces.CW + 127.5f) * CT, (row * CardFaces.CH + 179.5f) * CV};
    }

    private static float[] backUv() {
        // The back rect uses the card sheet, through the same face-up mapping as faceUv.
        return new float[]{0.25f / TEXTURE_SIZE, 720.5f / 1024f, 63.75f / TEXTURE_SIZE, 899.5f / 1024f};
    }

    /**
     * A tiny rect used as solid colour for the card's thin sides.
     */
    private static final float[] UV_CARD_EDGE = {1.5f / 1024f, 90f / 1024f, 2.5f / 1024f, 92f / 1024f};

    /** Card as a thin box transformed by m: face on top, back below, edge strips on the sides. */
    private static void cardBox(VertexConsumer buf, PoseStack.Pose p, Matrix4f m, int id, int light) {
        // Half extents give a card 0.118 wide, 0.0022 thick and 0.166 long before scaling.
        float hx = 0.059f, hy = 0.0011f, hz = 0.083f; // half extents
        Vector3f[] c = new Vector3f[8];
        // Bit 0 picks x, bit 1 picks y, and bit 2 picks z, so c[6] is (-hx, +hy, +hz) and c[0] is
        // all negative.
        for (int i = 0; i < 8; i++)
            c[i] = m.transformPosition(new Vector3f((i & 1) == 0 ? -hx : hx, (i & 2) == 0 ? -hy : hy, (i & 4) == 0 ? -hz : hz));
        // The normal is taken through m so lighting follows flips and tilts.
        Vector3f up = m.transformDirection(new Vector3f(0, 1, 0)).normalize();
        float[] f = faceUv(id), b = backUv();
        // Face on top, back underneath.
        vert(buf, p, c[6], f[0], f[3], up, light);
        vert(buf, p, c[7], f[2], f[3], up, light);
        vert(buf, p, c[3], f[2], f[1], up, light);
        vert(buf, p, c[2], f[0], f[1], up, light);
        Vector3f dn = new Vector3f(up).negate();
        // Corners 0, 1, 4 and 5 have -hy; the back is seen when the card is rolled 180.
        vert(buf, p, c[0], b[0], b[1], dn, light);
        vert(buf, p, c[1], b[2], b[1], dn, light);
        vert(buf, p, c[5], b[2], b[3], dn, light);
        vert(buf, p, c[4], b[0], b[3], dn, light);
        // Four side panels.
        int[][] sides = {{4, 5, 7, 6}, {1, 0, 2, 3}, {5, 1, 3, 7}, {0, 4, 6, 2}};
        // Side normals come from the transformed corners' cross product, so they stay correct
        // under any rotation or scale.
        for (int[] sd : sides) {
            Vector3f n = new Vector3f(c[sd[1]]).sub(c[sd[0]]).cross(new Vector3f(c[sd[3]]).sub(c[sd[0]])).normalize();
            vert(buf, p, c[sd[0]], UV_CARD_EDGE[0], UV_CARD_EDGE[3], n, light);
            vert(buf, p, c[sd[1]], UV_CARD_EDGE[2], UV_CARD_EDGE[3], n, light);
            vert(buf, p, c[sd[2]], UV_CARD_EDGE[2], UV_CARD_EDGE[1], n, light);
            vert(buf, p, c[sd[3]], UV_CARD_EDGE[0], UV_CARD_EDGE[1], n, light);
        }
    }

    /**
     * The vertex colour is white, so card art shows unchanged.
     */
    private static void vert(VertexConsumer buf, PoseStack.Pose p, Vector3f v, float u, float uvV, Vector3f n, int light) {
        buf.addVertex(p, v.x, v.y, v.z).setColor(0xFFFFFFFF).setUv(u, uvV)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, n.x, n.y, n.z);
    }

    /**
     * Multiplies per channel and keeps a's alpha. For example, 0x8A times 0xE0 over 255 gives
     * 0x79.
     */
    private static int mul(int a, int b) {
        int r = ((a >> 16 & 0xFF) * (b >> 16 & 0xFF)) / 255;
        int g = ((a >> 8 & 0xFF) * (b >> 8 & 0xFF)) / 255;
        int bl = ((a & 0xFF) * (b & 0xFF)) / 255;
        return (a & 0xFF000000) | (r << 16) | (g << 8) | bl;
    }

    // ------------------------------------------------------------------ primitives

    private static void vertex(VertexConsumer buf, PoseStack.Pose p, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
        // Every table-sheet vertex gets no overlay and the given light and normal.
        buf.addVertex(p, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }

    /** Quad with corner order a,b,c,d and the given UV rect. */
    private static void quad(VertexConsumer buf, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3, float[] uv, int color, int light, float nx, float ny, float nz) {
        // The corners map to (u0,v1), (u1,v1), (u1,v0) and (u0,v0), so callers order corners to
        // match the sheet's orientation.
        vertex(buf, p, x0, y0, z0, uv[0], uv[3], color, light, nx, ny, nz);
        vertex(buf, p, x1, y1, z1, uv[2], uv[3], color, light, nx, ny, nz);
        vertex(buf, p, x2, y2, z2, uv[2], uv[1], color, light, nx, ny, nz);
        vertex(buf, p, x3, y3, z3, uv[0], uv[1], color, light, nx, ny, nz);
    }

    private static void tri(VertexConsumer buf, PoseStack.Pose p, float ax, float ay, float az,
                            float bx, float by, float bz, float cx, float cy, float cz,
                            float[] uv, int color, int light, float nx, float ny, float nz, boolean planarUv) {
        // With planar UVs each corner samples by its x/z position; otherwise the three corners
        // take fixed rect corners.
        float[] ua = planarUv ? feltUv(ax, az, uv) : new float[]{uv[0], uv[1]};
        float[] ub = planarUv ? feltUv(bx, bz, uv) : new float[]{uv[2], uv[1]};
        float[] uc = planarUv ? feltUv(cx, cz, uv) : new float[]{uv[2], uv[3]};
        vertex(buf, p, ax, ay, az, ua[0], ua[1], color, light, nx, ny, nz);
        vertex(buf, p, bx, by, bz, ub[0], ub[1], color, light, nx, ny, nz);
        vertex(buf, p, cx, cy, cz, uc[0], uc[1], color, light, nx, ny, nz);
        vertex(buf, p, cx, cy, cz, uc[0], uc[1], color, light, nx, ny, nz); // last vertex repeated to fill the quad
    }

    private static float[] feltUv(float x, float z, float[] uv) {
        // Stretches a 4.16 by 2.17 area, shifted by XB and ZB, over the rect. x equal to -XB maps
        // to u0, and x equal to 4.16 - XB maps to u1.
        float u = (x + PokerLayout.XB) / 4.16f, v = (z - PokerLayout.ZB) / 2.17f;
        return new float[]{uv[0] + (uv[2] - uv[0]) * u, uv[1] + (uv[3] - uv[1]) * v};
    }

    private static void box(VertexConsumer buf, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1,
                            float[] uv, int color, int light) {
        // Side faces a hair darker so edges read
        int side = mul(color, 0xFFE0E0E0);
        // The top keeps the full colour; the bottom is darkened to 0xA0 per channel.
        quad(buf, p, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, uv, color, light, 0, 1, 0);
        quad(buf, p, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, uv, mul(color, 0xFFA0A0A0), light, 0, -1, 0);
        quad(buf, p, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, uv, side, light, 0, 0, 1);
        quad(buf, p, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, uv, side, light, 0, 0, -1);
        quad(buf, p, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, uv, side, light, 1, 0, 0);
        quad(buf, p, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, uv, side, light, -1, 0, 0);
    }

    @Override
    public boolean shouldRenderOffScreen() { return true; }

    @Override
    public int getViewDistance() { return 48; }
}
