/*
 * Starts the game, waits for the title music, chooses exit from the title menu, and checks that
 * the MIDlet ends and the music has stopped.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

public class ExitTest {
	@Test
	public void exitStopsTheMusicAndEndsTheMidlet() {
		Phone.start();
		Phone.waitFor("the music", TitleTest::started);
		Phone.press(ButtonName.RIGHT, ButtonName.UP, ButtonName.SELECT);
		Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		assertFalse(TitleTest.started());
	}
}
