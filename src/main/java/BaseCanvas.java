import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Base class for all scenes

public class BaseCanvas extends Canvas {

	/**
	 * Fonts are fetched once and shared by every scene; the height constants below repeat the same
	 * lookups so they can serve as static layout values.
	 */
	public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final int fontSmallHeight = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
			.getHeight();
	public static final int fontHeight = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
	public static final int largeFontHeight = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();

	/**
	 * Screen size is filled in by initDisplay and must be set before any scene is built, because
	 * scene constructors lay themselves out from it.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static MIDletApp app;
	public static Display display;

	protected static RepaintTask repaintTask = null;
	protected static BaseCanvas currentScreen = null;
	protected boolean commandsActive = true;
	protected int lastKey = 0;
	protected boolean needsRepaint = false;
	protected boolean autoClear = true;
	protected boolean painted = false;

	public static boolean repaintRequested = false;

	/** Repaint loop: updates and repaints the current screen until stopped */
	protected static class RepaintTask implements Runnable {
		boolean stopped = false;

		public void run() {
			long ts = 0;
			while (!stopped) {
				// The stopped flag is checked between update and repaint so that a stopped loop
				// exits before its next step.
				BaseCanvas canvas = currentScreen;
				if (canvas != null) {
					if (stopped)
						return;

					// Exceptions from update are swallowed so that a failing scene cannot end the
					// loop.
					try {
						canvas.update();
					} catch (Exception e) {
					}
					if (stopped)
						return;

					if (canvas.needsRepaint || repaintRequested || canvas.painted) {
						canvas.repaint();
						canvas.serviceRepaints();
					}
					if (stopped)
						return;
				}
				// Each pass runs about every 110 ms. If update and repaint took 40 ms, it sleeps
				// 70 ms. Waits of 10 ms or less are skipped. On the first pass ts is 0, so there
				// is no sleep.
				long delay = 0;
				long ts1 = System.currentTimeMillis();
				if (ts1 - ts < 110) {
					delay = 110 - (ts1 - ts);
				}
				if (delay > 10)
					try {
						Thread.sleep(delay);
					} catch (Exception e) {
					}
				ts = System.currentTimeMillis();
			}
		}
	}

	/** Stop repaint thread. It will complete not earlier then next repaint */
	public static final void stopRepaintThread() {
		// The reference is dropped after the flag is set, so a later startRepaintThread creates a
		// fresh task while the old thread winds down.
		if (repaintTask != null)
			repaintTask.stopped = true;
		repaintTask = null;
	}

	/**
	 * Starts repaint thread if needed. It will exit on stopRepaintThread call
	 * after next repaint being done
	 */
	public final void startRepaintThread() {
		if (repaintTask == null) {
			repaintTask = new RepaintTask();
			new Thread(repaintTask).start();
		}
	}

	protected void drawContent(Graphics g) {
	}

	protected void clearLastKey() {
		lastKey = 0;
	}

	/**
	 * Call this method on scene going dismissed. Clears the last key of the
	 * current scene and stops repaint thread
	 */
	public static final void releaseCurrent() {
		if (currentScreen != null) {
			currentScreen.clearLastKey();
		}
		stopRepaintThread();
	}

	/**
	 * Only priority 1 (left) and priority 2 (right) commands are added. A new one replaces the
	 * previous command in its slot, and commands with any other priority are ignored.
	 */
	public void addCommand(Command cmd) {
		if (cmd.getPriority() == 1) { // Left Command
			if (leftCommand != null) removeCommand(leftCommand);
			super.addCommand(cmd);
			leftCommand = cmd;
		}
		if (cmd.getPriority() == 2) { // Right Command
			if (rightCommand != null) removeCommand(rightCommand);
			super.addCommand(cmd);
			rightCommand = cmd;
		}
	}

	/** Draws content, then the application's window on top */
	protected void paint(Graphics g) {
		// Flags are cleared before drawing, so a request made while drawing causes another repaint
		// on the next tick.
		needsRepaint = false;
		repaintRequested = false;
		// Subclasses narrow the clip while drawing, so it is reset to the full screen on every
		// paint.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (autoClear) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		drawContent(g);

		app.drawToWindow(g);
	}

	protected Command leftCommand;
	protected Command rightCommand;

