/*
 * Tests of the blackjack engine: most tests seat a stack of 1000 alone at seat 0, fix the card
 * order with rig, deal, then call stand, doubleDown, split or insure before running the dealer.
 * They check the totals, each hand's result and paid amount, and the final stack. The seeded
 * Random keeps any draw beyond the rigged cards repeatable.
 */
package dev.jalsatro.poker;

import static dev.jalsatro.poker.HandEvalTest.cards;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class BlackjackTest {

	private final Random r = new Random(3);

	/** Seat 0 alone with 1000 bets {@code bet}; cards go player, dealer up, player, dealer hole, then draws. */
	private Blackjack round(int bet, String rig) {
		Blackjack b = new Blackjack(new int[] { 1000, 0, 0, 0, 0, 0 });
		assertEquals(Blackjack.Res.OK, b.addBet(0, bet));
		b.rig(cards(rig));
		assertTrue(b.deal(r));
		return b;
	}

	private void dealerPlays(Blackjack b) {
		// Each dealerStep call advances the dealer; the empty loop repeats until it returns false.
		while (b.dealerStep(r)) {
		}
	}

	private Blackjack.Hand hand(Blackjack b, int i) {
		return b.hands[0].get(i);
	}

	@Test
	void acesCountElevenUntilTheTotalWouldBust() {
		int[] a6 = cards("As 6h"), a6t = cards("As 6h Td"), aa9 = cards("As Ah 9d");
		assertEquals(17, Blackjack.total(a6, 2));
		assertTrue(Blackjack.soft(a6, 2));
		// An ace as eleven would make 27, so it counts one: 1+6+10 = 17, hard.
		assertEquals(17, Blackjack.total(a6t, 3));
		assertFalse(Blackjack.soft(a6t, 3));
		// Only one ace can be eleven: 11+1+9 = 21, still soft.
		assertEquals(21, Blackjack.total(aa9, 3));
		assertTrue(Blackjack.soft(aa9, 3));
		assertEquals(25, Blackjack.total(cards("Ks Qh 5d"), 3));
	}

	@Test
	void theDealerStandsOnSoftSeventeenAndDrawsToSixteen() {
		// Player Ts 8h = 18 against dealer 6d Ac, a soft 17 that stands on two cards; the 10 bet
		// wins 10.
		Blackjack b = round(10, "Ts 6d 8h Ac");
		b.stand(0);
		dealerPlays(b);
		assertEquals(2, b.dealerN);
		assertEquals(Blackjack.R_WIN, hand(b, 0).result);
		assertEquals(1010, b.stack[0]);

		// Dealer Td 6c = 16 must draw; the 5h makes 21 and beats the player's 18.
		b = round(10, "Ts Td 8h 6c 5h");
		b.stand(0);
		dealerPlays(b);
		assertEquals(21, b.dealerTotal());
		assertEquals(Blackjack.R_LOSE, hand(b, 0).result);
		assertEquals(990, b.stack[0]);
	}

	@Test
	void aNaturalPaysThreeToTwoWithoutTheDealerDrawing() {
		// Player As Ks is a natural against dealer 16; 3:2 on 10 wins 15, so paid is 25 with the
		// bet returned.
		Blackjack b = round(10, "As 9h Ks 7d 5c");
		assertEquals(Blackjack.DEALER, b.phase);
		dealerPlays(b);
		assertEquals(2, b.dealerN);
		assertEquals(Blackjack.R_BJ, hand(b, 0).result);
		assertEquals(25, hand(b, 0).paid);
		assertEquals(1015, b.stack[0]);
	}

	@Test
	void doublingDoublesTheBetForExactlyOneCard() {
		// Player 5s 6h = 11 doubles to 20 and draws Th for 21 against dealer 17.
		Blackjack b = round(10, "5s Td 6h 7c Th");
		assertTrue(b.canDouble(0));
		assertEquals(Blackjack.Res.OK, b.doubleDown(0, r));
		assertEquals(20, hand(b, 0).bet);
		assertEquals(21, hand(b, 0).total());
		assertEquals(Blackjack.DEALER, b.phase);
		dealerPlays(b);
		assertEquals(1020, b.stack[0]);
	}

	@Test
	void splittingMakesTwoHandsAndSplitAcesGetOneCardEach() {
		// Split eights: hand 0 gets 3d for 11 and loses to dealer 17, hand 1 gets Kc for 18 and is
		// paid 20, so 980 + 20 = 1000.
		Blackjack b = round(10, "8s Td 8h 7c 3d Kc");
		assertTrue(b.canSplit(0));
		b.split(0, r);
		assertEquals(990 - 10, b.stack[0]);
		assertEquals(11, hand(b, 0).total());
		assertTrue(b.canDouble(0));
		b.stand(0);
		// The second hand draws its card when its turn comes.
		assertEquals(1, b.currentHand);
		assertEquals(18, hand(b, 1).total());
		b.stand(0);
		dealerPlays(b);
		assertEquals(Blackjack.R_LOSE, hand(b, 0).result);
		assertEquals(Blackjack.R_WIN, hand(b, 1).result);
		assertEquals(1000, b.stack[0]);

		// Split aces take one card each and are over; a 21 after a split is no natural.
		b = round(10, "As 9d Ah 7c Ks Qh 2d");
		b.split(0, r);
		assertEquals(Blackjack.DEALER, b.phase);
		dealerPlays(b);
		assertEquals(18, b.dealerTotal());
		for (int i = 0; i < 2; i++) {
			assertEquals(Blackjack.R_WIN, hand(b, i).result);
			assertEquals(20, hand(b, i).paid);
		}
	}

	@Test
	void insuranceAgainstAnAcePaysTwoToOneOnlyOnADealerNatural() {
		// Insurance costs half the 20 bet; the dealer natural pays it 2:1, returning 30, so 1000 -
		// 20 - 10 + 30 = 1000.
		Blackjack b = round(20, "Ts Ad 9h Kc");
		assertEquals(Blackjack.INSURANCE, b.phase);
		assertEquals(Blackjack.Res.OK, b.insure(0, true));
		assertEquals(Blackjack.DONE, b.phase);
		assertEquals(30, b.insurancePaid[0]);
		assertEquals(Blackjack.R_LOSE, hand(b, 0).result);
		assertEquals(1000, b.stack[0]);

		// With no dealer natural the 10 insurance is lost and play goes on: 1000 - 20 - 10 = 970.
		b = round(20, "Ts Ad 9h 7c");
		b.insure(0, true);
		assertEquals(Blackjack.PLAYING, b.phase);
		assertEquals(970, b.stack[0]);
	}
}
