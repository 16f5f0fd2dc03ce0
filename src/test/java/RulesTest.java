/*
 * Checks the game's rules on a live level by writing GameScreen and MIDletApp fields directly,
 * calling one rule method, and asserting the fields it changed. The MIDlet starts once for the
 * whole class and stays parked behind the exit-game menu, so the loop never runs on its own.
 * Before each test, rolling resets the shared GameScreen to a flat, rolling start. Helpers build a
 * one-column map (column), step the phase script once (frame), and press trick keys (trickKey,
 * type). High scores, text entry, line wrapping, resources and recoloured images are then checked
 * through MIDletApp and TextInputScreen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game plays by, in the running MIDlet: a level is loaded, then
 * left behind the exit-game menu so that nothing else moves the game.
 */
public class RulesTest {

	/**
	 * Shared by every test: startLevel sets these once, and each test changes the same GameScreen,
	 * which is why rolling resets its fields first.
	 */
	static Phone phone;
	static MIDletApp app;
	static GameScreen game;

	@BeforeClass
	public static void startLevel() {
		// The exit command is sent only after the new game starts, so a loaded level sits behind
		// the menu and stays still while the tests change it.
		phone = new Phone().toMenu();
		phone.newGame();
		phone.soft(MIDletApp.commandEXIT);
		phone.awaitScreen(phone.app.menuExitGame);
		app = phone.app;
		game = phone.game();
	}

	@AfterClass
	public static void quit() {
		phone.quit();
	}

	@Before
	public void rolling() {
		game.m_nSegments = 1;
		game.m_abMap = new byte[88];
		game.m_nPlayerX = 6;
		game.m_nPlayerY = 79;
		game.m_nEnergy = 30;
		game.m_nScore = 0;
		game.m_nCrashTimer = 0;
		game.m_nTrickMeter = 0;
		game.m_nTrickPoints = 0;
		game.m_sKeySequence = "";
		game.m_nBonusA = game.m_nBonusB = game.m_nBonusC = 0;
		// Clearing the phase before setPhase(1) stops an earlier test's phase from redirecting the
		// change: as the backward-rolling test shows, setPhase from phase 12 goes to 13 instead.
		game.m_nPhase = -1;
		game.m_nNextPhase = -1;
		game.setPhase(1);
	}

	/** column 0 from the top; the rest of the row 6 is ground */
	static void column(int... tiles) {
		// The 88-byte map holds 11 columns of 8 tiles at col * 8 + row. Row 6 of columns 1 to 10
		// is set to tile 1 for ground, and column 0 takes the tiles given, top first.
		for (int col = 1; col < 11; col++)
			game.m_abMap[col * 8 + 6] = 1;
		for (int row = 0; row < tiles.length; row++)
			game.m_abMap[row] = (byte) tiles[row];
	}

	/** one frame of the phase script at the player's place; true on a crash */
	static boolean frame(int phase) {
		// Phase 6 counts as a crash here, so the result is true only when one script step ends in
		// phase 6.
		game.setPhase(phase);
		game.runScript();
		return game.m_nPhase == 6;
	}

	@Test
	public void groundOffsetsFollowTheTiles() {
		column(0, 0, 0, 0, 0, 0, 1, 0);
		// Offsets change with height at the same x: 0 at y 79, 9 at y 70, and 12 at y 48 for a
		// flat column.
		assertEquals("surface 7 px into the tile", 0, game.getGroundOffset(6, 79));
		assertEquals(9, game.getGroundOffset(6, 70));
		assertEquals("far above", 12, game.getGroundOffset(6, 48));
		column(0, 0, 0, 0, 0, 13, 1, 0);
		assertEquals("rail top", 2, game.getGroundOffset(6, 58));
		assertEquals(13, game.m_nLastTile);
		column(0, 0, 0, 0, 0, 21, 33, 0);
		assertEquals("surface top", -4, game.getGroundOffset(6, 64));
		column(0, 0, 0, 0, 0, 0, 33, 0);
		assertEquals("wall ahead", -19, game.getGroundOffset(6, 79));
		game.getGroundOffset(6, 66);
		assertEquals("too high to climb", -1, game.m_nLastTile);
		column(0, 0, 0, 0, 0, 0, 0, 0);
		game.getGroundOffset(6, 90);
		assertEquals("gap", -4, game.m_nLastTile);
		assertEquals("outside the map", -1, game.getGroundOffset(200, 79));
	}

