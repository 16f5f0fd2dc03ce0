/*
 * Shows a titled page of wrapped text over a tiled wallpaper and scrolls it 10 pixels per step
 * with up and down. The constructor wraps the text through parseText and works out the text area,
 * the scroll limits and the scrollbar sizes. drawContent and scrollText then use only scrollOffset
 * within minOffset and maxOffset. Text shorter than the view is centred by fixing all three
 * offsets at the same negative value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextScreen extends BaseCanvas {

	protected long nextRepeat = 0;
	protected int minOffset = 0;
	protected int maxOffset = 0;
	protected int scrollOffset = 0;

	protected void drawContent(Graphics g) {
		drawTitle(g, title, screenWidth);

		int ty = title == null ? 0 : titleHeight;
		while (ty < screenHeight) {
			// Tiles the wallpaper outwards from the centre column, first to the left and then to
			// the right, row by row below the title.
			for (int x = screenWidth / 2; x > -app.imgWallpaper.getWidth(); x -= app.imgWallpaper
					.getWidth()) {
				g.drawImage(app.imgWallpaper, x, ty,
						Graphics.TOP | Graphics.LEFT);
			}
			for (int x = screenWidth / 2; x < screenWidth; x += app.imgWallpaper
					.getWidth()) {
				g.drawImage(app.imgWallpaper, x, ty, Graphics.TOP
						| Graphics.LEFT);
			}
			ty += app.imgWallpaper.getHeight();
		}

		g.setClip(textX, textY, textWidth, viewHeight);
		g.setColor(0xFFFF00);
		for (int n = 0; n < lines.length; ++n) {
			g.drawString(lines[n], textX + textWidth / 2, textY - scrollOffset
					+ n * fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (textHeight > viewHeight) {
			g.setColor(0, 0, 0);
			g.drawLine(screenWidth - 1 - 3 - 1, titleHeight, screenWidth - 1
					- 3 - 1, titleHeight + trackHeight - 1);
			g.setColor(255, 255, 255);
			g.fillRect(screenWidth - 1 - 3, titleHeight, 3, trackHeight);
			g.setColor(100, 100, 100);
			// The thumb position is scaled by scrollOffset / textHeight, so at maxOffset its
			// bottom meets the bottom of the track.
			g.fillRect(screenWidth - 1 - 3, titleHeight + trackHeight
					* scrollOffset / textHeight, 3, thumbHeight);
		}
		g.setColor(0, 0, 0);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
	}

	String title;
	String[] lines;

	public static final int titleHeight = fontHeight + 3;
	/**
	 * Computed once, when the class is first initialised, so screenHeight must already have been
	 * set by initDisplay by then.
	 */
	public static final int trackHeight = screenHeight - titleHeight - 1;

	public int textHeight;

	public int textX;
	public int textY;
	public int textWidth;
	public int viewHeight;
	public int thumbHeight;

	public TextScreen(String title, String text) {
		this.title = title;
		lines = MIDletApp.parseText(text, screenWidth - 4, fontMedium);
		// If the text overflows, it is wrapped again 4 pixels narrower, which leaves room for the
		// scrollbar at the right edge.
		if (lines.length * fontHeight > screenHeight - 1 - titleHeight) {
			lines = MIDletApp.parseText(text, screenWidth - 4 - 3 - 1,
					fontMedium);
		}

		textHeight = lines.length * fontHeight;
		textX = 2;
		textY = titleHeight;
		viewHeight = screenHeight - 1 - textY;
		textWidth = screenWidth - 4;
		if (textHeight > viewHeight) {
			maxOffset = textHeight - viewHeight;
			textWidth -= 4;
			// Equals trackHeight * viewHeight / textHeight, rounded. Example: trackHeight 180,
			// textHeight 400, viewHeight 190 gives maxOffset 210 and a thumb of 180 - 94 = 86.
			thumbHeight = trackHeight - trackHeight * maxOffset / textHeight;
		} else {
			// Example: viewHeight 190 and textHeight 100 give an offset of -45, which draws the
			// text 45 pixels lower and so centres it.
			maxOffset = minOffset = scrollOffset = -((viewHeight - textHeight) / 2);
		}

	}

	protected void handleKey(int k) {
		super.handleKey(k);
		scrollText(200);
	}

	/**
	 * Replaces the base update, so onTick is not called here. A held key scrolls again every 50
	 * ms, after a first delay of 200 ms following the press.
	 */
	protected void update() {
		if (System.currentTimeMillis() > nextRepeat) {
			scrollText(50);
		}
	}

	protected void scrollText(int timeout) {
		int prevOffset = scrollOffset;
		switch (lastKey) {
		case Canvas.KEY_NUM2:
		case 10002: // up
			scrollOffset -= 10;
			break;

		case Canvas.KEY_NUM8:
		case 10003: // down
			scrollOffset += 10;
			break;
		}
		if (scrollOffset < minOffset)
			scrollOffset = minOffset;
		if (scrollOffset > maxOffset)
			scrollOffset = maxOffset;
		if (prevOffset != scrollOffset) {
			nextRepeat = System.currentTimeMillis() + timeout;
			needsRepaint = true;
		}
	}

	public void show() {
		// Each time the page is shown, it starts again from the top, or from the centred position
		// for short text.
		scrollOffset = minOffset;
		super.show();
	}

	public static void drawTitle(Graphics g, String title, int screenWidth) {
		if (title != null) {
			g.setFont(fontMedium);
			g.setColor(0x6BFFFF);
			g.fillRect(0, 0, screenWidth, titleHeight);
			g.setColor(0, 0, 0);
			g.drawRect(0, 0, screenWidth - 1, titleHeight - 1);
			g.setColor(128);
			g.drawString(title, screenWidth / 2, 2, Graphics.TOP
					| Graphics.HCENTER);
		}
	}
}
