/*
 * Starts a local game-center script, points the game at it through a temporary properties file,
 * then runs three tests that share one game and one center process. The first uploads a score and
 * reads the rankings back, the second kills the center, and the third answers 204 from an
 * in-process HTTP server on the same port. Because the names sort a_, b_, c_ under NAME_ASCENDING,
 * each test relies on the screen and retry state the previous one leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/** Score upload to the stand-in game center (stubs/gamecenter), started on a free local port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
	static GameScreen game;
	static Process center;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port argument 0 lets the script pick a free port, and stderr is merged so the line read
		// next comes from the one stream.
		center = new ProcessBuilder("python3", "stubs/gamecenter/gamecenter.py", "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(center.getInputStream())).readLine();
		File jad = File.createTempFile("game", ".jad");
		// Every non-digit is stripped from the first output line, so that line must hold no digits
		// but the port: "port 5050" gives 5050.
		port = Integer.parseInt(line.replaceAll("\\D", ""));
		// Written before Phone.start so the game reads the center address at start-up.
		Files.write(jad.toPath(), ("Game-Center: 127.0.0.1:" + port + "\n").getBytes("UTF-8"));
		Phone.properties = jad.getPath();
		game = Phone.start();
		Phone.play("dan");
	}

	@AfterClass
	public static void stop() {
		center.destroy();
	}

	static void openScoreSheet() {
		Phone.press(ButtonName.SOFT2, ButtonName.LEFT, ButtonName.SELECT);
		Phone.waitState(40);
		Phone.screen();
	}

	@Test
	public void a_theScoreSheetUploadsAndShowsTheRankings() {
		// Set before the sheet opens so the uploaded experience is 70, which the fresh center then
		// ranks first.
		GameScreen.player.expPoints = 70;
		openScoreSheet();
		assertArrayEquals(new int[] { 70, 0, GameScreen.player.coins }, GameScreen.playerStats);
		Phone.press(ButtonName.SOFT1);
		Phone.waitState(44);
		assertArrayEquals(new String[] { "经验", "等级", "金钱" }, game.rankMenu.items);
		Phone.press(ButtonName.SELECT);
		Phone.waitState(51);
		Phone.screen();
		assertEquals("***", game.rankNames[0][0]);
		assertEquals("70", game.rankScores[0][0]);
		assertEquals("1", game.playerRanks[0]);
		Phone.press(ButtonName.SOFT2);
		assertEquals(44, GameScreen.screenState);
		// Two DOWNs from index 0 select the third category, index 2.
		Phone.press(ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
		assertEquals(2, GameScreen.rankIndex);
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT2);
		assertEquals(16, GameScreen.screenState);
		Phone.press(ButtonName.SOFT2);
	}

	@Test
	public void b_aFailedUploadIsRetriedOnceThenReported() throws Exception {
		// waitFor makes sure the port is closed before the upload, so the connection fails instead
		// of reaching the dying process.
		center.destroy();
		center.waitFor();
		openScoreSheet();
		Phone.press(ButtonName.SELECT);
		Phone.waitState(46);
		assertEquals(true, Downloader.retried);
		Phone.screen();
		Phone.press(ButtonName.SOFT2);
		assertEquals(40, GameScreen.screenState);
	}

	@Test
	public void c_aReplyOtherThan200WithAnEmptyBodyIsAFailure() throws Exception {
		// Rebinds the port freed in b_, answering every path with 204 and no body (length -1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			// b_ leaves the score sheet open and the one retry used
			Phone.press(ButtonName.SELECT);
			Phone.waitState(46);
			assertEquals("the rankings shown before stay", "70", game.rankScores[0][0]);
		} finally {
			// stop(0) releases the port at once, even when an assertion fails.
			server.stop(0);
		}
	}
}
