package dev.jalsatro.client.okey;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalsatro.Jalsatro;
import dev.jalsatro.block.ChairBlock;
import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.client.mixin.KeyMappingAccessor;
import dev.jalsatro.client.poker.PokerClient;
import dev.jalsatro.entity.SeatEntity;
import dev.jalsatro.net.OkeyNet;
import dev.jalsatro.okey.OkeyMatch;
import dev.jalsatro.okey.OkeySeats;
import dev.jalsatro.okey.Tiles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Client-side Okey state: own hand (synced privately), hover target,
 *  left-click-to-select-then-click-to-move interaction, keybinds. */
public final class OkeyClient {

    /** Logical hover targets (what a click means). */
    public static final int H_NONE = 0, H_SLOT = 1, H_PILE = 2, H_GOST = 3,
            H_SIDE = 4, H_MYDISC = 5, H_MELD = 6;

    /** Own hand per table position; the seat it belongs to is in HAND_SEAT. */
    private static final Map<BlockPos, int[]> HANDS = new HashMap<>();
    /**
     * hand() returns null unless the stored seat matches the asked one, so a hand synced for
     * another seat is never shown.
     */
    private static final Map<BlockPos, Integer> HAND_SEAT = new HashMap<>();

    /** Selected own-rack slot, or -1. */
    public static int selected = -1;
    /** Hover result from {@link #computeHover}. */
    public static @Nullable BlockPos hoverTable;
    public static int hoverKind = H_NONE;
    public static int hoverA = -1;

    private static @Nullable BlockPos lastSeated;

    public static KeyMapping keyScreen, keySortRuns, keySortPairs, keyOpen, keyTopView;

    /** Top-view camera: toggle state and eased blend amount. */
    public static boolean topView;
    private static float topT, topTPrev;

    private OkeyClient() {}

