/*
 * Plays the game through the Phone helper in MicroEmulator, one test per thing a player does:
 * intro and menus, help, sound toggles, character choice, a full level, pause, world and game
 * ends, name entry, high scores, saving and sounds. Each test keeps its current Phone in a field,
 * so the After method quits the latest instance, including one returned by restart or
 * continueSaved. Most checks poll game fields through await with a timeout; fixed sleeps appear
 * only where something must not change.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** What a player does with the game, one test each, through the running MIDlet */
public class PlayTest {

	Phone phone;

	@After
	public void quit() {
		if (phone != null)
			phone.quit();
	}

	/**
	 * Joins the screen's lines with spaces, so a phrase can be found even across a line end.
	 */
	static String text(TextScreen screen) {
		return String.join(" ", screen.lines);
	}

	@Test
	public void startGoesThroughTheIntroScreensToTheMainMenuAndExitQuits() {
		phone = new Phone();
		List<Integer> seen = new ArrayList<>();
		phone.await("main menu", () -> {
			int id = phone.gameScreen();
			// Records an id only when it differs from the last one, so the list gives the order of
			// screens rather than of polls.
			if (id != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != id))
				seen.add(id);
			return phone.screen() != null && phone.screen() == phone.app.menuMain;
		});
		assertEquals("[1003, 1004, 1006, 1007, 1008]", seen.toString());
		phone.quit();

