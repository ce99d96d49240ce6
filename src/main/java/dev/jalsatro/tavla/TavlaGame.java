package dev.jalsatro.tavla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

/**
 * Full server-authoritative backgammon match state machine.
 *
 * Turn flow: {@link #ROLL} -> (roll) {@link #MOVING} -> pick a source, then a
 * target -> when no dice remain / no moves, {@link #ROLL} for the opponent.
 * First to 15 borne off ends the point ({@link #OVER}).
 *
 * <p>Persistence is {@code int[]}-based ({@link #encodeMeta()} / {@link #encodeBoard()}
 * / {@link #encodeTurnStart()} / {@link #encodeLast()}).
 */
public final class TavlaGame {

    /**
     * These values are persisted as ints in encodeMeta, so they must stay stable.
     */
    public static final int WAITING = 0, ROLL = 1, MOVING = 2, OVER = 3;

    public enum Outcome {
        NOT_YOUR_TURN,      // caller is not the player whose turn it is
        ROLLED,             // dice rolled, moves available
        ROLLED_NO_MOVES,    // dice rolled but no legal move: turn already passed
        SELECTED,           // a source was (re)selected
        DESELECTED,
        MOVED,              // a move was committed
        MOVED_HIT,          // same but a blot was sent to the bar
        TURN_PASSED,        // all dice spent / no moves left: opponent to roll
        WON,                // this move bore off the 15th checker: hand is over
        NO_MOVE_FROM_HERE,  // clicked a point with no legal move
        INVALID_TARGET,     // clicked a target not for the selected source
        UNDONE,
        NOTHING             // wrong phase etc.
    }

    public final UUID[] players = { null, null };
    public final String[] names = { "", "" };
    public int stake;

    private int phase = WAITING;
    private Board board = Board.initial();
    private Board turnStart = board.copy();   // checkpoint for undo
    private int current = 0;
    private final int[] rolled = { 0, 0 };
    private final List<Integer> remaining = new ArrayList<>();
    private boolean firstMove = true;
    private int selected = -1;                // relative source, or -1
    private int winner = -1;
    private boolean mars;
    private int lastFromAbs = -1;             // absolute cells of the last committed move
    private int lastToAbs = -1;

    // Server-driven animation sequencing (dice spin + token glide). Each event
    // bumps a counter so clients can tell a new event from one already shown.
    private int rollSeq;
    private int rollSide = -1;                // whose dice to spin
    private int moveSeq;
    private int animFrom = -1, animTo = -1;   // absolute cells of the animated token
    private int animSide = -1;                // whose token glides

    private List<Move> legalCache;            // cleared whenever state changes

    // ---- accessors --------------------------------------------------------

    public int phase() { return phase; }
    public Board board() { return board; }
    public int current() { return current; }
    /**
     * Returns the backing array, not a copy.
     */
    public int[] rolled() { return rolled; }
    public List<Integer> remaining() { return Collections.unmodifiableList(remaining); }
    public int selected() { return selected; }
    public boolean firstMove() { return firstMove; }
    public int winner() { return winner; }
    public boolean mars() { return mars; }
    public int lastFromAbs() { return lastFromAbs; }
    public int lastToAbs() { return lastToAbs; }
    public int rollSeq() { return rollSeq; }
    public int rollSide() { return rollSide; }
    public int moveSeq() { return moveSeq; }
    public int animFrom() { return animFrom; }
    public int animTo() { return animTo; }
    public int animSide() { return animSide; }

    public int seatOf(UUID p) {
        if (p == null) return -1;
        // While waiting, a player holding both seats resolves to seat 0.
        if (phase != WAITING && p.equals(players[current])) return current; // same player may hold both seats
        if (p.equals(players[0])) return 0;
        if (p.equals(players[1])) return 1;
        return -1;
    }

    public boolean isFull() {
        return players[0] != null && players[1] != null;
    }

    public boolean isEmpty() {
        return players[0] == null && players[1] == null;
    }

    public void seat(int side, UUID p, String name) {
        players[side] = p;
        names[side] = name;
        invalidate();
    }

    public void unseat(int side) {
        players[side] = null;
        names[side] = "";
        invalidate();
    }

    /** Fully resets the table, including both seats, back to the waiting state. */
    public void reset() {
        players[0] = players[1] = null;
        names[0] = names[1] = "";
        stake = 0;
        phase = WAITING;
        board = Board.initial();
        turnStart = board.copy();
        current = 0;
        rolled[0] = rolled[1] = 0;
        remaining.clear();
        firstMove = true;
        selected = -1;
        winner = -1;
        mars = false;
        lastFromAbs = lastToAbs = -1;
        invalidate();
    }

    // ---- dice / turn flow -------------------------------------------------

