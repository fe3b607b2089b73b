/*
 * Runs one ordered playthrough on a single game with a new character, "hero". The a_ to h_ names
 * under NAME_ASCENDING make each test start where the previous one left the player, so a test run
 * alone or out of order fails. Screens are checked by pixel colours from Phone.screen, and the
 * player moves by holding keys or by walking until a condition holds. Level changes are checked
 * through the HUD text, the current pak and the "SCENEhero" record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/** One playthrough of the world, in order: new game, walking, talking, the minimap, levels, portal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
		Phone.newGame("hero");
	}

	static Unit player() {
		return GameScreen.player;
	}

	@Test
	public void a_theHelpPictureFollowsTheFirstLoadAndTheRightSoftKeyTurnsHintsOff() throws Exception {
		Phone.waitState(39);
		// The first state-39 screen after the load has this colour at (88, 100).
		assertEquals(0x324632, Phone.pixel(Phone.screen(), 88, 100));
		Phone.press(ButtonName.SOFT2);
		assertEquals(11, GameScreen.screenState);
		// Hint flag 2 is cleared both in memory and in byte 2 of the stored "ST" record.
		assertEquals(0, GameScreen.settingFlags[2]);
		assertEquals(0, Phone.records("ST").get(0)[2]);
	}

	@Test
	public void b_newGameLoadsLevelOneAndDrawsThePlayerAndTheHud() {
		// The new game passed through state 13 on its way in.
		assertTrue(Phone.seen.contains(13));
		assertEquals("魔幻之门", game.hudText);
		assertEquals("/1.pak", game.currentPak);
		// The player is the first active entity.
		assertEquals(0, GameScreen.activeEntities.indexOf(player()));
		int[] screen = Phone.screen();
		// Screen position is world position plus camera offset; (6, 20) into the player sprite has
		// this colour.
		assertEquals(0x285ae6, Phone.pixel(screen, player().posX + game.cameraX + 6, player().posY + game.cameraY + 20));
		assertEquals(0x5a3c1e, Phone.pixel(screen, 60, 200));
	}

	@Test
	public void c_arrowsWalkUntilReleasedWallsBlockAndRunningDrainsStamina() {
		int x = player().posX, stamina = player().staminaLeft;
		Phone.hold(ButtonName.RIGHT, 500);
		assertTrue(player().posX > x);
		assertTrue(player().staminaLeft < stamina);
		x = player().posX;
		// After the key is released the player stays put for 300 ms.
		Phone.pause(300);
		assertEquals(x, player().posX);
		Phone.hold(ButtonName.LEFT, 2500);
		// A 2500 ms walk left ends against the wall, with x from 12 to 19.
		assertTrue("the wall stops the player at " + player().posX, player().posX >= 12 && player().posX < 20);
	}

	@Test
	public void d_walkingIntoAVillagerTalksAndItsMessagesCloseOnAKeyOrInTime() {
		Phone.walkUntil(ButtonName.RIGHT, "a message", () -> GameScreen.screenState == 14);
		assertEquals("你好，勇士！", GameScreen.messageBoxLines[0]);
		// SELECT moves to the second message, which then closes by itself to state 11 with no key.
		Phone.press(ButtonName.SELECT);
		Phone.waitFor("the second message", () -> GameScreen.messageBoxLines[0].startsWith("东边"));
		assertEquals(14, GameScreen.screenState);
		Phone.waitState(11);
		Phone.waitFor("the script to end", () -> GameScreen.scriptState == 5);
		// Once the script reaches state 5, SELECT beside the villager starts the talk again from
		// its first line.
		Phone.press(ButtonName.SELECT);
		Phone.waitState(14);
		assertEquals("你好，勇士！", GameScreen.messageBoxLines[0]);
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT2);
		Phone.waitState(11);
	}

	@Test
	public void e_zeroTogglesTheMinimap() {
		Phone.press(ButtonName.KEY_NUM0);
		assertTrue(game.showMinimap);
		int[] screen = Phone.screen();
		// With the minimap on, (115, 24) is white but (113, 22) is not.
		assertEquals(0xffffff, Phone.pixel(screen, 115, 24));
		assertFalse(0xffffff == Phone.pixel(screen, 113, 22));
		Phone.press(ButtonName.KEY_NUM0);
		assertFalse(game.showMinimap);
	}

	@Test
	public void f_theExitCellLeadsToLevelTwoAndTheSceneIsRecorded() throws Exception {
		Phone.walkToLevelTwo();
		Phone.waitState(11);
		assertEquals("/2.pak", game.currentPak);
		byte[] scenes = Phone.records("SCENEhero").get(0);
		// Bytes 0 and 1 are both 1, so both scenes reached are recorded.
		assertEquals(1, scenes[0]);
		assertEquals(1, scenes[1]);
	}

	static void useTownPortalScroll() {
		game.addItem((byte) 4, false);
		// SOFT2, RIGHT, SELECT opens the item screen, state 24, and the scroll is then picked and
		// used from the two-action menu.
		Phone.press(ButtonName.SOFT2, ButtonName.RIGHT, ButtonName.SELECT);
		Phone.waitState(24);
		Phone.press(ButtonName.RIGHT, ButtonName.LEFT, ButtonName.SELECT);
		assertArrayEquals(new String[] { "使用", "丢弃" }, game.confirmMenu.items);
		Phone.press(ButtonName.SELECT);
		Phone.waitFor("the town", () -> "魔幻之门".equals(game.hudText) && GameScreen.screenState == 11);
	}

	@Test
	public void g_theTownPortalScrollGoesToTownAndThePortalBringsThePlayerBack() {
		Phone.walkUntil(ButtonName.UP, "a step", () -> player().posY < 100);
		// Cells are 16 pixels, so the portal must return the player to the same cell, not just the
		// same level.
		int column = player().posX / 16, row = player().posY / 16;
		useTownPortalScroll();
		Phone.walkUntil(ButtonName.LEFT, "the portal", () -> "幽暗城".equals(game.hudText));
		Phone.waitState(11);
		assertEquals(column, player().posX / 16);
		assertEquals(row, player().posY / 16);
	}

	@Test
	public void h_theTeleporterListsReachedScenesAndLoadsTheChosenOne() {
		useTownPortalScroll();
		Phone.walkUntil(ButtonName.UP, "the top", () -> player().posY < 4);
		Phone.walkUntil(ButtonName.RIGHT, "the teleporter's column", () -> player().posX >= 186);
		Phone.walkUntil(ButtonName.DOWN, "the scene menu", () -> GameScreen.screenState == 43);
		assertEquals(Arrays.asList("魔幻之门", "幽暗城", "未到达"), Arrays.asList(game.sceneMenu.items).subList(0, 3));
		Phone.press(ButtonName.SOFT2);
		assertEquals(11, GameScreen.screenState);
		assertNull(game.sceneMenu);
		Phone.walkUntil(ButtonName.DOWN, "the scene menu", () -> GameScreen.screenState == 43);
		// A variable named "s" with value 2 is added so that it can be checked for change when the
		// locked scene is chosen.
		Variable item = new Variable();
		item.name = "s";
		item.value = 2;
		GameScreen.variables.addElement(item);
		// DOWN, DOWN selects the third entry, the locked one. UP then picks the second scene,
		// which loads level two.
		Phone.press(ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
		assertEquals("a locked scene keeps the scene items", 2, item.value);
		Phone.press(ButtonName.UP, ButtonName.SELECT);
		Phone.waitFor("level two", () -> "幽暗城".equals(game.hudText) && GameScreen.screenState == 11);
	}
}