	@Test
	public void lowBarHazardWallAndGapCrashAndCostEnergy() {
		column(0, 0, 0, 0, 0, 82, 3, 0);
		assertFalse("ducking under the bar", frame(14));
		assertTrue(frame(1));
		// A crash takes 5 energy, 30 to 25, and clears the trick meter.
		assertEquals(25, game.m_nEnergy);
		assertEquals(0, game.m_nTrickMeter);

		rolling();
		column(0, 0, 0, 0, 0, 0, 9, 0);
		assertFalse("ducking over the hazard", frame(14));
		// A negative crash timer stops the hazard from crashing the player again straight after a
		// crash.
		game.m_nCrashTimer = -5;
		assertFalse("just after a crash", frame(1));
		game.m_nCrashTimer = 0;
		assertTrue(frame(1));

		rolling();
		column(0, 0, 0, 0, 0, 0, 33, 0);
		assertTrue("rolling into a wall", frame(1));
		rolling();
		column(0, 0, 0, 0, 0, 0, 33, 0);
		game.m_nPlayerY = 62;
		assertFalse("over the wall", frame(2));
		game.m_nPlayerY = 79;
		assertTrue("touching the wall in the air", frame(2));

		rolling();
		column(0, 0, 0, 0, 0, 0, 0, 0);
		game.m_nPlayerY = 88;
		assertTrue("falling into the gap", frame(3));
	}

	@Test
	public void landingOnARailGrindsAndOnRampFlips() {
		column(0, 0, 0, 0, 0, 13, 1, 0);
		game.m_nPlayerY = 57;
		game.m_nGrindTicks = 2;
		frame(3);
		// Landing from y 57 snaps the player to 60 on the rail, and phase 5 goes to 19 after two
		// more script steps.
		assertEquals(60, game.m_nPlayerY);
		assertEquals(5, game.m_nPhase);
		game.runScript();
		game.runScript();
		assertEquals(19, game.m_nPhase);
		assertTrue("grind ticks give letter C", game.m_nBonusC > 0);

		rolling();
		column(0, 0, 0, 0, 0, 0, 29, 0);
		// The ramp spans two tiles, 29 in column 0 and 30 in column 1. Using it scores 100 at
		// trick level 5 and changes them to 31 and 32.
		game.m_abMap[8 + 6] = 30;
		game.m_nTrickLevel = 5;
		game.runScript();
		assertEquals(10, game.m_nPhase);
		assertEquals(100, game.m_nScore);
		assertEquals("ramp used", 31, game.m_abMap[6]);
		assertEquals(32, game.m_abMap[8 + 6]);
	}

	@Test
	public void rollingBackwardIsAlwaysLeftThroughTurningForward() {
		column(0, 0, 0, 0, 0, 0, 1, 0);
		game.setPhase(11);
		game.runScript();
		game.runScript();
		assertEquals(12, game.m_nPhase);
		game.setPhase(2);
		// Going from phase 12 to a forward phase goes through 13 first, which keeps the asked
		// phase in m_nNextPhase and enters it after two steps. A crash (6) skips this turn.
		assertEquals(13, game.m_nPhase);
		assertEquals(2, game.m_nNextPhase);
		game.runScript();
		game.runScript();
		assertEquals("the jump after the turn", 2, game.m_nPhase);

		game.setPhase(12);
		game.setPhase(6);
		assertEquals("a crash at once", 6, game.m_nPhase);
	}

	/** a key in a frame that takes trick keys, with the meter at the given level */
	static void trickKey(int meter, int key) {
		// Flag 1 on the frame lets handleGameKey take trick keys. Tests set only the meter; the
		// trick level stays at 5.
		game.m_nFrameFlags = 1;
		game.m_nTrickLevel = 5;
		game.m_nTrickMeter = meter;
		game.handleGameKey(key);
	}

