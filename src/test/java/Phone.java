import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GameMIDlet in MicroEmulator's headless mode on the stand-in phone profile and presses its
 * keys. Each test class runs in a JVM of its own, so the game starts once per class.
 */
public final class Phone {
	static final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
	static GameScreen game;
	// screen states seen while waiting for a new game to load
	static final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
	// "memory", or "file" for stores that outlive the phone (under user.home)
	static String recordStores = "memory";
	// a file of MIDlet application properties for the next start, or null
	static String properties;

	static GameScreen start() {
		if (game == null) {
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
			List<String> args = new ArrayList<String>(Arrays.asList("--rms", recordStores, "--appclassloader",
					"system", "--device", "device/device.xml"));
			if (properties != null) {
				args.addAll(Arrays.asList("--propertiesjad", properties));
			}
			args.add("GameMIDlet");
			Headless.main(args.toArray(new String[0]));
			waitState(101);
			game = GameMIDlet.game;
		}
		return game;
	}

	/** Presses and releases a key as the phone does, then waits until the game has handled it. */
	static void press(ButtonName key) {
		hold(key, 0);
	}

	static void hold(ButtonName key, long millis) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(J2SEDeviceButtonsHelper.getButton(key), '\0');
		pause(millis);
		input.buttonReleased(J2SEDeviceButtonsHelper.getButton(key), '\0');
		pause(100);
		flush();
		pause(200);
	}

	static void press(ButtonName... keys) {
		for (ButtonName key : keys) {
			press(key);
		}
	}

	/** Waits until every event queued so far has run on the phone's event thread. */
	static void flush() {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
		try {
			assertTrue("the phone's event thread is stuck " + crashes, done.await(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Steps back with the right soft key until the title screen shows. */
	static void toTitle() {
		for (int i = 0; i < 8 && GameScreen.screenState != 101; i++) {
			press(ButtonName.SOFT2);
		}
		waitState(101);
	}

	/** From the title: opens the character list. */
	static void toCharacterList() {
		toTitle();
		press(ButtonName.RIGHT, ButtonName.SELECT);
		waitState(38);
	}

	/** From the title: types a name into the new-character form and confirms it. */
	static void createCharacter(String name) {
		toCharacterList();
		press(ButtonName.SELECT);
		waitFor("the name form", () -> current() instanceof Form);
		game.nameField.setString(name);
		press(ButtonName.SOFT2);
		waitFor("the game screen", () -> current() == game);
	}

	/** From the title: creates a character, enters the game and waits for play or the help screen. */
	static void newGame(String name) {
		createCharacter(name);
		for (int i = 0; !game.characterList.items[i].startsWith(name); i++) {
			press(ButtonName.DOWN);
		}
		press(ButtonName.SELECT);
		waitState(50);
		press(ButtonName.SELECT);
		seen.clear();
		waitFor("play", () -> {
			seen.add((int) GameScreen.screenState);
			return GameScreen.screenState == 11 || GameScreen.screenState == 39;
		});
	}

	/** A new game, past the help picture that follows its first load. */
	static void play(String name) {
		newGame(name);
		waitState(39);
		press(ButtonName.SOFT2);
	}

	/** From the town's start: walks along the top and down the east side through the exit to level two. */
	static void walkToLevelTwo() {
		walkUntil(ButtonName.UP, "the top", () -> GameScreen.player.posY < 4);
		walkUntil(ButtonName.RIGHT, "the east wall", () -> GameScreen.player.posX > 280);
		walkUntil(ButtonName.DOWN, "level two", () -> "幽暗城".equals(game.hudText));
	}

	/** Holds a direction key until the condition holds. */
	static void walkUntil(ButtonName key, String what, BooleanSupplier condition) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(J2SEDeviceButtonsHelper.getButton(key), '\0');
		try {
			waitFor(what, condition);
		} finally {
			input.buttonReleased(J2SEDeviceButtonsHelper.getButton(key), '\0');
			pause(150);
			flush();
		}
	}

	/** Paints the game screen into an image on the event thread and returns its pixels (0xRRGGBB). */
	static int[] screen() {
		Image image = Image.createImage(176, 204);
		Throwable[] error = new Throwable[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				game.paint(image.getGraphics());
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		flush();
		if (error[0] != null) {
			throw new AssertionError("paint failed", error[0]);
		}
		int[] rgb = new int[176 * 204];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 204);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	static int pixel(int[] screen, int x, int y) {
		return screen[y * 176 + x];
	}

	static Displayable current() {
		return GameMIDlet.display.getCurrent();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause(50)) {
			if (!crashes.isEmpty()) {
				throw new AssertionError("crashed waiting for " + what, crashes.get(0));
			}
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what + " (screen state " + GameScreen.screenState + ")");
	}

	static void waitState(int state) {
		waitFor("screen state " + state, () -> GameScreen.screenState == state);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The records of a record store, or an empty list when it does not exist. */
	static List<byte[]> records(String name) throws Exception {
		List<byte[]> list = new ArrayList<byte[]>();
		for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
			if (store.equals(name)) {
				RecordStore rs = RecordStore.openRecordStore(name, false);
				for (int i = 1; i <= rs.getNumRecords(); i++) {
					list.add(rs.getRecord(i));
				}
				rs.closeRecordStore();
			}
		}
		return list;
	}
}