    public static void init() {
        KeyMapping.Category cat = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("jalsatro", "okey"));
        keyScreen = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.jalsatro.okey.screen", GLFW.GLFW_KEY_H, cat));
        keySortRuns = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.jalsatro.okey.sort_runs", GLFW.GLFW_KEY_J, cat));
        keySortPairs = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.jalsatro.okey.sort_pairs", GLFW.GLFW_KEY_K, cat));
        keyOpen = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.jalsatro.okey.open", GLFW.GLFW_KEY_N, cat));
        keyTopView = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.jalsatro.okey.top_view", GLFW.GLFW_KEY_V, cat));
        ClientPlayNetworking.registerGlobalReceiver(OkeyNet.HandPayload.TYPE,
                (payload, context) -> {
                    // Pad a short hand to the full rack.
                    HANDS.put(payload.pos(), payload.slots().length >= OkeyMatch.SLOTS
                            ? payload.slots() : pad(payload.slots()));
                    HAND_SEAT.put(payload.pos(), payload.seat());
                });
    }

    /**
     * Rack size is 30 and -1 marks an empty slot; e.g. 22 tiles give 22 values and then eight -1s.
     */
    private static int[] pad(int[] a) {
        int[] r = new int[OkeyMatch.SLOTS];
        Arrays.fill(r, -1);
        System.arraycopy(a, 0, r, 0, Math.min(a.length, r.length));
        return r;
    }

    /** The own hand, but only while seat/position still match the packet. */
    public static int @Nullable [] hand(BlockPos table, int seat) {
        Integer s = HAND_SEAT.get(table);
        if (s == null || s != seat) return null;
        return HANDS.get(table);
    }

    /**
     * Null unless the player rides a SeatEntity on a ChairBlock whose FACING neighbour is an Okey
     * table. The seat index comes from the opposite direction, the one from the table to the
     * chair.
     */
    public static @Nullable Seated seated() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        if (!(mc.player.getVehicle() instanceof SeatEntity seat)) return null;
        BlockPos chair = seat.blockPosition();
        BlockState st = mc.level.getBlockState(chair);
        if (!(st.getBlock() instanceof ChairBlock)) return null;
        Direction facing = st.getValue(ChairBlock.FACING);
        BlockPos table = chair.relative(facing);
        if (!(mc.level.getBlockEntity(table) instanceof OkeyTableBlockEntity be)) return null;
        return new Seated(table, OkeySeats.seatOf(facing.getOpposite()), be);
    }

    public record Seated(BlockPos table, int seat, OkeyTableBlockEntity be) {}

    /** Per-frame hit test: everything the player can point at, one ray, nearest
        box wins. */
    public static void computeHover(OkeyTableBlockEntity be, int seat, OkeyScene scene,
                                    Vec3 eye, Vec3 dir) {
        BlockPos pos = be.getBlockPos();
        // Only moved so the table block's x/z centre and bottom are the origin; the direction
        // needs no change.
        Vector3f o = new Vector3f((float) (eye.x - pos.getX() - 0.5), (float) (eye.y - pos.getY()),
                (float) (eye.z - pos.getZ() - 0.5));
        Vector3f d = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);

        float best = Float.MAX_VALUE;
        int kind = H_NONE, a = -1;

        // Half extents of one tile box in its own frame. Rack slots get 0.002 and 0.010 extra to
        // make them easier to hit.
        final float hx = 0.04f, hy = 0.0535f, hz = 0.01075f;
        int phase = be.phase();
        boolean handLive = be.match().handActive && (phase == OkeyTableBlockEntity.PLAY || phase == OkeyTableBlockEntity.SEQUENCE);

        // Own rack slots while a hand is live.
        if (handLive) {
            // The slot index becomes hoverA.
            for (int i = 0; i < OkeyMatch.SLOTS; i++) {
                float t = hit(OkeyLayout.rackTile(seat, i, 0, 0), o, d, hx + 0.002f, hy, hz + 0.010f);
                if (t < best) { best = t; kind = H_SLOT; a = i; }
            }
        }

        if (phase == OkeyTableBlockEntity.PLAY) {
            // The seat before mine; e.g. seat 0 gives 3. Its discard is H_SIDE and my own is
            // H_MYDISC. Other seats' discards are not hoverable.
            int side = (seat + 3) % 4;
            for (OkeyScene.Tile tile : scene.tiles) {
                int ka = -1;
                int k = switch (tile.tag) {
                    case OkeyScene.T_PILE -> H_PILE;
                    case OkeyScene.T_DISC -> tile.a == side ? H_SIDE
                            : tile.a == seat ? H_MYDISC : H_NONE;
                    // Only meld tiles pass tile.a on as hoverA; all other kinds leave -1.
                    case OkeyScene.T_MELD -> { ka = tile.a; yield H_MELD; }
                    case OkeyScene.T_GOST -> H_GOST;
                    default -> H_NONE;
                };
                if (k == H_NONE) continue;
                float pad = (k == H_PILE || k == H_GOST) ? 0.006f : 0f;
                float t = hit(tile.m, o, d, hx + pad, hy + pad, hz);
                if (t < best) { best = t; kind = k; a = ka; }
            }
            // The undrawn stack as a whole.
            int pile = be.match().pileSize;
            if (pile > 0) {
                float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE,
                        minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
                // Every fifth tile is enough for the footprint; e.g. pile 12 samples 0, 5 and 10.
                // These are tile centres, so the box adds half a tile plus 0.004 on x and z.
                for (int k = 0; k < pile; k += 5) {
                    Vector3f c = OkeyLayout.pileTile(k, pile).getTranslation(new Vector3f());
                    minX = Math.min(minX, c.x); maxX = Math.max(maxX, c.x);
                    minZ = Math.min(minZ, c.z); maxZ = Math.max(maxZ, c.z);
                }
                // The box spans y from 0.8125 up to pileTopY(pile): 0.40625 is half of 0.8125, so
                // the centre is their midpoint.
                Matrix4f box = new Matrix4f().translate((minX + maxX) / 2,
                        OkeyLayout.pileTopY(pile) / 2 + 0.40625f,
                        (minZ + maxZ) / 2);
                float pt = hit(box, o, d,
                        (maxX - minX) / 2 + 0.04f + 0.004f,
                        (OkeyLayout.pileTopY(pile) - OkeyLayout.TOP) / 2 + 0.004f,
                        (maxZ - minZ) / 2 + 0.0535f + 0.004f);
                // Strict <, so on an exact tie the target tested earlier keeps the hover.
                if (pt < best) { best = pt; kind = H_PILE; a = -1; }
            }
            // My discard spot.
            float t = hit(OkeyLayout.discardBase(seat), o, d, 0.065f, 0.075f, 0.03f);
            if (t < best) { best = t; kind = H_MYDISC; a = -1; }
        }

        // Logs only when the hover changes, not every frame.
        if (DEBUG && (kind != hoverKind || a != hoverA))
            Jalsatro.LOGGER.info("okey hover {} {} (t={})", kind, a, best);
        // Set even when nothing is hit, so click() can check which table the hover refers to.
        hoverTable = pos;
        hoverKind = kind;
        hoverA = a;
    }

    /** Ray vs oriented box in the given local frame: returns the distance from
        the ray origin to the hit point in table space, or MAX_VALUE. */
    private static float hit(Matrix4f m, Vector3f o, Vector3f d, float hx, float hy, float hz) {
        // m must be invertible. The ray goes into the box's frame, where the box is axis-aligned
        // at ±h.
        Matrix4f inv = new Matrix4f(m).invert();
        Vector3f lo = inv.transformPosition(new Vector3f(o));
        Vector3f ld = inv.transformDirection(new Vector3f(d));
        float tmin = -Float.MAX_VALUE, tmax = Float.MAX_VALUE;
        float[] oo = {lo.x, lo.y, lo.z}, dd = {ld.x, ld.y, ld.z}, hh = {hx, hy, hz};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to a slab misses unless the origin already lies inside that slab.
            if (Math.abs(dd[i]) < 1e-7f) {
                if (oo[i] < -hh[i] || oo[i] > hh[i]) return Float.MAX_VALUE;
            } else {
                float t1 = (-hh[i] - oo[i]) / dd[i], t2 = (hh[i] - oo[i]) / dd[i];
                if (t1 > t2) { float x = t1; t1 = t2; t2 = x; }
                tmin = Math.max(tmin, t1);
                tmax = Math.min(tmax, t2);
                // The slab intervals don't overlap, so the ray passes the box.
                if (tmin > tmax) return Float.MAX_VALUE;
            }
        }
        // The whole box lies behind the ray origin.
        if (tmax < 0) return Float.MAX_VALUE;
        // Convert the hit point back to table space to measure the distance.
        Vector3f hitLocal = new Vector3f(lo).fma(Math.max(tmin, 0f), ld);
        Vector3f hitWorld = m.transformPosition(hitLocal);
        // Measured in table space because local t is scaled by each box's matrix and could not be
        // compared across boxes.
        return hitWorld.distance(o);
    }

    // ===== Capture interaction (left-click = select, right-click = action) =====

    public static boolean onAttack() { // left click
        // Once seated, the click is always swallowed, even when nothing is hovered.
        Seated st = seated();
        if (st == null) return false;
        click(st, false);
        return true;
    }

    public static boolean onUse() { // right click
        Seated st = seated();
        if (st == null) return false;
        // Ignore repeated use on consecutive ticks.
        Minecraft mc = Minecraft.getInstance();
        // mc.level is non-null here because seated() returned a value.
        long now = mc.level.getGameTime();
        // lastUseTick updates on every call, so a held button firing each tick acts only once
        // until one tick is skipped.
        boolean fresh = now - lastUseTick > 1;
        lastUseTick = now;
        if (fresh) click(st, true);
        return true;
    }

    /**
     * Starts at -10 so the first use at game time 0 is already fresh.
     */
    private static long lastUseTick = -10;

    /** Clicks are captured while seated at a table. */
    public static boolean capturing() {
        return seated() != null;
    }

    private static final boolean DEBUG = Boolean.getBoolean("jalsatro.fastbots");
    private static int lastHandNo = -1;

    private static void click(Seated st, boolean right) {
        if (DEBUG) Jalsatro.LOGGER.info("okey click right={} hover={} {} table={}",
                right, hoverKind, hoverA, hoverTable);
        // Ignores hover results computed for another table.
        if (hoverTable == null || !hoverTable.equals(st.table())) return;
        OkeyTableBlockEntity be = st.be();
        OkeyMatch m = be.match();
        int seat = st.seat();
        int[] hand = hand(st.table(), seat);
        boolean myTurn = be.phase() == OkeyTableBlockEntity.PLAY && m.handActive && m.current == seat;

        switch (hoverKind) {
            case H_SLOT -> {
                int i = hoverA;
                // A slot holds a tile when its value is >= 0.
                boolean has = hand != null && hand[i] >= 0;
                // A right-click on my own tile during turnPhase 1 sends the same action as
                // clicking my discard spot with it selected.
                if (right && has && myTurn && m.turnPhase == OkeyMatch.DISCARD) {
                    send(st, OkeyNet.DISCARD, i, 0);
                    selected = -1;
                } else if (selected < 0) {
                    // Empty slots cannot be selected.
                    if (has) selected = i;
                } else if (selected == i) {
                    selected = -1;
                } else {
                    // Move locally first for responsiveness; the synced hand
                    // overwrites it afterwards.
                    if (hand != null) OkeyMatch.moveInArray(hand, selected, i);
                    send(st, OkeyNet.MOVE, selected, i);
                    selected = -1;
                }
            }
            case H_PILE -> {
                // Action 5 with the selection only in mode 0 on my turn with turnPhase 1; every
                // other click sends action 2.
                if (selected >= 0 && m.mode == OkeyMatch.MODE_OKEY && myTurn
                        && m.turnPhase == OkeyMatch.DISCARD) {
                    send(st, OkeyNet.FINISH, selected, 0);
                    selected = -1;
                } else {
                    send(st, OkeyNet.DRAW, 0, 0);
                }
            }
            case H_GOST -> {
                // Show the indicator when allowed; otherwise act like the pile.
                if (m.canShowIndicator(seat)
                        || (m.mode == OkeyMatch.MODE_OKEY && hand != null
                            && indicatorInHand(m, hand) && myTurn
                            && !m.firstTurnDone[seat] && !m.shownIndicator[seat])) {
                    send(st, OkeyNet.INDICATOR, 0, 0);
                } else if (selected >= 0 && m.mode == OkeyMatch.MODE_OKEY
                        && myTurn && m.turnPhase == OkeyMatch.DISCARD) {
                    send(st, OkeyNet.FINISH, selected, 0);
                    selected = -1;
                } else {
                    send(st, OkeyNet.DRAW, 0, 0);
                }
            }
            // Sent without a local check; the server decides whether it applies.
            case H_SIDE -> send(st, OkeyNet.TAKE_SIDE, 0, 0);
            case H_MYDISC -> {
                // Without a selection the discard spot does nothing.
                if (selected >= 0) {
                    send(st, OkeyNet.DISCARD, selected, 0);
                    selected = -1;
                }
            }
            case H_MELD -> {
                if (selected >= 0) {
                    send(st, OkeyNet.ISLE, selected, hoverA);
                    selected = -1;
                }
            }
        }
    }

    /** Does the hand hold the other copy of the indicator tile (same colour
        and number)? */
    private static boolean indicatorInHand(OkeyMatch m, int[] hand) {
        // A negative indicator means none is set.
        int g = m.gosterge;
        if (g < 0) return false;
        for (int t : hand) {
            if (t < 0 || t >= Tiles.FAKE_0 || t == g) continue;
            // Ids below 104 come in pairs sharing t/26 and t%26/2; e.g. 54 and 55 both give (2,
            // 1).
            if (t / 26 == g / 26 && t % 26 / 2 == g % 26 / 2) return true;
        }
        return false;
    }

    public static void send(Seated st, int action, int a, int b) {
        ClientPlayNetworking.send(new OkeyNet.ActionPayload(st.table(), action, a, b));
    }

    private static void validateSelection(Seated st) {
        int[] hand = hand(st.table(), st.seat());
        // Drops a selection whose slot has emptied or whose hand is unknown. Assumes selected is a
        // valid index into the hand.
        if (selected >= 0 && (hand == null || hand[selected] < 0)) selected = -1;
    }

    /** Our keybindings — only these may be intercepted during capture. */
    public static KeyMapping[] ourKeys() {
        return new KeyMapping[]{keyScreen, keySortRuns, keySortPairs, keyOpen,
                keyTopView};
    }

    /** Key handling while seated as the table's human player: Shift during a
        game opens the leave prompt, and only our own bindings are rerouted
        and swallowed. */
    public static boolean interceptKey(InputConstants.Key key, boolean click, boolean state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || keyScreen == null) return false;
        Seated st = seated();
        // Only the player registered as this seat's human is intercepted.
        if (st == null || !mc.player.getUUID().equals(st.be().human(st.seat()))) return false;

        // In any phase other than 0, Shift is taken over. The screen opens later through
        // mc.execute, which rechecks that no screen is open and the player is still seated.
        if (mc.options.keyShift.matches(key) && st.be().phase() != OkeyTableBlockEntity.LOBBY) {
            if (state) {
                BlockPos table = st.table();
                mc.execute(() -> {
                    if (mc.gui.screen() != null || seated() == null) return;
                    mc.gui.setScreen(new OkeyLeaveScreen(table));
                });
            }
            // Presses are swallowed; releases pass through.
            return state;
        }
        boolean ours = false;
        for (KeyMapping km : ourKeys()) {
            if (km == null || !km.matches(key)) continue;
            ours = true;
            if (click) {
                KeyMappingAccessor acc = (KeyMappingAccessor) km;
                // A key bound to several of our mappings updates each of them.
                acc.jalsatro$setClickCount(acc.jalsatro$getClickCount() + 1);
            } else {
                km.setDown(state);
            }
        }
        // Ours: handled and swallowed. Everything else passes through.
        return ours && (click || state);
    }

    /** Shift at the start of the game tick opens the leave prompt during a
        game. */
    public static void preTick(Minecraft mc) {
        if (mc.player == null || mc.gui.screen() != null) return;
        Seated st = seated();
        if (st == null || st.be().phase() == OkeyTableBlockEntity.LOBBY
                || !mc.player.getUUID().equals(st.be().human(st.seat()))) return;
        // Cleared before opening the screen so the held Shift is not also read as sneak this tick.
        if (mc.options.keyShift.isDown()) {
            mc.options.keyShift.setDown(false);
            mc.gui.setScreen(new OkeyLeaveScreen(st.table()));
        }
    }

    public static void requestStand(Seated st) {
        // Outside a game, stand up at once; during one, ask first.
        Minecraft mc = Minecraft.getInstance();
        if (st.be().phase() == OkeyTableBlockEntity.LOBBY) {
            // Action 25 is sent only outside a game, and any open screen is closed.
            send(st, OkeyNet.STAND, 0, 0);
            if (mc.gui.screen() != null) mc.gui.setScreen(null);
        } else {
            mc.gui.setScreen(new OkeyLeaveScreen(st.table()));
        }
    }

    /**
     * The top view toggle: moves to a bird's-eye viewpoint of the table.
     * Applied by the Camera mixin each frame with easing.
     */
    public static void toggleTopView() {
        Minecraft mc = Minecraft.getInstance();
        Seated st = seated();
        // Without a seat the toggle always ends off.
        if (st == null) { topView = false; return; }
        topView = !topView;
        if (topView && mc.player != null) {
            // Face the table, looking down at 54 degrees.
            float yaw = OkeySeats.dir(st.seat()).getOpposite().toYRot();
            mc.player.setYRot(yaw);
            mc.player.setYHeadRot(yaw);
            mc.player.setXRot(54f);
            // The previous-rotation fields are set too so the next frame does not interpolate from
            // the old view.
            mc.player.yRotO = yaw;
            mc.player.xRotO = 54f;
        }
    }

    /**
     * Visual top view: the client-only camera moves up and back while
     * {@code topView} is on. Returns the camera position, or {@code null}
     * for no camera change.
     */
    public static @Nullable Vec3 topViewCamera(Vec3 eye, float partialTicks) {
        // Interpolated between ticks. topT moves 0.16 per tick, so a full blend takes 7 ticks (6 ×
        // 0.16 = 0.96).
        float t = topTPrev + (topT - topTPrev) * partialTicks;
        // Fully off: null keeps the vanilla camera.
        if (t <= 0.001f) return null;
        Seated st = seated();
        if (st == null) return null;
        BlockPos pos = st.table();
        // 1.12 along the seat frame's z, read in table-centred coordinates, which is why 0.5 is
        // added below.
        Vector3f back = OkeyLayout.seatFrame(st.seat())
                .transformPosition(new Vector3f(0, 0, 1.12f));
        Vec3 top = new Vec3(pos.getX() + 0.5 + back.x,
                pos.getY() + OkeyLayout.TOP + 1.62,
                pos.getZ() + 0.5 + back.z);
        float u = OkeyLayout.smooth(t);
        Vec3 target = eye.lerp(top, u);
        // Clip the eye→target segment against blocks and stop just short,
        // so the camera never ends up inside a block.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            BlockHitResult hit = mc.level.clip(new ClipContext(eye, target,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() != HitResult.Type.MISS) {
                double len = target.subtract(eye).length();
                // Stops 0.25 short of the hit, never behind the eye. A near-zero segment stays at
                // the eye.
                double d = Math.max(0, hit.getLocation().distanceTo(eye) - 0.25);
                target = len < 1e-6 ? eye : eye.add(target.subtract(eye).scale(d / len));
            }
        }
        return target;
    }

    public static void tick(Minecraft mc) {
        // Saved before stepping so topViewCamera can interpolate.
        topTPrev = topT;
        if (topView && seated() == null) topView = false;
        topT = Math.max(0f, Math.min(1f, topT + (topView ? 0.16f : -0.16f)));
        // Leaving the world drops every synced hand.
        if (mc.level == null) {
            HANDS.clear(); HAND_SEAT.clear(); lastSeated = null; return;
        }
        // A new hand: drop the stale selection.
        Seated st = seated();
        if (st != null && st.be().match().handNo != lastHandNo) {
            lastHandNo = st.be().match().handNo;
            selected = -1;
        }
        // Seat changed or left: the selection belongs to that seat — gone.
        BlockPos now = st == null ? null : st.table();
        // Compares tables, not seats, so moving between chairs at the same table keeps the
        // selection and does not reopen the menu.
        if (now != null && !now.equals(lastSeated)) {
            selected = -1;
            // Sitting down at an idle table opens the menu.
            if (st.be().phase() == OkeyTableBlockEntity.LOBBY && mc.gui.screen() == null)
                mc.gui.setScreen(new OkeyScreen(st.table()));
        }
        if (now == null) {
            selected = -1;
            // Closes the menu only on the tick the player leaves, and only if it is an OkeyScreen.
            if (lastSeated != null && mc.gui.screen() instanceof OkeyScreen)
                mc.gui.setScreen(null); // left the seat: menu off
        }
        lastSeated = now;
        if (st == null) {
            // While seated at a poker table, leave the bindings alone.
            if (PokerClient.seated() != null) return;
            // Not seated: drain leftover presses so they don't fire later.
            while (keyScreen.consumeClick()) {}
            while (keySortRuns.consumeClick()) {}
            while (keySortPairs.consumeClick()) {}
            while (keyOpen.consumeClick()) {}
            while (keyTopView.consumeClick()) {}
            return;
        }

        while (keyTopView.consumeClick()) toggleTopView();

        validateSelection(st);

        // Presses made while another screen is open are dropped.
        while (keyScreen.consumeClick()) {
            if (mc.gui.screen() == null) mc.gui.setScreen(new OkeyScreen(st.table()));
        }
        while (keySortRuns.consumeClick()) sortRuns(st);
        while (keySortPairs.consumeClick()) sortPairs(st);
        while (keyOpen.consumeClick()) {
            // Mode 1 sends action 9; otherwise the selected tile goes out
            // like the pile button does.
            OkeyMatch m = st.be().match();
            // Mode 1 sends action 9 whether or not a tile is selected.
            if (m.mode == OkeyMatch.MODE_101) {
                send(st, OkeyNet.OPEN, 0, 0);
            } else if (selected >= 0) {
                send(st, OkeyNet.FINISH, selected, 0);
                selected = -1;
            }
        }
    }

    public static void sortRuns(Seated st) {
        // The selection is a slot index and the sort may move tiles, so it is cleared first.
        selected = -1;
        send(st, OkeyNet.SORT_RUNS, 0, 0);
    }

    public static void sortPairs(Seated st) {
        selected = -1;
        send(st, OkeyNet.SORT_PAIRS, 0, 0);
    }
}
