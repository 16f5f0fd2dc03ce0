/*
 * Draws a scrolling, centred menu under a banner and moves its highlight with the up and down
 * keys. One press moves the highlight at once through handleKey, and update keeps moving it while
 * the key is still held, because lastKey stays set until release. The highlight moves through
 * setSelected, which keeps topIndex and scrollDown in step so that drawContent can work out which
 * rows are visible. When scrollDown is true, topIndex is the first visible row; when it is false,
 * topIndex is the last visible row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListMenu extends BaseCanvas {

	private int selected = 0;
	private int topIndex = 0;
	private boolean scrollDown = true;
	public String[] items;
	public int visibleRows;

	int listHeight;

	protected void drawContent(Graphics g) {
		if (app.imgMenubanner != null) {
			g.setColor(128);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int w = app.imgMenubanner.getWidth();
			int h = 65;
			int x = (screenWidth / 2) - (w / 2);
			int y = 0;
			// The banner is drawn 21 pixels above the screen top, so 65 - 21 = 44 pixels of it
			// show, and the list area below starts at y = 44.
			y -= 21;
			MIDletApp.drawImage(g, app.imgMenubanner, x, y, 0, 0, w, h);
		}
		g.setColor(0xFFFFFF);
		g.setFont(fontMedium);
		if (items != null) {
			int min, max;
			if (scrollDown) {
				min = topIndex;
			} else {
				// Example: with visibleRows 5, topIndex 9 and scrollDown false, rows 5 to 9 are
				// shown.
				min = topIndex - visibleRows + 1;
			}
			max = min + visibleRows;
			// Centres the visible rows in the list area, with each row fontHeight + 2 pixels tall.
			int startY = 44 + listHeight / 2
					- (visibleRows) * (fontHeight + 2) / 2;
			int y = startY;
			for (int n = min; n < max; ++n) {
				if (n == selected) {
					g.setColor(0xFFFF00);
					g.fillRect(0, y, screenWidth, fontHeight + 2);
				}

				g.setColor(n == selected ? 0x6E49AA : 0xFFFF00);
				g.drawString(items[n], screenWidth / 2, 1 + y, Graphics.TOP
						| Graphics.HCENTER);
				y += fontHeight + 2;
			}
			g.setColor(0xFFFF00);
			// The small triangles above and below the rows show that more items lie off screen in
			// that direction.
			if (min > 0) {
				for (int n = 0; n < 4; ++n)
					g.drawLine(screenWidth / 2 - n, startY - 5 + n, screenWidth
							/ 2 + n, startY - 5 + n);
			}
			if (max < items.length) {
				for (int n = 0; n < 4; ++n)
					g.drawLine(screenWidth / 2 - n, y + 4 - n, screenWidth / 2
							+ n, y + 4 - n);
			}
		}
	}

	public ListMenu(String[] items) {
		this.items = items;
		if (items != null) {
			listHeight = screenHeight - 44;
			visibleRows = Math.max(listHeight / (fontHeight + 2), 1);
			visibleRows = Math.min(visibleRows, items.length);
			// If not every item fits, the row count is worked out again with 8 pixels fewer, to
			// leave room for the arrows. For example, with screenHeight 208 and fontHeight 16, 164
			// / 18 gives 9 rows; with 20 items this drops to 156 / 18 = 8.
			if (visibleRows < items.length)
				visibleRows = (listHeight - 8) / (fontHeight + 2);
		}
		reset();
	}

	public void reset() {
		selected = 0;
		topIndex = 0;
		scrollDown = true;
	}

	protected void handleKey(int k) {
		super.handleKey(k);
		moveSelection(400);
	}

	/**
	 * Replaces the base update, so onTick is not called here. After the first move, a held key
	 * repeats every 150 ms; the first repeat comes 400 ms after the press.
	 */
	protected void update() {
		if (System.currentTimeMillis() > nextRepeat) {
			moveSelection(150);
		}
	}

	protected long nextRepeat = 0;

	protected void moveSelection(int timeout) {
		int prevSelected = selected;
		switch (lastKey) {

		case Canvas.KEY_NUM2:
		case 10002: // up
			if (selected > 0) {
				--selected;
			}
			break;
		case Canvas.KEY_NUM8:
		case 10003: // down
			if (items != null && selected < items.length - 1) {
				++selected;
			}
			break;
		}
		if (prevSelected != selected) {
			nextRepeat = System.currentTimeMillis() + timeout;
			setSelected(selected);
			needsRepaint = true;
		}
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void setSelected(int sel) {
		if (items != null) {
			if (sel < 0)
				sel = 0;
			if (sel >= items.length)
				sel = items.length - 1;
			if (topIndex < 0)
				topIndex = 0;
			if (topIndex >= items.length)
				topIndex = items.length - 1;

			selected = sel;
			// Moving past the visible edge in the current direction drags the window along. A jump
			// of visibleRows or more flips the direction, so the new selection becomes the far
			// edge of the window.
			if ((scrollDown && sel <= topIndex)
					|| (!scrollDown && sel >= topIndex)) {
				topIndex = sel;
			} else if (Math.abs(topIndex - sel) >= visibleRows) {
				scrollDown = !scrollDown;
				topIndex = sel;
			}
		}
	}
}
