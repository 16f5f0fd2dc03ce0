import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet as the phone does, in MicroEmulator's
 * headless runner with the packaged JAD's properties, and drives it as a user
 * does: keys through MicroEmulator's input path, soft keys through the
 * screen's commands.
 */
class Phone {

	static final String JAD = "target/rollerblade.jad";

	final MIDletApp app;

	Phone() {
		this(JAD);
	}

	Phone(String jad) {
		// With the system class loader the test reads the MIDlet's static fields; record stores
		// kept in memory last as long as the emulator, so they survive restart().
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad,
				"MIDletApp" });
		app = BaseCanvas.app;
	}

	/** Quits and starts the MIDlet again on the same phone: its record stores stay */
	Phone restart() {
		quit();
		// a new VM starts with no resources counted missing
		MIDletApp.nummissing = 0;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The same emulator and record stores, with app the instance the new start set up.
		return new Phone(BaseCanvas.app);
	}

	private Phone(MIDletApp app) {
		this.app = app;
	}

	void quit() {
		if (running())
			app.terminate();
	}

	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == app;
	}

	GameScreen game() {
		return app.game;
	}

	BaseCanvas screen() {
		return BaseCanvas.currentScreen;
	}

	/** the id of the game's screen, or 0 when another screen is shown */
	int gameScreen() {
		BaseCanvas current = screen();
		// Menus and text screens are other canvases, so only the game's canvas counts.
		return current != null && current == game().m_pCanvas ? game().m_nScreen : 0;
	}

	void await(String what, BooleanSupplier condition) {
		await(what, condition, 40);
	}

	void await(String what, BooleanSupplier condition, int seconds) {
		// Polls every 10 ms; the error shows the screen, the game screen and the pending command
		// it stopped at.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen " + screen() + " game screen "
						+ game().m_nScreen + " pending " + game().m_nGLCMD);
			sleep(10);
		}
	}

	void awaitGameScreen(int id) {
		await("screen " + id, () -> gameScreen() == id);
	}

	void awaitScreen(BaseCanvas expected) {
		await("screen " + expected, () -> screen() != null && screen() == expected);
	}

	/** From the start to the main menu, skipping the title */
	Phone toMenu() {
		// 1008 is the last intro screen, and NEXT skips the title.
		awaitGameScreen(1008);
		soft(MIDletApp.commandNEXT);
		awaitScreen(app.menuMain);
		return this;
	}

	/** a number key, '#' or '*' */
	void key(char key) {
		press(key);
	}

	/** a game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE */
	void action(int gameAction) {
		press(screen().getKeyCode(gameAction));
	}

	private void press(int keyCode) {
		// Press and release both, then 40 ms for the MIDlet to handle the key.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		sleep(40);
	}

	void soft(Command command) {
		// Calls commandAction directly instead of going through the emulator's soft keys.
		app.commandAction(command, screen());
	}

	/** selects the menu item with the number keys and the Выбор soft key */
	void choose(String item) {
		ListMenu menu = (ListMenu) screen();
		int index = java.util.Arrays.asList(menu.items).indexOf(item);
		if (index < 0)
			throw new AssertionError(item + " is not in " + java.util.Arrays.toString(menu.items));
		// '2' moves up and '8' moves down one item.
		while (menu.getSelectedIndex() > index)
			key('2');
		while (menu.getSelectedIndex() < index)
			key('8');
		soft(MIDletApp.commandSELECT);
	}

	/** a new game with the last character, up to the first frames of level 1 */
	void newGame() {
		choose("Игра");
		choose("Новая игра");
		awaitGameScreen(1014);
		soft(MIDletApp.commandSELECT);
		awaitGameScreen(1015);
		soft(MIDletApp.commandNEXT);
		awaitGameScreen(1009);
	}

	/** the record a game saved after a finished level: the next level, score, energy */
	void saveGame(int level, int score, int energy) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(true);
		out.writeInt(energy);
		out.writeInt(score);
		// The level is 0-based: 5 continues as m_nLevel 5.
		out.writeByte(level);
		out.writeByte(0);
		// With false the store must already exist, or openRecordStore throws.
		RecordStore store = RecordStore.openRecordStore("rs", false);
		store.setRecord(2, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	/** a game saved at the given level, score and energy, continued after a restart */
	Phone continueSaved(int level, int score, int energy) throws Exception {
		saveGame(level, score, energy);
		// The game reads the record when the MIDlet starts, hence the restart.
		Phone phone = restart().toMenu();
		phone.continueGame();
		return phone;
	}

	/** Игра, Продолжить: the saved game's banner, then its level */
	void continueGame() {
		choose("Игра");
		choose("Продолжить");
		awaitGameScreen(1016);
		soft(MIDletApp.commandNEXT);
		awaitGameScreen(1009);
	}

	/** Выход in the level, Выход in the exit-game menu: game over, then its OK */
	void leaveGame() {
		soft(MIDletApp.commandEXIT);
		awaitScreen(app.menuExitGame);
		choose("Выход");
		awaitGameScreen(1011);
		soft(MIDletApp.commandOK);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
