import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/** Skills, enemies, rewards, level up, defeat and potions, on level two. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
		Phone.play("ace");
		Phone.walkToLevelTwo();
		Phone.waitState(11);
		Phone.walkUntil(ButtonName.LEFT, "open ground", () -> player().posX < 200);
	}

	static Unit player() {
		return GameScreen.player;
	}

	/**
	 * The first unit of a record, moved the given tiles right of the player and held there; the
	 * other units are moved out of sight, where they stand still.
	 */
	static Unit place(int record, int tiles) {
		hideEnemies();
		for (Object o : GameScreen.activeEntities) {
			Unit u = (Unit) o;
			if (u.recordIndex == record) {
				u.posX = player().posX + tiles * 16;
				u.posY = player().posY;
				u.stepSize = 0;
				return u;
			}
		}
		throw new AssertionError("no unit of record " + record);
	}

	/** Moves every unit but the player out of sight, where they stand still. */
	static void hideEnemies() {
		for (Object o : GameScreen.activeEntities) {
			if (o != player()) {
				((Unit) o).posY = -500;
			}
		}
	}

	static int effectsOf(int owner) {
		int n = 0;
		for (Object o : GameScreen.effects) {
			n += ((Effect) o).unit.owner == owner && !((Effect) o).finished ? 1 : 0;
		}
		return n;
	}

	static void faceRight() {
		Phone.hold(ButtonName.RIGHT, 100);
		assertEquals(4, player().facingDir);
	}

	/** Mana grows back by one now and then, so a cast of the given cost leaves cost or cost - 1 less. */
	static void assertSpent(int before, int cost) {
		int spent = before - player().magic;
		assertTrue("spent " + spent, spent == cost || spent == cost - 1);
	}

	/** Casts fireballs at the enemy until it is gone. */
	static void kill(Unit enemy) {
		faceRight();
		for (int i = 0; GameScreen.activeEntities.contains(enemy); i++) {
			assertTrue("the enemy survived 40 fireballs", i < 40);
			player().magic = 100;
			Phone.press(ButtonName.KEY_NUM3);
			Phone.pause(300);
		}
	}

	@Test
	public void a_numberKeysAndSelectCastTheLearnedSkillForItsMana() {
		// no enemy in the fireballs' way, so they fly until they fade
		hideEnemies();
		faceRight();
		int magic = player().magic;
		Phone.press(ButtonName.KEY_NUM3);
		assertEquals(2, player().actionChoice);
		assertSame(game.skillIcons[2], game.selectedSkillIcon);
		assertEquals("火球术", game.skillNames[player().actionChoice]);
		assertSpent(magic, 5);
		Effect fireball = (Effect) GameScreen.effects.lastElement();
		assertEquals(2, fireball.kind);
		int x = fireball.particles[0].x;
		Phone.pause(200);
		assertTrue(fireball.finished || fireball.particles[0].x > x);
		Phone.screen();
		Phone.pause(400);
		magic = player().magic;
		Phone.press(ButtonName.SELECT);
		assertSpent(magic, 5);
		Phone.pause(400);
		Phone.press(ButtonName.KEY_NUM4);
		assertEquals("an unlearned skill is not cast", 2, player().actionChoice);
		// a new message keeps the timer of one still showing
		Phone.waitFor("the message to go", () -> !player().isShowingMessage());
		player().magic = 0;
		Phone.press(ButtonName.KEY_NUM3);
		assertTrue(player().isShowingMessage());
		assertEquals("魔法不足", player().messageLines[0]);
	}

	@Test
	public void b_healRestoresHpAndBoostShowsItsAura() {
		player().magic = 100;
		player().hp = 50;
		Phone.pause(400);
		Phone.press(ButtonName.KEY_NUM1);
		assertEquals(80, player().hp);
		GameScreen.skillLevels[1] = 1;
		place(5, 20);
		Phone.pause(400);
		Phone.press(ButtonName.KEY_NUM2);
		assertTrue(player().boostTimer < 30);
		int[] screen = Phone.screen();
		// the aura's lower band, drawn over the heal glow
		assertEquals(0xfadc3c, Phone.pixel(screen, player().posX + game.cameraX - 11, player().posY + game.cameraY + 24));
	}

	@Test
	public void c_aCasterTurnsToThePlayerAndItsBoltsLowerHp() {
		int hp = player().hp = player().maxHp;
		Unit caster = place(5, 3);
		caster.setFacing(4);
		// each tick faces the player, then may turn at random (1 in 30) until the next tick
		Phone.waitFor("the caster facing the player", () -> caster.facingDir == 2);
		Phone.waitFor("a bolt to hit", () -> player().hp < hp);
		caster.posX = player().posX + 160;
	}

	@Test
	public void d_aKilledEnemyIsRemovedRunsItsDeathScriptAndGivesExperienceAndLoot() {
		int exp = player().expPoints, gold = player().coins;
		kill(place(1, 2));
		assertEquals(exp + 20, player().expPoints);
		Phone.waitFor("the death script", () -> GameScreen.screenState == 14);
		assertEquals("敌人被消灭了", GameScreen.messageBoxLines[0]);
		boolean item = GameScreen.bagItems[0] != -1;
		assertEquals(item ? "得到:" + game.itemNames[GameScreen.bagItems[0]]
				: player().coins > gold ? "得到:" + (player().coins - gold) + "金币" : "", game.message);
		Phone.waitState(11);
	}


	@Test
	public void e_reachingTheNextLevelsExperienceRaisesTheLevelAndSaves() throws Exception {
		Phone.waitState(11);
		player().expPoints = 90;
		int maxHp = player().maxHp, points = player().freeStatPoints, skillPoints = player().freeSkillPoints;
		kill(place(1, 2));
		assertEquals(1, player().charLevel);
		assertEquals(maxHp * 103 / 100, player().maxHp);
		assertEquals(player().maxHp, player().hp);
		assertEquals(points + 5, player().freeStatPoints);
		assertEquals(skillPoints + 1, player().freeSkillPoints);
		Phone.waitFor("the level-up message", () -> "升级至:1".equals(GameScreen.messageBoxLines[0]));
		assertEquals(1, Phone.records("ROLEace").size());
		assertTrue(TitleTest.characters().contains("ace 1级"));
		Phone.waitState(11);
	}

	@Test
	public void f_defeatRunsTheEndScriptAndTakesAThirdOfTheGold() {
		Phone.waitFor("the end of the death script", () -> GameScreen.scriptState == 5);
		int gold = player().coins;
		player().hp = 1;
		place(5, 3);
		Phone.waitFor("the town", () -> "魔幻之门".equals(game.hudText) && GameScreen.screenState == 11);
		assertEquals(gold * 2 / 3, player().coins);
		assertTrue(player().hp > 0);
	}

	@Test
	public void g_starAndPoundDrinkTheFirstHealthAndManaPotions() {
		java.util.Arrays.fill(GameScreen.bagItems, (byte) -1);
		java.util.Arrays.fill(GameScreen.bagQualities, (byte) 0);
		int hpSlot = game.addItem((byte) 0, false), manaSlot = game.addItem((byte) 2, false);
		assertEquals(0xc8aa3c, Phone.pixel(Phone.screen(), 103, 193));
		player().hp = 10;
		player().magic = 10;
		Phone.press(ButtonName.KEY_STAR);
		assertEquals(60, player().hp);
		assertEquals(-1, GameScreen.bagItems[hpSlot]);
		Phone.press(ButtonName.KEY_POUND);
		assertTrue(player().magic >= 60);
		assertEquals(-1, GameScreen.bagItems[manaSlot]);
		assertEquals(-1, game.healthPotionSlot);
		assertFalse(0xc8aa3c == Phone.pixel(Phone.screen(), 103, 193));
	}

	@Test
	public void h_dropAndTierRollsCountByTheirSizeNotTheirSign() {
		java.util.Random random = GameCanvas.random;
		// record 13 and up: 35 > 30 drops and 35 < 40 flags; 10 to 12: 55 > 50 drops, unflagged;
		// others: 65 gives an item from the low pool, and 65 is not under 40
		int[][] cases = { { 13, -35, 4 }, { 10, -55, 0 }, { 1, -65, 0 } };
		try {
			for (int[] c : cases) {
				GameCanvas.random = new java.util.Random() {
					public int nextInt() {
						return c[1];
					}
				};
				java.util.Arrays.fill(GameScreen.bagItems, (byte) -1);
				Unit unit = new Unit(1, 9000);
				unit.recordIndex = c[0];
				unit.deathScript = null;
				GameScreen.activeEntities.addElement(unit);
				game.giveReward(unit, 9000);
				assertTrue("no drop for record " + c[0], GameScreen.bagItems[0] != -1);
				assertEquals(c[2], GameScreen.bagQualities[0]);
			}
		} finally {
			GameCanvas.random = random;
		}
	}

	@Test
	public void i_anEnemyAttackWhileTheChasedPieceIsGoneDoesNotFail() {
		Unit enemy = new Unit(1, 9001);
		enemy.posX = player().posX;
		enemy.posY = player().posY;
		int hp = player().hp;
		// the enemy's look ahead runs into the enemy itself, so it attacks the chased piece
		GameScreen.activeEntities.addElement(enemy);
		game.contactUnitId = 9000;
		try {
			game.performAttack(enemy);
		} finally {
			game.contactUnitId = -1;
			GameScreen.activeEntities.removeElement(enemy);
		}
		assertEquals(hp, player().hp);
	}
}