	@Test
	public void trickKeysNeedTheMeterAndLandingPaysThePoints() {
		game.m_nFrameFlags = 0;
		game.m_nTrickMeter = 15;
		game.handleGameKey(49);
		assertEquals("keys not taken", 1, game.m_nPhase);
		// Key codes 49 to 57 are the digit keys. 49 does nothing at meter 7, while 50 at meter 8
		// starts phase 8 for 50 points.
		trickKey(7, 49);
		assertEquals(1, game.m_nPhase);
		trickKey(8, 50);
		assertEquals(8, game.m_nPhase);
		assertEquals(50, game.m_nTrickPoints);

		rolling();
		trickKey(14, 55);
		assertEquals("7 needs a full meter", 1, game.m_nPhase);
		trickKey(14, 51);
		assertEquals(15, game.m_nPhase);
		assertEquals(50, game.m_nTrickPoints);

		rolling();
		// At a full meter of 15, key 51 gives phase 16 and 100 points instead of phase 15 and 50,
		// and takes the meter from 15 to 8.
		trickKey(15, 51);
		assertEquals(16, game.m_nPhase);
		assertEquals(100, game.m_nTrickPoints);
		assertEquals(8, game.m_nTrickMeter);

		game.landTrick();
		assertEquals(4, game.m_nPhase);
		assertEquals(100, game.m_nScore);
		assertEquals(0, game.m_nTrickPoints);
		// landTrick clears m_nTrickPoints when it pays them, so a second call adds nothing.
		game.landTrick();
		assertEquals("paid once", 100, game.m_nScore);
	}

	/** the trick keys of a code, each when the game takes it */
	static void type(int... keys) {
		for (int key : keys) {
			// Key 54 is given phase 12 and the other keys phase 1, so each key in a code is taken.
			game.m_nPhase = key == 54 ? 12 : 1;
			trickKey(15, key);
		}
	}

	@Test
	public void keyCodesLightTheBonusLetters() {
		// Letter A needs 57, 51, 56, 50 and then 52. It lights only after the last key, and pays
		// 1000.
		type(57, 51, 56, 50);
		assertEquals(0, game.m_nBonusA);
		type(52);
		assertEquals(1, game.m_nBonusA);
		assertEquals(1000, game.m_nScore);

		type(55, 49, 56, 53, 52, 54);
		// The same keys for letter B with an extra 53 inside the run do not light it.
		assertEquals("a jump breaks the code", 0, game.m_nBonusB);
		type(55, 49, 56, 52, 54);
		assertEquals(1, game.m_nBonusB);
	}

	@Test
	public void threeBonusLettersGiveTheBigBonus() {
		game.awardBonus(0);
		game.awardBonus(1);
		assertEquals(2000, game.m_nScore);
		game.awardBonus(2);
		// The third letter adds 1000 plus 10000, 2000 to 13000, and then clears all the letters.
		assertEquals(13000, game.m_nScore);
		assertEquals(0, game.m_nBonusA);
		assertEquals(0, game.m_nBonusC);
	}

	@Test
	public void itemsAreCollectedWhenThePlayerTouchesThem() {
		game.m_nTrickLevel = 5;
		game.m_anItemX = new int[] { 100, 100, 100, 100, 100 };
		game.m_anItemY = new int[] { 79, 79, 79, 30, 79 };
		game.m_abItemType = new byte[] { 1, 2, 2, 4, 3 };
		game.m_nPlayerX = 113;
		// The item is at x 100 and the player at 113 does not touch it, while at 112 it does. A y
		// of 72, or a running crash timer, stops a pickup.
		assertEquals("beside it", 0, game.collideItem(0, 4, 4, 4, 4));
		game.m_nPlayerX = 112;
		game.m_nPlayerY = 72;
		assertEquals("above it", 0, game.collideItem(0, 4, 4, 4, 4));
		game.m_nPlayerY = 79;
		game.m_nCrashTimer = 3;
		assertEquals("while crashed", 0, game.collideItem(0, 4, 4, 4, 4));
		game.m_nCrashTimer = 0;

		game.m_nSegments = 5;
		game.m_nScrollX = -40;
		game.m_nEnergy = 20;
		game.m_nWheels = 0;
		game.m_nWheelsTotal = 2;
		game.drawItems(Image.createImage(176, 176).getGraphics());
		// drawItems does the collecting: the drink gives 5 and the obstacle takes 5, so energy
		// ends at 20. Collected items become type 0, while the letter at y 30 is out of reach and
		// stays 4.
		assertEquals("drink +5, obstacle -5", 20, game.m_nEnergy);
		assertEquals(2, game.m_nWheels);
		// The two wheels score 25 each, and collecting both of m_nWheelsTotal adds letter C for
		// 1000.
		assertEquals("wheels and letter C", 2 * 25 + 1000, game.m_nScore);
		assertEquals("the letter is too high", 4, game.m_abItemType[3]);
		assertEquals("obstacle crashes", 6, game.m_nPhase);
		assertEquals(3, game.m_abItemType[4]);
		assertArrayEquals(new byte[] { 0, 0, 0, 4, 3 }, game.m_abItemType);
	}

