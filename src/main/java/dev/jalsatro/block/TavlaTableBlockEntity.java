/*
 * Runs a two-seat tavla table as a block entity: right-clicks seat players, collect emerald
 * stakes, start a human or bot match and forward board clicks to TavlaGame, whose Outcome values
 * pick the sound, message and turn handling that follow. The static serverTick drives the rest
 * each tick in a fixed order: bot speech, the post-game countdown, the bot's moves or its taunts,
 * then a once-per-second check that seated players are still near. The bot's turns run through
 * botTick, paced by botWake and fed one move at a time from a plan TavlaBot computes. State is
 * written to NBT and also sent to clients as the update tag; on the client, loadAdditional starts
 * the roll and move animations by comparing sequence numbers.
 */
package dev.jalsatro.block;

import dev.jalsatro.JalsatroBlocks;
import dev.jalsatro.tavla.Board;
import dev.jalsatro.tavla.BoardLayout;
import dev.jalsatro.tavla.Move;
import dev.jalsatro.tavla.TavlaBot;
import dev.jalsatro.tavla.TavlaGame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Every public game change ends in sync(), so the same NBT written by saveAdditional reaches both
 * disk and clients.
 */
public class TavlaTableBlockEntity extends BlockEntity {
    /**
     * Radius in blocks around the block centre; compared squared (144) against the player's
     * squared distance in the presence check.
     */
    private static final double MAX_DISTANCE = 12.0;
    /** Grace period for a player who is away from the table (30 s). */
    private static final int ABSENT_LIMIT = 600;
    /**
     * Ticks the finished board stays visible before serverTick resets the game; while it counts
     * down, serverTick skips bot play and presence checks.
     */
    private static final int OVER_DELAY = 120;
    /**
     * Upper bound for each seat's stake; the pot paid at finish is twice the stake.
     */
    private static final int MAX_STAKE = 576;

    /**
     * The whole rules state; this entity only routes input and output around it and never edits
     * the board directly.
     */
    private final TavlaGame game = new TavlaGame();

    /**
     * Name-based UUID, so the bot gets the same id in every session; refund and the presence check
     * both skip this id.
     */
    public static final UUID BOT_ID =
        UUID.nameUUIDFromBytes("jalsatro:tavla-koylu".getBytes(StandardCharsets.UTF_8));

    /** Dialog bubble rows per category (resource: jalsatro.tavla.talk.<cat>.<i>). */
    public static final String[] TALK_CATS =
        {"slow", "hit", "hurt", "double", "win", "lose", "mars_win", "mars_lose", "greet"};
    /**
     * Parallel to TALK_CATS and indexed by the T_ constants below; talkTick picks a line index in
     * [0, count).
     */
    public static final int[] TALK_COUNT = {6, 6, 5, 4, 5, 5, 3, 3, 4};
    /**
     * Category indexes into TALK_CATS, TALK_COUNT and lastLine.
     */
    public static final int T_SLOW = 0, T_HIT = 1, T_HURT = 2, T_DOUBLE = 3, T_WIN = 4, T_LOSE = 5,
        T_MARS_WIN = 6, T_MARS_LOSE = 7, T_GREET = 8;
    /**
     * Read once from the system property jalsatro.tavlaauto.
     */
    private static final boolean AUTO_WHITE = Boolean.getBoolean("jalsatro.tavlaauto");
    /**
     * Ticks a speech bubble stays up; talkTick clears talkLine once more than this has passed
     * since talkStart.
     */
    public static final int TALK_TICKS = 76;

    // ---------------------------------------------------------------- BOT
    private boolean bot;
    /**
     * Packed appearance: profession index times 8 plus biome index, chosen in startBotGame and
     * saved for the client.
     */
    private int botLook;
    /**
     * Game time before which botTick does nothing; used for reaction delays between rolls and
     * moves.
     */
    private long botWake;
    /**
     * Moves still to play this turn, consumed from the front one per bot action; cleared on a new
     * roll, a rejected move, a passed turn and on load.
     */
    private final List<Move> botPlan = new ArrayList<>();
    /**
     * End of the window in which a second plain click from the white seat starts a bot game; -1
     * means no window is open.
     */
    private long inviteUntil = -1L;

    private int talkLine = -1;
    private long talkStart;
    /**
     * Game time when the queued line should be spoken; -1 means nothing is queued, and a new say()
     * overwrites a pending one.
     */
    private long talkAt = -1L;
    private int talkCat = -1;
    /**
     * Last line index spoken per category, so talkTick can avoid repeating it.
     */
    private final int[] lastLine = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Set by notifyTurn; serverTick measures how long the human has been on the current turn from
     * this.
     */
    private long turnStartTick;
    private int turnKey = -1;
    /**
     * Slow taunts already given this turn (0, 1 or 2); reset by notifyTurn.
     */
    private int slowTaunts;

    /**
     * Drives bot choices and speech; dice rolls use the level's random instead.
     */
    private final java.util.Random rng = new java.util.Random();

