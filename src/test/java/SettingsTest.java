/*
 * Checks that settings survive a restart. The test toggles two settings on file-backed record
 * stores under a temporary user.home and checks the "ST" record. It then runs this class's main in
 * a new headless JVM with the same home and class path, and expects exactly one matching line in
 * that JVM's output. main ends with System.exit(0) so the child's exit code can be asserted as 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class SettingsTest {
	/** Opens the title settings and prints what they show, for the second start below. */
	public static void main(String[] args) {
		Phone.recordStores = "file";
		GameScreen game = Phone.start();
		Phone.press(ButtonName.RIGHT, ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
		Phone.waitState(48);
		// One line holding the flags, the menu labels and the lighting flag, matched whole by the
		// test.
		System.out.println("SETTINGS " + Arrays.toString(GameScreen.settingFlags) + " " + Arrays.toString(game.settingsMenu.items) + " " + GameCanvas.lightingOn);
		System.exit(0);
	}

	@Test
	public void settingsAreStoredAndReadBackAtTheNextStart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// Set before Phone.start so the file stores land in the temporary folder that the child
		// JVM reopens via -Duser.home.
		System.setProperty("user.home", home.getPath());
		Phone.recordStores = "file";
		GameScreen game = Phone.start();
		Phone.press(ButtonName.RIGHT, ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
		Phone.waitState(48);
		// DOWN, SELECT toggles the second row and DOWN, SELECT the third, so the stored bytes
		// become 1, 0, 0, 1.
		Phone.press(ButtonName.DOWN, ButtonName.SELECT, ButtonName.DOWN, ButtonName.SELECT);
		assertArrayEquals(new String[] { "音效:开", "光影:关", "提示:关" }, game.settingsMenu.items);
		assertArrayEquals(new byte[] { 1, 0, 0, 1 }, Phone.records("ST").get(0));

		Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SettingsTest")
				.redirectErrorStream(true).start();
		String out = new String(next.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, next.waitFor());
		// Splitting with limit -1 gives one more piece than there are matches, so this requires
		// exactly one SETTINGS line; out serves as the failure message so the child's output is
		// shown.
		assertEquals(out, 1, out.split("SETTINGS \\[1, 0, 0, 1\\] \\[音效:开, 光影:关, 提示:关\\] false", -1).length - 1);
	}
}
