package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mod starts in the stand-in host as in the game, a player sits at a poker table, and the loop survives a bad command. */
class LauncherTest {
	@Test
	void startsSitsAtAPokerTableAndSurvivesABadCommand() {
		String out = Launch.run("place poker_masasi 0 64 -3 north", "use 0 64 -3", "tick 40", "look", "fly away", "key esc", "tick", "look");
		assertTrue(out.contains("Jalsatro yüklendi."), out);
		assertTrue(out.contains("[tab] jalsatro:tavla_masasi jalsatro:okey_masasi jalsatro:poker_masasi"), out);
		// sitting opens the table screen, in the mod's English (ModLang through the ClientLanguage mixin)
		assertTrue(out.contains("[screen] Poker Table\n"), out);
		assertTrue(out.contains("[button] Start "), out);
		assertTrue(out.contains("[text] Dealer\n"), out);
		assertTrue(out.contains("[seated] jalsatro:oturak at 0 64 -2, facing north"), out);
		// the bad command is the only error; after it, Esc closes the screen and the HUD is drawn
		assertEquals(1, out.split("\\[error]", -1).length - 1, out);
		assertTrue(out.contains("[error] unknown command: fly away"), out);
		assertTrue(out.contains("[screen] none\n[text] Poker · Lobby\n"), out);
		assertFalse(out.contains("\tat "), out);
	}
}