    /**
     * Ticks each seat has been absent, advanced in steps of 20 by the once-per-second presence
     * check.
     */
    private final int[] absentTicks = new int[2];
    private int overTimer;
    /**
     * Seat that has armed a resignation with one sneak-click, -1 if none; resignUntil is its
     * deadline in game time.
     */
    private int resignSide = -1;
    private long resignUntil;

    // Legal source/target point sets are cached; the cache is invalidated on load.
    private boolean cacheDirty = true;
    /**
     * These sets are only recomputed when cacheDirty is set, which happens at construction and in
     * loadAdditional, so they follow the last loaded state.
     */
    private Set<Integer> cachedSources = java.util.Collections.emptySet();
    private Set<Integer> cachedTargets = java.util.Collections.emptySet();

    /**
     * The block entity type comes from the mod's block registry holder.
     */
    public TavlaTableBlockEntity(BlockPos pos, BlockState state) {
        super(JalsatroBlocks.TAVLA_TABLE_ENTITY, pos, state);
    }

    public TavlaGame game() {
        return game;
    }

    public boolean bot() {
        return bot;
    }

    public int botLook() {
        return botLook;
    }

    public int talkLine() {
        return talkLine;
    }

    public long talkStart() {
        return talkStart;
    }

    // ---------------------------------------------------- roll animation

    private boolean clientSynced;
    private long rollAnimStart = Long.MIN_VALUE;
    private int seenRollSeq;

    // ----------------------------------------------- checker move animation

    /** Client-side start tick of the last checker move animation, detected via the game's move sequence. */
    private int seenMoveSeq;
    private long moveAnimStart = Long.MIN_VALUE;

    public long rollAnimStart() {
        return rollAnimStart;
    }

    public long moveAnimStart() {
        return moveAnimStart;
    }

    /** Clickable source points while nothing is selected; empty otherwise. */
    public Set<Integer> sources() {
        // Recomputes only if the last loaded state has not been read yet.
        refreshCache();
        return cachedSources;
    }

    public Set<Integer> targets() {
        refreshCache();
        return cachedTargets;
    }

    /**
     * Outside MOVING both sets are empty; during MOVING sources are offered only while no checker
     * is selected, and targets come from the current selection.
     */
    private void refreshCache() {
        if (!cacheDirty) return;
        cacheDirty = false;
        if (game.phase() == TavlaGame.MOVING) {
            cachedSources = game.selected() < 0 ? game.sources() : Set.of();
            cachedTargets = game.targetsOfSelected();
        } else {
            cachedSources = Set.of();
            cachedTargets = Set.of();
        }
    }

    //  INTERACTION

    public void interact(ServerLevel level, Player player, ItemStack held, Vec3 hit) {
        // seatOf returns -1 for a player holding neither seat.
        UUID id = player.getUUID();
        int seat = game.seatOf(id);
        boolean sneak = player.isShiftKeyDown();
        // Stake value of the held item: 1 for an emerald, 9 for an emerald block, 0 otherwise.
        int emeraldValue = held.is(Items.EMERALD) ? 1 : held.is(Items.EMERALD_BLOCK) ? 9 : 0;

        // Any phase other than WAITING, ROLL and MOVING only tells the player the game is over.
        switch (game.phase()) {
            case TavlaGame.WAITING -> interactWaiting(level, player, held, seat, sneak, emeraldValue);
            case TavlaGame.ROLL, TavlaGame.MOVING ->
                interactPlaying(level, player, seat, sneak, hit);
            default -> overlay(player, Component.translatable("jalsatro.tavla.msg.over"));
        }
        // Sent after every branch, including refusals, so clients always get the current state.
        sync();
    }

