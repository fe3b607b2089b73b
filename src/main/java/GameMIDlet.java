import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one GameScreen and shows it, and holds the display and
 * the game for the classes that reach them statically.
 */
public class GameMIDlet extends MIDlet {
	public static GameScreen game;
	public static Display display;
	static GameMIDlet midlet;

	protected void startApp() {
		if (game == null) {
			midlet = this;
			// application property Game-Center (host:port) sends the score upload there directly
			String center = getAppProperty("Game-Center");
			if (center != null) {
				Downloader.host = center;
				Downloader.viaGateway = false;
			}
			display = Display.getDisplay(this);
			game = new GameScreen();
			// The game repaints in showNotify; MicroEmulator fails on that while nothing is shown
			// yet, so an empty screen comes first.
			display.setCurrent(new Form(""));
		}
		display.setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