    /** Opening roll: reroll ties until the higher side differs; winner moves first. */
    public void start(IntSupplier dice) {
        // Seats and stake are kept; only the board and the result of the previous point are
        // cleared.
        board = Board.initial();
        winner = -1;
        mars = false;
        lastFromAbs = lastToAbs = -1;
        while (true) {
            int w = dice.getAsInt(), b = dice.getAsInt();
            // Ties are rerolled with no limit, so a supplier that only returns equal values never
            // lets this return.
            if (w == b) continue;
            current = w > b ? 0 : 1;
            // The opening dice become the winner's first roll. Die 0 belongs to seat 0 and die 1
            // to seat 1.
            rolled[0] = w;
            rolled[1] = b;
            break;
        }
        // Opening dice bump the roll counter; -1 marks them as belonging to no single side.
        rollSeq++;
        rollSide = -1;
        animSide = -1;
        animFrom = animTo = -1;
        beginMoving();
    }

    private void beginMoving() {
        remaining.clear();
        // Doubles give four moves of the same value, which is why encodeMeta keeps four remaining
        // slots.
        if (rolled[0] == rolled[1]) {
            for (int i = 0; i < 4; i++) remaining.add(rolled[0]);
        } else {
            remaining.add(rolled[0]);
            remaining.add(rolled[1]);
        }
        turnStart = board.copy();
        firstMove = true;
        selected = -1;
        phase = MOVING;
        invalidate();
        autoSelectBar();
    }

    /** Rolls for the current player. Auto-passes the turn if there is truly no move. */
    public Outcome roll(IntSupplier dice) {
        if (phase != ROLL) return Outcome.NOTHING;
        rolled[0] = dice.getAsInt();
        rolled[1] = dice.getAsInt();
        rollSeq++;
        rollSide = current;
        beginMoving();
        // This check must follow beginMoving(), because legal() only answers in the MOVING phase.
        if (legal().isEmpty()) {
            passTurn();
            return Outcome.ROLLED_NO_MOVES;
        }
        return Outcome.ROLLED;
    }

    // ---- legality ---------------------------------------------------------

    public List<Move> legal() {
        if (phase != MOVING) return Collections.emptyList();
        if (legalCache == null) {
            legalCache = Rules.legalMoves(board, current, remaining, firstMove, rolled);
        }
        return legalCache;
    }

    public Set<Integer> sources() { return Rules.sources(legal()); }

    public Set<Integer> targetsOfSelected() {
        if (phase != MOVING || selected < 0) return Collections.emptySet();
        return Rules.reachableTargets(board, current, remaining, firstMove, rolled, selected);
    }

    private void invalidate() {
        legalCache = null;
    }

    /** If the current player has checkers on the bar and may enter, select the bar. */
    private void autoSelectBar() {
        // Relative cell 25 is the bar.
        if (phase == MOVING && board.bar(current) > 0 && sources().contains(Board.BAR)) {
            selected = Board.BAR;
        }
    }

    // ---- touch interaction (relative coordinates) -------------------------

    /**
     * Touch control: the first touch selects a source; a second touch commits
     * toward that target, touching the source again deselects it, and touching
     * another source switches the selection.
     */
    public Outcome click(int rel) {
        if (phase != MOVING) return Outcome.NOTHING;
        Set<Integer> src = sources();
        if (selected < 0) {
            if (src.contains(rel)) { selected = rel; return Outcome.SELECTED; }
            return Outcome.NO_MOVE_FROM_HERE;
        }
        if (rel == selected) {
            selected = -1;
            autoSelectBar();
            return Outcome.DESELECTED;
        }
        // The path may chain several dice to reach the target. Each step is applied in order.
        List<Move> path = Rules.findPath(board, current, remaining, firstMove, rolled, selected, rel);
        if (path != null) return finishPath(path);
        // If the target is not reachable from the current selection but is itself a source, the
        // selection switches to it.
        if (src.contains(rel)) { selected = rel; return Outcome.SELECTED; }
        return Outcome.INVALID_TARGET;
    }

    /** Direct commit of exactly one legal move. */
    public Outcome playMove(Move m) {
        if (phase != MOVING || !legal().contains(m)) return Outcome.NOTHING;
        return finishPath(List.of(m));
    }