    /**
     * An unseated player takes white if it is free, otherwise takes black and starts the game; the
     * white player can raise the stake, leave by sneaking, or double-click to call the bot.
     */
    private void interactWaiting(
        ServerLevel level, Player player, ItemStack held, int seat, boolean sneak, int emeraldValue
    ) {
        if (seat == -1) {
            // The first player may bring a held emerald as the opening stake in the same click.
            if (game.players[0] == null) {
                game.seat(0, player.getUUID(), player.getPlainTextName());
                absentTicks[0] = absentTicks[1] = 0;
                if (emeraldValue > 0) addStake(player, held, emeraldValue);
                overlay(player, Component.translatable("jalsatro.tavla.msg.seated_white")
                    .withStyle(ChatFormatting.GREEN));
                sound(level, SoundEvents.CHERRY_WOOD_PLACE, 1.0f);
                return;
            }
            // Join — the joiner matches the stake from their inventory, then the game starts immediately.
            if (game.stake > 0) {
                // Only loose emeralds count toward matching the stake; emerald blocks are not
                // accepted here.
                int have = player.getInventory().countItem(Items.EMERALD);
                if (have < game.stake && !player.hasInfiniteMaterials()) {
                    overlay(player, Component.translatable("jalsatro.tavla.msg.need_emeralds", game.stake)
                        .withStyle(ChatFormatting.RED));
                    return;
                }
                if (!player.hasInfiniteMaterials()) {
                    // Removes exactly game.stake emeralds from anywhere in the inventory, craft
                    // slots included; creative-style players pay nothing.
                    player.getInventory().clearOrCountMatchingItems(
                        s -> s.is(Items.EMERALD), game.stake, player.inventoryMenu.getCraftSlots());
                }
            }
            game.seat(1, player.getUUID(), player.getPlainTextName());
            // Dice supplier gives 1 to 6; start() uses it for the opening roll that decides who
            // begins.
            game.start(() -> level.getRandom().nextInt(6) + 1);
            absentTicks[0] = absentTicks[1] = 0;
            diceSound(level);
            // The opening dice are read back only to show them in the start message.
            int[] d = game.rolled();
            Component starter = Component.literal(game.names[game.current()]).withStyle(ChatFormatting.YELLOW);
            tellPlayers(level, Component.translatable("jalsatro.tavla.msg.started",
                game.names[0], game.names[1], d[0], d[1], starter));
            notifyTurn(level);
            return;
        }

        if (seat == 0) {
            if (emeraldValue > 0) {
                addStake(player, held, emeraldValue);
                return;
            }
            if (sneak) {
                // White leaves: the stake goes back to them before reset clears the seats.
                refund(level, 0, game.stake);
                game.reset();
                overlay(player, Component.translatable("jalsatro.tavla.msg.left"));
                return;
            }
            long now = level.getGameTime();
            // A second click inside the 100-tick window, e.g. at tick 1050 after a first click at
            // 1000, starts the bot game and closes the window.
            if (now <= inviteUntil) {
                inviteUntil = -1;
                startBotGame(level, player);
                return;
            }
            inviteUntil = now + 100; // double-click window: a second click within it starts a bot game
            overlay(player, Component.translatable("jalsatro.tavla.msg.bot_hint").withStyle(ChatFormatting.AQUA));
        }
    }

    /** Takes one item from the held stack and adds its value to the shared stake. */
    private void addStake(Player player, ItemStack held, int value) {
        if (game.stake + value > MAX_STAKE) {
            overlay(player, Component.translatable("jalsatro.tavla.msg.stake_max", MAX_STAKE)
                .withStyle(ChatFormatting.RED));
            return;
        }
        // Only one item leaves the stack per click, even for a full stack.
        if (!player.hasInfiniteMaterials()) held.shrink(1);
        game.stake += value;
        overlay(player, Component.translatable("jalsatro.tavla.msg.stake", game.stake)
            .withStyle(ChatFormatting.GREEN));
        // addStake has no level parameter, so it uses the entity's own level field.
        if (level != null) sound((ServerLevel) level, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f);
    }

    /**
     * Handles a seated player's click while a match runs; sneaking means undo or resign, a plain
     * click means roll or board pick.
     */
    private void interactPlaying(
        ServerLevel level, Player player, int seat, boolean sneak, Vec3 hit
    ) {
        if (seat == -1) {
            overlay(player, Component.translatable(
                "jalsatro.tavla.msg.spectator", game.names[0], game.names[1]));
            return;
        }
        // Short-circuit order matters: undo() is only tried when it is this seat's MOVING turn; if
        // it returns NOTHING the sneak becomes a resign attempt, otherwise the undo already
        // happened and the next branch reports it.
        if (sneak && (game.phase() == TavlaGame.ROLL || seat != game.current()
            || game.undo() == TavlaGame.Outcome.NOTHING)) {
            handleResign(level, player, seat);
            return;
        }
        if (sneak) {
            overlay(player, Component.translatable("jalsatro.tavla.msg.undone"));
            sound(level, SoundEvents.CHERRY_WOOD_HIT, 0.8f);
            return;
        }
        if (seat != game.current()) {
            overlay(player, Component.translatable("jalsatro.tavla.msg.not_your_turn")
                .withStyle(ChatFormatting.GRAY));
            return;
        }
        // In ROLL phase any plain click by the current player rolls, wherever they clicked.
        if (game.phase() == TavlaGame.ROLL) {
            TavlaGame.Outcome o = game.roll(() -> level.getRandom().nextInt(6) + 1);
            int[] d = game.rolled();
            diceSound(level);
            // With no legal moves the turn has already passed inside the game, so the next player
            // is notified here.
            if (o == TavlaGame.Outcome.ROLLED_NO_MOVES) {
                overlayPlayers(level, Component.translatable("jalsatro.tavla.msg.no_moves",
                    game.names[seat], d[0], d[1]).withStyle(ChatFormatting.GOLD));
                notifyTurn(level);
            } else {
                overlayPlayers(level, Component.translatable("jalsatro.tavla.msg.rolled",
                    game.names[seat], d[0], d[1]).withStyle(ChatFormatting.YELLOW));
            }
            return;
        }

        // The hit point is turned into board coordinates, then into a point, the bar or the
        // bear-off tray.
        double[] b = boardCoords(hit);
        int pick = BoardLayout.pick(b[0], b[1]);
        if (pick == BoardLayout.PICK_NONE) return;
        // Bar and off are shared markers; regular points are converted into the clicking seat's
        // own numbering with Board.toRel.
        int rel = pick == BoardLayout.PICK_BAR ? Board.BAR : pick == BoardLayout.PICK_OFF ? Board.OFF : Board.toRel(seat, pick);
        // Bar counts taken before the click; a rise afterwards means a checker was hit by this
        // click.
        int botBar = game.board().bar(1), oppBar = game.board().bar(1 - seat);
        TavlaGame.Outcome o = game.click(rel);
        // The bot's own bar (seat 1) rising means the human hit it; the bot complains with 2-in-3
        // odds (nextInt(3) is 1 or 2).
        if (bot && game.board().bar(1) > botBar && rng.nextInt(3) > 0)
            say(level, T_HURT, 8);
        // A hit made with the last die or the winning move comes back as TURN_PASSED or WON.
        if (game.board().bar(1 - seat) > oppBar) {
            sound(level, SoundEvents.CHERRY_WOOD_BREAK, 1.2f);
            overlayPlayers(level, Component.translatable(
                "jalsatro.tavla.msg.hit", game.names[seat]).withStyle(ChatFormatting.RED));
        }
        // Only TURN_PASSED hands the turn on here; WON goes through finish, which starts the over
        // countdown.
        switch (o) {
            case SELECTED -> sound(level, SoundEvents.UI_BUTTON_CLICK.value(), 1.6f);
            case MOVED -> sound(level, SoundEvents.CHERRY_WOOD_PLACE, 1.1f);
            case TURN_PASSED -> {
                sound(level, SoundEvents.CHERRY_WOOD_PLACE, 1.1f);
                notifyTurn(level);
            }
            case WON -> finish(level);
            case NO_MOVE_FROM_HERE -> overlay(player, Component.translatable(
                "jalsatro.tavla.msg.no_move_here").withStyle(ChatFormatting.GRAY));
            case INVALID_TARGET -> overlay(player, Component.translatable(
                "jalsatro.tavla.msg.invalid").withStyle(ChatFormatting.GRAY));
            default -> {}
        }
    }

