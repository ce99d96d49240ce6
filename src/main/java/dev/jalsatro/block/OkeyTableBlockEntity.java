package dev.jalsatro.block;

import dev.jalsatro.JalsatroBlocks;
import dev.jalsatro.entity.SeatEntity;
import dev.jalsatro.net.OkeyNet;
import dev.jalsatro.okey.Meld;
import dev.jalsatro.okey.OkeyBot;
import dev.jalsatro.okey.OkeyMatch;
import dev.jalsatro.okey.OkeySeats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Whole-table state: one block entity per table, one SeatEntity per seated
 * player. Seating, lobby settings, the running match, bot turns and table
 * chatter run on the server tick; timed stages are derived from phaseStart.
 */
public class OkeyTableBlockEntity extends BlockEntity {
    /**
     * Phase ids are saved as plain ints in the "tbl" array, so their values must stay stable.
     */
    public static final int LOBBY = 0, SEQUENCE = 1, PLAY = 2, RESULTS = 3;

    // Sequence timeline in ticks (20/s).
    public static final int T_REVEAL = 60, T_TOPPLE = 36, T_SHUFFLE = 64, T_STACK = 30, T_DEAL = 56, T_RESULTS_HOLD = 120;

    // Bot names and villager looks (profession/biome).
    public static final String[] BOT_NAMES = {
            "Hasan Amca", "Ayşe Teyze", "Mehmet Dayı", "Fatma Hala", "Rıfat Efendi", "Emine Abla",
            "Cemil Usta", "Zehra Nine", "Osman Ağa", "Hatice Teyze", "Kadir Dayı", "Nuri Bey" };
    public static final String[] PROFESSIONS =
            { "farmer", "librarian", "fisherman", "shepherd", "cartographer", "cleric", "butcher", "toolsmith", "mason", "fletcher" };
    public static final String[] BIOMES = { "plains", "desert", "savanna", "taiga", "snow", "jungle", "swamp" };
    /**
     * Set with -Djalsatro.fastbots=true; it shortens bot delays and lengthens the empty-table
     * timeout.
     */
    private static final boolean FAST = Boolean.getBoolean("jalsatro.fastbots");
    /**
     * Scales bot delays. With fast bots, d(40) = 6 ticks; the result is never below 1, so d(3) =
     * 1.
     */
    private static int d(int ticks) {
        return FAST ? Math.max(1, ticks / 6) : ticks;
    }

    // Match state (lobby settings, scores, the in-progress hand) is server-authoritative.
    private final OkeyMatch match = new OkeyMatch();
    private int phase = LOBBY;
    private long phaseStart;
    private boolean seqReveal;

    private final UUID[] humans = new UUID[OkeyMatch.SEATS];
    private final String[] names = { "", "", "", "" };
    private final boolean[] bots = new boolean[OkeyMatch.SEATS];
    // Seats of players who left mid-match, reserved until they return, quit or time out.
    private final UUID[] away = new UUID[OkeyMatch.SEATS];
    private final long[] awaySince = new long[OkeyMatch.SEATS];
    // Dismount intent sent by the client before standing up.
    private final Map<UUID, Integer> leaveIntent = new HashMap<>();
    public static final int LEAVE_RETURN = 1, LEAVE_QUIT = 2;
    private static final int AWAY_TURN_TICKS = 400;
    // Reservations expire after 5 minutes and the seat goes to a bot.
    private static final int AWAY_MAX_TICKS = 6000;
    private final int[] botName = new int[OkeyMatch.SEATS];
    private final int[] botLook = new int[OkeyMatch.SEATS];
    // Seat that may change lobby settings, start and reset the match.
    private int host = -1;
    // Previous hand frozen for the reveal sequence / results display.
    private int[] prevSlots = new int[0];
    private int[] prevDiscards = new int[0], prevMelds = new int[0];
    private int prevPile, prevGosterge = -1, prevFinish = -1, prevWinner = -1, prevFlags;

    // Bot AI scheduling.
    private Random rng = new Random();
    private long botWake;
    // Bot turn pipeline: 0 = sort + draw, 1 = pre-discard steps (indicator etc.), then discard.
    private int botStage;
    private final boolean[] botIndicator = new boolean[1];
    private int lastTurnKey = -1; // handNo * 1000 + turnCounter, to detect turn changes
    // Which seat each player held this hand; mid-match a player may only return to that seat.
    private final Map<UUID, Integer> seatThisHand = new HashMap<>();
    private int announcedHand = -1, announcedOpen;
    // AFK warning already sent this turn.
    private boolean afkWarned;

    // Host reset must be confirmed within 5 s.
    private long resetConfirmUntil = -1;
    // Timers.
    private long turnStartTick, emptySince = -1;
    private static final int AFK_TICKS = 1200;

    private int lastEvSeq;
    // Last rack hash sent to each seat.
    private final int[] sentHash = new int[OkeyMatch.SEATS];
    // Set while saving to disk: only then the hidden hand (racks, pile) and seat memory are written.
    private boolean writingDisk;

    // ===== BOT VOICE LINES =====
    // Categories of bot lines; TALK_COUNT holds the number of lines per category.
    public static final String[] TALK_CATS = { "slow", "lose", "win", "okey", "islek", "open_other", "open_self",
            "match_lose", "match_win", "think", "pile_low", "indicator", "taken", "greet", "draw" };
    /**
     * Must have the same length and order as TALK_CATS. talkTick picks a line in
     * 0..TALK_COUNT[cat]-1, so each count must match the lines that exist under
     * jalsatro.okey.talk.<cat>.<n>.
     */
    public static final int[] TALK_COUNT = { 12, 10, 8, 5, 5, 5, 5, 5, 4, 6, 4, 4, 5, 5, 4 };
    /**
     * These indices must follow the order of TALK_CATS.
     */
    public static final int TALK_SLOW = 0, TALK_LOSE = 1, TALK_WIN = 2, TALK_OKEY = 3, TALK_ISLEK = 4,
            TALK_OPEN_OTHER = 5, TALK_OPEN_SELF = 6, TALK_MATCH_LOSE = 7, TALK_MATCH_WIN = 8, TALK_THINK = 9,
            TALK_PILE_LOW = 10, TALK_INDICATOR = 11, TALK_TAKEN = 12, TALK_GREET = 13, TALK_DRAW = 14;
    public static final int TALK_TICKS = 76; // ~3.8 s bubble
    private static final int SLOW_TICKS = 360; // 18 s human not moved -> complain
    private final int[] talkLine = { -1, -1, -1, -1 }; // cat*100+line
    private final long[] talkStart = new long[OkeyMatch.SEATS];
    private final List<long[]> pendingTalk = new ArrayList<>(); // {fireAt, seat, cat}
    private final int[] lastLineOf = new int[TALK_CATS.length];
    private long lastTalk = -1000; // reaction cooldown
    private int slowTaunts; // per turn 0..2
    private final List<long[]> pendingGrumble = new ArrayList<>(); // {fireAt, seat}
    private int pileLowHand = -1;

    // Per-seat action rate limit: refills by one per tick up to 30.
    private final int[] actionBudget = { 30, 30, 30, 30 };

    // Client-side mirrors.
    private boolean clientSynced;
    private int seenEvSeq;
    /**
     * MIN_VALUE means no event animation has started since this block entity was created.
     */
    private long evAnimStart = Long.MIN_VALUE;
    private int awayMask;

    public OkeyTableBlockEntity(BlockPos pos, BlockState state) {
        super(JalsatroBlocks.OKEY_TABLE_ENTITY, pos, state);
        // MIN_VALUE marks a seat whose rack has not been sent yet.
        Arrays.fill(sentHash, Integer.MIN_VALUE);
        Arrays.fill(lastLineOf, -1);
    }

    // ===== Accessors =====
    public OkeyMatch match() { return match; }
    public int phase() { return phase; }
    public long phaseStart() { return phaseStart; }
    public boolean seqReveal() { return seqReveal; }
    public @Nullable UUID human(int s) { return humans[s]; }
    public String name(int s) {
        if (bots[s]) return BOT_NAMES[botName[s] % BOT_NAMES.length];
        return names[s];
    }
    public boolean bot(int s) { return bots[s]; }
    /**
     * awayMask is set only on the client. While it is zero, the away array decides; the client
     * fills that array from the update tag as well.
     */
    public boolean away(int s) { return awayMask != 0 ? (awayMask & (1 << s)) != 0 : away[s] != null; }
    public int botLook(int s) { return botLook[s]; }
    public int host() { return host; }
    public int[] prevSlots() { return prevSlots; }
    public int[] prevDiscards() { return prevDiscards; }
    public int[] prevMelds() { return prevMelds; }
    public int prevPile() { return prevPile; }
    public int prevGosterge() { return prevGosterge; }
    public int prevFinish() { return prevFinish; }
    public int prevWinner() { return prevWinner; }
    public int prevFlags() { return prevFlags; }
    public long evAnimStart() { return evAnimStart; }
    public int talkLine(int s) { return talkLine[s]; }
    public long talkStart(int s) { return talkStart[s]; }
    private final int[] masks = new int[OkeyMatch.SEATS];
    public int mask(int s) { return masks[s]; }
    /**
     * Returns -1 for a null id and for a player who is not seated here.
     */
    public int seatOf(UUID id) {
        if (id == null) return -1;
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (id.equals(humans[s])) return s;
        return -1;
    }

