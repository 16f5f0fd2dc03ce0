/*
 * Lets the user type a name with multi-tap number keys, drawn as two framed boxes over a
 * TextScreen page. setText must be called first, because it allocates the fixed-size char buffer
 * that handleKey, drawContent and backspace then share through length and cursor. While
 * multiTapTimer is above zero, the character at cursor is still pending and further presses of the
 * same key cycle it; update counts the timer down once per repaint tick, and endMultiTap commits
 * the character by moving cursor past it. shiftState picks capitalisation: 0 capitalises only the
 * first character, 1 gives upper case, 2 gives lower case.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextInputScreen extends TextScreen {

	protected void drawContent(Graphics g) {
		super.drawContent(g);

		int w = Math.max(textWidth * 8 / 10,
				fontMedium.stringWidth("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0441\u0432\u043e\u0435 \u0438\u043c\u044f") + 10);
		int x = textX + (textWidth - w) / 2;
		int y = textY + (viewHeight - fontHeight * 2 - 30) / 2;
		drawFrame(g, x, y, w, fontHeight + 10);
		drawFrame(g, x, y + fontHeight + 20, w, fontHeight + 10);
		g.setColor(0);
		g.drawString("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0441\u0432\u043e\u0435 \u0438\u043c\u044f",
				textX + textWidth / 2, y + 5,
				Graphics.TOP | Graphics.HCENTER);
		int sx = x + 6;
		for (int n = 0; n < length; ++n) {
			int nw = fontMedium.charWidth(text[n]);
			g.setColor(0);
			// A pending character is shown highlighted instead of with the blinking caret.
			if (multiTapTimer > 0 && n == cursor) {
				g
						.fillRect(sx, y + fontHeight + 25, nw,
								fontHeight);
				g.setColor(0xFFFF00);
			}
			g.drawChar(text[n], sx, y + fontHeight + 25, Graphics.TOP
					| Graphics.LEFT);
			sx += nw;
		}
		// blinkPhase runs from 0 to 5, so the caret shows for half of each six-tick cycle.
		if (blinkPhase < 3 && multiTapTimer == 0) {
			int cx = fontMedium.charsWidth(text, 0, cursor);
			g.drawLine(x + 5 + cx, y + fontHeight + 25, x + 5 + cx, y
					+ fontHeight + 25 + fontHeight);
		}
	}

	public void setText(String text, int maxLength) {
		this.maxLength = maxLength;
		this.length = text.length();
		this.cursor = this.length;
		this.text = new char[maxLength];
		for (int n = 0; n < length; ++n)
			this.text[n] = text.charAt(n);
		multiTapTimer = 0;
		blinkPhase = 0;
		shiftState = 0;
	}

	TextInputScreen() {
		super("Rollerblade(R)", "");
		// With commands turned off, fire and key 5 reach handleKey instead of the left command.
		commandsActive = false;
	}

	public String getText() {
		return new String(text, 0, length);
	}

	/**
	 * Paints two nested frames, each with notched corners: the outer one filled white, the inner
	 * one filled yellow and 2 pixels in on every side.
	 */
	protected void drawFrame(Graphics g, int x, int y, int width, int height) {
		--width;
		--height;
		for (int n = 0; n < 2; ++n) {
			g.setColor(0, 0, 0);
			g.drawRect(x, y + 1, width, height - 2);
			g.drawRect(x + 1, y, width - 2, height);
			if (n == 0) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0xFFFF00);
			}
			g.fillRect(x + 1, y + 2, width - 1, height - 3);
			g.fillRect(x + 2, y + 1, width - 3, height - 1);
			x += 2;
			y += 2;
			width -= 4;
			height -= 4;
		}
	}

	/**
	 * Row index is the digit pressed; row 10, used by the pound key, gives a space. Pressing a key
	 * again cycles through its row.
	 */
	protected static final char[][] keyChars = { { '0' },
			{ '.', ',', '@', '1', '?', '!', '*', '#' }, { 'a', 'b', 'c', '2' },
			{ 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' },
			{ 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' },
			{ 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' },
			{ 'w', 'x', 'y', 'z', '9' }, { ' ' } };
	char[] text = null;
	int maxLength = 0;
	int length = 0;
	int cursor = 0;
	int multiTapTimer = 0;
	int blinkPhase = 0;
	int shiftState = 0;

	protected void handleKey(int k) {
		super.handleKey(k);
		switch (k) {
		case Canvas.KEY_STAR:
			// The star key toggles between 1 and 2; from 0 it goes to 1, so the automatic
			// first-letter capital is lost.
			if (shiftState == 1) {
				shiftState = 2;
			} else {
				shiftState = 1;
			}
			break;
		case 10000: // left
			endMultiTap();
			if (cursor > 0)
				setCursor(cursor - 1);
			break;
		case 10001: // right
			endMultiTap();
			if (cursor < length)
				setCursor(cursor + 1);
			break;

		case 10002: // up
			// While a character is pending, up and down change its case; otherwise they jump to
			// the start or the end of the text.
			if (cursor < length && multiTapTimer > 0) {
				text[cursor] = Character.toUpperCase(text[cursor]);
			} else
				setCursor(0);
			break;
		case 10003: // down
			if (cursor < length && multiTapTimer > 0) {
				text[cursor] = Character.toLowerCase(text[cursor]);
			} else
				setCursor(length);
			break;
		case 10004: // fire
			app.commandAction(MIDletApp.commandOK, this);
			break;

		default:
			if ((k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9)
					|| k == Canvas.KEY_POUND) {
				int index = k == Canvas.KEY_POUND ? 10 : k - Canvas.KEY_NUM0;
				int tapIndex = 0;
				boolean keyReset = false;
				// Example: after one press of 2 the pending character is 'a', found at position 0,
				// so a second press gives tapIndex 1, which is 'b'. A pending character not in
				// this key's row means a different key was pressed, so keyReset commits it and a
				// new character is inserted.
				if (multiTapTimer > 0) {
					char ch = Character.toLowerCase(text[cursor]);
					int n;
					int tapCount = keyChars[index].length;
					for (n = 0; n < tapCount && keyChars[index][n] != ch; ++n) {
					}
					if (n < tapCount) {
						tapIndex = (n + 1) % tapCount;
					} else {
						keyReset = true;
					}
				}
				// Cycling the current character needs no room; inserting one does
				if (length < maxLength || (multiTapTimer > 0 && !keyReset)) {
					char ch = keyChars[index][tapIndex];
					if ((shiftState == 0 && cursor == 0) || shiftState == 1)
						ch = Character.toUpperCase(ch);

					if (keyReset)
						endMultiTap();
					if (multiTapTimer == 0) {
						// Shifts the characters from cursor onwards one place right to open a gap;
						// the length < maxLength check keeps this inside the buffer.
						for (int n = length; n > cursor; --n)
							text[n] = text[n - 1];
						++length;
					}
					text[cursor] = ch;
					// Eleven ticks: update decrements the timer from 11 down to 1, then commits
					// the character on the next tick.
					multiTapTimer = 11;
				}
			}
			break;
		}
		needsRepaint = true;
	}

	protected void update() {
		super.update();
		blinkPhase = (blinkPhase + 1) % 6;
		if (multiTapTimer == 1) {
			endMultiTap();
		} else if (multiTapTimer > 0) {
			--multiTapTimer;
		}
		needsRepaint = true;
	}

	public void setCursor(int cursor) {
		if (cursor < 0)
			cursor = 0;
		if (cursor > length)
			cursor = length;
		this.cursor = cursor;
		blinkPhase = 0;
	}

	public void endMultiTap() {
		if (multiTapTimer > 0) {
			multiTapTimer = 0;
			setCursor(cursor + 1);
		}
	}

	public boolean backspace() {
		// A pending character is committed first, so it is the one removed. If nothing lies before
		// the cursor, the return value says whether text remains after it.
		if (cursor > 0 || multiTapTimer > 0) {
			endMultiTap();
			for (int n = cursor - 1; n < length - 1; ++n)
				text[n] = text[n + 1];
			setCursor(cursor - 1);
			--length;
			return true;
		}
		return length > 0;
	}

}