    /**
     * Seats the bot in black, starts the match at once and gives it a greeting and an initial
     * delay.
     */
    private void startBotGame(ServerLevel level, Player player) {
        // Bot matches are played without a stake.
        if (game.stake > 0) {
            refund(level, 0, game.stake);
            game.stake = 0;
            overlay(player, Component.translatable("jalsatro.tavla.msg.bot_nostake")
                .withStyle(ChatFormatting.GOLD));
        }
        // The bot's name and look lists come from the okey table, so both tables share the same
        // bot pool.
        String name = OkeyTableBlockEntity.BOT_NAMES[rng.nextInt(OkeyTableBlockEntity.BOT_NAMES.length)];
        bot = true;
        // Packs the two random indexes into one int; the biome index must stay below 8 for the
        // packing to be unambiguous.
        botLook = rng.nextInt(OkeyTableBlockEntity.PROFESSIONS.length) * 8 + rng.nextInt(OkeyTableBlockEntity.BIOMES.length);
        botPlan.clear();
        game.seat(1, BOT_ID, name);
        game.start(() -> level.getRandom().nextInt(6) + 1);
        absentTicks[0] = absentTicks[1] = 0;
        Vec3 c = botPos();
        level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.POOF,
            c.x,
            c.y + 1.0,
            c.z,
            10,
            0.25,
            0.4,
            0.25,
            0.01
        );
        diceSound(level);
        int[] d = game.rolled();
        Component starter = Component.literal(game.names[game.current()]).withStyle(ChatFormatting.YELLOW);
        tellPlayers(level, Component.translatable("jalsatro.tavla.msg.started",
            game.names[0], game.names[1], d[0], d[1], starter));
        // About 1.5 s before the bot may act on an opening turn.
        botWake = level.getGameTime() + 30;
        say(level, T_GREET, 12);
        notifyTurn(level);
    }

    /** Where the bot stands: beside the board, in front of the table. */
    public Vec3 botPos() {
        BlockState st = getBlockState();
        Direction facing = st.getValue(TavlaTableBlock.FACING);
        Direction right = TavlaTableBlock.rightOf(facing);
        Vec3 base = Vec3.atBottomCenterOf(worldPosition).add(right.getStepX() * 0.5, 0.0, right.getStepZ() * 0.5);
        return base.add(facing.getStepX() * 0.85, 0.0, facing.getStepZ() * 0.85);
    }

    /**
     * Plays one bot action for the given side when botWake has passed: either a roll or the next
     * move of the current plan.
     */
    private void botTick(ServerLevel level, int side) {
        long now = level.getGameTime();
        if (now < botWake) return;
        int opp = Board.opponent(side);
        if (game.phase() == TavlaGame.ROLL) {
            TavlaGame.Outcome o = game.roll(() -> level.getRandom().nextInt(6) + 1);
            int[] d = game.rolled();
            diceSound(level);
            botPlan.clear();
            if (o == TavlaGame.Outcome.ROLLED_NO_MOVES) {
                overlayPlayers(level, Component.translatable("jalsatro.tavla.msg.no_moves",
                    game.names[side], d[0], d[1]).withStyle(ChatFormatting.GOLD));
                notifyTurn(level);
            } else {
                overlayPlayers(level, Component.translatable("jalsatro.tavla.msg.rolled",
                    game.names[side], d[0], d[1]).withStyle(ChatFormatting.YELLOW));
                // Taunts on doubles only for seat 1, so the white auto-player stays silent.
                if (side == 1 && d[0] == d[1] && rng.nextInt(3) > 0)
                    say(level, T_DOUBLE, 6);
            }
            // Next action 28 to 47 ticks later, leaving time for the roll animation.
            botWake = now + 16 + 12L + rng.nextInt(20); // reaction + roll animation
            sync();
            return;
        }
        if (game.phase() != TavlaGame.MOVING) return;
        // The plan is made once per roll from the current board, the dice still unused and the
        // rolled values; an empty plan means this tick does nothing and planning is tried again
        // next tick.
        if (botPlan.isEmpty()) {
            botPlan.addAll(TavlaBot.plan(
                game.board(), side, game.remaining(), game.firstMove(),
                game.rolled(), rng
            ));
            if (botPlan.isEmpty()) return;
        }
        Move m = botPlan.remove(0);
        int oppBar = game.board().bar(opp);
        TavlaGame.Outcome o = game.playMove(m);
        // A move the game rejects drops the rest of the plan, and a fresh plan is made two ticks
        // later.
        if (o == TavlaGame.Outcome.NOTHING) {
            botPlan.clear();
            botWake = now + 2;
            return;
        }
        // A hit: the bot gloats when it hits and complains when it is hit.
        boolean hit = game.board().bar(opp) > oppBar;
        if (hit) {
            sound(level, SoundEvents.CHERRY_WOOD_BREAK, 1.2f);
            overlayPlayers(level, Component.translatable("jalsatro.tavla.msg.hit", game.names[side])
                .withStyle(ChatFormatting.RED));
            // The bot character always sits in seat 1, so a hit by seat 1 is a gloat (2-in-3 odds)
            // and a hit by the white auto-player is a complaint (1-in-2).
            if (side == 1 ? rng.nextInt(3) > 0 : rng.nextInt(2) == 0)
                say(level, side == 1 ? T_HIT : T_HURT, 4);
        } else sound(level, SoundEvents.CHERRY_WOOD_PLACE, 1.1f);
        if (o == TavlaGame.Outcome.WON) finish(level);
        else if (o == TavlaGame.Outcome.TURN_PASSED) {
            botPlan.clear();
            notifyTurn(level);
        }
        // Next move 13 to 20 ticks later.
        botWake = now + 10 + 3L + rng.nextInt(8); // pause between two moves
        sync();
    }

    /** Queues a bot line of the given category to be spoken after a delay in ticks. */
    private void say(ServerLevel level, int cat, int delayTicks) {
        if (!bot) return;
        talkAt = level.getGameTime() + delayTicks;
        talkCat = cat;
    }

    /**
     * Speaks a queued line once due, then expires the visible bubble; runs every server tick, even
     * during the over countdown.
     */
    private void talkTick(ServerLevel level) {
        long now = level.getGameTime();
        if (talkAt >= 0 && now >= talkAt && bot) {
            int cat = talkCat;
            talkAt = -1;
            int n = TALK_COUNT[cat];
            int line;
            // The first "slow" line is favoured when it was not the last one used.
            if (cat == T_SLOW && lastLine[cat] != 0 && rng.nextFloat() < 0.4f) line = 0;
            else {
                line = rng.nextInt(n);
                // Shifts by 1 to n-1 modulo n, so the previous line is never repeated; e.g. n = 6,
                // last = 2, line = 2 becomes one of 3, 4, 5, 0 or 1.
                if (line == lastLine[cat] && n > 1) line = (line + 1 + rng.nextInt(n - 1)) % n;
            }
            lastLine[cat] = line;
            // Clients read this encoded value to render the bubble text.
            talkLine = cat * 100 + line;
            talkStart = now;
            // Villager voice at the bot's head, chosen by the mood of the line.
            Vec3 c = botPos();
            SoundEvent e = switch (cat) {
                case T_GREET, T_DOUBLE, T_HIT -> SoundEvents.VILLAGER_YES;
                case T_WIN, T_MARS_WIN -> SoundEvents.VILLAGER_CELEBRATE;
                default -> SoundEvents.VILLAGER_NO;
            };
            level.playSound(null, c.x, c.y + 1.5, c.z, e, SoundSource.NEUTRAL,
                0.9f, 0.85f + rng.nextFloat() * 0.35f);
            // Losing and hurt lines add a low villager murmur.
            if (cat == T_LOSE || cat == T_MARS_LOSE || cat == T_HURT)
                level.playSound(null, c.x, c.y + 1.5, c.z, SoundEvents.VILLAGER_AMBIENT,
                    SoundSource.NEUTRAL, 0.7f, 0.58f);
            // Only the slow taunts also go to chat; the rest stay in the bubble.
            if (cat == T_SLOW)
                tellPlayers(level, Component.literal(game.names[1] + ": ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.translatable("jalsatro.tavla.talk." + TALK_CATS[cat] + "." + line)
                        .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC)));
            sync();
        }
        if (talkLine >= 0 && now - talkStart > TALK_TICKS) talkLine = -1; // bubble lifetime
    }

    /** Sneak-clicking twice within 5 s resigns the match. */
    private void handleResign(ServerLevel level, Player player, int seat) {
        long now = level.getGameTime();
        if (resignSide == seat && now <= resignUntil) {
            resignSide = -1;
            // forfeit sets the winner before finish reads it.
            game.forfeit(seat);
            tellPlayers(level, Component.translatable("jalsatro.tavla.msg.resigned", game.names[seat])
                .withStyle(ChatFormatting.GOLD));
            finish(level);
            return;
        }
        resignSide = seat;
        resignUntil = now + 100;
        overlay(player, Component.translatable("jalsatro.tavla.msg.resign_confirm").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Announces the winner, pays the pot and starts the over countdown that later resets the
     * table.
     */
    private void finish(ServerLevel level) {
        int w = game.winner();
        // The bot reacts to winning or losing, louder on a mars.
        if (bot)
            say(level, w == 1 ? (game.mars() ? T_MARS_WIN : T_WIN) : (game.mars() ? T_MARS_LOSE : T_LOSE), 16);
        // Each player paid the same stake, so the pot is twice the stake; e.g. stake 10 pays 20 to
        // the winner.
        int pot = game.stake * 2;
        Component name = Component.literal(game.names[w]).withStyle(ChatFormatting.YELLOW);
        Component msg = game.mars()
            ? Component.translatable("jalsatro.tavla.msg.won_mars", name)
            : Component.translatable("jalsatro.tavla.msg.won", name);
        tellPlayers(level, msg.copy().withStyle(ChatFormatting.GREEN));
        if (pot > 0) {
            // refund skips the bot, so a lost pot simply vanishes when the bot wins.
            refund(level, w, pot);
            tellPlayers(level, Component.translatable("jalsatro.tavla.msg.pot", name, pot)
                .withStyle(ChatFormatting.GREEN));
        }
        // Zeroed so a later cancel or table break cannot pay the stake out again.
        game.stake = 0;
        sound(level, SoundEvents.PLAYER_LEVELUP, 1.0f);
        Vec3 c = boardCenter();
        level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
            c.x,
            c.y + 0.3,
            c.z,
            30,
            0.7,
            0.3,
            0.35,
            0.0
        );
        if (game.mars()) level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
            c.x, c.y + 0.4, c.z, 60, 0.5, 0.4, 0.3, 0.25);
        overTimer = OVER_DELAY;
    }

    /**
     * Aborts the table without a winner, returns stakes and dismisses the bot; used for absence
     * while waiting and for a broken table.
     */
    private void cancel(ServerLevel level, Component reason) {
        tellPlayers(level, reason);
        if (game.stake > 0) {
            if (game.players[0] != null) refund(level, 0, game.stake);
            // Black pays the stake only when joining, which starts the game at once, so black is
            // refunded only outside WAITING.
            if (game.players[1] != null && game.phase() != TavlaGame.WAITING)
                refund(level, 1, game.stake);
        }
        game.reset();
        bot = false;
        botPlan.clear();
    }

    /**
     * Pays emeralds to a seat in stacks of at most 64, e.g. 130 becomes 64, 64 and 2; an offline
     * player's emeralds drop above the table.
     */
    private void refund(ServerLevel level, int side, int amount) {
        if (amount <= 0 || BOT_ID.equals(game.players[side])) return;
        ServerPlayer p = online(level, side);
        while (amount > 0) {
            int n = Math.min(amount, 64);
            ItemStack stack = new ItemStack(Items.EMERALD, n);
            if (p != null) p.getInventory().placeItemBackInInventory(stack);
            else net.minecraft.world.level.block.Block.popResource(level, worldPosition.above(), stack);
            amount -= n;
        }
    }

    //  TICK

    public static void serverTick(
        Level level,
        BlockPos pos,
        BlockState state,
        TavlaTableBlockEntity be
    ) {
        // Runs on the server only; the client just renders what sync sends.
        if (!(level instanceof ServerLevel sl)) return;
        be.talkTick(sl);
        // During the over countdown only speech runs; reaching zero clears the board, bot and plan
        // and sends the empty table.
        if (be.overTimer > 0) {
            if (--be.overTimer == 0) {
                be.game.reset();
                be.bot = false;
                be.botPlan.clear();
                be.sync();
            }
            return;
        }

        boolean playing = be.game.phase() == TavlaGame.ROLL
            || be.game.phase() == TavlaGame.MOVING;
        // Branch order: the bot plays seat 1 on its turn; otherwise, in auto mode, it also plays
        // white; otherwise it may taunt a slow human.
        if (be.bot && playing && be.game.current() == 1) be.botTick(sl, 1);
        // Debug mode: the bot plays white as well.
        else if (be.bot && playing && AUTO_WHITE) be.botTick(sl, 0);
        // Taunt a player who takes long on their turn.
        else if (be.bot && playing && be.game.current() == 0) {
            long waited = level.getGameTime() - be.turnStartTick;
            // At most two taunts per turn: one after 400 ticks (20 s) and one after 700 ticks (35
            // s).
            if ((be.slowTaunts == 0 && waited > 400) || (be.slowTaunts == 1 && waited > 700)) {
                be.slowTaunts++;
                be.say(sl, T_SLOW, 1);
            }
        }
        // The bot leaves once no game is running or finished.
        if (be.bot && !playing && be.game.phase() != TavlaGame.OVER) {
            be.bot = false;
            be.sync();
        }

        // Presence is checked once per second and only while someone sits at the table.
        if (level.getGameTime() % 20 != 0 || be.game.isEmpty()) return;
        Vec3 center = Vec3.atCenterOf(pos);
        for (int side = 0; side < 2; side++) {
            UUID id = be.game.players[side];
            if (id == null || BOT_ID.equals(id)) continue;
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
            // Present means online, in this same level and within 12 blocks of the block centre.
            boolean present = p != null && p.level() == level
                && p.distanceToSqr(center) <= MAX_DISTANCE * MAX_DISTANCE;
            if (present) {
                be.absentTicks[side] = 0;
                continue;
            }

            be.absentTicks[side] += 20;
            // The first absent check (20 ticks) warns the opponent once; later checks stay quiet.
            if (be.absentTicks[side] == 20) {
                ServerPlayer other = be.online(sl, 1 - side);
                if (other != null && be.game.phase() != TavlaGame.WAITING)
                    be.overlay(other, Component.translatable(
                        "jalsatro.tavla.msg.opponent_away", be.game.names[side])
                        .withStyle(ChatFormatting.GOLD));
            }
            // 600 ticks means 30 consecutive absent checks before action is taken.
            if (be.absentTicks[side] < ABSENT_LIMIT) continue;

            be.absentTicks[side] = 0;
            // While waiting there is no opponent to award a win to, so the table is cancelled and
            // stakes refunded.
            if (be.game.phase() == TavlaGame.WAITING)
                be.cancel(sl, Component.translatable("jalsatro.tavla.msg.left")); // vacant chairs aren't end-game
            else {
                be.game.forfeit(side);
                be.tellPlayers(sl, Component.translatable(
                    "jalsatro.tavla.msg.forfeit_absent", be.game.names[side]).withStyle(ChatFormatting.GOLD));
                be.finish(sl);
            }
            be.sync();
            // At most one seat is resolved per check, because cancel or finish has already changed
            // the table.
            return;
        }
    }

    //  MISC

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // A finished game has already paid its pot, so only waiting or running tables are
        // cancelled when the block is removed.
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel sl
            && !game.isEmpty() && game.phase() != TavlaGame.OVER) {
            cancel(sl, Component.translatable("jalsatro.tavla.msg.table_broken").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Uses the hit position relative to the block's corner, rotated by the table's facing yaw, so
     * clicks map the same way in every direction.
     */
    private double[] boardCoords(Vec3 hit) {
        BlockState state = getBlockState();
        float yRot = state.getValue(TavlaTableBlock.FACING).toYRot();
        return BoardLayout.localToBoard(
            hit.x - worldPosition.getX(),
            hit.z - worldPosition.getZ(),
            yRot
        );
    }

    private @Nullable ServerPlayer online(ServerLevel level, int side) {
        UUID id = game.players[side];
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    /**
     * The break keeps a player who holds both seats from getting each message twice.
     */
    private void tellPlayers(ServerLevel level, Component msg) {
        for (int side = 0; side < 2; side++) {
            if (side == 1 && game.players[1] != null
                && game.players[1].equals(game.players[0])) break;
            ServerPlayer p = online(level, side);
            if (p != null) p.sendSystemMessage(msg);
        }
    }

    private void overlayPlayers(ServerLevel level, Component msg) {
        for (int side = 0; side < 2; side++) {
            if (side == 1 && game.players[1] != null
                && game.players[1].equals(game.players[0])) break;
            ServerPlayer p = online(level, side);
            if (p != null) p.sendOverlayMessage(msg);
        }
    }

    /** The "it's your turn" signal — overlay + pling for the current player only. */
    private void notifyTurn(ServerLevel level) {
        turnStartTick = level.getGameTime();
        slowTaunts = 0;
        // Bot's turn: give it a short pause before it acts.
        if (bot && game.current() == 1) {
            botWake = Math.max(botWake, level.getGameTime() + 20 + rng.nextInt(20));
            return;
        }
        ServerPlayer p = online(level, game.current());
        if (p == null) return;
        // The message depends on whether the new turn starts with a roll or directly with moving.
        String key = game.phase() == TavlaGame.MOVING
            ? "jalsatro.tavla.msg.your_move" : "jalsatro.tavla.msg.your_turn";
        p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.YELLOW));
        // Sent by packet straight to this player, so only they hear the ping.
        p.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_PLING, SoundSource.BLOCKS,
            p.getX(),
            p.getY(),
            p.getZ(),
            0.45f,
            1.7f,
            level.getRandom().nextLong()));
    }

    /** Three quick knocks with a shared random pitch offset for rolling dice. */
    private void diceSound(ServerLevel level) {
        // One shared random offset of up to 0.15 raises the pitch of all three knocks together.
        float r = level.getRandom().nextFloat() * 0.15f;
        level.playSound(null, worldPosition, SoundEvents.BAMBOO_WOOD_HIT, SoundSource.BLOCKS, 0.7f, 1.0f + r);
        level.playSound(null, worldPosition, SoundEvents.BAMBOO_WOOD_HIT, SoundSource.BLOCKS, 0.5f, 1.35f + r);
        level.playSound(null, worldPosition, SoundEvents.BONE_BLOCK_HIT, SoundSource.BLOCKS, 0.4f, 1.6f + r);
    }

    /** Board center, at the height of the table top. */
    public Vec3 boardCenter() {
        BlockState st = getBlockState();
        Direction right = TavlaTableBlock.rightOf(st.getValue(TavlaTableBlock.FACING));
        // Offset half a block to the right like botPos and 0.95 up to sit on the table top.
        return Vec3.atBottomCenterOf(worldPosition).add(right.getStepX() * 0.5, 0.95, right.getStepZ() * 0.5);
    }

    private void overlay(Player player, Component msg) {
        player.sendOverlayMessage(msg);
    }

    private void sound(ServerLevel level, SoundEvent sound, float pitch) {
        level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, 0.8f, pitch);
    }

    /**
     * setChanged marks the chunk for saving; sendBlockUpdated makes clients fetch getUpdatePacket,
     * whose data runs through loadAdditional.
     */
    public void sync() {
        setChanged();
        if (level != null) {
            BlockState s = getBlockState();
            level.sendBlockUpdated(worldPosition, s, s, Block.UPDATE_ALL);
        }
    }

    // --------------------------------------------------------------- NBT

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Game state goes out as four int arrays that TavlaGame encodes and decodes itself.
        super.saveAdditional(out);
        out.putIntArray("meta", game.encodeMeta());
        out.putIntArray("board", game.encodeBoard());
        out.putIntArray("turn_start", game.encodeTurnStart());
        out.putIntArray("last", game.encodeLast());
        for (int i = 0; i < 2; i++) {
            // Empty seats write no keys, which loadAdditional reads back as a null player.
            if (game.players[i] != null) {
                out.putString("p" + i, game.players[i].toString());
                out.putString("n" + i, game.names[i]);
            }
        }
        out.putInt("over", overTimer);
        // Bot flag, packed look and current bubble in one array; loadAdditional reads it only if
        // it has at least three entries.
        out.putIntArray("bot", new int[]{bot ? 1 : 0, botLook, talkLine});
        out.putLong("tk", talkStart);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing arrays reach decode as null.
        game.decode(
            in.getIntArray("meta").orElse(null),
            in.getIntArray("board").orElse(null),
            in.getIntArray("turn_start").orElse(null),
            in.getIntArray("last").orElse(null)
        );
        for (int i = 0; i < 2; i++) {
            String p = in.getStringOr("p" + i, "");
            UUID id = null;
            // An empty or malformed id leaves the seat empty, and an empty seat always gets an
            // empty name.
            if (!p.isEmpty()) try {
                id = UUID.fromString(p);
            } catch (IllegalArgumentException ignored) {
            }
            game.players[i] = id;
            game.names[i] = id == null ? "" : in.getStringOr("n" + i, "?");
        }
        overTimer = in.getIntOr("over", 0);
        // Shorter arrays are ignored.
        int[] bt = in.getIntArray("bot").orElse(new int[]{0, 0, -1});
        if (bt.length >= 3) {
            bot = bt[0] == 1;
            botLook = bt[1];
            talkLine = bt[2];
        }
        talkStart = in.getLongOr("tk", 0);
        // The plan is not saved, so the bot replans on its next move; the point sets are
        // recomputed from the loaded state.
        botPlan.clear();
        cacheDirty = true;
        // Client: start the roll and move animations when the sequence numbers advance.
        if (level != null && level.isClientSide()) {
            long now = level.getGameTime();
            if (clientSynced) {
                if (game.rollSeq() != seenRollSeq) rollAnimStart = now;
                if (game.moveSeq() != seenMoveSeq) moveAnimStart = now;
            }
            seenRollSeq = game.rollSeq();
            seenMoveSeq = game.moveSeq();
            clientSynced = true;
        }
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // Packet carrying getUpdateTag's data to clients watching this block.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the same custom data as saving, so clients get player ids, names,
        // board and bot state.
        return saveCustomOnly(registries);
    }

}
