/*
 * Drives the title screens with emulated key presses on one game started for the class: the main
 * menu, character creation and deletion, help pages, pausing while another Displayable is shown,
 * and the sound toggle. No run order is fixed, so four tests begin with Phone.toTitle. The others
 * and most endings leave the screen at state 38, 104 or 101. The stored character names are read
 * back from the "RLS" store, each record starting with a writeUTF string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class TitleTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
	}

	static List<String> characters() throws Exception {
		List<String> names = new ArrayList<String>();
		for (byte[] record : Phone.records("RLS")) {
			names.add(new DataInputStream(new ByteArrayInputStream(record)).readUTF());
		}
		return names;
	}

	@Test
	public void anyKeyOpensTheMainMenuWhichMovesPicksAndGoesBack() {
		Phone.toTitle();
		// Any key leaves the title, shown here with key 7.
		Phone.press(ButtonName.KEY_NUM7);
		Phone.waitState(104);
		Phone.screen();
		assertArrayEquals(new String[] { "开始游戏", "帮助信息", "游戏设置", "退出游戏" }, game.titleMenu.items);
		// From index 0, DOWN, DOWN, UP ends on index 1.
		Phone.press(ButtonName.DOWN, ButtonName.DOWN, ButtonName.UP);
		assertEquals(1, game.titleMenu.getSelectedIndex());
		Phone.press(ButtonName.SOFT1);
		Phone.waitState(41);
		// After backing out, two UPs from index 1 wrap through 0 to the last entry, 3.
		Phone.press(ButtonName.SOFT2, ButtonName.UP, ButtonName.UP);
		assertEquals(104, GameScreen.screenState);
		assertEquals(3, game.titleMenu.getSelectedIndex());
		Phone.press(ButtonName.SOFT2);
		assertEquals(101, GameScreen.screenState);
	}

	@Test
	public void newCharactersAreStoredOnceAndListedNewestFirst() throws Exception {
		Phone.createCharacter("ann");
		Phone.createCharacter("bob");
		assertEquals(38, GameScreen.screenState);
		Phone.screen();
		// The create entry stays first, then characters newest first.
		assertArrayEquals(new String[] { "新建角色", "bob", "ann" }, game.characterList.items);

		Phone.press(ButtonName.SELECT);
		Phone.waitFor("the name form", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("输入玩家名字:", game.nameField.getLabel());
		// A name of spaces only is refused the same way as a name already stored.
		game.nameField.setString("   ");
		Phone.press(ButtonName.SOFT2);
		assertSame("a blank name keeps the form up", form, Phone.current());
		game.nameField.setString("ann");
		Phone.press(ButtonName.SOFT2);
		assertSame("an existing name keeps the form up", form, Phone.current());
		// SOFT1 leaves the form for the game screen without storing a third character.
		Phone.press(ButtonName.SOFT1);
		Phone.waitFor("the game screen", () -> Phone.current() == game);
		assertEquals(2, characters().size());
		Phone.press(ButtonName.SOFT2);
		assertEquals(104, GameScreen.screenState);
	}

	@Test
	public void deletingACharacterRemovesItsStores() throws Exception {
		Phone.createCharacter("cid");
		// Creates an empty role store and a 15-byte scene store so their removal can be checked.
		RecordStore.openRecordStore("ROLEcid", true).closeRecordStore();
		RecordStore scenes = RecordStore.openRecordStore("SCENEcid", true);
		scenes.addRecord(new byte[15], 0, 15);
		scenes.closeRecordStore();
		assertEquals("新建角色", game.characterList.items[0]);
		assertEquals("cid", game.characterList.items[1]);
		// DOWN picks cid, listed first after the create entry because it is the newest.
		Phone.press(ButtonName.DOWN, ButtonName.SELECT);
		Phone.waitState(50);
		Phone.screen();
		assertArrayEquals(new String[] { "进入游戏", "删除角色" }, game.characterActionMenu.items);
		Phone.press(ButtonName.DOWN, ButtonName.SELECT);
		Phone.waitState(38);
		assertFalse(characters().contains("cid"));
		assertFalse(Arrays.asList(game.characterList.items).contains("cid"));
		// Both stores of the deleted character are gone, not just its name.
		assertTrue(Phone.records("SCENEcid").isEmpty());
		assertTrue(Phone.records("ROLEcid").isEmpty());
	}

	@Test
	public void helpAboutAndControlsOpenFromTheTitleAndStepBack() {
		Phone.toTitle();
		Phone.press(ButtonName.RIGHT, ButtonName.DOWN, ButtonName.SELECT);
		Phone.waitState(41);
		assertArrayEquals(new String[] { "帮 助", "操 作", "关 于" }, game.titleHelpMenu.items);
		Phone.press(ButtonName.SELECT);
		Phone.waitState(102);
		Phone.screen();
		assertTrue(game.helpTextMenu.items.length > 12);
		// DOWN, DOWN, UP leaves the help text scrolled with its top at row 1.
		Phone.press(ButtonName.DOWN, ButtonName.DOWN, ButtonName.UP);
		assertEquals(1, game.helpTextMenu.top);
		Phone.press(ButtonName.SOFT2);
		Phone.waitState(41);
		Phone.press(ButtonName.DOWN, ButtonName.SELECT);
		// The second help entry shows a picture in state 39 instead of text.
		Phone.waitState(39);
		Phone.screen();
		assertTrue(game.helpPicture != null);
		Phone.press(ButtonName.SOFT2);
		Phone.waitState(41);
		Phone.press(ButtonName.DOWN, ButtonName.SELECT);
		Phone.waitState(102);
		// The third entry reuses the state-102 text screen with the version text.
		assertTrue(String.join("", game.helpTextMenu.items).contains("版本号"));
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT2);
		assertEquals(104, GameScreen.screenState);
	}

	@Test
	public void hidingTheTitlePausesAndTheRightSoftKeyResumes() {
		Phone.toTitle();
		Phone.press(ButtonName.RIGHT);
		Phone.waitState(104);
		Display display = GameMIDlet.display;
		// Showing any other Displayable hides the game, which moves to state 52 and stops the
		// music.
		display.setCurrent(new Form("来电"));
		Phone.waitState(52);
		Phone.screen();
		assertFalse(started());
		display.setCurrent(game);
		Phone.waitFor("the game screen", () -> Phone.current() == game);
		// SOFT2 resumes the screen the game was on, and the music starts again.
		Phone.press(ButtonName.SOFT2);
		assertEquals(104, GameScreen.screenState);
		Phone.waitFor("the music", TitleTest::started);
	}

	static boolean started() {
		// The player is null until music has been loaded, so null counts as not started.
		Player player = GameCanvas.bgMusic.player;
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void theSoundSettingStopsAndRestartsTheMusic() {
		Phone.toTitle();
		Phone.waitFor("the music", TitleTest::started);
		Phone.press(ButtonName.RIGHT, ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
		Phone.waitState(48);
		Phone.screen();
		assertEquals("音效:开", game.settingsMenu.items[0]);
		Phone.press(ButtonName.SELECT);
		// Toggling the first row changes its label and stops the music at once; toggling it back
		// restarts it.
		assertEquals("音效:关", game.settingsMenu.items[0]);
		assertFalse(started());
		Phone.press(ButtonName.SELECT);
		assertEquals("音效:开", game.settingsMenu.items[0]);
		Phone.waitFor("the music", TitleTest::started);
		Phone.press(ButtonName.SOFT2);
		// Leaving the settings screen clears the settingsMenu field.
		assertNull(game.settingsMenu);
	}
}