	/**
	 * Fire or key 5 triggers the left command when commands are active.
	 * Otherwise, if the application window does not consume the key, direction
	 * and fire game actions are translated to codes 10000-10004 and passed to
	 * handleKey
	 */
	protected void keyPressed(int keyCode) {
		lastKey = 0;
		int a = getGameAction(keyCode);
		if ((a == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
				&& (leftCommand != null) && (commandsActive)) {
			app.commandAction(leftCommand, this);
		} else if ((!app.keyPressedWindow(keyCode, this))) {
			// Digit keys that the device also maps to directions keep their digit code, so text
			// entry still receives 2, 4, 6, 8 and 5. Keys that are not mapped reach handleKey
			// unchanged.
			if ((a == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
					|| keyCode == Canvas.LEFT) {
				keyCode = 10000; // LEFT
			} else if ((a == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
					|| keyCode == Canvas.RIGHT) {
				keyCode = 10001; // RIGHT
			} else if ((a == Canvas.UP && keyCode != Canvas.KEY_NUM2)
					|| keyCode == Canvas.UP) {
				keyCode = 10002; // UP
			} else if ((a == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
					|| keyCode == Canvas.DOWN) {
				keyCode = 10003; // DOWN
			} else if ((a == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)) {
				keyCode = 10004; // FIRE
			}
			handleKey(keyCode);
		}
	}

	/**
	 * Draws multiline text
	 * 
	 * @param g
	 *            <code>Graphics</code> context
	 * @param text
	 *            text string to draw
	 * @param x
	 *            x-coordinate
	 * @param y
	 *            y-coordinate
	 * @param anchor
	 *            text anchor - see <code>Graphics</code>
	 * @param lineHeight
	 *            vertical line spacing
	 */
	public static void drawMultiline(Graphics g, String text, int x, int y,
			int anchor, int lineHeight) {
		// Text drawing does not accept VCENTER, so it becomes TOP with y moved up by half the
		// block. For 3 lines at lineHeight 20, y drops by 30.
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= lineHeight * (countChar(text, '\n') + 1) / 2;
		}
		int endIndex = 0;
		int length = text.length();
		for (int start = 0; start < length; start = endIndex + 1) {
			endIndex = text.indexOf('\n', start);
			if (endIndex < 0)
				endIndex = length;
			// Empty lines draw nothing but still advance y by one line.
			if (endIndex > start) {
				g.drawSubstring(text, start, endIndex - start, x, y, anchor);
			}
			y += lineHeight;
		}
	}

	/** Default key handler just saves the key code to lastKey */
	protected void handleKey(int k) {
		lastKey = k;
		onKey(k);
	}

	/** Receives every key that handleKey gets */
	protected void onKey(int k) {
	}

	/**
	 * Called by the repaint thread before each repaint, for processing of
	 * timeouts on key presses and animations
	 */
	protected void update() {
		onTick();
	}

	/** Called on each tick of the repaint thread */
	protected void onTick() {
	}

	/** Called when setScreen replaces this screen */
	protected void onHide() {
	}

	/** Shows the current screen and starts the repaint thread if needed */
	public static final void showCurrentScreen() {
		if (currentScreen != null) {
			// The repaint is requested before display so the first tick always paints the new
			// scene.
			currentScreen.requestRepaint();
			display.setCurrent(currentScreen);
			currentScreen.startRepaintThread();
		}
	}

	/** Calls releaseCurrent, clears the current screen */
	public static final void dismissCurrent() {
		releaseCurrent();
		currentScreen = null;
	}

	/** Clears lastKey on key release */
	protected void keyReleased(int keyCode) {
		lastKey = 0;
	}

	/** Makes this scene the current one and shows it */
	public void show() {
		setScreen(this);
	}

	/**
	 * Search quantity of certain char in string
	 * 
	 * @param string
	 *            string the string to search for occurences
	 * @param toSearch
	 *            char to search for
	 * @return quantity of char occurences
	 */
	public static int countChar(String string, char toSearch) {
		int occurCount = 0;
		// Counts non-overlapping hits: "a\nb\n" with '\n' gives 2.
		for (int i = string.indexOf(toSearch, 0); i >= 0; i = string.indexOf(
				toSearch, i + 1)) {
			++occurCount;
		}
		return occurCount;
	}

	/** Requests scene repaint that will be done on first repaint call */
	protected void requestRepaint() {
		needsRepaint = true;
	};

	/**
	 * Performs hidding current scene, saves new scene, launches first scene
	 * repaint and repaint thread
	 */
	public static void setScreen(BaseCanvas scene) {
		// The old scene loses its held key and gets onHide before the switch, so a held key does
		// not keep acting on it.
		if (currentScreen != null) {
			currentScreen.clearLastKey();
			currentScreen.onHide();
		}
		currentScreen = scene;
		showCurrentScreen();
	}

	/**
	 * Saves display and midlet instances as static and measures the screen
	 * size
	 */
	public static void initDisplay(Display display, MIDletApp app) {
		BaseCanvas.display = display;
		BaseCanvas.app = app;
		// This canvas is created only to measure the screen size.
		BaseCanvas canvas = new BaseCanvas();
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
	}
}