    /** Length in ticks of the deal sequence, including the reveal of the
     *  previous hand when {@code reveal} is set. */
    public static int sequenceLength(boolean reveal) {
        // With the reveal the sequence lasts 60+36+64+30+56 = 246 ticks (12.3 s). Without it, it
        // lasts 150 ticks (7.5 s).
        return (reveal ? T_REVEAL + T_TOPPLE : 0) + T_SHUFFLE + T_STACK + T_DEAL;
    }

    // ===== SEATING =====
    /** Sits the player on their reserved seat if it is free, otherwise on the
     *  nearest free seat they may take. */
    public void sitNearest(ServerLevel level, Player player) {
        // A player's own reservation wins over distance.
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (player.getUUID().equals(away[s]) && seatFree(level, s)) {
            trySit(level, player, s);
            return;
        }
        int best = -1; double bestD = Double.MAX_VALUE;
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            if (!seatFree(level, s)) continue;
            // In the lobby reservations are ignored. Mid-match, other players' reserved seats are
            // skipped.
            if (phase != LOBBY && away[s] != null && !away[s].equals(player.getUUID())) continue;
            BlockPos c = worldPosition.relative(OkeySeats.dir(s));
            // Squared distance to the bottom centre of the chair block. Only the comparison
            // matters.
            double d = player.distanceToSqr(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
            if (d < bestD) { bestD = d; best = s; }
        }
        if (best < 0) { player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.no_free_seat")); return; }
        trySit(level, player, best);
    }

    /**
     * A seat is free only while its chair block still stands and no entity rides a seat on it.
     */
    private boolean seatFree(ServerLevel level, int s) {
        BlockPos c = worldPosition.relative(OkeySeats.dir(s));
        if (!level.getBlockState(c).is(JalsatroBlocks.CHAIR)) return false;
        return occupant(level, s) == null;
    }

    /**
     * Returns the passenger, not the SeatEntity. The first seat entity in the chair's block box
     * that has a passenger wins.
     */
    private @Nullable Entity occupant(ServerLevel level, int s) {
        BlockPos c = worldPosition.relative(OkeySeats.dir(s));
        for (SeatEntity e : level.getEntitiesOfClass(SeatEntity.class, new AABB(c)))
            if (e.getFirstPassenger() != null) return e.getFirstPassenger();
        return null;
    }

    public void trySit(ServerLevel level, Player player, int s) {
        // A negative seat index is a no-op.
        if (s < 0) return;
        BlockPos c = worldPosition.relative(OkeySeats.dir(s));
        BlockState st = level.getBlockState(c);
        if (!st.is(JalsatroBlocks.CHAIR)) return;
        // A player already riding any SeatEntity gets no message and is not moved.
        if (player.getVehicle() instanceof SeatEntity) return;
        Entity occ = occupant(level, s);
        if (occ != null) {
            player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.seat_taken"));
            return;
        }
        // Mid-match: reserved seats are for their owner only.
        if (phase != LOBBY) {
            // Only the reservation owner may take a reserved seat.
            if (away[s] != null && !away[s].equals(player.getUUID())) {
                player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.seat_reserved", names[s]).withStyle(ChatFormatting.GOLD));
                return;
            }
            // A player with a reservation elsewhere must go back to that seat;
            // the reservation is dropped only if its chair is gone.
            for (int o = 0; o < OkeyMatch.SEATS; o++) if (o != s && player.getUUID().equals(away[o])) {
                // While the reserved chair still stands, the player is sent back to it. If the
                // chair was broken, the stale reservation is dropped and the loop goes on.
                if (level.getBlockState(worldPosition.relative(OkeySeats.dir(o))).is(JalsatroBlocks.CHAIR)) {
                    player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.your_seat").withStyle(ChatFormatting.GOLD));
                    return;
                }
                away[o] = null;
            }
            // One seat per player per hand.
            Integer before = seatThisHand.get(player.getUUID());
            // before is an Integer compared with an int, so this compares values. The check only
            // applies to a different seat from the one recorded this hand.
            if (before != null && before != s) {
                player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.one_seat").withStyle(ChatFormatting.GOLD));
                return;
            }
        }
        // The seat entity takes the chair's FACING, so the rider faces the same way as the chair.
        SeatEntity seat = SeatEntity.create(level, c, st.getValue(ChairBlock.FACING));
        level.addFreshEntity(seat);
        player.startRiding(seat, true, true);
    }

    /** Seat entities are the authority on who sits where: reconcile humans[]
     *  with them every tick. */
    private void scanSeats(ServerLevel level) {
        // Every seat is checked on every tick. A change of occupant runs onLeave for the old
        // player before onJoin for the new one.
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            Entity occ = occupant(level, s);
            // Passengers that are not players count as an empty seat.
            UUID now = occ instanceof ServerPlayer p ? p.getUUID() : null;
            if (!Objects.equals(now, humans[s])) {
                if (humans[s] != null) onLeave(level, s);
                if (now != null) onJoin(level, s, (ServerPlayer) occ);
            }
        }
    }

    private void onJoin(ServerLevel level, int s, ServerPlayer p) {
        // Reserved seats only take their owner.
        if (phase != LOBBY && away[s] != null && !away[s].equals(p.getUUID())) {
            // humans[s] is not set, so the next scan sees the seat as empty once the player has
            // dismounted.
            p.stopRiding();
            p.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.seat_reserved", names[s]).withStyle(ChatFormatting.GOLD));
            return;
        }
        humans[s] = p.getUUID();
        // The seat is recorded only mid-match. In the lobby, seatThisHand is rebuilt by
        // resetSeatMemory when a match starts.
        if (phase != LOBBY) seatThisHand.put(p.getUUID(), s);
        names[s] = p.getPlainTextName();
        emptySince = -1;
        sentHash[s] = Integer.MIN_VALUE; // resync their rack contents
        // The first player to sit at a table with no host becomes host.
        if (host < 0) host = s;
        // A player who was away returns to their seat.
        if (away[s] != null) {
            away[s] = null;
            if (phase != LOBBY) {
                tellTable(level, Component.translatable("jalsatro.okey.msg.back",
                        names[s]).withStyle(ChatFormatting.GREEN), false);
                // This check runs before the bot takeover below. On a bot's seat, the prompt comes
                // from notifyTurn instead, because lastTurnKey is reset there.
                if (match.current == s && !bots[s]) turnReminder(p);
            }
        }
        // Mid-match a human takes over the bot on this seat.
        if (phase == LOBBY) {
            p.sendOverlayMessage(Component.translatable(
                    host == s ? "jalsatro.okey.msg.sat_host" : "jalsatro.okey.msg.sat")
                    .withStyle(ChatFormatting.GREEN));
        } else if (bots[s]) {
            String old = name(s);
            bots[s] = false;
            if (match.current == s) lastTurnKey = -1; // their turn — notifyTurn will prompt them
            tellTable(level, Component.translatable("jalsatro.okey.msg.took_over",
                    names[s], old).withStyle(ChatFormatting.YELLOW), false);
            puff(level, s);
        }
        sync();
    }

    private void onLeave(ServerLevel level, int s) {
        String who = names[s];
        UUID id = humans[s];
        humans[s] = null;
        // The intent is used up here. A player who leaves without sending one is treated as
        // LEAVE_RETURN.
        Integer intent = id == null ? null : leaveIntent.remove(id);
        // If the host left, the first remaining player becomes host.
        if (host == s) {
            host = -1;
            // The lowest-numbered seated player becomes host. The host stays -1 if nobody is
            // seated.
            for (int i = 0; i < OkeyMatch.SEATS; i++) if (humans[i] != null && host < 0) host = i;
        }
        // Mid-match the seat is reserved unless the player chose to quit.
        if (phase != LOBBY && id != null && (intent == null || intent != LEAVE_QUIT)) {
            // awaySince starts the AWAY_MAX_TICKS clock checked in tick().
            away[s] = id;
            awaySince[s] = level.getGameTime();
            tellTable(level, Component.translatable("jalsatro.okey.msg.away", who).withStyle(ChatFormatting.GRAY), false);
        } else if (phase != LOBBY) {
            // Quit mid-match: a bot takes the seat.
            names[s] = "";
            seatToBot(level, s, "jalsatro.okey.msg.quit_bot", who);
        } else {
            names[s] = "";
        }
        sync();
    }