		// A second start shows that EXIT on screen 1004 quits without a confirmation menu.
		phone = new Phone();
		phone.awaitGameScreen(1004);
		phone.soft(MIDletApp.commandEXIT);
		phone.await("quit", () -> !phone.running());
	}

	@Test
	public void mainMenuMovesSelectsAndConfirmsExit() {
		phone = new Phone().toMenu();
		ListMenu menu = phone.app.menuMain;
		assertArrayEquals(new String[] { "Игра", "Варианты", "Мои рекорды", "Помощь", "Выход" }, menu.items);
		// '8' and DOWN each move down, from 0 to 2; UP goes back to index 1, Варианты, which '5'
		// then selects.
		phone.key('8');
		phone.action(Canvas.DOWN);
		assertEquals(2, menu.getSelectedIndex());
		phone.action(Canvas.UP);
		phone.key('5');
		phone.awaitScreen(phone.app.menuOptions);
		phone.soft(MIDletApp.commandBACK);
		phone.awaitScreen(menu);

		phone.choose("Выход");
		phone.awaitScreen(phone.app.menuExit);
		phone.choose("Отмена");
		phone.awaitScreen(menu);
		phone.soft(MIDletApp.commandEXIT);
		phone.awaitScreen(phone.app.menuExit);
		phone.choose("Выход");
		phone.await("quit", () -> !phone.running());
	}

	@Test
	public void helpShowsTextScreensThatScrollWhenLonger() {
		phone = new Phone().toMenu();
		phone.choose("Помощь");
		phone.awaitScreen(phone.app.menuInstructions);
		phone.choose("Управление");
		TextScreen controls = phone.app.formControls;
		phone.awaitScreen(controls);
		assertTrue(text(controls).contains("5: прыгнуть"));
		// The controls text fits the screen, so '8' must leave the offset where it was.
		int top = controls.scrollOffset;
		phone.key('8');
		assertEquals("short text stays", top, controls.scrollOffset);
		phone.soft(MIDletApp.commandDONE);
		phone.awaitScreen(phone.app.menuInstructions);

		phone.choose("Правила");
		TextScreen rules = phone.app.formRules;
		phone.awaitScreen(rules);
		assertEquals(0, rules.scrollOffset);
		// Down, down, up leaves one step of scrolling, which must come to 10.
		phone.key('8');
		phone.key('8');
		phone.key('2');
		assertEquals(10, rules.scrollOffset);
		phone.soft(MIDletApp.commandDONE);
		phone.awaitScreen(phone.app.menuInstructions);
		phone.choose("Трюки");
		phone.awaitScreen(phone.app.formTricks);
		assertTrue(text(phone.app.formTricks).contains("9: Front flip"));
	}

	@Test
	public void optionsToggleSoundKeptAcrossRestartsAndShowTheVersion() {
		phone = new Phone().toMenu();
		phone.choose("Варианты");
		phone.awaitScreen(phone.app.menuOptions);
		assertEquals("Звуки вкл.", phone.app.menuOptions.items[0]);
		// Choosing the item toggles its label in place; after the restart, the label shows the
		// setting came from storage.
		phone.choose("Звуки вкл.");
		assertEquals("Звуки откл.", phone.app.menuOptions.items[0]);
		phone.choose("Об игре");
		phone.awaitScreen(phone.app.formAbout);
		assertTrue(text(phone.app.formAbout).contains("Версия 1.0.0"));

		phone = phone.restart().toMenu();
		assertEquals("Звуки откл.", phone.app.menuOptions.items[0]);
	}

	@Test
	public void poundTogglesSoundOnAnyScreenForASecond() {
		phone = new Phone().toMenu();
		// '#' works outside the options menu and shows a message that must go within 3 seconds; in
		// the level, it switches sound back on.
		phone.key('#');
		assertTrue(phone.app.m_bShowSound);
		assertEquals("Звуки откл.", phone.app.menuOptions.items[0]);
		phone.await("message gone", () -> !phone.app.m_bShowSound, 3);
		phone.newGame();
		phone.key('#');
		assertTrue(phone.app.m_bShowSound);
		assertEquals("Звуки вкл.", phone.app.menuOptions.items[0]);
	}

	@Test
	public void newGameSelectsAnUnlockedCharacterAndRemembersIt() {
		phone = new Phone().toMenu();
		phone.choose("Игра");
		assertArrayEquals(new String[] { "Новая игра" }, ((ListMenu) phone.screen()).items);
		phone.choose("Новая игра");
		phone.awaitGameScreen(1014);
		GameScreen game = phone.game();
		assertEquals(0, game.m_nCharacter);
		// Index 2 is locked, so Выбор disappears and '5' must not leave screen 1014; the 300 ms
		// wait gives it time to.
		phone.key('6');
		phone.await("character 2", () -> game.m_nCharacter == 1);
		phone.action(Canvas.RIGHT);
		phone.await("locked character", () -> game.m_nCharacter == 2);
		phone.await("no Выбор", () -> phone.screen().leftCommand == null);
		phone.key('5');
		Phone.sleep(300);
		assertEquals(1014, phone.gameScreen());
		phone.action(Canvas.LEFT);
		phone.await("character 2 again", () -> game.m_nCharacter == 1 && phone.screen().leftCommand != null);
		phone.soft(MIDletApp.commandSELECT);
		phone.awaitGameScreen(1015);
		phone.soft(MIDletApp.commandNEXT);
		phone.awaitGameScreen(1009);
		assertEquals(0, game.m_nLevel);

		phone.leaveGame();
		phone.awaitScreen(phone.app.menuMain);
		phone.choose("Игра");
		phone.choose("Новая игра");
		phone.awaitGameScreen(1014);
		assertEquals(1, game.m_nCharacter);
	}

	@Test
	public void levelIsPlayedWithJumpsTricksGrindRampItemsAndCrashes() {
		phone = new Phone().toMenu();
		phone.newGame();
		GameScreen game = phone.game();
		assertTrue(game.m_nFrame < game.m_nIntroTicks);
		// Phase 18 is the script's wait at the start, held while the intro frames run.
		assertEquals(18, game.m_nPhase);
		Set<Integer> phases = new HashSet<>();
		// Starts at 30, so any energy lost in a crash shows as a lower minimum.
		int[] lowestEnergy = { 30 };
		int[] step = { 0 };
		int[] scoreBeforeTrick = { 0 }; // less the wheels
		// turn back and forth, duck, jump onto the rail, a trick when the meter allows
		phone.await("level complete", () -> {
			// Other screens keep the loop polling; only 1013, level complete, ends it.
			if (phone.gameScreen() != 1009)
				return phone.gameScreen() == 1013;
			phases.add(game.m_nPhase);
			lowestEnergy[0] = Math.min(lowestEnergy[0], game.m_nEnergy);
			int x = game.m_nPlayerX;
			// Each step fires once when phase and position match, then advances: 4 turns back, 6
			// turns forward again in phase 12, 8 ducks, 5 jumps, and 1 starts a trick once the
			// meter exceeds 7. Phase 7 then marks the trick in the air.
			if (step[0] == 0 && game.m_nPhase == 1 && x >= 24)
				press(step, '4');
			else if (step[0] == 1 && game.m_nPhase == 12)
				press(step, '6');
			else if (step[0] == 2 && game.m_nPhase == 1 && x >= 54)
				press(step, '8');
			else if (step[0] == 3 && game.m_nPhase == 1 && x >= 132)
				press(step, '5');
			else if (step[0] == 4 && game.m_nPhase == 1 && x >= 440 && game.m_nTrickMeter > 7) {
				// Wheels are left out because one may be picked up during the trick: with 300
				// points and 2 wheels the base is 250, and landing with 3 wheels must give 250 +
				// 50 + 75 = 375.
				scoreBeforeTrick[0] = game.m_nScore - 25 * game.m_nWheels;
				press(step, '1');
			} else if (step[0] == 5 && game.m_nPhase == 7)
				step[0]++;
			else if (step[0] == 6 && game.m_nPhase == 1) {
				assertEquals("trick paid", scoreBeforeTrick[0] + 50 + 25 * game.m_nWheels, game.m_nScore);
				step[0]++;
			}
			return false;
		});
		// Phases seen anywhere in the run: grind start and grind (5, 19), crash (6), both trick
		// phases, turns, duck (14) and end of level (20).
		assertTrue(phases.toString(), phases.containsAll(java.util.Arrays.asList(1, 2, 3, 4, 5, 19, 6, 7, 10, 11, 12, 13, 14, 20)));
		assertTrue("crashes cost energy", lowestEnergy[0] < 30);
		assertTrue(game.m_nWheels > 0);
		assertTrue("letters A and C", game.m_nBonusA > 0 && game.m_nBonusC > 0);
		assertEquals("trick paid", 7, step[0]);
		assertEquals("Уровень: 1", game.m_asInfoLines[0]);
		assertEquals("Счет: " + game.m_nScore, game.m_asInfoLines[1]);
		// Each level's item list holds four wheels, hence the /4.
		assertEquals("Колес: " + game.m_nWheels + "/4", game.m_asInfoLines[2]);
	}

	void press(int[] step, char key) {
		phone.key(key);
		step[0]++;
	}

	@Test
	public void pauseShowsTheBoxAndExitAsksToLeave() {
		phone = new Phone().toMenu();
		phone.newGame();
		GameScreen game = phone.game();
		phone.await("rolling", () -> game.m_nPhase == 1);
		phone.soft(MIDletApp.commandPAUSE);
		// Bit 2 of m_nFlags is set while paused, and the player's x must then stay put for 400 ms.
		phone.await("paused", () -> (game.m_nFlags & 2) != 0);
		assertArrayEquals(new String[] { "Лос-Анджелес", "Уровень: 1", "Счет: 0" }, game.m_asInfoLines);
		int x = game.m_nPlayerX;
		Phone.sleep(400);
		assertEquals(x, game.m_nPlayerX);
		phone.soft(MIDletApp.commandPAUSE);
		phone.await("rolling on", () -> game.m_nPlayerX > x);

		phone.soft(MIDletApp.commandEXIT);
		phone.awaitScreen(phone.app.menuExitGame);
		// The exit-game menu opens on index 1; Отмена returns to the level, still paused.
		assertEquals(1, phone.app.menuExitGame.getSelectedIndex());
		phone.choose("Отмена");
		phone.awaitGameScreen(1009);
		phone.await("paused", () -> (game.m_nFlags & 2) != 0);
		phone.leaveGame();
		phone.awaitScreen(phone.app.menuMain);
	}

	@Test
	public void worldEndAddsEnergyUnlocksACharacterAndLevel30WinsTheGame() throws Exception {
		phone = new Phone().toMenu();
		// Saved as next level 5 with energy 20; the last energy seen while playing gains 10,
		// capped at 30, so 25 must end as 30.
		phone = phone.continueSaved(5, 20000, 20);
		GameScreen game = phone.game();
		assertEquals(5, game.m_nLevel);
		int[] energy = { 0 };
		phone.await("level complete", () -> {
			if (phone.gameScreen() == 1009)
				energy[0] = game.m_nEnergy;
			return phone.gameScreen() == 1013;
		}, 60);
		assertEquals(Math.min(30, energy[0] + 10), game.m_nEnergy);
		phone.soft(MIDletApp.commandOK);
		phone.await("unlock message", () -> phone.screen() != null && phone.screen() == phone.app.formUnlock);
		assertTrue(text(phone.app.formUnlock).contains("Вы открыли нового персонажа"));
		// Finishing this level unlocks a third character, and the next banner is for level index
		// 6.
		assertEquals(3, phone.app.getUnlockedCharacters());
		phone.soft(MIDletApp.commandOK);
		phone.awaitGameScreen(1016);
		assertEquals(6, game.m_nLevel);
		phone.quit();

		phone = new Phone().toMenu();
		// Level index 29 is the last: the unlock message leads to screen 1012, after which either
		// the main menu or name entry is accepted.
		phone = phone.continueSaved(29, 0, 30);
		phone.await("level complete", () -> phone.gameScreen() == 1013, 60);
		phone.soft(MIDletApp.commandOK);
		phone.await("unlock message", () -> phone.screen() != null && phone.screen() == phone.app.formUnlock);
		phone.soft(MIDletApp.commandOK);
		phone.awaitGameScreen(1012);
		phone.soft(MIDletApp.commandOK);
		phone.await("menu", () -> phone.screen() == phone.app.menuMain || phone.screen() == phone.app.formEnterName);
	}

	@Test
	public void gameOverWhenEnergyRunsOutAsksForTheNameOfATopScore() throws Exception {
		phone = new Phone().toMenu();
		// Energy 5 runs out during level 0, ending on game over with energy 0.
		phone = phone.continueSaved(0, 1000, 5);
		phone.awaitGameScreen(1011);
		assertEquals(0, phone.game().m_nEnergy);
		phone.soft(MIDletApp.commandOK);
		phone.awaitScreen(phone.app.formEnterName);
	}

	/** Ends the saved game from the pause menu: game over with its score */
	void gameOver(int level, int score) throws Exception {
		// Full energy, so the game ends by leaving rather than by running out.
		phone = phone.continueSaved(level, score, 30);
		phone.leaveGame();
	}

	@Test
	public void nameEntryTypesWithMultiTapMovesDeletesAndAddsTheScore() throws Exception {
		phone = new Phone().toMenu();
		gameOver(0, 1000);
		TextInputScreen entry = phone.app.formEnterName;
		phone.awaitScreen(entry);
		assertEquals("Игрок", entry.getText());
		// Five deletes empty the default name; OK on empty text brings the last name back rather
		// than accepting it.
		for (int n = 0; n < 5; n++)
			phone.soft(MIDletApp.commandDELETE);
		assertEquals("", entry.getText());
		phone.soft(MIDletApp.commandOK);
		assertEquals("last name restored", "Игрок", entry.getText());
		for (int n = 0; n < 5; n++)
			phone.soft(MIDletApp.commandDELETE);
		// Two taps of 5 and two of 3 give K and E on the usual keypad letters; the moves, '*', '2'
		// and the delete in between must leave only those two.
		phone.key('5');
		phone.key('5');
		phone.action(Canvas.RIGHT);
		phone.key('*');
		phone.key('2');
		phone.action(Canvas.DOWN);
		phone.key('3');
		phone.key('3');
		phone.action(Canvas.LEFT);
		phone.soft(MIDletApp.commandDELETE);
		assertEquals("KE", entry.getText());
		phone.soft(MIDletApp.commandOK);
		phone.awaitScreen(phone.app.scores);
		assertEquals("KE", phone.app.scoresNames[0]);
		assertEquals(1000, phone.app.scoresScores[0]);

		phone.soft(MIDletApp.commandDONE);
		gameOver(0, 500);
		phone.awaitScreen(phone.app.formEnterName);
		// With the text already empty, one more DELETE leaves name entry for the main menu.
		while (phone.app.formEnterName.getText().length() > 0)
			phone.soft(MIDletApp.commandDELETE);
		phone.soft(MIDletApp.commandDELETE);
		phone.awaitScreen(phone.app.menuMain);
	}

	@Test
	public void highScoresAreSortedAndKeptAcrossRestarts() throws Exception {
		phone = new Phone().toMenu();
		gameOver(2, 250);
		phone.awaitScreen(phone.app.formEnterName);
		phone.soft(MIDletApp.commandOK);
		phone.awaitScreen(phone.app.scores);
		// Brian and Anjie are entries that exist before the test; the saved level index 2 shows as
		// Уровень 3.
		String table = "1 Brian Счет 300 Уровень 1 2 Игрок Счет 250 Уровень 3 3 Anjie Счет 200 Уровень 1";
		assertEquals(table, text(phone.app.scores).replaceAll(" +", " ").trim());

		phone = phone.restart().toMenu();
		phone.choose("Мои рекорды");
		phone.awaitScreen(phone.app.scores);
		assertEquals(table, text(phone.app.scores).replaceAll(" +", " ").trim());
	}

	@Test
	public void finishedLevelIsSavedAndContinuedAfterARestart() {
		phone = new Phone().toMenu();
		phone.newGame();
		GameScreen game = phone.game();
		// OK on level complete leads to the next level's banner, where EXIT reports that the game
		// is saved.
		phone.await("level complete", () -> phone.gameScreen() == 1013, 60);
		int score = game.m_nScore;
		int energy = game.m_nEnergy;
		phone.soft(MIDletApp.commandOK);
		phone.awaitGameScreen(1016);
		phone.soft(MIDletApp.commandEXIT);
		phone.awaitScreen(phone.app.formGameSaved);
		assertTrue(text(phone.app.formGameSaved).contains("Эта игра сохранена"));
		phone.soft(MIDletApp.commandOK);
		phone.awaitScreen(phone.app.menuMain);

		phone = phone.restart().toMenu();
		phone.continueGame();
		game = phone.game();
		// Level index 1 follows the finished first level, with its score and energy carried over.
		assertEquals(1, game.m_nLevel);
		assertEquals(score, game.m_nScore);
		assertEquals(energy, game.m_nEnergy);
	}

	@Test
	public void soundsPlayAsMidiAndCrashesVibrate() throws Exception {
		List<Integer> vibrations = new ArrayList<>();
		phone = new Phone();
		Device device = DeviceFactory.getDevice();
		// A proxy over the device records each vibrate duration and passes every call on; finally
		// restores the real device for later tests.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						vibrations.add((Integer) args[0]);
					return method.invoke(device, args);
				}));
		try {
			phone.toMenu();
			// MicroEmulator's private static players list holds the players in use and is read by
			// reflection.
			Field players = org.microemu.MIDletBridge.class.getDeclaredField("players");
			players.setAccessible(true);
			List<?> playing = (List<?>) players.get(null);
			phone.newGame();
			phone.await("countdown sound", () -> !playing.isEmpty());
			assertEquals("audio/midi", ((javax.microedition.media.Player) playing.get(0)).getContentType());
			phone.await("crash", () -> phone.game().m_nPhase == 6, 30);
			phone.await("vibration", () -> vibrations.contains(500));
			// Turning sound off with '#' must empty the players list by the time the key press
			// returns.
			phone.key('#');
			assertTrue("sound off stops the music", playing.isEmpty());
		} finally {
			DeviceFactory.setDevice(device);
		}
	}
}
