/*
 * Calls game helpers directly on one started GameScreen: argument splitting and condition parsing,
 * a script run over a test pak and its stored scene record, item, stat, experience and skill
 * tables, pak lookups, and menu key handling. Several tests overwrite static GameScreen fields
 * (variables, dataLoader, itemData, unitData, player, skillData, skillLevels) and leave them
 * changed. Tests that run later in the same JVM therefore see the altered values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: script arguments and flow, item, level and skill tables, paks, menus. */
public class RulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
	}

	/**
	 * The name is stored with its case kept, so the lookups below show that conditions match "Hp"
	 * as "hp" and "HP".
	 */
	static Variable variable(String name, int value) {
		Variable v = new Variable();
		v.name = name;
		v.value = value;
		return v;
	}

	@Test
	public void scriptArgumentsAndConditions() {
		// Field indexes count from 1, and an index past the last field gives null.
		assertEquals("b", game.splitField("a,b,c", 2, ","));
		assertEquals("c", game.splitField("a,b,c", 3, ","));
		assertNull(game.splitField("a,b,c", 4, ","));
		assertEquals("ann", game.splitField("ann 3级", 1, " "));
		// The leading "4" is not part of the first argument, which reads as "hi".
		assertEquals("hi", game.getArgument("4hi,2000,true", 1));
		assertEquals(2000, game.getIntArgument("4hi,2000,true", 2));
		assertEquals("a space after the comma reads as 0", 0, game.getIntArgument("4hi, 2000", 2));
		assertTrue(game.getBooleanArgument("4hi,2000,TRUE", 3));
		assertFalse(game.getBooleanArgument("4hi,2000", 3));
		// Expected codes in order: "l" 2, "r" 4, "up" 3, "d" 1.
		assertArrayEquals(new int[] { 2, 4, 3, 1 }, new int[] { game.parseDirection("l"), game.parseDirection("r"),
				game.parseDirection("up"), game.parseDirection("d") });

		GameScreen.variables = new Vector();
		GameScreen.variables.addElement(variable("Hp", 4));
		// With Hp 4: "<5" holds, ">4" fails, "=4" holds, and "!" reads as not-equal, so "!0"
		// holds.
		assertTrue(game.evaluateCondition("hp<5"));
		assertFalse(game.evaluateCondition("HP>4"));
		assertTrue(game.evaluateCondition("hp=4"));
		assertTrue(game.evaluateCondition("hp!0"));
		assertTrue("an unknown variable is 0", game.evaluateCondition("mp=0"));
		assertFalse("'=' is found before '>'", game.evaluateCondition("hp>=3"));
		assertFalse("no operator", game.evaluateCondition("hp"));
	}

	@Test
	public void scriptsSkipToTheNextAOnAFalseConditionAndEndAtTheSemicolon() throws Exception {
		game.characterName = "rules";
		// The script is read from the rules pak for the character name set above, and its results
		// are checked through getVariableValue.
		GameScreen.dataLoader = new ResourceLoader("/rules.pak", true);
		game.runVarScript();
		assertEquals(2, game.getVariableValue("gold"));
		assertEquals(1, game.getVariableValue("hp"));
		// The scene store is named "SCENE" plus the character name, and its first record holds one
		// byte per scene, 15 in all.
		byte[] scenes = Phone.records("SCENErules").get(0);
		assertEquals(15, scenes.length);
		assertEquals("scene 1 is not stored after scene 2", 0, scenes[0]);
		assertEquals(1, scenes[1]);
	}

	@Test
	public void itemTiersStatsLevelsAndSkillCosts() throws Exception {
		// Expected groups: ids -1 and 6 fall in group 0, 7 in group 1, 12 in group 2 and 34 in
		// group 7, while 35 lies outside every group and gives -1.
		assertArrayEquals(new int[] { 0, 0, 1, 2, 7, -1 }, new int[] { game.itemGroupOf(-1), game.itemGroupOf(6),
				game.itemGroupOf(7), game.itemGroupOf(12), game.itemGroupOf(34), game.itemGroupOf(35) });

		// Field 2 of item 0 reads 100. The final bytes 0xff, 0xf6 are read as the signed value -10
		// for field 3.
		GameScreen.itemData = new byte[] { 0, 1, 0, 0, 0, 0, 0, 100, (byte) 0xff, (byte) 0xf6 };
		// The third argument scales a base of 100 to 110, 118, 130 and 150 for values 1 to 4, and
		// value 5 gives the base back.
		assertArrayEquals(new int[] { 100, 110, 118, 130, 150, 100 }, new int[] { game.getScaledStat(0, 2, 0),
				game.getScaledStat(0, 2, 1), game.getScaledStat(0, 2, 2), game.getScaledStat(0, 2, 3),
				game.getScaledStat(0, 2, 4), game.getScaledStat(0, 2, 5) });
		assertEquals("fields are signed", -10, game.getScaledStat(0, 3, 0));

		ResourceLoader oe = new ResourceLoader("/oe.pak", true);
		GameScreen.unitData = oe.loadBytes("/x.spr");
		GameScreen.player = new Unit(0, 0);
		int[] levels = { 0, 1, 2, 3, 7, 11, 20, 30 };
		int[] expected = { 100, 400, 1000, 1904, 1542, 1421, 1219, 1020 };
		for (int i = 0; i < levels.length; i++) {
			GameScreen.player.charLevel = levels[i];
			// Reset on each pass so every level is computed from the same starting value of 1000.
			game.nextLevelExp = 1000;
			assertEquals("level " + levels[i], expected[i], game.calcLevelExp());
		}

		GameScreen.skillData = oe.loadBytes("/sk.g");
		GameScreen.skillLevels = new byte[] { 0, 0, 1, 0, 0, 0, 0, 0 };
		// At level 1 skill 2 has power 12. At level 3 it compounds 10% twice, 12 × 1.1 × 1.1 =
		// 14.52, truncated to 14.
		assertEquals(12, game.computeSkillPower(2));
		GameScreen.skillLevels[2] = 3;
		assertEquals("10% compounded twice", 14, game.computeSkillPower(2));
	}

	@Test
	public void missingPakEntriesGiveNothing() throws Exception {
		// For a pak path with no resource, lookups give -1 or null, while getResourceStream throws
		// IOException.
		ResourceLoader missing = new ResourceLoader("/none.pak", true);
		assertEquals(-1, missing.indexOf("/start.s"));
		assertEquals(-1, missing.indexOf(null));
		assertNull(missing.loadBytes("/start.s"));
		assertNull(missing.loadImage("/m2.png"));
		assertNull(missing.loadText("/start.s"));
		try {
			missing.getResourceStream("/bg.mid");
			fail();
		} catch (IOException expected) {
		}
		ResourceLoader co = new ResourceLoader("/co.pak", true);
		assertTrue(co.indexOf("/start.s") >= 0);
		// Text entries keep their CRLF line endings.
		assertEquals("M/1.pak\r\n6/1.s\r\n", co.loadText("/start.s"));
		assertEquals(30, co.loadImage("/m2.png").getWidth());
	}

	@Test
	public void menusWrapOrLeaveAtTheirEdgesAndScrollTheirRows() {
		Image[] six = new Image[6];
		// Six cells with no images. Key -6 moves the selection from 0 to 3, so three cells share a
		// row and one row shows at a time.
		Menu grid = new Menu(six, 0, 0, 1, 3);
		grid.wrapAround = false;
		grid.takeFocus();
		grid.handleKey(-6);
		assertEquals(3, grid.getSelectedIndex());
		assertEquals("the rows scroll with the selection", 1, grid.top);
		// With wrapAround off, key -2 at the row's left edge drops the focus unless keepsFocus is
		// set.
		grid.handleKey(-2);
		assertFalse("leaving over the left edge gives up the focus", grid.isActive());
		grid.takeFocus();
		grid.keepsFocus = true;
		grid.handleKey(-2);
		assertTrue(grid.isActive());
		grid.wrapAround = true;
		// With wrapping on, the same key from index 3 goes to 5, the other end of its row.
		grid.handleKey(-2);
		assertEquals(5, grid.getSelectedIndex());

		Menu list = new Menu("title", new String[] { "a", "b", "c" }, 0, 0, 2, 1, 60);
		// Key -1 at index 0 wraps to the last item, 2.
		list.handleKey(-1);
		assertEquals(2, list.getSelectedIndex());
		list.scrollable = true;
		list.handleKey(-6);
		list.handleKey(-6);
		assertEquals(1, list.top);

		Menu message = new Menu(null, new String[] { "1", "2", "3", "4", "5" }, 0, 0, 4, 1, 60);
		message.selectable = false;
		// A five-line read-only list showing four rows scrolls its top to 1 after twelve updates.
		for (int i = 0; i < 12; i++) {
			message.update();
		}
		assertEquals("a long read-only list scrolls by itself", 1, message.top);
	}
}