    private Outcome finishPath(List<Move> path) {
        boolean hit = false;
        for (Move m : path) hit |= applyMove(m);
        int fromRel = path.get(0).from();
        // In relative coordinates 25 is the bar and 0 is borne off. The last-move markers store -1
        // for these, while the animation fields below keep 25 and 0.
        lastFromAbs = fromRel == Board.BAR ? -1 : Board.toAbs(current, fromRel);
        int toRel = path.get(path.size() - 1).to();
        lastToAbs = toRel == Board.OFF ? -1 : Board.toAbs(current, toRel);
        // Server-sequenced token glide: source cell (25 = bar) -> destination
        // cell, or 0 when bearing off.
        animFrom = fromRel == Board.BAR ? 25 : Board.toAbs(current, fromRel);
        animTo = toRel == Board.OFF ? 0 : Board.toAbs(current, toRel);
        animSide = current;
        moveSeq++;
        selected = -1;
        // Check for a win before calling legal(): once the phase is OVER, legal() returns an empty
        // list, and that would otherwise pass the turn.
        if (board.off(current) == Board.CHECKERS) {
            winner = current;
            // Mars means the loser has borne off no checkers at all.
            mars = board.off(Board.opponent(current)) == 0;
            phase = OVER;
            invalidate();
            return Outcome.WON;
        }
        // Recomputed on the reduced dice and the new board, because applyMove cleared the cache.
        if (legal().isEmpty()) {
            passTurn();
            return Outcome.TURN_PASSED;
        }
        autoSelectBar();
        return hit ? Outcome.MOVED_HIT : Outcome.MOVED;
    }

    private boolean applyMove(Move m) {
        boolean hit = board.apply(current, m);
        // The Integer cast makes this remove one die of that value rather than the element at that
        // index. With doubles, only one of the four equal dice is spent.
        remaining.remove((Integer) m.die());
        // Once cleared, undo is allowed, and Rules sees the turn as already started.
        firstMove = false;
        invalidate();
        return hit;
    }

    /** Undo back to the turn-start checkpoint; only allowed once a move has been made this turn. */
    public Outcome undo() {
        if (phase != MOVING || firstMove) return Outcome.NOTHING;
        board = turnStart.copy();
        // Refills the dice from rolled and takes a fresh checkpoint of the restored board. rollSeq
        // is not bumped, so clients do not spin the dice again.
        beginMoving();
        return Outcome.UNDONE;
    }

    private void passTurn() {
        // rolled keeps the last dice until the next roll.
        current = Board.opponent(current);
        remaining.clear();
        selected = -1;
        phase = ROLL;
        invalidate();
    }

    /** The side that fled: the opponent wins the point, plain (non-mars). */
    public void forfeit(int loser) {
        winner = Board.opponent(loser);
        mars = false;
        phase = OVER;
        selected = -1;
        invalidate();
    }

    // ---- persistence ------------------------------------------------------

    /** {phase, current, die0, die1, remLen, rem0..rem3, firstMove, selected, winner, mars, stake,
     * rollSeq, rollSide, moveSeq, animFrom, animTo, animSide} */
    public int[] encodeMeta() {
        // Slots 5 to 8 hold up to four remaining dice. Unused slots stay 0.
        int[] m = new int[20];
        m[0] = phase;
        m[1] = current;
        m[2] = rolled[0];
        m[3] = rolled[1];
        m[4] = remaining.size();
        for (int i = 0; i < remaining.size() && i < 4; i++) m[5 + i] = remaining.get(i);
        m[9] = firstMove ? 1 : 0;
        m[10] = selected;
        m[11] = winner;
        m[12] = mars ? 1 : 0;
        m[13] = stake;
        m[14] = rollSeq;
        m[15] = rollSide;
        m[16] = moveSeq;
        m[17] = animFrom;
        m[18] = animTo;
        m[19] = animSide;
        return m;
    }

    public int[] encodeLast() {
        return new int[] { lastFromAbs, lastToAbs };
    }

    public int[] encodeBoard() { return board.encode(); }

    public int[] encodeTurnStart() { return turnStart.encode(); }

    /** Restores server state (players/names are NOT part of this blob; set them separately). */
    public void decode(int[] meta, int[] boardData, int[] turnStartData, int[] last) {
        // A 14-element blob is accepted. The animation fields then keep their current values.
        if (meta != null && meta.length >= 14) {
            phase = meta[0];
            current = meta[1];
            rolled[0] = meta[2];
            rolled[1] = meta[3];
            remaining.clear();
            // Capped at four, matching the slots written by encodeMeta.
            for (int i = 0; i < Math.min(meta[4], 4); i++) remaining.add(meta[5 + i]);
            firstMove = meta[9] == 1;
            selected = meta[10];
            winner = meta[11];
            mars = meta[12] == 1;
            stake = meta[13];
        }
        if (meta != null && meta.length >= 20) {
            rollSeq = meta[14];
            rollSide = meta[15];
            moveSeq = meta[16];
            animFrom = meta[17];
            animTo = meta[18];
            animSide = meta[19];
        }
        board = Board.decode(boardData);
        turnStart = Board.decode(turnStartData);
        if (last != null && last.length >= 2) {
            lastFromAbs = last[0];
            lastToAbs = last[1];
        }
        // The board and dice were replaced, so any cached move list is stale.
        invalidate();
    }
}
