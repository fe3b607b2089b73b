import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one realized Player on a worker thread. The player is null when creation failed, and start,
 * stop and close then do nothing.
 */
public class SoundPlayer implements Runnable {
	public Player player;
	public boolean loop;

	public static final String TYPE_WAV = "audio/x-wav";
	public static final String TYPE_MIDI = "audio/midi";
	Thread playThread;
	// the loop count is set only on the first looping start
	public boolean loopPending;

	public SoundPlayer(String source, String format) {
		loop = false;
		loopPending = true;

		player = createPlayer(source, format);
	}

	private Player createPlayer(String path, String type) {
		Player player = null;
		try {
			player = Manager.createPlayer(GameScreen.dataLoader.getResourceStream(path), type);
			player.realize();
		} catch (MediaException e) {
		} catch (IOException e) {
		}
		return player;
	}

	private void startPlayer(boolean looping) {
		// Nothing starts while GameScreen.settingFlags[0] is 0.
		if (GameScreen.settingFlags[0] == 0)
			return;

		if (player == null)
			return;

		try {
			if (looping && loopPending) {
				player.setLoopCount(-1);
				loopPending = false;
			}

			player.start();
		} catch (MediaException e) {
		}
	}

	public void run() {
		startPlayer(loop);
	}

	public void play(boolean looping) {
		loop = looping;
		// Each play runs run() on a fresh thread, so the caller never waits on start().
		playThread = new Thread(this);
		playThread.start();
	}

	public void stop() {
		if (player == null)
			return;

		try {
			player.stop();
			// Rewinding makes the next play begin from the start, not resume.
			player.setMediaTime(0);
		} catch (MediaException e) {
		}
	}

	public void close() {
		if (player == null)
			return;

		player.deallocate();
		player.close();
	}
}