	@Test
	public void worldEndsAddEnergyAndUnlockAt10000Points() {
		int unlocked = app.getUnlockedCharacters();
		game.m_nLevel = 4;
		game.m_nEnergy = 25;
		game.setupLevelInfo();
		assertEquals("not a world end", 25, game.m_nEnergy);

		game.m_nLevel = 5;
		// Score since the world began is 10000 - 1 = 9999, one short, so nothing unlocks. Flag 4
		// is set and the start score moves to 10000.
		game.m_nWorldStartScore = 1;
		game.m_nScore = 10000;
		game.setupLevelInfo();
		assertEquals(30, game.m_nEnergy);
		assertEquals(unlocked, app.getUnlockedCharacters());
		assertEquals(10000, game.m_nWorldStartScore);
		assertTrue("unlock message", (game.m_nFlags & 4) != 0);

		game.m_nLevel = 11;
		game.m_nEnergy = 5;
		game.m_nScore = 20000;
		// Now 20000 - 10000 = 10000 is enough: a character unlocks, flag 8 is set and energy goes
		// from 5 to 15.
		game.setupLevelInfo();
		assertEquals(15, game.m_nEnergy);
		assertEquals(unlocked + 1, app.getUnlockedCharacters());
		assertTrue((game.m_nFlags & 8) != 0);
		assertEquals("the game goes on", 1, game.m_nFlags & 1);

		game.m_nLevel = 29;
		game.setupLevelInfo();
		assertEquals("the game is over", 0, game.m_nFlags & 1);
	}

	@Test
	public void savedStateIsLoadedBack() {
		game.m_nEnergy = 12;
		game.m_nScore = 3456;
		game.m_nLevel = 7;
		game.m_nCharacter = 3;
		// The flag passed to saveState decides bit 0 of m_nFlags after loading, 1 for true and 0
		// for false. Speed and trick levels come back as 2 and 7 for level 7, and the score string
		// is rebuilt.
		byte[] saved = game.saveState(true);
		game.saveState(false);
		game.m_nEnergy = game.m_nScore = game.m_nLevel = game.m_nCharacter = 0;
		game.loadState(saved);
		assertEquals(1, game.m_nFlags & 1);
		assertEquals(12, game.m_nEnergy);
		assertEquals(3456, game.m_nScore);
		assertEquals("3456", game.m_sScore);
		assertEquals(7, game.m_nLevel);
		assertEquals(3, game.m_nCharacter);
		assertEquals(2, game.m_nSpeedLevel);
		assertEquals(7, game.m_nTrickLevel);
		game.loadState(game.saveState(false));
		assertEquals(0, game.m_nFlags & 1);
	}

	@Test
	public void highScoresAreOrderedByScoreThenLevelAndRecorded() throws Exception {
		app.scoresInit();
		// At equal score the higher level ranks first, so Xavier beats Yolanda. The new Wanda at
		// 300 goes above the built-in Brian at 300, and Zed at 50 does not get in.
		app.scoresAdd("Xavier", 200, (byte) 5);
		app.scoresAdd("Yolanda", 200, (byte) 2);
		app.scoresAdd("Zed", 50, (byte) 9);
		app.scoresAdd("Wanda", 300, (byte) 30);
		assertArrayEquals(new String[] { "Wanda", "Brian", "Xavier" }, app.scoresNames);
		assertArrayEquals(new int[] { 300, 300, 200 }, app.scoresScores);
		assertArrayEquals("level 30 kept as 29", new byte[] { 29, 0, 5 }, app.scoresLevels);
		assertEquals("Wanda", app.scoresLast);

		byte[] record = app.scoresSave();
		app.scoresAdd("Abcdefghijkl", 900, (byte) 1);
		app.scoresLoad(record);
		assertArrayEquals(new String[] { "Wanda", "Brian", "Xavier" }, app.scoresNames);
		// A 3-byte record brings back the built-in table, Brian, Anjie and Chazz, instead of
		// keeping the current one.
		app.scoresLoad(new byte[3]);
		assertArrayEquals("broken record", new String[] { "Brian", "Anjie", "Chazz" }, app.scoresNames);
		app.scoresAdd("Abcdefghijkl", 900, (byte) 1);
		app.scoresLoad(app.scoresSave());
		assertEquals("ten letters kept", "Abcdefghij", app.scoresNames[0]);
	}