    /** A seat becomes a bot right now (quit, or reservation timeout). */
    private void seatToBot(ServerLevel level, int s, String key, String who) {
        away[s] = null;
        bots[s] = true;
        botName[s] = pickBotName();
        // The look packs profession * 8 + biome. BIOMES has 7 entries, so the biome fits below 8.
        // Example: librarian (1) in desert (1) gives 9.
        botLook[s] = rng.nextInt(PROFESSIONS.length) * 8 + rng.nextInt(BIOMES.length);
        tellTable(level, Component.translatable(key,
                who, name(s)).withStyle(ChatFormatting.GRAY), false);
        puff(level, s);
        if (match.current == s) lastTurnKey = -1;
    }

    private int humansSeated() {
        int n = 0;
        for (UUID u : humans) if (u != null) n++;
        return n;
    }

    /**
     * Up to 20 random tries for a name no other bot seat uses. After that any name is returned,
     * even one already taken.
     */
    private int pickBotName() {
        for (int tries = 0; tries < 20; tries++) {
            int n = rng.nextInt(BOT_NAMES.length);
            boolean used = false;
            for (int s = 0; s < OkeyMatch.SEATS; s++) if (bots[s] && botName[s] == n) used = true;
            if (!used) return n;
        }
        return rng.nextInt(BOT_NAMES.length);
    }

    private void puff(ServerLevel level, int s) {
        BlockPos c = worldPosition.relative(OkeySeats.dir(s));
        level.sendParticles(ParticleTypes.POOF,
                c.getX() + 0.5, c.getY() + 1.1, c.getZ() + 0.5, 8, 0.2, 0.3, 0.2, 0.01);
    }

    // ===== ACTIONS =====

    public void handleAction(ServerPlayer player, int action, int a, int b) {
        // Actions reaching a client-side instance are ignored.
        if (!(level instanceof ServerLevel sl)) return;
        int seat = seatOf(player.getUUID());
        if (seat < 0) {
            // Not seated at this table: a leave request still dismounts.
            if (action == OkeyNet.STAND && player.getVehicle() instanceof SeatEntity) {
                // Lets a player still riding a seat stand up even when no seat here lists them,
                // for example before the next seat scan.
                player.stopRiding();
                return;
            }
            player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.sit_first"));
            return;
        }
        long now = sl.getGameTime();
        // Sorting and opening cost more of the action budget.
        int cost = action != OkeyNet.SORT_RUNS && action != OkeyNet.SORT_PAIRS && action != OkeyNet.OPEN ? 1 : 3;
        // Sorting (7, 8) and opening (9) cost 3, everything else costs 1. The budget refills by 1
        // per tick up to 30. That allows a burst of ten sorts, then one every 3 ticks. Actions
        // over budget are dropped silently.
        if (actionBudget[seat] < cost) return;
        actionBudget[seat] -= cost;
        switch (action) {
            // Actions 20 to 24 are host-only and are accepted only in the lobby.
            case OkeyNet.CFG_MODE, OkeyNet.CFG_OKEY_START, OkeyNet.CFG_HANDS, OkeyNet.CFG_KATLA, OkeyNet.START -> { // lobby settings and start, host only
                if (phase != LOBBY) return;
                if (seat != host) {
                    // With no host (-1), the message shows the actor's own name so the index stays
                    // in range.
                    player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.host_only", names[host < 0 ? seat : host]));
                    return;
                }
                switch (action) {
                    // Values are clamped. mode is 0 or 1; okeyStart is 0, 6, 12 or 20, and
                    // anything else becomes 20; hands101 stays in 1..21, so 0 becomes 1 and 50
                    // becomes 21.
                    case OkeyNet.CFG_MODE -> match.mode = a == OkeyMatch.MODE_101 ? OkeyMatch.MODE_101 : OkeyMatch.MODE_OKEY;
                    case OkeyNet.CFG_OKEY_START -> match.okeyStart = a == 0 || a == 6 || a == 12 || a == 20 ? a : 20;
                    case OkeyNet.CFG_HANDS -> match.hands101 = Math.max(1, Math.min(21, a));
                    case OkeyNet.CFG_KATLA -> match.katlamali = a == 1;
                    default -> startMatch(sl);
                }
                tableClick(sl);
                sync();
                return;
            }
            case OkeyNet.STAND -> { // stand up; a == 2 quits the match
                // The intent is recorded only mid-match. onLeave reads it when the seat scan sees
                // the seat empty.
                if (phase != LOBBY) leaveIntent.put(player.getUUID(), a == LEAVE_QUIT ? LEAVE_QUIT : LEAVE_RETURN);
                player.stopRiding();
                return;
            }
            case OkeyNet.RESET -> { // reset to lobby, host only, needs confirmation
                if (phase == LOBBY) return;
                if (seat != host) {
                    player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.host_only", host >= 0 ? names[host] : "?"));
                    return;
                }
                // The first press arms a 100-tick window. A second press inside it resets the
                // match. The starting value -1 never counts as armed.
                if (now > resetConfirmUntil) {
                    resetConfirmUntil = now + 100; // 5 s
                    player.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.reset_confirm").withStyle(ChatFormatting.GOLD));
                    return;
                }
                resetConfirmUntil = -1;
                tellTable(sl, Component.translatable("jalsatro.okey.msg.reset_done", names[seat]).withStyle(ChatFormatting.YELLOW), true);
                toLobby(sl); return;
            }
            default -> {}
        }
        // Game actions need a running hand.
        if (!match.handActive) return;
        // The budget has already been charged even when no hand is running.
        OkeyMatch.Res res;
        switch (action) {
            case OkeyNet.MOVE -> { // move a tile within the rack
                // Rack moves and sorts are allowed during the deal sequence too. A successful move
                // resends the racks and the block data, but does not count as a turn event.
                if (match.move(seat, a, b).succeeded()) { sendHands(sl, true); syncQuiet(); }
                return;
            }
            case OkeyNet.SORT_RUNS -> res = match.sortRuns(seat);
            case OkeyNet.SORT_PAIRS -> res = match.sortPairs(seat);
            default -> {
                if (phase != PLAY) {
                    player.sendOverlayMessage(Component.translatable("jalsatro.okey.err.not_now"));
                    return;
                }
                res = switch (action) {
                    case OkeyNet.DRAW -> match.draw(seat);
                    case OkeyNet.TAKE_SIDE -> match.takeSide(seat);
                    case OkeyNet.DISCARD -> match.discard(seat, a, now);
                    case OkeyNet.FINISH -> match.finish(seat, a);
                    case OkeyNet.INDICATOR -> match.showIndicator(seat);
                    case OkeyNet.OPEN -> match.open(seat);
                    case OkeyNet.OPEN_PAIRS -> match.openPairs(seat);
                    case OkeyNet.ISLE -> match.isle(seat, a, b);
                    // isleAll returns a count. Zero is reported as the cannot_isle error.
                    case OkeyNet.ISLE_ALL -> match.isleAll(seat) > 0 ? OkeyMatch.Res.ok() : OkeyMatch.Res.err("cannot_isle");
                    default -> OkeyMatch.Res.err("not_now");
                };
            }
        }
        afterAction(sl, res, seat, player);
    }

    /** Feedback to the actor, penalty announcements, event effects and the
     *  phase/sync/turn tail shared by human actions and bot turns. Bots pass
     *  a null actor. */
    private void afterAction(ServerLevel level, OkeyMatch.Res res, int seat, @Nullable ServerPlayer actor) {
        // Res codes: ERR is an error, CONFIRM is a soft refusal, anything else is success. Only success
        // reaches the table, event and turn handling below.
        if (res.code() == OkeyMatch.Res.ERR) {
            if (actor != null) actor.sendOverlayMessage(Component
                    .translatable("jalsatro.okey.err." + res.key(), res.args())
                    .withStyle(ChatFormatting.RED));
            return; // errors never broadcast to the table
        }
        if (res.code() == OkeyMatch.Res.CONFIRM) {
            // Soft refusal: tell the actor only.
            if (actor != null) actor.sendOverlayMessage(Component
                    .translatable("jalsatro.okey.msg." + res.key()).withStyle(ChatFormatting.GOLD));
            return;
        }
        // Penalties are announced to the table; a bot may comment.
        if (res.key() != null && res.key().startsWith("penalty_")) {
            // Penalties are recognised only by the "penalty_" key prefix.
            tellTable(level, Component.translatable("jalsatro.okey.msg." + res.key(), name(seat))
                    .withStyle(ChatFormatting.RED), true);
            maybeTalk(level, randomBot(seat), TALK_ISLEK, 0.8f, 18);
        }
        handleEvent(level);
        // handEnded may deal the next hand. It runs before sync and notifyTurn, so clients receive
        // the state after the deal.
        if (!match.handActive && phase == PLAY) handEnded(level);
        sync(); notifyTurn(level);
    }

