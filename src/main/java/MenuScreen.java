/*
 * Drives a list menu on a 240x320 screen: it builds framed background images once into
 * ResourceLoader, keeps a per-screen list of item rows, and each frame draws the rows, reads keys
 * from GameState and reports the picked row through chosen. Static setup must run first: load()
 * for the banner pixels and backdrop, loadImages() for the composed backgrounds, and setFonts()
 * before any constructor or item call, since those measure text with font. render() slides a new
 * screen in over the previous one using the static currentScreen and previousScreen pair, while
 * draw() paints the same content at once. Selected rows either finish the screen (state 4) or
 * enter multi-tap text editing through beginEdit().
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen, ImageIds
{
	/**
	 * Phase of the screen: 1 moves the selection, 2 chooses the current row at once, 3 edits a
	 * text row, 4 is finished and draws nothing.
	 */
	private       int                state;
	public static Image              backdrop;
	/**
	 * Banner pixels read by drawBanner as a 240-wide strip of 15 rows; outputPixels has the same
	 * length and is rewritten on every banner frame.
	 */
	private static int[]             sourcePixels;
	private static int[]             outputPixels;
	private static Image             titleImage;
	/**
	 * Caption glyph data; as with every glyph array drawn here, element 0 is read as its pixel
	 * width for right alignment.
	 */
	private       int[]              caption;
	private       Image              captionImage;
	private static Image             cursorImage;
	public        boolean            overlayVisible = true;
	public static boolean            loaded         = false;
	/**
	 * Vertical offset that centres one font line inside a 30-pixel row, set by setFonts.
	 */
	private static int               topOffset;
	private static int               cursorWidth;
	private static int               titleHeight;
	/**
	 * Buffer of 236x30 pixels used only by composeImage while loadImages runs; it is null at other
	 * times.
	 */
	private static int[]             scratchPixels;
	public         int               selected;
	/**
	 * Index of the row the user picked, or -1 while none has been picked.
	 */
	public         int               chosen         = -1;
	/**
	 * Each element is an Object[3]: [0] drawing data (glyphs, images, a glyph pair or converted
	 * group), [1] an Integer kind, [2] the source text or group array. Rows of kind 0, 3 and 4 are
	 * skipped by selection.
	 */
	private        Vector            items          = new Vector();
	private static int               tickCount;
	/**
	 * Milliseconds summed from render deltas since the timers were last cleared; drives the 500 ms
	 * blink and the 1000 ms multi-tap timing.
	 */
	private static int               elapsed;
	/**
	 * Shared by all screens: the screen being slid out and the one sliding in.
	 */
	private static MenuScreen        previousScreen;
	private static MenuScreen        currentScreen;
	public         int               slideOffset;
	/**
	 * Left clip edge used while another screen is sliding over this one, or -1 to clip to the
	 * revealed width slideOffset instead.
	 */
	private        int               clipX          = -1;
	public static  BitmapFont        font;
	public static  BitmapFont        altFont;
	/**
	 * Selection applied by reset() when not negative; it starts at 0.
	 */
	public         int               pendingIndex;
	private        boolean           clearPending;
	/**
	 * List top below the title image, its 2-pixel gap and the 18-pixel top band, computed in
	 * loadImages.
	 */
	public static  int               listTop;
	/**
	 * Multi-tap state is static and so shared by all screens: time of the last handled key, the
	 * digit being cycled (-1 for none), the position in that digit's letter list, and the cursor
	 * index in the edited text.
	 */
	private static int               lastKeyTime;
	private static int               activeKey      = -1;
	private static int               charIndex;
	private static int               cursorPos;
	/**
	 * Key codes for the keypad digits; a code's index here is the digit, which selects
	 * BitmapFont.keyLetters and is what a long press inserts.
	 */
	private static int[]             digitCodes     = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	private        int[]             hintGlyphs;
	/**
	 * Alpha caps for the 20-pixel banner highlight, filled by initFadeTable.
	 */
	private static final int[]       fadeTable      = new int[20];

	/**
	 * Requires setFonts() first because the caption is measured with font; a null measurement
	 * leaves caption unset. Clearing the shared timers restarts blinking.
	 */
	public MenuScreen(String text)
	{
		GameState.instances++;
		int[] glyphs;
		if ((glyphs = font.measureGlyphs(text)) != null) {
			caption = glyphs;
		}
		tickCount = 0;
		elapsed = 0;
		state = 1;
	}

	public static void load() throws Exception
	{
		initFadeTable();
		sourcePixels = (int[]) ResourceLoader.get(6, 0);
		// Same length as the source so drawBanner can index both with one row*240+col offset.
		outputPixels = new int[sourcePixels.length];
		backdrop = (Image) ResourceLoader.get(7, 0);
		loaded = true;
	}

	/**
	 * Builds the item, label and selected backgrounds, the top and bottom frame bands, the
	 * one-pixel frame line and the side shade, storing each under its ImageIds key.
	 */
	public static void loadImages() throws Exception
	{
		// 236x30 pixels, the size composeImage fills; freed right after the three backgrounds are
		// built.
		scratchPixels = new int[7080];
		ResourceLoader.put(ImageIds.ITEM_BG, composeImage(10, 11, 12));
		ResourceLoader.put(ImageIds.LABEL_BG, composeImage(13, 14, 15));
		ResourceLoader.put(ImageIds.SELECTED_BG, composeImage(16, 17, 18));
		scratchPixels = null;
		ResourceLoader.get(19, 2);
		ResourceLoader.get(20, 2);
		// Two 236x18 buffers: the top band, and the same band turned 180 degrees for the bottom.
		int[] bandPixels = new int[4248];
		int[] bandPixelsFlipped = new int[4248];
		int[] edgeRows;
		// The edge resource stores its width as the last element; the pixels before it are 18 rows
		// of that width.
		int edgeWidth = (edgeRows = (int[]) ResourceLoader.get(21, 0))[edgeRows.length - 1];
		int[] centerColors = (int[]) ResourceLoader.get(22, 0);
		int rowsLeft = 18;
		while (true) {
			int rowIndex = rowsLeft;
			rowsLeft = rowIndex - 1;
			if (rowIndex <= 0) {
				break;
			}
			int srcBase = rowsLeft * edgeWidth;
			int destBase = rowsLeft * 236;
			int colsLeft = edgeWidth;
			while (true) {
				int colIndex = colsLeft;
				colsLeft = colIndex - 1;
				if (colIndex <= 0) {
					break;
				}
				bandPixels[destBase + colsLeft] = edgeRows[srcBase + colsLeft];
			}
		}
		// For each row, mirror the left edge onto the right (column c goes to 235 - c), fill the
		// middle from centerColors or a fixed colour once that table runs out, then copy the row
		// into the flipped buffer.
		int row = 18;
		while (true) {
			int rowIndex = row;
			row = rowIndex - 1;
			if (rowIndex <= 0) {
				break;
			}
			int destBase = row * 236;
			int mirrorBase = (row + 1) * 236 - 1;
			int colsLeft = edgeWidth;
			while (true) {
				int colIndex = colsLeft;
				colsLeft = colIndex - 1;
				if (colIndex <= 0) {
					break;
				}
				bandPixels[mirrorBase - colsLeft] = bandPixels[destBase + colsLeft];
			}
			if (row < centerColors.length) {
				for (int col = edgeWidth; col < 236 - edgeWidth; col++) {
					bandPixels[destBase + col] = centerColors[row];
				}
			}
			else {
				for (int col = edgeWidth; col < 236 - edgeWidth; col++) {
					bandPixels[destBase + col] = 2133740640;
				}
			}
			int pixel = 236;
			while (true) {
				int pixelNow = pixel;
				pixel = pixelNow - 1;
				if (pixelNow <= 0) {
					break;
				}
				// Index length - i - 1 turns the band 180 degrees: row 0 column 0 lands at index
				// 4247, the last pixel of row 17.
				bandPixelsFlipped[bandPixels.length - (destBase + pixel) - 1] = bandPixels[destBase + pixel];
			}
		}
		ResourceLoader.put(ImageIds.BAND_TOP, Image.createRGBImage(bandPixels, 236, 18, true));
		ResourceLoader.put(ImageIds.BAND_BOTTOM, Image.createRGBImage(bandPixelsFlipped, 236, 18, true));
		int[] lineSource;
		// Edge colours of a one-pixel row are mirrored to both ends and the middle gets the band's
		// fixed colour; with 3 colours, columns 0 to 2 and 233 to 235 are set and 3 to 232 filled.
		int lineLength = (lineSource = (int[]) ResourceLoader.get(23, 0)).length;
		int[] lineRow = new int[236];
		int lineLeft = lineLength;
		while (true) {
			int lineIndex = lineLeft;
			lineLeft = lineIndex - 1;
			if (lineIndex <= 0) {
				break;
			}
			int lineColor = lineSource[lineLeft];
			lineRow[235 - lineLeft] = lineColor;
			lineRow[lineLeft] = lineColor;
		}
		for (int x = lineLength; x < 236 - lineLength; x++) {
			lineRow[x] = 2133740640;
		}
		ResourceLoader.put(ImageIds.BAND_LINE, Image.createRGBImage(lineRow, 236, 1, true));
		titleHeight = ((Image) ResourceLoader.get(24, 2)).getHeight();
		// 15x320 shade whose alpha rises from 0 in columns 0 and 14 to 223 in column 7, each row
		// identical.
		int[] gradient = new int[4800];
		int band = 8;
		while (true) {
			int bandIndex = band;
			band = bandIndex - 1;
			if (bandIndex <= 0) {
				break;
			}
			// The division happens before the shift: band 4 gives 255*4/8 = 127 as the top byte,
			// band 7 gives 223.
			int argb = 0x5a738c | 255 * band / 8 << 24;
			int cols = 320;
			while (true) {
				int colIndex = cols;
				cols = colIndex - 1;
				if (colIndex <= 0) {
					break;
				}
				// cols counts the 320 rows here; each row gets the same value at columns band and
				// 14 - band.
				int rowBase = cols * 15;
				gradient[rowBase + band] = argb;
				gradient[rowBase + 15 - 1 - band] = argb;
			}
		}
		ResourceLoader.put(ImageIds.SIDE_SHADE, Image.createRGBImage(gradient, 15, 320, true));
		// 37 is where the title image is drawn, 2 the gap below it and 18 the top band height.
		listTop = 37 + ResourceLoader.getImage(24).getHeight() + 2 + 18;
	}

	/**
	 * Must run before any MenuScreen is built or any item added. Builds a 2-pixel-wide text cursor
	 * one font line tall and renders the text drawn by drawTitle.
	 */
	public static void setFonts(BitmapFont primary, BitmapFont secondary, String text)
	{
		font = primary;
		altFont = secondary;
		int[] rowPixels = new int[2 * font.lineHeight];
		// Rows lineHeight - 2 down to 2 are set to -1 (every bit set, opaque), leaving two clear
		// rows on top and one at the bottom; lineHeight 12 fills rows 2 to 10.
		for (int row = font.lineHeight - 2; row > 1; row--) {
			rowPixels[row << 1] = -1;
			rowPixels[(row << 1) + 1] = -1;
		}
		cursorImage = Image.createRGBImage(rowPixels, 2, font.lineHeight, true);
		// Centres a line in a 30-pixel row: lineHeight 12 gives 9.
		topOffset = (30 - font.lineHeight) / 2;
		cursorWidth = cursorImage.getWidth();
		titleImage = font.renderImages(text, true)[0];
	}

	// Builds a 236x30 item background from two end caps and a per-row fill colour.
	private static Image composeImage(int leftId, int fillId, int rightId) throws Exception
	{
		// Each source array ends with its width except leftColumn, which holds one colour per row.
		// Per row, the rightId pixels fill columns 0 to rightWidth - 1, leftColumn[row] fills from
		// there up to 236 - midWidth, and the fillId pixels fill the last midWidth columns.
		int[] leftColumn = (int[]) ResourceLoader.get(leftId, 0);
		int[] midSource;
		int midWidth = (midSource = (int[]) ResourceLoader.get(fillId, 0))[midSource.length - 1];
		int[] rightSource;
		int rightWidth = (rightSource = (int[]) ResourceLoader.get(rightId, 0))[rightSource.length - 1];
		int row = 30;
		while (true) {
			int rowIndex = row;
			row = rowIndex - 1;
			if (rowIndex <= 0) {
				// All 30 rows are written; the image is created from scratchPixels, which the next
				// call then overwrites.
				return Image.createRGBImage(scratchPixels, 236, 30, true);
			}
			int rowBase = row * 236;
			int rightBase = row * rightWidth;
			int col = rightWidth;
			while (true) {
				int colIndex = col;
				col = colIndex - 1;
				if (colIndex <= 0) {
					break;
				}
				scratchPixels[rowBase + col] = rightSource[rightBase + col];
			}
			int fill = 236 - midWidth;
			while (true) {
				int fillIndex = fill;
				fill = fillIndex - 1;
				if (fillIndex <= rightWidth) {
					break;
				}
				scratchPixels[rowBase + fill] = leftColumn[row];
			}
			int midBase = rowBase + (236 - midWidth);
			int midRowBase = row * midWidth;
			int midCol = midWidth;
			while (true) {
				int midIndex = midCol;
				midCol = midIndex - 1;
				if (midIndex <= 0) {
					break;
				}
				scratchPixels[midBase + midCol] = midSource[midRowBase + midCol];
			}
		}
	}

	/**
	 * Animated per-frame entry: states 1 and 3 slide the screen in and then handle navigation or
	 * editing, state 2 picks the current row, and state 4 returns before the overlay or timers are
	 * touched.
	 */
	public final void render(Graphics graphics, int delta)
	{
		switch (state) {
			case 1:
				drawTransition(graphics);
				advanceSelection();
				break;
			case 2:
				confirm();
				break;
			case 3:
				drawTransition(graphics);
				handleInput();
				break;
			case 4:
				return;
		}
		if (overlayVisible) {
			// Anchor 40 is BOTTOM|RIGHT, so image 20 sits in the bottom-right corner.
			graphics.drawImage(ResourceLoader.getImage(20), 240, 320, 40);
		}
		// delta is added only here, so elapsed measures animated time since the timers were last
		// cleared.
		tickCount++;
		elapsed += delta;
	}

	// Multi-tap keypad text entry for the selected edit field.
	private void handleInput()
	{
		// Every change is written back to row[2]; at the end the text is split at the cursor into
		// row[0] for drawing.
		Object[] row;
		String text = (String) (row = (Object[]) items.elementAt(selected))[2];
		int consumed = 0;
		// With clearPending set by beginEdit(true), the first key press empties the field. The
		// fire action from a key other than '5' keeps the text.
		if (GameState.keyDown && (GameState.action != Canvas.FIRE || GameState.keyCode == Canvas.KEY_NUM5) && clearPending) {
			text = "";
			row[2] = "";
			cursorPos = 0;
			clearPending = false;
			consumed = 1;
		}
		// A key change restarts the timer that both the long press and the multi-tap timeout
		// measure.
		if (GameState.changed) {
			lastKeyTime = elapsed;
		}
		// Checks the digits from 9 down to 0 against the current key.
		int digitsLeft = digitCodes.length;
		while (true) {
			int digitNow = digitsLeft;
			digitsLeft = digitNow - 1;
			if (digitNow <= 0) {
				break;
			}
			if (digitCodes[digitsLeft] == GameState.keyCode && GameState.keyDown) {
				// Pressing the active key again cycles its letters (charIndex wraps at the list
				// length) and replaces the character just before the cursor.
				if (activeKey == digitsLeft) {
					charIndex = (charIndex + 1) % BitmapFont.keyLetters[digitsLeft].length;
					if (cursorPos > 0) {
						row[2] = new StringBuffer().append(text.substring(0, cursorPos - 1)).append(BitmapFont.keyLetters[digitsLeft][charIndex]).append(text.substring(cursorPos, text.length())).toString();
					}
					consumed = 1;
				}
				else if (text.length() <= 8) {
					charIndex = 0;
					activeKey = digitsLeft;
					if (GameState.keyCode == Canvas.KEY_NUM0 && cursorPos == 0) {
						break;
					}
					row[2] = new StringBuffer().append(text.substring(0, cursorPos)).append(BitmapFont.keyLetters[digitsLeft][charIndex]).append(text.substring(cursorPos, text.length())).toString();
					cursorPos++;
					consumed = 1;
				}
			}
			// Holding the active key past 1000 ms since the last handled key replaces the letter
			// before the cursor with the digit itself, or inserts the digit at the front when the
			// cursor is at 0, then calls GameState.commit().
			if (digitCodes[digitsLeft] == GameState.keyCode && GameState.longPress && elapsed - lastKeyTime > 1000 && activeKey == digitsLeft) {
				if (cursorPos == 0) {
					row[2] = new StringBuffer().append(digitsLeft).append(text).toString();
					cursorPos++;
				}
				else {
					row[2] = new StringBuffer().append(text.substring(0, cursorPos - 1)).append(digitsLeft).append(text.substring(cursorPos, text.length())).toString();
				}
				consumed = 1;
				GameState.commit();
			}
		}
		// After 1000 ms with no handled key the multi-tap run ends, so the next press of the same
		// key adds a new character.
		if (elapsed - lastKeyTime > 1000) {
			activeKey = -1;
			lastKeyTime = elapsed;
		}
		// Key codes -8 and -7 delete the character before the cursor and strip any leading spaces
		// this leaves.
		if (GameState.keyDown && (GameState.keyCode == -8 || GameState.keyCode == -7)) {
			if (text.length() > 0 && cursorPos > 0) {
				row[2] = new StringBuffer().append(text.substring(0, cursorPos - 1)).append(text.substring(cursorPos, text.length())).toString();
				while (((String)row[2]).startsWith(" ")) {
					row[2] = ((String)row[2]).substring(1);
				}
				cursorPos--;
				activeKey = -1;
				lastKeyTime = elapsed;
				consumed = 1;
			}
		}
		// Only unhandled input moves the cursor or confirms; LEFT, RIGHT and FIRE coming from
		// digits 4, 6 and 5 are ignored because those keys type letters.
		if (consumed == 0) {
			switch (GameState.action) {
				case Canvas.LEFT:
					if (GameState.keyDown && GameState.keyCode != Canvas.KEY_NUM4) {
						if (cursorPos > 0) {
							cursorPos--;
						}
						activeKey = -1;
						consumed = 1;
					}
					break;
				case Canvas.RIGHT:
					if (GameState.keyDown && GameState.keyCode != Canvas.KEY_NUM6) {
						if (cursorPos < ((String) row[2]).length()) {
							cursorPos++;
						}
						activeKey = -1;
						consumed = 1;
					}
					break;
				case Canvas.FIRE:
					if (GameState.keyDown && GameState.keyCode != Canvas.KEY_NUM5) {
						// Confirming trims the text; an empty result keeps the screen editing.
						row[2] = ((String) row[2]).trim();
						if (((String)row[2]).length() == 0) {
							break;
						}
						tickCount = 0;
						elapsed = 0;
						chosen = selected;
						state = 4;
					}
					break;
			}
		}
		// Rebuild the glyph pair that drawItems shows on either side of the cursor.
		if (consumed != 0) {
			String rowText = (String) row[2];
			row[0] = new int[][] {
				font.measureGlyphs(rowText.substring(0, cursorPos)), font.measureGlyphs(rowText.substring(cursorPos, rowText.length()))
			};
			lastKeyTime = elapsed;
		}
	}

	/**
	 * State 2 picks whatever row is selected, even -1, without waiting for input.
	 */
	private void confirm()
	{
		chosen = selected;
		state = 4;
	}

	/**
	 * UP and DOWN move to the nearest row whose kind is not 0, 3 or 4, wrapping around the list;
	 * each move clears the timers so the blink restarts. With no such row the selection stays as
	 * it was.
	 */
	private void advanceSelection()
	{
		switch (GameState.action) {
			case Canvas.UP:
				if (GameState.keyDown) {
					int index = selected;
					while (--index >= 0) {
						int kind;
						if ((kind = ((Integer) ((Object[]) items.elementAt(index))[1]).intValue()) != 0 && kind != 3 && kind != 4) {
							selected = index;
							tickCount = 0;
							elapsed = 0;
							return;
						}
					}
					// Wrap: search upward from the last row; this can land on the current row
					// again.
					int size = items.size();
					while (--size >= 0) {
						int kind;
						if ((kind = ((Integer) ((Object[]) items.elementAt(size))[1]).intValue()) != 0 && kind != 3 && kind != 4) {
							selected = size;
							tickCount = 0;
							elapsed = 0;
							return;
						}
					}
				}
				break;
			case Canvas.DOWN:
				if (GameState.keyDown) {
					int index = selected;
					while (true) {
						index++;
						if (index >= items.size()) {
							break;
						}
						int kind;
						if ((kind = ((Integer) ((Object[]) items.elementAt(index))[1]).intValue()) != 0 && kind != 3 && kind != 4) {
							selected = index;
							tickCount = 0;
							elapsed = 0;
							return;
						}
					}
					// Wrap: take the first selectable row from the top.
					int firstIndex = -1;
					int kind;
					do {
						firstIndex++;
						if (firstIndex >= items.size()) {
							return;
						}
					}
					while ((kind = ((Integer) ((Object[]) items.elementAt(firstIndex))[1]).intValue()) == 0 || kind == 3 || kind == 4);
					selected = firstIndex;
					tickCount = 0;
					elapsed = 0;
					return;
				}
				break;
			case Canvas.FIRE:
				// FIRE finishes only with a row selected; addItem leaves selected at -1.
				if (GameState.keyDown && selected >= 0) {
					tickCount = 0;
					elapsed = 0;
					chosen = selected;
					state = 4;
				}
		}
	}

	/**
	 * Slides this screen in from the left while the previous one is drawn right of the moving
	 * boundary. On first use slideOffset starts at -16 and grows by 16 per frame, reaching 240 on
	 * the sixteenth frame; the next frame sets previousScreen to this, marking the slide finished.
	 */
	private void drawTransition(Graphics graphics)
	{
		if (currentScreen != this) {
			if (previousScreen != null) {
				// The screen being displaced loses any clip left from an earlier slide.
				previousScreen.clipX = -1;
			}
			previousScreen = currentScreen;
			currentScreen = this;
			slideOffset = -16;
		}
		if (previousScreen != this) {
			this.clipX = -1;
			if (slideOffset < 240) {
				slideOffset += 16;
				if (previousScreen != null) {
					MenuScreen previous;
					int x;
					if (slideOffset < 0) {
						previous = previousScreen;
						x = 0;
					}
					else {
						previous = previousScreen;
						x = slideOffset;
					}
					// The outgoing screen is clipped to x >= slideOffset, showing only the part
					// not yet covered.
					previous.clipX = x;
					previousScreen.drawItems(graphics);
				}
			}
			else {
				previousScreen = this;
			}
		}
		else {
			slideOffset = 240;
		}
		// At offset 0 nothing of this screen is revealed yet.
		if (slideOffset > 0) {
			drawItems(graphics);
		}
		graphics.setClip(0, 0, 240, 320);
		if (slideOffset < 240) {
			// The 15-pixel shade drawn from slideOffset - 7 is centred on the boundary.
			graphics.drawImage(ResourceLoader.getImage(ImageIds.SIDE_SHADE), slideOffset - 7, 0, 20);
		}
		graphics.drawImage(ResourceLoader.getImage(24), 0, 37, 20);
		// The backdrop is drawn last, over the items and title.
		graphics.drawImage(backdrop, 0, 0, 20);
	}

	/**
	 * Draws rows top-down from below the title: 32 pixels per plain row (a 30-pixel background
	 * plus 2) and variable height for groups. Clipping uses clipX while another screen slides over
	 * this one, else the revealed width slideOffset.
	 */
	private void drawItems(Graphics graphics)
	{
		if (this.clipX >= 0) {
			graphics.setClip(this.clipX, 0, 240 - this.clipX, 320);
		}
		else {
			graphics.setClip(0, 0, slideOffset, 320);
		}
		if (caption != null) {
			// Right-aligned at 235 by its width: a 100-pixel caption starts at 135.
			font.drawGlyphs(graphics, caption, 235 - caption[0], 37 + topOffset, false);
		}
		else if (captionImage != null) {
			graphics.drawImage(captionImage, 235 - captionImage.getWidth(), 37 + topOffset, 20);
		}
		int y = 37 + (titleHeight + 2);
		for (int index = 0; index < items.size(); index++) {
			Object[] row;
			int kind;
			if ((kind = ((Integer) (row = (Object[]) items.elementAt(index))[1]).intValue()) == 0) {
				int[] glyphs = (int[]) row[0];
				graphics.drawImage(ResourceLoader.getImage(ImageIds.LABEL_BG), 2, y, 20);
				if (glyphs != null) {
					font.drawGlyphs(graphics, glyphs, 7, y + topOffset, true);
				}
				y += 32;
			}
			else if (kind == 1) {
				int[] glyphs = (int[]) row[0];
				if (index != selected) {
					graphics.drawImage(ResourceLoader.getImage(ImageIds.ITEM_BG), 2, y, 20);
					if (glyphs != null) {
						font.drawGlyphs(graphics, glyphs, 7, y + topOffset, true);
					}
					y += 32;
				}
				else {
					graphics.drawImage(ResourceLoader.getImage(ImageIds.SELECTED_BG), 2, y, 20);
					// Image 19 blinks: shown during the first 250 ms of every 500 ms of elapsed.
					if (elapsed % 500 < 250) {
						graphics.drawImage(ResourceLoader.getImage(19), 208, y + 4, 20);
					}
					if (glyphs != null) {
						font.drawGlyphs(graphics, glyphs, 7, y + topOffset, false);
					}
					y += 32;
				}
			}
			else if (kind == 5) {
				Image[] images = (Image[]) row[0];
				if (index != selected) {
					graphics.drawImage(ResourceLoader.getImage(ImageIds.ITEM_BG), 2, y, 20);
					if (images[1] != null) {
						graphics.drawImage(images[1], 7, y + topOffset, 20);
					}
					y += 32;
				}
				else {
					graphics.drawImage(ResourceLoader.getImage(ImageIds.SELECTED_BG), 2, y, 20);
					if (elapsed % 500 < 250) {
						graphics.drawImage(ResourceLoader.getImage(19), 208, y + 4, 20);
					}
					if (images[0] != null) {
						graphics.drawImage(images[0], 7, y + topOffset, 20);
					}
					y += 32;
				}
			}
			else if (kind == 2) {
				// Kind 2 is the text field: always on the selected background; while editing its
				// text is drawn split at the cursor.
				int[][] glyphPairs = (int[][]) row[0];
				graphics.drawImage(ResourceLoader.getImage(ImageIds.SELECTED_BG), 2, y, 20);
				if (elapsed % 500 < 250) {
					graphics.drawImage(ResourceLoader.getImage(19), 208, y + 4, 20);
				}
				if (state == 3) {
					// Same clip as at the start of this method.
					if (this.clipX >= 0) {
						graphics.setClip(this.clipX, 0, 240 - this.clipX, 320);
					}
					else {
						graphics.setClip(0, 0, slideOffset, 320);
					}
					int pairW;
					if (glyphPairs[0] != null) {
						font.drawGlyphs(graphics, glyphPairs[0], 7, y + topOffset, false);
						pairW = glyphPairs[0][0];
					}
					else {
						// With nothing before the cursor, the width of a space keeps the cursor
						// off the left margin.
						pairW = font.getStringWidth(" ");
					}
					int cursorX = 7 + pairW;
					// The cursor hides during a multi-tap run, while activeKey is set.
					if (elapsed % 500 < 250 && activeKey < 0) {
						graphics.drawImage(cursorImage, cursorX, y + topOffset, 20);
					}
					int afterCursor = cursorX + cursorWidth;
					if (glyphPairs[1] != null) {
						font.drawGlyphs(graphics, glyphPairs[1], afterCursor, y + topOffset, false);
					}
				}
				else if (glyphPairs != null) {
					font.drawGlyphs(graphics, glyphPairs[0], 7, y + topOffset, false);
				}
				y += 32;
			}
			else if (kind == 3 || kind == 4) {
				// Kind 3 groups are framed by the top and bottom band images; kind 4 sits on the
				// full-height footer panel instead.
				if (kind == 3) {
					graphics.drawImage(ResourceLoader.getImage(ImageIds.BAND_TOP), 2, y, 20);
				}
				else {
					drawFooter(graphics);
				}
				y += 18;
				// metas holds the makeItem triples [subKind, align, data]; datas holds what
				// groupItem built for each, and null entries take no space.
				Object[] metas = (Object[]) row[2];
				Object[] datas = (Object[]) row[0];
				for (int sub = 0; sub < metas.length; sub++) {
					if (datas[sub] != null) {
						Object[] meta;
						int align = (Integer) (meta = (Object[]) metas[sub])[1];
						int subKind = (Integer) meta[0];
						Image lineImage = ResourceLoader.getImage(ImageIds.BAND_LINE);
						int rowHeight;
						// Two texts on one line, left at 7 and right-aligned at 235.
						if (subKind == 3) {
							int[][] pairs = (int[][]) datas[sub];
							if (kind == 3) {
								// Kind 3 lays one BAND_LINE image per pixel row behind the text so
								// the frame continues down the side.
								int dots = font.lineHeight;
								while (true) {
									int dotsNow = dots;
									dots = dotsNow - 1;
									if (dotsNow <= 0) {
										break;
									}
									graphics.drawImage(lineImage, 2, y + dots, 20);
								}
							}
							font.drawGlyphs(graphics, pairs[0], 7, y, false);
							font.drawGlyphs(graphics, pairs[1], 235 - pairs[1][0], y, false);
							rowHeight = font.lineHeight;
						}
						else if (subKind == 5 || subKind == 4) {
							// Optional prefix, label, dot leader and right-aligned value in one colour.
							int tint = subKind == 5 ? 16777215 : 16776960;
							int[][] columns = (int[][]) datas[sub];
							if (kind == 3) {
								int lineH = altFont.lineHeight;
								while (true) {
									int lineHNow = lineH;
									lineH = lineHNow - 1;
									if (lineHNow <= 0) {
										break;
									}
									graphics.drawImage(lineImage, 2, y + lineH, 20);
								}
							}
							int labelX = 7;
							// A prefix narrower than 12 pixels is right-aligned in a slot ending
							// at x 19 and the label starts at 19; width 8 is drawn at 11. A wider
							// prefix starts at 7 and the label follows it.
							if (columns[0] != null) {
								if (columns[0][0] < 12) {
									altFont.drawGlyphs(graphics, columns[0], 19 - columns[0][0], y, false, tint);
									labelX += 12;
								}
								else {
									altFont.drawGlyphs(graphics, columns[0], 7, y, false, tint);
									labelX = 7 + columns[0][0];
								}
							}
							altFont.drawGlyphs(graphics, columns[1], labelX, y, false, tint);
							int dotsX = labelX + columns[1][0];
							if (columns[3] != null) {
								altFont.drawGlyphs(graphics, columns[3], dotsX, y, false, tint);
							}
							altFont.drawGlyphs(graphics, columns[2], 235 - columns[2][0], y, false, tint);
							rowHeight = altFont.lineHeight;
						}
						else if (subKind == 2) {
							// One-pixel gap above the image; the line background also covers that
							// row at y - 1.
							y++;
							Image image = (Image) datas[sub];
							int imageX = 7;
							// align 0 places content at 7, 1 centres it in 240, 2 right-aligns it
							// at 235; text rows below use the same rule.
							if (align == 1) {
								imageX = (240 - image.getWidth()) / 2;
							}
							else if (align == 2) {
								imageX = 235 - image.getWidth();
							}
							if (kind != 4) {
								int height = image.getHeight();
								while (true) {
									int heightNow = height;
									height = heightNow - 1;
									if (heightNow <= 0) {
										break;
									}
									graphics.drawImage(lineImage, 2, y + height, 20);
								}
								graphics.drawImage(lineImage, 2, y - 1, 20);
							}
							graphics.drawImage(image, imageX, y, 20);
							rowHeight = image.getHeight();
						}
						else {
							// Measured text: subKind 0 uses font, others reaching here use
							// altFont.
							BitmapFont rowFont = subKind == 0 ? font : altFont;
							int[] glyphs = (int[]) datas[sub];
							int textX = 7;
							if (align == 1) {
								textX = (240 - glyphs[0]) / 2;
							}
							else if (align == 2) {
								textX = 235 - glyphs[0];
							}
							if (kind != 4) {
								int lineH = rowFont.lineHeight;
								while (true) {
									int lineHNow = lineH;
									lineH = lineHNow - 1;
									if (lineHNow <= 0) {
										break;
									}
									graphics.drawImage(lineImage, 2, y + lineH, 20);
								}
							}
							rowFont.drawGlyphs(graphics, glyphs, textX, y, false);
							rowHeight = rowFont.lineHeight;
						}
						y += rowHeight;
					}
				}
				if (kind == 3) {
					graphics.drawImage(ResourceLoader.getImage(ImageIds.BAND_BOTTOM), 2, y, 20);
				}
				// Room for the 18-pixel bottom band and a 2-pixel gap, added for kind 4 too.
				y += 20;
			}
		}
		if (hintGlyphs != null) {
			// The page hint is right-aligned 5 pixels in from 235 at y = 37 + titleHeight + 10,
			// inside the first group's top band.
			int hintY = 37 + titleHeight + 18;
			altFont.drawGlyphs(graphics, hintGlyphs, 235 - hintGlyphs[0] - 5, hintY - 8, false);
		}
	}

	/**
	 * Shows page/pageCount, e.g. 2 and 5 give "2/5".
	 */
	public final void setHint(int page, int pageCount)
	{
		hintGlyphs = altFont.measureGlyphs(new StringBuffer().append(page).append("/").append(pageCount).toString());
	}

	/**
	 * Prepares the screen to run again: clears the choice and timers, returns to navigation and
	 * applies pendingIndex once when it is not negative.
	 */
	public final void reset()
	{
		chosen = -1;
		tickCount = 0;
		elapsed = 0;
		state = 1;
		if (pendingIndex >= 0) {
			selected = pendingIndex;
			pendingIndex = -1;
		}
	}

	private static Object[] selectableItem(String text)
	{
		Object[] row;
		(row = new Object[3])[0] = font.measureGlyphs(text);
		row[1] = new Integer(1);
		row[2] = text;
		return row;
	}

	/**
	 * Kind 5 row: drawItems shows images[0] when the row is selected and images[1] otherwise.
	 */
	private static Object[] imageItem(String text)
	{
		Object[] row;
		(row = new Object[3])[0] = font.renderImages(text, true);
		row[1] = new Integer(5);
		row[2] = text;
		return row;
	}

	/**
	 * Kind 0 label; slot 0 stays null when the text cannot be measured, and only the background is
	 * drawn.
	 */
	private static Object[] plainItem(String text)
	{
		Object[] row = new Object[3];
		int[] glyphs;
		if ((glyphs = font.measureGlyphs(text)) != null) {
			row[0] = glyphs;
		}
		row[1] = new Integer(0);
		row[2] = text;
		return row;
	}

	/**
	 * Kind 2 field with the cursor at the end: all text goes to the first glyph array and the
	 * second is measured from an empty string.
	 */
	private static Object[] splitItem(String text)
	{
		Object[] row;
		(row = new Object[3])[0] = new int[][] {
			font.measureGlyphs(text.substring(0, text.length())), font.measureGlyphs(text.substring(text.length(), text.length()))
		};
		row[1] = new Integer(2);
		row[2] = text;
		return row;
	}

	/**
	 * Converts a group's makeItem triples slot by slot, keeping them in row[2] so drawItems can
	 * read sub-kind and alignment. Sub-kinds 0 and 1 become glyphs (font and altFont), 2 passes
	 * its Image through, 3 becomes two glyph arrays, 4 and 5 become four altFont columns: prefix,
	 * label, value and dot leader. Other sub-kinds, and sub-kind 0 text measuring to null, leave a
	 * null slot.
	 */
	private static Object[] groupItem(Object source, int kind)
	{
		Object[] row = new Object[3];
		Object[] sourceItems;
		Object[] converted = new Object[(sourceItems = (Object[]) source).length];
		for (int index = 0; index < sourceItems.length; index++) {
			Object[] meta;
			int metaKind;
			Object piece;
			Object[] target;
			int slot;
			Object value;
			if ((metaKind = ((Integer) (meta = (Object[]) sourceItems[index])[0]).intValue()) == 0) {
				int[] glyphs = font.measureGlyphs((String) meta[2]);
				piece = glyphs;
				if (glyphs == null) {
					continue;
				}
				target = converted;
				slot = index;
				value = piece;
			}
			else if (metaKind == 1) {
				piece = altFont.measureGlyphs((String) meta[2]);
				target = converted;
				slot = index;
				value = piece;
			}
			else if (metaKind == 2) {
				target = converted;
				slot = index;
				value = meta[2];
			}
			else {
				if (metaKind == 3) {
					piece = new int[2][];
					String[] parts = (String[]) meta[2];
					int[] first;
					if ((first = font.measureGlyphs(parts[0])) != null) {
						((int[][])piece)[0] = first;
					}
					int[] second;
					if ((second = font.measureGlyphs(parts[1])) != null) {
						((int[][])piece)[1] = second;
					}
					target = converted;
				}
				else {
					if (metaKind != 5 && metaKind != 4) {
						continue;
					}
					piece = new int[4][];
					String[] parts = (String[]) meta[2];
					int[] first;
					if ((first = altFont.measureGlyphs(parts[0])) != null) {
						((int[][])piece)[0] = first;
					}
					int[] second;
					if ((second = altFont.measureGlyphs(parts[1])) != null) {
						((int[][])piece)[1] = second;
					}
					int[] third;
					if ((third = altFont.measureGlyphs(parts[2])) != null) {
						((int[][])piece)[2] = third;
					}
					// The dot leader is built only when a prefix exists; without one slot 3 stays
					// null.
					if (((int[][])piece)[0] != null) {
						// Fill the gap between label and value with dots.
						int spare = 228 - ((int[][])piece)[2][0] - ((int[][])piece)[1][0];
						if (((int[][])piece)[0] != null) {
							if (((int[][])piece)[0][0] > 12) {
								spare -= ((int[][])piece)[0][0];
							}
							else {
								spare -= 12;
							}
						}
						// 228 is the span from x 7 to 235, and the prefix takes at least 12. Value
						// 30, label 60, prefix 8 and dot width 3 give spare 228 - 30 - 60 - 12 =
						// 126 and 42 dots; a negative spare gives none.
						int dotWidth = altFont.getStringWidth(".");
						String dots = "";
						int dotCount = spare / dotWidth;
						while (true) {
							int dotNow = dotCount;
							dotCount = dotNow - 1;
							if (dotNow <= 0) {
								break;
							}
							dots = new StringBuffer().append(dots).append(".").toString();
						}
						int[] fourth;
						if ((fourth = altFont.measureGlyphs(dots)) != null) {
							((int[][])piece)[3] = fourth;
						}
					}
					target = converted;
				}
				slot = index;
				value = piece;
			}
			target[slot] = value;
		}
		row[0] = converted;
		row[1] = new Integer(kind);
		row[2] = source;
		return row;
	}

	/**
	 * Appends a row built by the factory for its kind; other kinds add nothing. Either way the
	 * screen returns to navigation with selected at -1, so FIRE does nothing until a row is
	 * selected.
	 */
	public final void addItem(int kind, Object data)
	{
		Vector vector;
		Object[] row;
		if (kind == 1) {
			vector = items;
			row = selectableItem((String) data);
			vector.addElement(row);
		}
		else if (kind == 5) {
			vector = items;
			row = imageItem((String) data);
			vector.addElement(row);
		}
		else if (kind == 0) {
			vector = items;
			row = plainItem((String) data);
			vector.addElement(row);
		}
		else if (kind == 2) {
			vector = items;
			row = splitItem((String) data);
			vector.addElement(row);
		}
		else if (kind == 3 || kind == 4) {
			vector = items;
			row = groupItem(data, kind);
			vector.addElement(row);
		}
		tickCount = 0;
		elapsed = 0;
		state = 1;
		selected = -1;
	}

	/**
	 * Replaces the row at index in place for kinds 1, 0, 2, 3 and 4, keeping state and selection;
	 * only the timers are cleared.
	 */
	public final void setItem(int index, int kind, Object data)
	{
		Vector vector;
		Object[] row;
		if (kind == 1) {
			vector = items;
			row = selectableItem((String) data);
			vector.setElementAt(row, index);
		}
		else if (kind == 0) {
			vector = items;
			row = plainItem((String) data);
			vector.setElementAt(row, index);
		}
		else if (kind == 2) {
			vector = items;
			row = splitItem((String) data);
			vector.setElementAt(row, index);
		}
		else if (kind == 3 || kind == 4) {
			vector = items;
			row = groupItem(data, kind);
			vector.setElementAt(row, index);
		}
		tickCount = 0;
		elapsed = 0;
	}

	/**
	 * One group entry for addItem kinds 3 and 4: sub-kind, alignment (0 left, 1 centre, 2 right)
	 * and data as groupItem casts it: a String, an Image or a String[].
	 */
	public static Object[] makeItem(int kind, int value, Object data)
	{
		return new Object[] {
			new Integer(kind), new Integer(value), data
		};
	}

	/**
	 * Starts editing the selected row's text with the cursor at its end; with clear true the first
	 * key press empties it. selected must index a row whose slot 2 is a String.
	 */
	public final void beginEdit(boolean clear)
	{
		Object[] row;
		String text;
		cursorPos = (text = (String) (row = (Object[]) items.elementAt(selected))[2]).length();
		activeKey = -1;
		row[0] = new int[][] {
			font.measureGlyphs(text.substring(0, cursorPos)), font.measureGlyphs(text.substring(cursorPos, text.length()))
		};
		state = 3;
		clearPending = clear;
	}

	/**
	 * Slot 2 holds the row's text, which for a kind 2 row includes edits made so far.
	 */
	public final String itemText(int index)
	{
		Object[] row;
		return (String) (row = (Object[]) items.elementAt(index))[2];
	}

	public final void setCaption(String text)
	{
		caption = font.measureGlyphs(text);
	}

	/**
	 * Raised cosine: fadeTable[i] = (cos((i - 10) * pi / 10) + 1) / 2 * 255, so index 0 gives 0, 5
	 * gives 127 and 10 gives 255, peaking mid-table.
	 */
	private static void initFadeTable()
	{
		int index = 20;
		while (true) {
			int indexNow = index;
			index = indexNow - 1;
			if (indexNow <= 0) {
				return;
			}
			fadeTable[index] = (int) ((((float) Math.cos((index - 10) * (Math.PI / 10)) + 1.0F) / 2.0F) * 255.0F);
		}
	}

	// Sweeps a fading highlight across the banner strip.
	public static void drawBanner(Graphics graphics, float progress)
	{
		// bannerY is the stripe's right end on row 0: progress 0.5 gives 240 * 0.5 + 12 = 132,
		// covering columns 113 to 132; progress 1 carries it past the right edge.
		int bannerY = (int)(240.0F * (progress * 1.0833334F - 0.041666668F) + 10.0F + 2.0F);
		int row = 15;
		while (true) {
			int rowIndex = row;
			row = rowIndex - 1;
			if (rowIndex <= 0) {
				break;
			}
			int rowBase = row * 240;
			int col = 240;
			while (true) {
				int colIndex = col;
				col = colIndex - 1;
				if (colIndex <= 0) {
					break;
				}
				int fadeIndex;
				// fadeIndex counts leftwards from bannerY and each row shifts by row / 2, so the
				// 20-pixel stripe slants; pixels outside it become fully transparent.
				if ((fadeIndex = bannerY - col - (row >> 1)) >= 0 && fadeIndex < 20) {
					int alpha;
					// The fade only lowers alpha, so transparent source pixels stay transparent.
					if ((alpha = sourcePixels[rowBase + col] >> 24 & 255) > fadeTable[fadeIndex]) {
						alpha = fadeTable[fadeIndex];
					}
					outputPixels[rowBase + col] = alpha << 24 | (sourcePixels[rowBase + col] & 16777215);
				}
				else {
					outputPixels[rowBase + col] = 0;
				}
			}
		}
		// Only the 15-row strip at y 27 is repainted: backdrop first, then the faded pixels, then
		// the full clip is restored.
		graphics.setClip(0, 27, 240, 15);
		graphics.drawImage(backdrop, 0, 0, 20);
		graphics.drawRGB(outputPixels, 0, 240, 0, 27, 240, 15, true);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Clearing both transition fields makes the next render() on any screen slide in with no
	 * outgoing screen drawn.
	 */
	public static void drawTitle(Graphics graphics, float progress, boolean withLabels)
	{
		currentScreen = null;
		previousScreen = null;
		graphics.drawImage(backdrop, 0, 0, 20);
		drawBanner(graphics, progress);
		if (withLabels) {
			graphics.drawImage(ResourceLoader.getImage(ImageIds.BAND_TOP), 2, 41, 20);
			Image lineImage = ResourceLoader.getImage(ImageIds.BAND_LINE);
			// 241 line rows fill y 59 to 299, between the 18-pixel top band at 41 and the bottom
			// band at 300.
			int lines = 241;
			while (true) {
				int linesNow = lines;
				lines = linesNow - 1;
				if (linesNow <= 0) {
					break;
				}
				graphics.drawImage(lineImage, 2, 59 + lines, 20);
			}
			// Title centred horizontally and within the 279 pixels from y 41 to 320.
			graphics.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 41 + (279 - titleImage.getHeight()) / 2, 20);
			graphics.drawImage(ResourceLoader.getImage(ImageIds.BAND_BOTTOM), 2, 300, 20);
		}
	}

	/**
	 * Full-height panel from the list top to the bottom band: lineCount makes the last line row
	 * always y 299; titleHeight 20 gives footerY 59 and 223 rows from 77 to 299.
	 */
	private static void drawFooter(Graphics graphics)
	{
		int footerY = 37 + titleHeight + 2;
		graphics.drawImage(ResourceLoader.getImage(ImageIds.BAND_TOP), 2, footerY, 20);
		int lineCount = 320 - footerY - 2 - 36;
		Image lineImage = ResourceLoader.getImage(ImageIds.BAND_LINE);
		int lineLeft = lineCount;
		while (true) {
			int lineIndex = lineLeft;
			lineLeft = lineIndex - 1;
			if (lineIndex <= 0) {
				break;
			}
			graphics.drawImage(lineImage, 2, footerY + 18 + lineLeft, 20);
		}
		graphics.drawImage(ResourceLoader.getImage(ImageIds.BAND_BOTTOM), 2, 300, 20);
	}

	/**
	 * Non-animated form of render: forces a full reveal (slideOffset 240, no clipX) and adds
	 * nothing to elapsed, so blinking and the 1000 ms multi-tap timing do not advance through this
	 * path.
	 */
	public final void draw(Graphics graphics)
	{
		switch (state) {
			case 1:
				slideOffset = 240;
				clipX = -1;
				drawItems(graphics);
				graphics.drawImage(ResourceLoader.getImage(24), 0, 37, 20);
				graphics.drawImage(backdrop, 0, 0, 20);
				advanceSelection();
				break;
			case 2:
				confirm();
				break;
			case 3:
				slideOffset = 240;
				clipX = -1;
				drawItems(graphics);
				graphics.drawImage(ResourceLoader.getImage(24), 0, 37, 20);
				graphics.drawImage(backdrop, 0, 0, 20);
				handleInput();
				break;
			case 4:
				return;
		}
		if (overlayVisible) {
			graphics.drawImage(ResourceLoader.getImage(20), 240, 320, 40);
		}
		tickCount++;
	}
}
