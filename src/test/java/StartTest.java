/*
 * Starts the game once and checks that it reaches screen state 101 with a background image loaded
 * and one record in the "ST" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnTheTitleScreenAfterTheSplash() throws Exception {
		GameScreen game = Phone.start();
		assertEquals(101, GameScreen.screenState);
		assertNotNull(game.backgroundImage);
		assertEquals(1, Phone.records("ST").size());
	}
}