	@Test
	public void multiTapCyclesInsertsShiftsAndBackspaces() {
		TextInputScreen entry = new TextInputScreen();
		entry.setText("", 4);
		// A repeated key cycles the letter under the cursor. Five presses of 50 give A, B, C,
		// another letter, then A again, and the first letter is upper case.
		entry.handleKey(50);
		entry.handleKey(50);
		assertEquals("first letter upper case", "B", entry.getText());
		for (int n = 0; n < 3; n++)
			entry.handleKey(50);
		assertEquals("cycled round", "A", entry.getText());
		entry.handleKey(51);
		assertEquals("another key goes on", "AD", entry.getText());
		entry.handleKey(10003);
		assertEquals("Ad", entry.getText());
		entry.handleKey(42);
		entry.handleKey(42);
		entry.handleKey(10001);
		entry.handleKey(48);
		entry.handleKey(49);
		// With four characters the text is full: cycling 49 still changes the last one, but a new
		// key such as 52 adds nothing.
		assertEquals("full", "Ad0.", entry.getText());
		entry.handleKey(49);
		assertEquals("cycling needs no room", "Ad0,", entry.getText());
		entry.handleKey(52);
		assertEquals("Ad0,", entry.getText());

		// Two presses of 10000 move the cursor back two places, so backspace removes the d. After
		// 10002 it still returns true with nothing before the cursor to remove, and it returns
		// false only on empty text.
		entry.handleKey(10000);
		entry.handleKey(10000);
		assertTrue(entry.backspace());
		assertEquals("A0,", entry.getText());
		entry.handleKey(10002);
		assertTrue("nothing before the cursor", entry.backspace());
		assertEquals("A0,", entry.getText());
		entry.setText("", 4);
		assertFalse(entry.backspace());
	}

	@Test
	public void parseStringBreaksAtSpacesAndInsideLongWords() {
		Font font = BaseCanvas.fontMedium;
		// The width fits "aaa bbb" exactly, so the third word must wrap. A long word is broken
		// with no letter lost and no line wider than this width.
		int width = font.stringWidth("aaa bbb");
		assertEquals("aaa bbb\nccc", MIDletApp.parseString("aaa bbb ccc", width, font));
		assertEquals("aaa\nbbb ccc", MIDletApp.parseString("aaa\nbbb ccc", width, font));
		String word = "abcdefghijklmnopqrstuvwxyz";
		String broken = MIDletApp.parseString(word, width, font);
		assertEquals(word, broken.replace("\n", ""));
		for (String line : broken.split("\n"))
			assertTrue(line, font.stringWidth(line) <= width);
	}

	@Test
	public void resourcesComeFromTheTable() {
		assertNull(MIDletApp.getRes(102));
		byte[] logo = MIDletApp.getRes(0);
		// Resource n keeps its length at toc[2 * (n + 1) + 1]: for n = 0 that is toc[3], and for 5
		// it is toc[13].
		assertEquals(MIDletApp.toc[3], logo.length);
		logo[0] = 0;
		assertEquals("a copy", (byte) 0x89, MIDletApp.getRes(0)[0]);
		byte[] midi = MIDletApp.getRes(101);
		assertEquals("MThd", new String(midi, 0, 4));

		int[] toc = MIDletApp.toc.clone();
		MIDletApp.toc[2 * (5 + 1) + 1] = 0;
		try {
			assertNull("missing and not downloaded", MIDletApp.getRes(5));
		} finally {
			// toc is static and shared, so it is put back even if the assertion fails.
			MIDletApp.toc = toc;
		}
	}

	@Test
	public void modifiedImageTakesTheCharactersColours() throws Exception {
		// Pixels at rows 0 and 23 of the sheet take the colours from palette table 2.
		Image sheet = MIDletApp.getModifiedImage(3, GameScreen.paletteKey, GameScreen.paletteTables[2]);
		int[] pixel = new int[1];
		sheet.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF3C3C, pixel[0] & 0xFFFFFF);
		sheet.getRGB(pixel, 0, 1, 0, 23, 1, 1);
		assertEquals(0x7F0A0A, pixel[0] & 0xFFFFFF);

		byte[] png = MIDletApp.getRes(3);
		CRC32 crc = new CRC32();
		crc.update(png, 12, 4 + 13);
		// crc32 returns the bitwise complement of java.util.zip.CRC32 over the same bytes: 17
		// bytes from offset 12. The stored value read at 29, which is 12 + 17, matches it.
		assertEquals((int) crc.getValue(), ~MIDletApp.crc32(png, 12, 4 + 13));
		assertEquals("as in the file", MIDletApp.rk_read_ulong_buf(png, 8 + 8 + 13), ~MIDletApp.crc32(png, 12, 17));
	}
}
