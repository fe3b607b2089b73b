/*
 * Drives one character's game in town through the game menu bar, character page, bag, skill tree,
 * help, pause menu, settings, shop, and save and resume, by pressing keys and checking
 * GameScreen's static fields. The tests run in name order on one shared game, so each starts where
 * the previous one stopped, and changes to the player, bag and skills carry into later tests. Most
 * tests step back out with the right soft key before they end, since the next one opens its screen
 * from play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/** The in-game menus, the shop, and saving and resuming, in town. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
		Phone.play("kim");
	}

	static Unit player() {
		return GameScreen.player;
	}

	@Test
	public void a_theRightSoftKeyOpensTheGameMenuBar() {
		Phone.press(ButtonName.SOFT2);
		assertEquals(16, GameScreen.screenState);
		assertEquals(5, game.gameMenu.icons.length);
		assertArrayEquals(new String[] { "人物", "装备", "技能", "帮助" }, game.gameMenu.captions);
		Phone.press(ButtonName.RIGHT, ButtonName.RIGHT);
		assertEquals(2, game.gameMenu.getSelectedIndex());
		// From index 2 the lefts go to 1, then 0, then wrap from column 0 to the last cell, 4, so
		// the bar wraps instead of reporting an edge.
		Phone.press(ButtonName.LEFT, ButtonName.LEFT, ButtonName.LEFT);
		assertEquals(4, game.gameMenu.getSelectedIndex());
		Phone.screen();
		Phone.press(ButtonName.SOFT2);
		assertEquals(11, GameScreen.screenState);
		// The bar is dropped on close, and later tests that open it with a single right or select
		// rely on it starting again at the first icon.
		assertNull(game.gameMenu);
	}

	@Test
	public void b_theCharacterPageSpendsAttributePoints() {
		// Two points let the test spend one on each of the first two attributes and then find none
		// left.
		player().freeStatPoints = 2;
		int attack = player().baseDamage;
		Phone.press(ButtonName.SOFT2, ButtonName.SELECT);
		assertEquals(17, GameScreen.screenState);
		assertEquals("等级:0", game.statsList.items[0]);
		assertEquals("剩余点数:2", game.statsList.items[9]);
		// Four downs scroll the stats list until its last shown row is the points line at index 9.
		Phone.press(ButtonName.DOWN, ButtonName.DOWN, ButtonName.DOWN, ButtonName.DOWN);
		assertEquals("剩余点数:2", game.statsList.items[game.statsList.top + game.statsList.shownRows - 1]);
		// After the left soft key the stats list shows three rows, and the select presses that
		// follow act on the attribute menu.
		Phone.press(ButtonName.SOFT1);
		assertEquals(3, game.statsList.shownRows);
		Phone.screen();
		Phone.press(ButtonName.SELECT);
		// Strength raises baseDamage by 3 percent with integer division: 40 becomes 40 * 103 / 100
		// = 41.
		assertEquals(attack * 103 / 100, player().baseDamage);
		assertEquals("力量 - 1", game.attributeMenu.items[0]);
		assertEquals("剩余点数:1", game.statsList.items[9]);
		Phone.press(ButtonName.DOWN, ButtonName.SELECT);
		assertEquals("敏捷 - 1", game.attributeMenu.items[1]);
		Phone.press(ButtonName.SELECT);
		assertEquals("no points left", "敏捷 - 1", game.attributeMenu.items[1]);
		Phone.press(ButtonName.SOFT2);
		assertEquals(16, GameScreen.screenState);
		Phone.press(ButtonName.SOFT2);
	}

	/**
	 * From play, the bar's second icon opens the bag screen.
	 */
	static void openBag() {
		Phone.press(ButtonName.SOFT2, ButtonName.RIGHT, ButtonName.SELECT);
		assertEquals(24, GameScreen.screenState);
		Phone.screen();
	}

	@Test
	public void c_bagItemsAreUsedEquippedOrDropped() {
		// The bag is emptied first so that the three added items land in slots 0, 1 and 2, which
		// the checks below index directly.
		Arrays.fill(GameScreen.bagItems, (byte) -1);
		game.addItem((byte) 0, false);
		game.addItem((byte) 13, false);
		game.addItem((byte) 14, false);
		player().hp = 10;
		int attack = player().baseDamage;
		openBag();
		assertTrue(game.equipList.isActive());
		Phone.press(ButtonName.RIGHT, ButtonName.LEFT);
		assertTrue(game.bagList.isActive());
		Phone.press(ButtonName.SELECT);
		assertArrayEquals(new String[] { "使用", "丢弃" }, game.confirmMenu.items);
		// Item 0 is a potion used in place: the first choice heals 50 hp and empties its slot.
		Phone.press(ButtonName.SELECT);
		assertEquals(60, player().hp);
		assertEquals(-1, GameScreen.bagItems[0]);
		Phone.press(ButtonName.RIGHT, ButtonName.SELECT, ButtonName.SELECT);
		assertEquals(13, GameScreen.equippedItems[0]);
		assertEquals(-1, GameScreen.bagItems[1]);
		assertEquals(attack + 5, player().baseDamage);
		// Item 14 needs a higher level than the character has, so a message box shows and the game
		// returns to the bag with the item still in slot 2.
		Phone.press(ButtonName.RIGHT, ButtonName.SELECT, ButtonName.SELECT);
		Phone.waitState(14);
		assertEquals("等级未达到", GameScreen.messageBoxLines[0]);
		Phone.waitState(24);
		assertEquals(14, GameScreen.bagItems[2]);
		// Down picks the second choice, drop, which empties the slot.
		Phone.press(ButtonName.SELECT, ButtonName.DOWN, ButtonName.SELECT);
		assertEquals(-1, GameScreen.bagItems[2]);
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT2);
		assertEquals(11, GameScreen.screenState);
	}

	@Test
	public void d_equippedItemsComeOffIntoTheBagAndPoundSortsTheBag() {
		int attack = player().baseDamage;
		openBag();
		// Selecting the weapon equipped earlier offers unequip or drop; unequipping returns item
		// 13 to the first free bag slot and removes its 5 attack.
		Phone.press(ButtonName.SELECT);
		assertArrayEquals(new String[] { "卸下", "丢弃" }, game.confirmMenu.items);
		Phone.press(ButtonName.SELECT);
		assertEquals(-1, GameScreen.equippedItems[0]);
		assertEquals(13, GameScreen.bagItems[0]);
		assertEquals(attack - 5, player().baseDamage);
		// Items put in slots 4 and 7 leave gaps; pound packs the bag into item order with the
		// empty slots after.
		GameScreen.bagItems[7] = 3;
		GameScreen.bagItems[4] = 1;
		Phone.press(ButtonName.RIGHT, ButtonName.KEY_POUND);
		assertEquals(Arrays.asList((byte) 1, (byte) 3, (byte) 13, (byte) -1),
				Arrays.asList(GameScreen.bagItems[0], GameScreen.bagItems[1], GameScreen.bagItems[2], GameScreen.bagItems[3]));
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT2);

		Arrays.fill(GameScreen.bagItems, (byte) -1);
		game.addItem((byte) 7, false);
		game.addItem((byte) 8, false);
		GameScreen.bagQualities[1] = 4;
		// The level is raised so that equipping these pieces succeeds.
		player().charLevel = 2;
		int maxHp = player().maxHp, defence = player().defense;
		openBag();
		// Focus moves to the bag, and two selects equip item 7, adding 5 max hp and 3 defence.
		Phone.press(ButtonName.RIGHT, ButtonName.LEFT, ButtonName.SELECT, ButtonName.SELECT);
		assertEquals(Arrays.asList(maxHp + 5, defence + 3), Arrays.asList(player().maxHp, player().defense));
		// the second helmet takes the first one's place, which comes off at its own quality
		Phone.press(ButtonName.RIGHT, ButtonName.SELECT, ButtonName.SELECT);
		assertEquals(7, GameScreen.bagItems[1]);
		// Back in the equipment list, down then the second choice drops the worn helmet.
		Phone.press(ButtonName.LEFT, ButtonName.LEFT, ButtonName.DOWN, ButtonName.SELECT, ButtonName.DOWN, ButtonName.SELECT);
		assertEquals(-1, GameScreen.equippedItems[1]);
		assertEquals("dropping takes the stats off", Arrays.asList(maxHp, defence),
				Arrays.asList(player().maxHp, player().defense));
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT2);
	}

	@Test
	public void e_theSkillTreeFollowsTheSkillOrderAndSpendsSkillPoints() {
		player().freeSkillPoints = 1;
		Phone.press(ButtonName.SOFT2, ButtonName.RIGHT, ButtonName.RIGHT, ButtonName.SELECT);
		assertEquals(28, GameScreen.screenState);
		Phone.screen();
		// Index 3 cannot be upgraded yet while skill 0 can, and the one point raises skill 0 to
		// level 2.
		Phone.press(ButtonName.RIGHT);
		assertEquals(3, game.skillGrid.getSelectedIndex());
		Phone.press(ButtonName.SELECT);
		assertEquals("暂时不能升级", game.skillInfoMenu.items[0]);
		// The right soft key closes the info box and left brings the grid back to index 0.
		Phone.press(ButtonName.SOFT2, ButtonName.LEFT);
		assertEquals(0, game.skillGrid.getSelectedIndex());
		Phone.press(ButtonName.SELECT);
		assertEquals("可以升级", game.skillInfoMenu.items[0]);
		Phone.press(ButtonName.SELECT);
		assertEquals(2, GameScreen.skillLevels[0]);
		assertEquals(0, player().freeSkillPoints);
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT2);
		assertEquals(16, GameScreen.screenState);
		Phone.press(ButtonName.SOFT2);
	}

	@Test
	public void f_helpOpensFromTheGameMenuAndThePauseMenuAndReturnsThere() {
		// Two lefts from the first icon wrap to 4 and then reach 3, the help icon.
		Phone.press(ButtonName.SOFT2, ButtonName.LEFT, ButtonName.LEFT, ButtonName.SELECT);
		assertEquals(39, GameScreen.screenState);
		Phone.screen();
		Phone.press(ButtonName.SOFT2);
		assertEquals(16, GameScreen.screenState);
		// The pause menu's second item opens the same help screen, and closing it returns to the
		// pause menu's state 18 instead of the bar's 16.
		Phone.press(ButtonName.SOFT2, ButtonName.SOFT1, ButtonName.DOWN, ButtonName.SELECT);
		assertEquals(39, GameScreen.screenState);
		Phone.press(ButtonName.SOFT2);
		assertEquals(18, GameScreen.screenState);
		Phone.press(ButtonName.SOFT2);
	}

	@Test
	public void g_thePauseMenuResumesChangesSettingsAndOpensWhenHidden() {
		Phone.press(ButtonName.SOFT1);
		assertArrayEquals(new String[] { "返回游戏", "游戏帮助", "游戏设置", "保存退出" }, game.systemMenu.items);
		Phone.press(ButtonName.SELECT);
		assertEquals(11, GameScreen.screenState);
		// Two downs reach settings; selecting its second row flips the value shown in its text.
		Phone.press(ButtonName.SOFT1, ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
		assertEquals(49, GameScreen.screenState);
		Phone.press(ButtonName.DOWN, ButtonName.SELECT);
		assertEquals("光影:关", game.settingsMenu.items[1]);
		Phone.press(ButtonName.SELECT);
		Phone.press(ButtonName.SOFT2);
		assertEquals(18, GameScreen.screenState);
		Phone.press(ButtonName.SOFT2);
		assertEquals(11, GameScreen.screenState);
		// Showing another screen hides the game, which switches it to the pause menu; once the
		// game is shown again it stays paused until the right soft key resumes.
		GameMIDlet.display.setCurrent(new Form("来电"));
		Phone.waitState(18);
		GameMIDlet.display.setCurrent(game);
		Phone.waitFor("the game screen", () -> Phone.current() == game);
		Phone.press(ButtonName.SOFT2);
		assertEquals(11, GameScreen.screenState);
	}

	@Test
	public void h_theShopkeeperSellsAndBuys() {
		// Walks along the top to the shopkeeper's column and then down into him, which opens the
		// shop on the bag screen state.
		Phone.walkUntil(ButtonName.UP, "the top", () -> player().posY < 4);
		Phone.walkUntil(ButtonName.RIGHT, "the shopkeeper's column", () -> player().posX >= 136);
		Phone.walkUntil(ButtonName.DOWN, "the shop", () -> GameScreen.screenState == 24);
		Arrays.fill(GameScreen.bagItems, (byte) -1);
		int gold = player().coins;
		Phone.screen();
		assertTrue(game.shopList.isActive());
		// Buying the first shop item costs 10 gold and puts item 0 into the emptied bag's first
		// slot.
		Phone.press(ButtonName.SELECT);
		assertArrayEquals(new String[] { "买进", "取消" }, game.confirmMenu.items);
		Phone.press(ButtonName.SELECT);
		assertEquals(gold - 10, player().coins);
		assertEquals(0, GameScreen.bagItems[0]);
		// Five coins are under that price, so the second purchase is refused with a message box
		// and the bag stays as it was.
		player().coins = 5;
		Phone.press(ButtonName.SELECT, ButtonName.SELECT);
		Phone.waitState(14);
		assertEquals("金钱不足！", GameScreen.messageBoxLines[0]);
		Phone.waitState(24);
		assertEquals(-1, GameScreen.bagItems[1]);
		// Three rights carry the focus over to the bag list; the sale then pays 5, taking the
		// coins from 5 to 10.
		Phone.press(ButtonName.RIGHT, ButtonName.RIGHT, ButtonName.RIGHT);
		assertTrue(game.bagList.isActive());
		Phone.press(ButtonName.LEFT, ButtonName.SELECT);
		assertArrayEquals(new String[] { "卖出", "取消" }, game.confirmMenu.items);
		Phone.press(ButtonName.SELECT);
		assertEquals(10, player().coins);
		assertEquals(-1, GameScreen.bagItems[0]);
		Phone.press(ButtonName.SOFT2);
		assertEquals(11, GameScreen.screenState);
	}

	@Test
	public void i_saveAndExitThenResumeRestoresTheGame() throws Exception {
		// Sets values the save must carry: an extra item, an equipped slot, level, experience and
		// a learned skill.
		game.addItem((byte) 20, false);
		GameScreen.equippedItems[6] = 33;
		player().charLevel = 3;
		player().expPoints = 450;
		GameScreen.skillLevels[3] = 1;
		// Facing left and casting skill 3 with key 4 makes it the chosen skill; the wait lets its
		// message clear before the values are captured.
		Phone.hold(ButtonName.LEFT, 400);
		Phone.press(ButtonName.KEY_NUM4);
		Phone.waitFor("the message to go", () -> !player().isShowingMessage());
		int x = player().posX, y = player().posY, gold = player().coins, hp = player().hp;
		byte[] skills = GameScreen.skillLevels.clone(), bag = GameScreen.bagItems.clone();
		// Up from the pause menu's first row wraps to save and exit, which returns to the title;
		// after the save the store holds a single record.
		Phone.press(ButtonName.SOFT1, ButtonName.UP, ButtonName.SELECT);
		Phone.waitState(101);
		assertTrue(TitleTest.characters().contains("kim 3级"));
		assertEquals(1, Phone.records("ROLEkim").size());

		Phone.toCharacterList();
		// The list's first row creates a character, as createCharacter uses it, so kim is on the
		// row below.
		Phone.press(ButtonName.DOWN, ButtonName.SELECT, ButtonName.SELECT);
		Phone.waitFor("play", () -> GameScreen.screenState == 11 && GameScreen.scriptState == 5);
		// Resuming loads the saved pak and place rather than a new game's start.
		assertEquals("/1.pak", game.currentPak);
		assertEquals("魔幻之门", game.hudText);
		assertEquals(Arrays.asList(x, y, 3, 450, gold, hp), Arrays.asList(player().posX, player().posY,
				player().charLevel, player().expPoints, player().coins, player().hp));
		assertArrayEquals(skills, GameScreen.skillLevels);
		assertArrayEquals(bag, GameScreen.bagItems);
		assertEquals(33, GameScreen.equippedItems[6]);
		assertEquals("the chosen skill", 3, player().actionChoice);
		assertSame(game.skillIcons[3], game.selectedSkillIcon);
	}
}