    // ===== EVENT SFX + REACTIONS =====

    private void handleEvent(ServerLevel level) {
        announceOpenings(level);
        // evSeq only shows that something changed. Only the latest event's type, seat and tile are
        // voiced.
        if (match.evSeq == lastEvSeq) return; // no new event
        lastEvSeq = match.evSeq;
        int s = match.evSeat;
        switch (match.evType) {
            case OkeyMatch.EV_DRAW -> { // draw
                tileSound(level, 1.35f + rng.nextFloat() * .2f, 0.55f);
                // Pile running low: a bot may remark on it once per hand.
                if (match.pileSize == 6 && pileLowHand != match.handNo) {
                    // This fires at exactly 6 tiles left, once per hand number.
                    pileLowHand = match.handNo;
                    maybeTalk(level, randomBot(-1), TALK_PILE_LOW, .7f, 12);
                }
            }
            case OkeyMatch.EV_TAKE -> { // took a discarded tile
                tileSound(level, 1.35f + rng.nextFloat() * .2f, 0.55f);
                // evFrom is the seat whose discard was taken. Taking back your own tile gets no
                // remark.
                if (match.evFrom >= 0 && match.evFrom != s) maybeTalk(level, match.evFrom, TALK_TAKEN, .35f, 10);
            }
            case OkeyMatch.EV_DISCARD -> { // discard
                tileSound(level, 1.05f + rng.nextFloat() * .15f, .8f);
                // Threw away a wild tile.
                if (match.joker.isWild(match.evTile) && match.handActive) {
                    // A wild discard is announced only while the hand is still running.
                    tellTable(level, Component.translatable("jalsatro.okey.msg.threw_okey", name(s))
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                    maybeTalk(level, randomBot(s), TALK_OKEY, .75f, 14);
                }
            }
            case OkeyMatch.EV_FINISH -> tileSound(level, .8f, 1);
            case OkeyMatch.EV_OPEN -> { tileSound(level, .95f, .9f); tileSound(level, 1.15f, .7f); }
            case OkeyMatch.EV_ISLE -> tileSound(level, 1.2f, .7f);
            case OkeyMatch.EV_INDICATOR -> { // indicator shown
                tileSound(level, 1.6f, .8f);
                tellTable(level, Component.translatable("jalsatro.okey.msg.indicator", name(s))
                        .withStyle(ChatFormatting.AQUA), false);
                if (!bots[s]) maybeTalk(level, randomBot(s), TALK_INDICATOR, .5f, 16);
            }
            default -> {}
        }
    }

    /** In 101 mode, announce each player's opening once per hand with its
     *  value (or pair count). */
    private void announceOpenings(ServerLevel level) {
        if (match.mode != OkeyMatch.MODE_101) return;
        // The opened-announcement bitmask is cleared whenever the hand number changes.
        if (announcedHand != match.handNo) { announcedHand = match.handNo; announcedOpen = 0; }
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            // Bit s marks seat s as announced. opened[s] == 0 means not opened, and 2 means opened
            // with pairs.
            if (match.opened[s] == OkeyMatch.OPEN_NONE || (announcedOpen & (1 << s)) != 0) continue;
            announcedOpen |= (1 << s);
            int v = 0, pairs = 0;
            for (Meld m : match.melds) { if (m.owner != s) continue; v += m.value(); if (m.type == Meld.PAIR) pairs++; }
            MutableComponent msg = match.opened[s] == OkeyMatch.OPEN_PAIRS
                ? Component.translatable("jalsatro.okey.msg.opened_pairs", name(s), pairs)
                : Component.translatable("jalsatro.okey.msg.opened", name(s), v);
            tellTable(level, msg
                    .withStyle(ChatFormatting.AQUA), false);
            if (bots[s]) {
                maybeTalk(level, s, TALK_OPEN_SELF, .5f, 6);
            } else {
                maybeTalk(level, randomBot(s), TALK_OPEN_OTHER, .45f, 16);
            }
        }
    }

