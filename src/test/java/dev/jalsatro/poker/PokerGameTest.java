package dev.jalsatro.poker;

import static dev.jalsatro.poker.HandEvalTest.cards;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class PokerGameTest {

	private final Random r = new Random(7);

	/**
	 * Seats 0..n-1 with the given stacks; the button lands on seat 0. With three seats seat 1 is the
	 * small blind, seat 2 the big blind, and cards go 1, 2, 0, 1, 2, 0, burn, flop, burn, turn, burn,
	 * river. Heads-up, seat 0 is button and small blind, and cards go 0, 1, 0, 1, ...
	 */
	private PokerGame hand(String rig, int... stacks) {
		int[] st = new int[PokerGame.SEATS];
		boolean[] eligible = new boolean[PokerGame.SEATS];
		for (int s = 0; s < stacks.length; s++) {
			st[s] = stacks[s];
			eligible[s] = true;
		}
		PokerGame g = new PokerGame(st);
		g.button = stacks.length - 1;
		if (rig != null) g.rig = cards(rig);
		assertTrue(g.startHand(eligible, r));
		return g;
	}

	private void checkDown(PokerGame g) {
		while (g.street != PokerGame.SHOWDOWN) g.checkCall(g.current, r);
	}

	@Test
	void blindsArePostedAfterTheButtonAndTheNextSeatActs() {
		PokerGame g = hand(null, 1000, 1000, 1000);
		assertEquals(0, g.button);
		assertArrayEquals(new int[] { 1000, 995, 990 }, java.util.Arrays.copyOf(g.stack, 3));
		assertEquals(0, g.current);
		assertEquals(10, g.toCall(0));
		assertEquals(20, g.minRaiseTo(0));

		// Heads-up the button posts the small blind, acts first before the flop and last after it.
		PokerGame hu = hand(null, 1000, 1000);
		assertEquals(0, hu.sbSeat);
		assertEquals(1, hu.bbSeat);
		assertEquals(0, hu.current);
		hu.checkCall(0, r);
		hu.checkCall(1, r);
		assertEquals(PokerGame.FLOP, hu.street);
		assertEquals(1, hu.current);

		// A short big blind goes all-in for what it has; the bet to match stays a full big blind.
		PokerGame shortBb = hand(null, 1000, 1000, 4);
		assertTrue(shortBb.allIn[2]);
		assertEquals(10, shortBb.toCall(0));
	}

	@Test
	void everyoneElseFoldingWinsThePotWithoutShowdown() {
		PokerGame g = hand(null, 1000, 1000, 1000);
		g.fold(0, r);
		g.fold(1, r);
		assertTrue(g.wonByFold);
		assertEquals(PokerGame.SHOWDOWN, g.street);
		assertEquals(1005, g.stack[2]);
		assertEquals(15, g.won[2]);
	}

	@Test
	void aShortAllInWinsOnlyTheMainPotAndTheSidePotGoesToTheBestOther() {
		// Seat 0 aces, seat 1 kings, seat 2 queen-jack; a dry board.
		PokerGame g = hand("Ks Qs As Kh Jh Ah 8d 2d 7c 9s Td 4h 8c 3c", 100, 1000, 1000);
		g.allInNow(0, r);
		g.checkCall(1, r);
		g.checkCall(2, r);
		assertEquals(PokerGame.FLOP, g.street);
		assertEquals(1, g.current);
		g.raiseTo(1, 200, r);
		g.checkCall(2, r);
		checkDown(g);
		assertEquals(2, g.pots.size());
		assertEquals(300, g.pots.get(0).amount());
		assertArrayEquals(new int[] { 0 }, g.pots.get(0).winners());
		assertEquals(400, g.pots.get(1).amount());
		assertArrayEquals(new int[] { 1 }, g.pots.get(1).winners());
		assertArrayEquals(new int[] { 300, 1100, 700 }, java.util.Arrays.copyOf(g.stack, 3));
	}

	@Test
	void aTieSplitsThePotInFivesWithTheOddChipsAfterTheButton() {
		// The board is a royal flush, so both players still in play the board.
		PokerGame g = hand("4h 2c 2h 5d 3c 3d 8d Ts Js Qs 9c Ks 9d As", 1000, 1000, 1000);
		g.checkCall(0, r);
		g.fold(1, r);
		checkDown(g);
		assertEquals(1, g.pots.size());
		assertEquals(25, g.pots.get(0).amount());
		assertArrayEquals(new int[] { 2, 0 }, g.pots.get(0).winners());
		assertEquals(15, g.won[2]);
		assertEquals(10, g.won[0]);
		assertEquals(HandEval.ROYAL, HandEval.category(g.handScore[0]));
	}
}
