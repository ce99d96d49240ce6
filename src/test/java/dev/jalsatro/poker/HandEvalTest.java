package dev.jalsatro.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HandEvalTest {

	/** Cards as "As Kh Td 2c ...": rank 23456789TJQKA, suit s h d c. */
	static int[] cards(String s) {
		String[] p = s.split(" ");
		int[] out = new int[p.length];
		for (int i = 0; i < p.length; i++)
			out[i] = Cards.card("23456789TJQKA".indexOf(p[i].charAt(0)), "shdc".indexOf(p[i].charAt(1)));
		return out;
	}

	private static int eval(String s) {
		return HandEval.evaluate(cards(s));
	}

	@Test
	void eachCategoryIsRecognisedAndOutranksTheOneBelow() {
		String[] hands = {
				"As Jh 8d 5c 3s 2h 9c",   // high card
				"As Ah 8d 5c 3s Jh 9c",   // pair
				"As Ah 8d 8c 3s Jh 9c",   // two pair
				"As Ah Ad 8c 3s Jh 9c",   // trips
				"9s Th Jd Qc Ks 2h 2c",   // straight
				"2h 5h 9h Jh Kh As Ad",   // flush
				"As Ah Ad 8c 8s Jh 9c",   // full house
				"As Ah Ad Ac 8s Jh 9c",   // quads
				"5d 6d 7d 8d 9d As Ah",   // straight flush
				"Ts Js Qs Ks As Ah Ad",   // royal
		};
		int prev = -1;
		for (int cat = 0; cat < hands.length; cat++) {
			int score = eval(hands[cat]);
			assertEquals(cat, HandEval.category(score), hands[cat]);
			assertTrue(score > prev, hands[cat]);
			prev = score;
		}
	}

	@Test
	void kickersBreakTiesAndEqualHandsTie() {
		// Pair of kings: the third kicker decides (9 over 8).
		assertTrue(eval("Ks Kh As Qd 9c 3h 2d") > eval("Kd Kc Ah Qs 8c 3s 2c"));
		// Two pair: a third pair still counts as the kicker (fives over a four).
		assertTrue(eval("Ks Kh 9s 9d 5h 5d 2c") > eval("Kd Kc 9h 9c 4c 3s 2h"));
		// Two sets of trips make a full house, the lower set as the pair.
		assertEquals(HandEval.FULL_HOUSE, HandEval.category(eval("7s 7h 7d 5s 5h 5d Ac")));
		assertTrue(eval("7s 7h 7d 5s 5h 5d Ac") > eval("7c 7h 7d 4s 4h Kd Ac"));
		// Flushes compare card by card; the same ranks in other suits tie.
		assertTrue(eval("Ah Jh 9h 6h 3h") > eval("Ad Jd 9d 6d 2d"));
		assertEquals(eval("As Kh 8d 5c 3s"), eval("Ac Kd 8h 5s 3d"));
	}

	@Test
	void theWheelIsTheLowestStraight() {
		int wheel = eval("As 2h 3d 4c 5s Kh Kd");
		assertEquals(HandEval.STRAIGHT, HandEval.category(wheel));
		assertTrue(wheel < eval("2h 3d 4c 5s 6h"));
		// A six on top makes the higher straight, not the wheel.
		assertEquals(eval("2h 3d 4c 5s 6h"), eval("As 2h 3d 4c 5s 6h Kd"));
		int steelWheel = eval("As 2s 3s 4s 5s");
		assertEquals(HandEval.STRAIGHT_FLUSH, HandEval.category(steelWheel));
		assertTrue(steelWheel < eval("2s 3s 4s 5s 6s"));
	}
}