    /** Repeats the turn prompt for a player who returns to their seat on their turn. */
    private void turnReminder(ServerPlayer p) {
        String k = match.turnPhase == OkeyMatch.DRAW
                ? "jalsatro.okey.msg.your_turn_draw" : "jalsatro.okey.msg.your_turn_discard";
        p.sendOverlayMessage(Component.translatable(k).withStyle(ChatFormatting.YELLOW));
        p.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_PLING, SoundSource.BLOCKS,
                p.getX(), p.getY(), p.getZ(), 0.4f, 1.8f, rng.nextLong()));
    }

    /** On a new turn: reset the turn clock, then either schedule the bot or
     *  prompt the human. No-op unless a hand is being played. */
    private void notifyTurn(ServerLevel level) {
        if (phase != PLAY || !match.handActive) return;
        // Example: hand 3, turn 17 gives key 3017. Setting lastTurnKey to -1 elsewhere forces the
        // next call to treat the turn as new.
        int key = match.handNo * 1000 + match.turnCounter;
        if (key == lastTurnKey) return;
        lastTurnKey = key;
        turnStartTick = level.getGameTime();
        afkWarned = false;
        slowTaunts = 0;
        int s = match.current;
        if (bots[s]) {
            botStage = 0;
            // About one turn in six the bot thinks longer and may say so.
            boolean longThink = rng.nextInt(6) == 0;
            // A normal bot waits 16 to 45 ticks. A long think adds 40, so up to 85 ticks, or d(85)
            // = 14 with fast bots.
            botWake = level.getGameTime() + d(16 + rng.nextInt(30) + (longThink ? 40 : 0));
            if (longThink) maybeTalk(level, s, TALK_THINK, .5f, 14);
            return;
        }
        ServerPlayer p = online(level, s);
        if (p == null) return;
        String k = match.turnPhase == OkeyMatch.DRAW
                ? "jalsatro.okey.msg.your_turn_draw" : "jalsatro.okey.msg.your_turn_discard";
        p.sendOverlayMessage(Component.translatable(k).withStyle(ChatFormatting.YELLOW));
        // Soft pling so the player notices; nobody else hears it.
        p.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_PLING, SoundSource.BLOCKS,
                p.getX(), p.getY(), p.getZ(), 0.4f, 1.8f, rng.nextLong()));
    }

    private void startMatch(ServerLevel level) {
        // At least one seated human is needed to start.
        if (humansSeated() == 0) return; // bots alone don't start a game
        // Make sure all four chairs are there.
        for (Direction d : Direction.Plane.HORIZONTAL) OkeyTableBlock.placeChair(level, worldPosition, d);
        // The match random is reseeded from the level random at each start.
        rng = new Random(level.getRandom().nextLong());
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            bots[s] = humans[s] == null;
            if (bots[s]) {
                botName[s] = pickBotName();
                botLook[s] = rng.nextInt(PROFESSIONS.length) * 8 + rng.nextInt(BIOMES.length);
                puff(level, s); // empty seat turns into a bot with a little cloud
            }
        }
        // Reservations and leave intents from an earlier match do not carry over.
        Arrays.fill(away, null); leaveIntent.clear();
        match.startMatch(rng);
        // Catching up with evSeq keeps the deal's own event from being voiced as a move.
        lastEvSeq = match.evSeq;
        lastTurnKey = -1;
        announcedHand = -1; announcedOpen = 0;
        botStage = 0;
        resetSeatMemory();
        // First hand of a match: no reveal of a previous hand.
        clearPrev();
        setPhase(level, SEQUENCE); seqReveal = false;
        tellTable(level, Component.translatable(match.mode == OkeyMatch.MODE_OKEY ? "jalsatro.okey.msg.started_okey" : "jalsatro.okey.msg.started_101"), true);
        sendHands(level, true);
        pendingTalk.clear(); Arrays.fill(talkLine, -1); pileLowHand = -1;
        talk(level, randomBot(-1), TALK_GREET, 30);
    }

    /** Fresh hand/match: remember the seats currently occupied by players. */
    private void resetSeatMemory() {
        seatThisHand.clear();
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (humans[s] != null) seatThisHand.put(humans[s], s);
    }

    private void setPhase(ServerLevel level, int p) {
        phase = p;
        phaseStart = level.getGameTime();
    }

    private void clearPrev() {
        prevSlots = new int[0];
        prevDiscards = new int[0]; prevMelds = new int[0];
        prevPile = 0; prevGosterge = -1; prevFinish = -1; prevWinner = -1; prevFlags = 0;
    }

    /** Freeze the result snapshot, announce the result and scores, then
     *  either deal the next hand or show the match results. */
    private void handEnded(ServerLevel level) {
        // The snapshot must be taken before dealHand below replaces the match state. Bot reactions
        // read matchOver, the scores and winnersMask before the deal as well.
        prevSlots = match.encodeSlots();
        prevDiscards = match.encodeDiscards(); prevMelds = match.encodeMelds();
        prevPile = match.pileSize; prevGosterge = match.gosterge;
        prevFinish = match.finishTile; prevWinner = match.lastWinner; prevFlags = match.lastFlags;
        int w = match.lastWinner;
        MutableComponent head;
        if (w < 0) {
            head = Component.translatable("jalsatro.okey.msg.hand_draw",
                    match.handNo);
        } else {
            // lastFlags bit 1 marks a finish with the okey, bit 2 a pairs finish. Bit 1 wins if
            // both are set.
            String how = (match.lastFlags & OkeyMatch.FLAG_OKEY) != 0 ? "jalsatro.okey.msg.how_okey"
                    : (match.lastFlags & OkeyMatch.FLAG_PAIRS) != 0 ? "jalsatro.okey.msg.how_pairs" : "jalsatro.okey.msg.how_normal";
            head = Component.translatable("jalsatro.okey.msg.hand_won",
                    match.handNo, name(w), Component.translatable(how));
            if (!bots[w]) {
                ServerPlayer p = online(level, w);
                if (p != null) p.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_CHIME, SoundSource.BLOCKS,
                        p.getX(), p.getY(), p.getZ(), 0.7f, 1.2f, rng.nextLong()));
            }
        }
        // Bot reactions before the next hand is dealt.
        handReactions(level, w);
        tellTable(level, head.withStyle(ChatFormatting.GOLD), true);
        tellTable(level, scoreLine(), true);
        if (match.matchOver) {
            setPhase(level, RESULTS);
            MutableComponent winners = Component.empty();
            boolean first = true;
            for (int s = 0; s < OkeyMatch.SEATS; s++) if ((match.winnersMask & (1 << s)) != 0) {
                if (!first) winners.append(", "); winners.append(name(s)); first = false;
            }
            tellTable(level, Component.translatable("jalsatro.okey.msg.match_over", winners)
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
            Vec3 c = Vec3.atCenterOf(worldPosition);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, c.x, c.y + .6, c.z, 30, .6, .3, .6, .02);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y + .8, c.z, 40, .5, .4, .5, .2);
        } else {
            // Deal the next hand right away — scores carry over.
            match.dealHand(rng);
            // Catching up with evSeq keeps the new deal's event from being voiced.
            lastEvSeq = match.evSeq;
            resetSeatMemory();
            setPhase(level, SEQUENCE); seqReveal = true;
            sendHands(level, true);
        }
    }

    private Component scoreLine() {
        MutableComponent line = Component.empty();
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            if (s > 0) line.append(Component.literal("  |  ").withStyle(ChatFormatting.DARK_GRAY));
            int d = match.lastDeltas[s];
            line.append(Component.literal(name(s) + " ").withStyle(ChatFormatting.WHITE));
            line.append(Component.literal(String.valueOf(match.scores[s])).withStyle(ChatFormatting.YELLOW));
            // In mode 1 (101), points are bad: +50 shows red. In okey mode, +50 shows green.
            if (d != 0) line.append(Component.literal(" (" + (d > 0 ? "+" : "") + d + ")")
                    .withStyle((d > 0) == (match.mode == OkeyMatch.MODE_101) ? ChatFormatting.RED : ChatFormatting.GREEN));
        }
        return line;
    }

    private void toLobby(ServerLevel level) {
        // Keep the lobby settings for the next match.
        int mode = match.mode, start = match.okeyStart, hands = match.hands101; boolean katla = match.katlamali;
        // The lobby settings are copied beforehand and restored right after abort().
        match.abort(); match.handActive = false; match.matchOver = false;
        match.mode = mode; match.okeyStart = start; match.hands101 = hands; match.katlamali = katla;
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            if (bots[s]) puff(level, s);
            bots[s] = false;
            // Reservations don't outlast the match.
            if (away[s] != null && humans[s] == null) names[s] = "";
            // Names kept only for absent reservation holders are cleared; seated players keep
            // theirs.
            away[s] = null;
        }
        leaveIntent.clear();
        clearPrev();
        // The first seated player becomes host.
        host = -1;
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (humans[s] != null && host < 0) host = s;
        setPhase(level, LOBBY);
        emptySince = -1;
        sendHands(level, true);
        sync();
    }

    // ===== SERVER TICK =====

    public static void serverTick(Level level, BlockPos pos, BlockState state, OkeyTableBlockEntity be) {
        if (level instanceof ServerLevel sl) be.tick(sl);
    }

    private void tick(ServerLevel level) {
        // Refill the action budget.
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (actionBudget[s] < 30) actionBudget[s]++;
        // Seats are reconciled before any phase logic, so this tick sees the current occupants.
        scanSeats(level);
        if (phase != LOBBY) {
            for (int s = 0; s < OkeyMatch.SEATS; s++) {
                // Reservations restored from disk get their time stamped on the first tick.
                if (away[s] != null && awaySince[s] == Long.MIN_VALUE) awaySince[s] = level.getGameTime();
                // Long.MIN_VALUE comes from loading. The first tick replaces it with the current
                // time, so restored reservations get a full 6000 ticks.
                if (away[s] != null) {
                    // Reservation timed out: a bot takes the seat.
                    if (level.getGameTime() - awaySince[s] > AWAY_MAX_TICKS) {
                        // The reservation ran out after 6000 ticks (5 minutes).
                        String who = names[s]; names[s] = "";
                        seatToBot(level, s, "jalsatro.okey.msg.away_timeout", who);
                        sync();
                    }
                }
                // An empty, unreserved seat is played by a bot.
                if (humans[s] == null && !bots[s] && away[s] == null) {
                    bots[s] = true;
                    botName[s] = pickBotName();
                    botLook[s] = rng.nextInt(PROFESSIONS.length) * 8 + rng.nextInt(BIOMES.length);
                    sync();
                }
            }
            boolean anyone = humansSeated() > 0;
            // Reservations count as presence, so the empty-table timer waits for absent players.
            for (UUID u : away) if (u != null) anyone = true;
            // Once nobody is seated or reserved for more than 600 ticks (30 s), or 24000 with fast
            // bots, the table returns to the lobby at the end of the tick.
            if (anyone) emptySince = -1;
            else if (emptySince < 0) emptySince = level.getGameTime();
        }
        long now = level.getGameTime();
        long t = now - phaseStart;
        switch (phase) {
            // When the sequence ends, the previous-hand snapshot is cleared, because it is only
            // needed for the reveal.
            case SEQUENCE -> { sequenceSounds(level, t); if (t >= sequenceLength(seqReveal)) { setPhase(level, PLAY); clearPrev(); sync(); notifyTurn(level); } }
            case PLAY -> {
                notifyTurn(level);
                if (match.handActive && !bots[match.current]) {
                    // AFK warning after 45 s.
                    if (away[match.current] == null && !afkWarned && now - turnStartTick > 900) {
                        afkWarned = true;
                        ServerPlayer p = online(level, match.current);
                        if (p != null) p.sendOverlayMessage(Component.translatable("jalsatro.okey.msg.afk_warn").withStyle(ChatFormatting.GOLD));
                    }
                    // A bot complains about a slow player at 18 s and again at 33 s.
                    if (away[match.current] == null) {
                        long waited = now - turnStartTick;
                        // SLOW_TICKS is 360 ticks (18 s); the second taunt comes at 660 ticks (33
                        // s). slowTaunts resets on each new turn.
                        if ((slowTaunts == 0 && waited > SLOW_TICKS)
                                || (slowTaunts == 1 && waited > SLOW_TICKS + 300)) {
                            slowTaunts++;
                            talk(level, randomBot(match.current), TALK_SLOW, 1);
                        }
                    }
                    // Auto-play after 60 s, or 20 s for an away player.
                    int limit = (away[match.current] != null) ? AWAY_TURN_TICKS : AFK_TICKS;
                    // AWAY_TURN_TICKS is 400 (20 s) and AFK_TICKS is 1200 (60 s).
                    if (match.handActive && !bots[match.current] && now - turnStartTick > limit) autoPlayAfk(level, now);
                }
                if (match.handActive && bots[match.current]) botTick(level, now);
                // Checked every 40 ticks (2 s), with a 1 in 9 chance each time.
                if (match.handActive && bots[match.current] && now % 40 == 0) botLookAround(level);
            }
            // Results replay the reveal and topple sounds for 96 ticks. After a further 120-tick
            // hold, at t = 216, the table returns to the lobby.
            case RESULTS -> { if (t < T_REVEAL + T_TOPPLE) sequenceSounds(level, t); if (t >= T_REVEAL + T_TOPPLE + T_RESULTS_HOLD) toLobby(level); }
            default -> {}
        }

        talkTick(level, now);

        // Nobody seated and no reservations for a while: back to the lobby.
        if (phase != LOBBY && emptySince >= 0 && now - emptySince > (FAST ? 24000 : 600)) toLobby(level);
    }

    /** Plays the turn of an AFK or away player with the bot logic. */
    private void autoPlayAfk(ServerLevel level, long now) {
        int s = match.current;
        tellTable(level, Component.translatable(
                away[s] != null ? "jalsatro.okey.msg.away_auto" : "jalsatro.okey.msg.afk", name(s)).withStyle(ChatFormatting.GRAY), false);
        // Bot logic is used for the draw, and for the discard only if the same seat still holds
        // the turn and has drawn. The draw may end the hand or move the turn.
        if (match.turnPhase == OkeyMatch.DRAW) afterAction(level, OkeyBot.drawPhase(match, s, rng), s, null);
        if (match.handActive && match.current == s && match.turnPhase == OkeyMatch.DISCARD)
            afterAction(level, OkeyBot.discardPhase(match, s, rng, now), s, null);
        // The clock is reset so the same stalled turn is not auto-played again on the next tick.
        turnStartTick = now;
    }

    /** Tile sounds for the reveal, shuffle, stacking and deal stages. */
    private void sequenceSounds(ServerLevel level, long t) {
        // Without a reveal the shuffle starts at t = 0. With a reveal, or in results, the 36-tick
        // topple window starts at T_REVEAL = 60.
        long base = (!seqReveal && phase != RESULTS) ? 0 : T_REVEAL;
        if (seqReveal || phase == RESULTS) {
            long tt = t - base; // topple window
            // Clatter sounds play from tick 9 to 25 of the topple window: every tick until 16,
            // then every other tick, quieter.
            if (tt >= 9 && tt < 26 && (tt < 16 || tt % 2 == 0)) {
                tileSound(level, .9f + rng.nextFloat() * .6f, (tt < 16 ? .6f : .3f) * (.7f + rng.nextFloat() * .4f));
            }
            if (tt == 12) level.playSound(null, worldPosition, SoundEvents.BAMBOO_WOOD_HIT, SoundSource.BLOCKS, .8f, .6f);
            if (tt == 31) level.playSound(null, worldPosition, SoundEvents.BAMBOO_WOOD_HIT, SoundSource.BLOCKS, .4f, .8f); // settle tap
            base += T_TOPPLE;
        }
        if (phase == RESULTS) return; // results only replay the reveal
        long st = t - base;
        if (st >= 0 && st < T_SHUFFLE && st % 2 == 0) tileSound(level, .8f + rng.nextFloat() * .8f, .25f + rng.nextFloat() * .25f);
        // dt is the time into the deal stage, which starts at st = 94 (64 shuffle + 30 stack).
        long dt = st - T_SHUFFLE - T_STACK;
        if (st >= T_SHUFFLE && st < T_SHUFFLE + T_STACK && st % 4 == 0) tileSound(level, 1.3f, .3f);
        if (dt >= 0 && dt < T_DEAL && dt % 5 == 0) tileSound(level, 1.5f + rng.nextFloat() * .2f, .3f);
    }

    private void tileSound(ServerLevel level, float pitch, float volume) {
        SoundEvent e = rng.nextBoolean() ? SoundEvents.BAMBOO_WOOD_HIT : SoundEvents.STONE_BUTTON_CLICK_ON;
        level.playSound(null, worldPosition, e, SoundSource.BLOCKS, volume * .7f, pitch);
    }

    /** Occasional quiet villager sound from the bot whose turn it is. */
    private void botLookAround(ServerLevel level) {
        if (rng.nextInt(9) == 0) {
            level.playSound(null, seatPos(match.current), SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL, .45f, .9f + rng.nextFloat() * .2f);
        }
    }

    private BlockPos seatPos(int s) { return worldPosition.relative(OkeySeats.dir(s)); }

    /** One bot turn step per wake: 0 sort + draw, 1 pre-discard steps, then discard. */
    private void botTick(ServerLevel level, long now) {
        // Each call does at most one stage, and only once botWake has passed.
        if (now < botWake) return;
        int s = match.current;
        switch (botStage) {
            case 0 -> {
                match.sortRuns(s);
                // botIndicator is a one-element holder passed to preDiscardStep. It is cleared at
                // the start of each bot turn.
                botIndicator[0] = false;
                if (match.turnPhase == OkeyMatch.DRAW) {
                    afterAction(level, OkeyBot.drawPhase(match, s, rng), s, null);
                    // If the bot had already drawn (turnPhase 1), the draw is skipped and it waits
                    // 8 ticks instead.
                    botWake = now + d(10 + rng.nextInt(16));
                } else botWake = now + d(8);
                botStage = 1;
            }
            case 1 -> {
                // Stage 1 repeats, one step per wake, while preDiscardStep reports progress.
                if (OkeyBot.preDiscardStep(match, s, rng, botIndicator)) {
                    afterAction(level, OkeyMatch.Res.ok(), s, null);
                    botWake = now + d(16 + rng.nextInt(12));
                } else { botStage = 2; botWake = now + d(8 + rng.nextInt(18)); }
            }
            default -> {
                var res = OkeyBot.discardPhase(match, s, rng, now);
                // The stage is reset before afterAction, which may start the next bot turn through
                // notifyTurn.
                botStage = 0;
                afterAction(level, res, s, null);
                // Discard failed: throw the first tile in the rack so the game goes on.
                if (res.code() == OkeyMatch.Res.ERR) {
                    // Fallback after a failed discard: the first occupied slot (non-negative) of
                    // up to 30 is discarded, so the turn does not stall.
                    for (int i = 0; i < OkeyMatch.SLOTS; i++) {
                        if (match.slots[s][i] < 0) continue;
                        var r1 = match.discard(s, i, now + 1000);
                        // A soft refusal (CONFIRM) gets exactly one retry.
                        if (r1.code() == OkeyMatch.Res.CONFIRM) r1 = match.discard(s, i, now + 1000);
                        afterAction(level, r1, s, null);
                        break;
                    }
                }
            }
        }
    }

    // ===== BOT REACTIONS =====

    /** End-of-hand bot reactions: the winning bot gloats, up to two other bots
     *  react, and at match end the worst-scoring losing bot complains. */
    private void handReactions(ServerLevel level, int w) {
        pendingTalk.clear();
        boolean over = match.matchOver;
        int worst = -1;
        if (over) {
            // The worst loser is the bot outside winnersMask with the highest score in 101 mode,
            // or the lowest score in okey mode.
            for (int s = 0; s < OkeyMatch.SEATS; s++) if (bots[s] && (match.winnersMask & (1 << s)) == 0
                    && (worst < 0 || (match.mode == OkeyMatch.MODE_101
                        ? match.scores[s] > match.scores[worst] : match.scores[s] < match.scores[worst]))) worst = s;
        }
        if (w >= 0 && bots[w]) talk(level, w, over && (match.winnersMask & (1 << w)) != 0 ? TALK_MATCH_WIN : TALK_WIN, 14);
        List<Integer> others = new ArrayList<>();
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (bots[s] && s != w) others.add(s);
        Collections.shuffle(others, rng);
        // On a drawn hand (w < 0) one bot speaks. Otherwise up to two bots other than the winner
        // react.
        int n = w < 0 ? 1 : Math.min(2, others.size());
        for (int i = 0; i < others.size() && i < n; i++) {
            int s = others.get(i);
            int cat = w < 0 ? TALK_DRAW
                    : (over && s == worst) ? TALK_MATCH_LOSE
                    : (over && (match.winnersMask & (1 << s)) != 0) ? TALK_MATCH_WIN : TALK_LOSE;
            // Staggered delays: the first speaker waits 30 to 39 ticks, the second 56 to 65.
            talk(level, s, cat, 30 + i * 26 + rng.nextInt(10));
        }
        // The worst loser always speaks, unless already picked above.
        if (worst >= 0 && !others.subList(0, Math.min(n, others.size())).contains(worst))
            talk(level, worst, TALK_MATCH_LOSE, 90);
    }

    /** Queue a line for a bot seat after a delay; one pending line per seat. */
    private void talk(ServerLevel level, int seat, int cat, int delay) {
        if (seat < 0 || !bots[seat]) return;
        // One pending line per seat. Later requests for that seat are dropped, not queued.
        for (long[] p : pendingTalk) if (p[1] == seat) return;
        // The delay is at least 1 tick, so the line fires on a later tick.
        pendingTalk.add(new long[]{ level.getGameTime() + Math.max(1, delay), seat, cat });
    }

    /** Random line for event reactions, with a 3 s cooldown and nothing queued. */
    private void maybeTalk(ServerLevel level, int seat, int cat, float chance, int delay) {
        if (seat < 0 || !bots[seat] || rng.nextFloat() >= chance) return;
        // 60 ticks = 3 s since the last spoken line. Any queued line also blocks a random
        // reaction.
        if (level.getGameTime() - lastTalk < 60 || !pendingTalk.isEmpty()) return;
        talk(level, seat, cat, delay);
    }

    private int randomBot(int except) {
        int[] c = new int[OkeyMatch.SEATS]; int n = 0;
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (bots[s] && s != except) c[n++] = s;
        // Returns -1 when no other seat is a bot. talk and maybeTalk ignore -1.
        return n == 0 ? -1 : c[rng.nextInt(n)];
    }

    /** Fires due lines and grumbles and expires speech bubbles. */
    private void talkTick(ServerLevel level, long now) {
        boolean changed = false;
        for (Iterator<long[]> it = pendingTalk.iterator(); it.hasNext(); ) {
            long[] p = it.next();
            if (p[0] > now) continue;
            it.remove();
            int seat = (int) p[1], cat = (int) p[2];
            // Seat no longer a bot or match over: drop the line.
            if (!bots[seat] || phase == LOBBY) continue;
            // Lines due for a seat that is no longer a bot, or due after a return to the lobby,
            // are dropped above.
            int n = TALK_COUNT[cat];
            int line;
            // The slow taunt often uses its first line.
            if (cat == TALK_SLOW && lastLineOf[cat] != 0 && rng.nextFloat() < .4f) line = 0;
            else {
                line = rng.nextInt(n);
                // Shifting by 1..n-1 modulo n never lands on the last line. Example: n = 5, last =
                // 2, a roll of 2 becomes 3, 4, 0 or 1.
                if (line == lastLineOf[cat] && n > 1) line = (line + 1 + rng.nextInt(n - 1)) % n; // never repeat
            }
            lastLineOf[cat] = line;
            talkLine[seat] = cat * 100 + line; talkStart[seat] = now; lastTalk = now;
            talkSound(level, seat, cat);
            // Slow taunts are also written to chat.
            if (cat == TALK_SLOW) {
                Component msg = Component.literal(name(seat) + ": ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.translatable("jalsatro.okey.talk." + TALK_CATS[cat] + "." + line)
                                .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
                tellTable(level, msg, true);
            }
            changed = true;
        }
        // Delayed grumbles.
        for (Iterator<long[]> it = pendingGrumble.iterator(); it.hasNext(); ) {
            long[] p = it.next();
            if (p[0] > now) continue;
            it.remove();
            int seat = (int) p[1];
            if (!bots[seat]) continue; // seat no longer a bot
            level.playSound(null, seatPos(seat), SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL,
                    .75f, .55f + rng.nextFloat() * .12f);
        }
        // Expire bubbles.
        for (int s = 0; s < OkeyMatch.SEATS; s++) if (talkLine[s] >= 0 && now - talkStart[s] > TALK_TICKS) talkLine[s] = -1;
        // Only new lines trigger a block update. Bubbles expire after 76 ticks without one.
        if (changed) syncQuiet();
    }

    /** Villager sound per line category, plus delayed grumbles after losses and slow taunts. */
    private void talkSound(ServerLevel level, int seat, int cat) {
        float pitch = 0.85f + rng.nextFloat() * 0.35f;
        SoundEvent s = switch (cat) {
            case TALK_WIN, TALK_MATCH_WIN -> SoundEvents.VILLAGER_CELEBRATE;
            case TALK_ISLEK, TALK_OPEN_SELF, TALK_GREET -> SoundEvents.VILLAGER_YES;
            case TALK_OPEN_OTHER, TALK_THINK, TALK_PILE_LOW, TALK_DRAW -> SoundEvents.VILLAGER_AMBIENT;
            case TALK_INDICATOR -> SoundEvents.VILLAGER_TRADE;
            default -> SoundEvents.VILLAGER_NO; // slow, lose, okey, match lose, taken
        };
        level.playSound(null, seatPos(seat), s, SoundSource.NEUTRAL, .9f, pitch);
        if (cat == TALK_LOSE || cat == TALK_MATCH_LOSE || (cat == TALK_SLOW && rng.nextBoolean())) {
            // A grumble follows 10 to 15 ticks later. A lost match gets a second one at 24 to 29
            // ticks.
            pendingGrumble.add(new long[]{ level.getGameTime() + 10 + rng.nextInt(6), seat });
            // A lost match gets a second grumble.
            if (cat == TALK_MATCH_LOSE) pendingGrumble.add(new long[]{ level.getGameTime() + 24 + rng.nextInt(6), seat });
        }
    }

    private @Nullable ServerPlayer online(ServerLevel level, int s) {
        UUID id = humans[s];
        if (id == null) return null;
        // Returns null for an empty seat and for a player who is not online.
        return level.getServer().getPlayerList().getPlayer(id);
    }

    private void tellTable(ServerLevel level, Component msg, boolean chat) {
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            ServerPlayer p = online(level, s);
            if (p != null) {
                // chat true writes to the chat log; false shows the text in the overlay above the
                // hotbar.
                if (chat) p.sendSystemMessage(msg); else p.sendOverlayMessage(msg);
            }
        }
    }

    private void tableClick(ServerLevel level) {
        level.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, .3f, 1.4f);
    }

    /** Send each seated player their own rack; outside a hand and its deal
     *  sequence the rack is sent empty. Unchanged racks are skipped unless forced. */
    private void sendHands(ServerLevel level, boolean force) {
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            ServerPlayer p = online(level, s);
            if (p == null) continue;
            // Outside a running hand or its deal sequence every seat receives 30 empty slots (-1).
            int[] slots = (match.handActive || phase == SEQUENCE) ? match.slots[s].clone() : emptySlots();
            // The hand number is mixed into the hash, so an identical rack in a new hand is still
            // sent.
            int h = Arrays.hashCode(slots) * 31 + match.handNo;
            if (force || h != sentHash[s]) {
                sentHash[s] = h;
                ServerPlayNetworking.send(p, new OkeyNet.HandPayload(worldPosition, s, slots));
            }
        }
    }

    private static int[] emptySlots() {
        int[] e = new int[OkeyMatch.SLOTS];
        Arrays.fill(e, -1);
        return e;
    }

    public void sync() {
        // setChanged marks the chunk for saving. The racks are resent only where they changed.
        setChanged();
        if (level instanceof ServerLevel sl) {
            sendHands(sl, false);
            BlockState s = getBlockState();
            level.sendBlockUpdated(worldPosition, s, s, Block.UPDATE_CLIENTS);
        }
    }

    /** Like sync(), but without resending the racks. */
    private void syncQuiet() {
        setChanged();
        if (level != null) {
            BlockState s = getBlockState();
            level.sendBlockUpdated(worldPosition, s, s, Block.UPDATE_CLIENTS);
        }
    }

    // ===== PERSISTENCE =====

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel sl) {
            // Remove this table's chairs (those facing the table) and their seat entities.
            for (int s = 0; s < OkeyMatch.SEATS; s++) {
                BlockPos c = pos.relative(OkeySeats.dir(s));
                BlockState cs = sl.getBlockState(c);
                // Only chairs that face this table are removed. A chair turned another way, or
                // belonging to another table, stays.
                if (!cs.is(JalsatroBlocks.CHAIR)
                        || cs.getValue(ChairBlock.FACING) != OkeySeats.dir(s).getOpposite()) continue;
                for (SeatEntity e : sl.getEntitiesOfClass(SeatEntity.class, new AABB(c))) {
                    e.ejectPassengers(); e.discard();
                }
                // Seat entities are removed first, then the chair becomes air.
                sl.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putIntArray("meta", match.encodeMeta());
        out.putIntArray("seats", match.encodeSeats());
        out.putIntArray("disc", match.encodeDiscards());
        out.putIntArray("melds", match.encodeMelds());
        int[] m = new int[OkeyMatch.SEATS];
        for (int s = 0; s < OkeyMatch.SEATS; s++) m[s] = match.slotMask(s);
        out.putIntArray("masks", m);
        int botBits = 0; for (int s = 0; s < OkeyMatch.SEATS; s++) if (bots[s]) botBits |= (1 << s);
        // "tbl" layout, 12 ints: phase, reveal, host, bot bitmask, then botName for seats 0 to 3,
        // then botLook for seats 0 to 3. Loading needs at least 12 entries.
        out.putIntArray("tbl", new int[]{ phase, seqReveal ? 1 : 0, host, botBits, botName[0], botName[1], botName[2], botName[3], botLook[0], botLook[1], botLook[2], botLook[3] });
        out.putLong("ps", phaseStart);
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            // Only seated players are written. Names of reserved seats go under "an".
            if (humans[s] != null) { out.putString("u" + s, humans[s].toString()); out.putString("n" + s, names[s]); }
        }

        // Last hand's result snapshot.
        out.putIntArray("pslots", prevSlots);
        out.putIntArray("pdisc", prevDiscards); out.putIntArray("pmelds", prevMelds);
        out.putIntArray("pmeta", new int[]{ prevPile, prevGosterge, prevFinish, prevWinner, prevFlags });
        out.putIntArray("talk", talkLine.clone());
        // Reserved seats: owner, name and since when.
        int awm = 0;
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            if (away[s] != null) {
                awm |= (1 << s);
                out.putString("aw" + s, away[s].toString());
                out.putString("an" + s, names[s]);
                out.putLong("at" + s, awaySince[s]);
            }
        }
        out.putInt("awm", awm);
        for (int s = 0; s < OkeyMatch.SEATS; s++) out.putLong("tk" + s, talkStart[s]);
        // writingDisk is set only around saveWithFullMetadata. The update tag built by
        // saveCustomOnly leaves it false, so clients never receive racks, the pile or seat memory.
        if (writingDisk) {
            // Hidden hand data (racks, pile) and seat memory go to disk only, never to clients.
            out.putIntArray("slots", match.encodeSlots());
            out.putIntArray("pile", match.encodePile());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<UUID, Integer> e : seatThisHand.entrySet())
                sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
            out.putString("sth", sb.toString());
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        match.decodeMeta(in.getIntArray("meta").orElse(null));
        match.decodeSeats(in.getIntArray("seats").orElse(null));
        match.decodeDiscards(in.getIntArray("disc").orElse(null));
        match.decodeMelds(in.getIntArray("melds").orElse(null));
        // The client uses masks for the other seats' racks, whose contents it is never sent.
        int[] m = in.getIntArray("masks").orElse(new int[OkeyMatch.SEATS]);
        for (int s = 0; s < OkeyMatch.SEATS && s < m.length; s++) masks[s] = m[s];

        int[] t = in.getIntArray("tbl").orElse(null);
        // If "tbl" is missing or shorter than 12 entries, phase, host and the bot fields keep
        // their current values.
        if (t != null && t.length >= 12) {
            phase = t[0]; seqReveal = t[1] == 1; host = t[2];
            for (int s = 0; s < OkeyMatch.SEATS; s++) {
                bots[s] = (t[3] & (1 << s)) != 0;
                botName[s] = t[4 + s];
                botLook[s] = t[8 + s];
            }
        }
        phaseStart = in.getLongOr("ps", 0);
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            String u = in.getStringOr("u" + s, "");
            UUID id = null;
            // A missing or unparsable UUID leaves the seat empty with an empty name.
            if (!u.isEmpty()) try { id = UUID.fromString(u); } catch (IllegalArgumentException ignored) {}
            humans[s] = id; names[s] = id == null ? "" : in.getStringOr("n" + s, "?");
        }
        prevSlots = in.getIntArray("pslots").orElse(new int[0]);
        prevDiscards = in.getIntArray("pdisc").orElse(new int[0]); prevMelds = in.getIntArray("pmelds").orElse(new int[0]);
        int[] pm = in.getIntArray("pmeta").orElse(new int[]{0, -1, -1, -1, 0});
        if (pm.length >= 5) { prevPile = pm[0]; prevGosterge = pm[1]; prevFinish = pm[2]; prevWinner = pm[3]; prevFlags = pm[4]; }
        int awm = in.getIntOr("awm", 0);
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            // Every reservation is cleared first. A bad UUID under a set bit leaves that seat
            // unreserved.
            away[s] = null;
            if ((awm & (1 << s)) != 0) {
                try {
                    away[s] = UUID.fromString(in.getStringOr("aw" + s, ""));
                    awaySince[s] = in.getLongOr("at" + s, 0);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        int[] tl = in.getIntArray("talk").orElse(null);
        for (int s = 0; s < OkeyMatch.SEATS; s++) {
            talkLine[s] = tl != null && s < tl.length ? tl[s] : -1;
            talkStart[s] = in.getLongOr("tk" + s, 0);
        }
        // The hidden arrays are present only in disk saves, never in client updates.
        boolean hidden = in.getIntArray("slots").isPresent() && in.getIntArray("pile").isPresent();
        in.getIntArray("slots").ifPresent(match::decodeSlots);
        in.getIntArray("pile").ifPresent(match::decodePile);
        String sth = in.getStringOr("sth", "");

        if (level != null && level.isClientSide()) {
            // Client: mirror reservations (with names) and start the event
            // animation on a new event, but not on the first sync.
            awayMask = awm;
            for (int s = 0; s < OkeyMatch.SEATS; s++) if ((awm & (1 << s)) != 0 && names[s].isEmpty())
                names[s] = in.getStringOr("an" + s, "?");
            // The first sync after load only records evSeq and starts no animation.
            if (clientSynced && match.evSeq != seenEvSeq && level != null)
                evAnimStart = level.getGameTime();
            seenEvSeq = match.evSeq;
            clientSynced = true;
        } else {
            // Server: players seated mid-match at save time become reservations;
            // the next seat scan assigns the seats again.
            for (int s = 0; s < OkeyMatch.SEATS; s++) {
                // Anyone seated at save time becomes a reservation, and humans is then cleared.
                // When they sit again, onJoin clears the reservation and assigns the seat again.
                if (humans[s] != null && away[s] == null && phase != LOBBY) {
                    away[s] = humans[s];
                    awaySince[s] = Long.MIN_VALUE; // stamped at the first server tick
                }
                if (away[s] != null) names[s] = in.getStringOr("an" + s, names[s]);
            }
            Arrays.fill(humans, null);
            // The host is recomputed: the first player onJoin sees becomes host.
            host = -1;

            // Catching up with evSeq keeps the loaded event from being replayed as new.
            lastEvSeq = match.evSeq;
            seatThisHand.clear();
            // Entries have the form "uuid=seat;". Empty or malformed parts are skipped, and
            // NumberFormatException is an IllegalArgumentException.
            for (String part : sth.split(";")) {
                int c = part.indexOf('=');
                if (c <= 0) continue;
                try { seatThisHand.put(UUID.fromString(part.substring(0, c)), Integer.parseInt(part.substring(c + 1))); }
                catch (IllegalArgumentException ignored) {}
            }

            // A running match saved without its hidden hand can't be resumed: back to the lobby.
            if (phase != LOBBY && !hidden) {
                // A running match saved without its hidden hand cannot resume. The table goes back
                // to the lobby with no bots, reservations or names.
                match.abort();
                match.handActive = false; match.matchOver = false;
                phase = LOBBY;
                Arrays.fill(bots, false);
                Arrays.fill(away, null);
                Arrays.fill(names, "");
                clearPrev();
            }
        }
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is written while writingDisk is false, so it carries only the public
        // table state.
        return saveCustomOnly(registries);
    }

    @Override
    public void saveWithFullMetadata(ValueOutput output) {
        // The flag is cleared in finally, so a failed save cannot leave hidden data switched on
        // for later client updates.
        writingDisk = true;
        try {
            super.saveWithFullMetadata(output);
        } finally {
            writingDisk = false;
        }
    }
}
