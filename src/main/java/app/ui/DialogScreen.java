/*
 * Shows a modal overlay on the shared MahjongCanvas: a message, a text-input prompt or the
 * high-score table. A static entry point builds the instance, stores it in canvas.overlay and,
 * except in runAndWait, blocks in runLoop until a key handler clears running. The loop runs tick
 * in fixed steps to advance scrolling and repaints only after a step. processInput then drains the
 * MultiTapKeys event queue, which is shared with the canvas. The constructor fixes the whole
 * layout once from kind, so paint only reads these fields.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen {
	private static final int SCREEN_WIDTH = 208;
	private static final int SCREEN_HEIGHT = 208;
	private static final int KIND_PANEL = 1;
	private static final int KIND_TEXT_INPUT = 2;
	private static final int MODE_TEXT_INPUT = 3;
	private static final int MODE_SCORE_TABLE = 4;
	private static final int KEY_ACCEPT = 1;
	private static final int KEY_CANCEL = 2;
	private static final int KEY_BACK = 4;
	public char[] text;

	public int kind;
	public char[] title;
	/**
	 * Index data from renderer.wrapLines for text at clipWidth; its length is the line count used
	 * for scroll limits.
	 */
	public short[][] lines;
	public MahjongCanvas canvas;
	public Font renderer;
	public int mode;
	/**
	 * Bit set passed to drawButtonHints and tested by processInput: KEY_ACCEPT (1) allows
	 * accepting, KEY_BACK (4) allows leaving mode 0.
	 */
	public int keyMask;
	/**
	 * Value returned by runScreen; only mode 1 sets it (KEY_ACCEPT or KEY_CANCEL), so other modes
	 * return 0.
	 */
	public int result;
	public int margin;
	public int topOffset;
	public int contentWidth;
	public int contentHeight;
	public int textTop;
	public int bottomY;
	public int triangleWidth;
	public int triangleHeight;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int footerY;
	/**
	 * Last scroll key pressed (1/2 for text, 3/4 for the score table), or -1; tick keeps acting on
	 * 1/2 each step until a new key or a release clears it.
	 */
	public int pendingAction;
	public boolean scrollable;
	/**
	 * Pixel offset into the wrapped text, kept between 0 and the limit set in scrollDown.
	 */
	public int scrollOffset;
	public int visibleLines;
	private boolean running;

	private DialogScreen(int mode, int kind,
						 char[] text, char[] title, Font renderer,
						 MahjongCanvas canvas, int keyMask) {
		this.text = new char[0];
		this.kind = 0;
		this.title = new char[0];
		this.lines = null;
		this.mode = 0;
		this.keyMask = 0;
		this.result = 0;
		this.margin = 0;
		this.topOffset = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.textTop = 0;
		this.bottomY = 0;
		this.triangleWidth = 0;
		this.triangleHeight = 0;
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = 0;
		this.clipHeight = 0;
		this.footerY = 0;
		this.pendingAction = -1;
		this.scrollable = false;
		this.scrollOffset = 0;
		this.visibleLines = 0;
		this.mode = mode;
		this.kind = kind;
		this.text = text;
		this.title = title;
		this.keyMask = keyMask;
		this.renderer = renderer;
		this.canvas = canvas;
		// Only kinds 1 and 2 reserve a 25-pixel title strip; any other kind keeps the zero margin
		// and offset set above.
		switch (kind) {
			case 0:
				this.margin = 0;
				this.topOffset = 0;
				break;

			case KIND_PANEL:
			case KIND_TEXT_INPUT:
				this.margin = 0;
				this.topOffset = 25;
				break;
		}

		// Example for kind 1: contentWidth 208, contentHeight 158, textTop 27, bottomY 181, clipX
		// 2, clipY 39, clipWidth 204, clipHeight 158-4-20-4 = 130, leaving room for an arrow of
		// triangleHeight plus padding above and below the text.
		this.contentWidth = SCREEN_WIDTH - (this.margin << 1);
		this.contentHeight = SCREEN_HEIGHT - this.topOffset - 25;
		this.textTop = this.topOffset + 2;
		this.bottomY = this.topOffset + this.contentHeight - 2;
		this.triangleHeight = 10;
		this.triangleWidth = this.triangleHeight * 2;
		this.clipX = this.margin + 2;
		this.clipY = this.textTop + this.triangleHeight + 2;
		this.clipWidth = this.contentWidth - 4;
		this.clipHeight = this.contentHeight - 4 - (this.triangleHeight << 1) - 4;
		this.lines = renderer.wrapLines(text, this.clipWidth);
		// The last line carries no leading, so n lines take n*(height+leading)-leading pixels;
		// with height 12 and leading 2, 5 lines take 68.
		int textHeight = this.lines.length * (renderer.height + renderer.leading) - renderer.leading;
		this.pendingAction = -1;
		if (textHeight > this.clipHeight) {
			this.scrollable = true;
		}

		// Counts whole lines that fit; 130 / 14 gives 9.
		this.visibleLines = this.clipHeight / (renderer.height + renderer.leading);
		switch (kind) {
			case KIND_TEXT_INPUT:
				// centre the text block and place the input field below it
				this.clipY += this.clipHeight - textHeight - 16 - 8 >> 1;
				this.footerY = this.clipY + textHeight + 8;
				break;
		}

	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Kind 0 clears to black; the other kinds draw the game scene behind the dialog.
		if (this.kind == 0) {
			g.setColor(0xff000000);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else {
			MahjongCanvas.drawScene(g);
		}

		if (this.title != null && this.title.length != 0) {
			// In game state 2 with sub-state 4 or 9 the title is left out, and mode 0 draws a
			// panel instead.
			if (MahjongCanvas.gameState != 2 || MahjongCanvas.subState != 4) {
				if (MahjongCanvas.gameState != 2 || MahjongCanvas.subState != 9) {
					this.renderer.drawText(g, this.title, 0, 0, SCREEN_WIDTH, 25, 3);
				}
			}
		}

		// The clip starts 2 pixels above clipY so glyph tops on the first scrolled line are not
		// cut.
		g.setClip(this.clipX, this.clipY - 2, this.clipWidth, this.clipHeight + 2);
		switch (this.mode) {
			case 0:
				// The panel is two font lines high and centred on y 104, half of SCREEN_HEIGHT;
				// without a break, control falls into the text drawing of modes 1 and 2.
				if (MahjongCanvas.gameState == 2 && (MahjongCanvas.subState == 4 || MahjongCanvas.subState == 9)) {
					MahjongCanvas.drawPanel(g, 0, 104 - MahjongCanvas.font.height, SCREEN_WIDTH, 2 * MahjongCanvas.font.height);
				}
			case 1:
			case 2:
				if (this.scrollable) {
					this.renderer.drawWrappedText(g, this.text, this.lines, this.clipX, this.clipY - this.scrollOffset % (this.renderer.height + this.renderer.leading), this.clipWidth, 1, this.scrollOffset / (this.renderer.height + this.renderer.leading), this.visibleLines + 1);
				} else {
					this.renderer.drawText(g, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, 3);
				}
				break;

			case MODE_TEXT_INPUT:
				this.renderer.drawText(g, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, 17);
				break;

			case MODE_SCORE_TABLE:
				paintList(g);
				break;
		}

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (this.mode) {
			case MODE_TEXT_INPUT:
				g.drawRect(4, this.footerY, 199, 15);
				// The edited text comes from the keypad's StringBuffer, not from this dialog, so
				// each repaint shows the latest multi-tap edit.
				this.renderer.drawText(g, MahjongCanvas.keyPad.text.toString(), 4, this.footerY, 200, 16, 3);
				break;
		}

		if (this.scrollable) {
			// scroll arrows above and below the text area
			g.setColor(0xffe60000);
			// Row i is 20-2i pixels wide and centred; the top arrow puts its widest row lowest,
			// pointing up, and the bottom arrow puts it highest, pointing down.
			for (int i = 0; i < this.triangleHeight; i++) {
				int rowWidth = this.triangleWidth - (i << 1);
				int rowX = SCREEN_WIDTH - rowWidth >> 1;
				g.drawLine(rowX, this.textTop + this.triangleHeight - i - 1, rowX + rowWidth - 1, this.textTop + this.triangleHeight - i - 1);
				g.drawLine(rowX, this.bottomY - this.triangleHeight + i, rowX + rowWidth - 1, this.bottomY - this.triangleHeight + i);
			}

		}
		// Mode 2, used by runAndWait, draws no button hints since it takes no input.
		if (this.mode != 2) {
			MahjongCanvas.drawButtonHints(g, this.keyMask);
		}
	}

	/**
	 * Moves the score table one whole item per key press and clamps to 0..maxScroll; other modes
	 * are ignored.
	 */
	private void applyScroll() {
		if (this.mode != MODE_SCORE_TABLE) {
			return;
		}
		if (this.pendingAction == 3) {
			this.scrollPos -= this.itemHeight;
			if (this.scrollPos < 0) {
				this.scrollPos = 0;
			}
		}
		if (this.pendingAction == 4) {
			this.scrollPos += this.itemHeight;
			if (this.scrollPos > this.maxScroll) {
				this.scrollPos = this.maxScroll;
			}
		}
	}

	public int maxScroll;
	public int scrollPos;
	public int itemHeight;
	public int visibleItems;
	/**
	 * Recomputed on every paint from the current high-score array. Needs at least one entry, since
	 * the last one is read.
	 */
	private void updateScrollLimits() {
		// One item holds two text lines plus 10 pixels; with height 12 and leading 2 that is 38.
		this.itemHeight = this.renderer.height + this.renderer.leading + this.renderer.height + this.renderer.leading + 10;
		int itemCount = MahjongCanvas.highScores.length;
		this.visibleItems = this.clipHeight / this.itemHeight;
		this.scrollable = this.visibleItems < itemCount;
		if (!this.scrollable) {
			this.visibleItems = itemCount;
		}

		// With 10 entries and 3 visible rows of 38, maxScroll is 7*38 = 266; a last entry ranked
		// above 6 takes one more row in paintItems, so the limit grows by one item.
		this.maxScroll = (itemCount - this.visibleItems) * this.itemHeight;
		if (MahjongCanvas.highScores[itemCount - 1].rank > 6) {
			this.maxScroll += this.itemHeight;
		}

	}

	private void paintList(Graphics g) {
		updateScrollLimits();
		int left = 0;
		// Centres the visible rows on y 104; 3 rows of 38 start at 104-57 = 47.
		int top = 104 - (this.visibleItems * this.itemHeight >> 1);
		if (!this.scrollable) {
			paintItems(g, left, top, SCREEN_WIDTH);
		} else {
			g.setClip(left, top, SCREEN_WIDTH, this.visibleItems * this.itemHeight);
			paintItems(g, left, top, SCREEN_WIDTH);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	private void paintItems(Graphics g, int x, int y, int width) {
		// Each entry's rank and name go in a left column five font heights wide, its country and
		// score to the right, all shifted up by scrollPos.
		int count = MahjongCanvas.highScores.length;
		int columnWidth = this.renderer.height * 5;
		for (int index = 0; index < count; index++) {
			if (MahjongCanvas.highlightRank == MahjongCanvas.highScores[index].rank) {
				g.setColor(0xdaa6ff);
			} else {
				g.setColor(0x6699);
			}

			g.fillRect(0, y + index * this.itemHeight - this.scrollPos, SCREEN_WIDTH, this.itemHeight - 5);
			g.setColor(0);
			g.drawRect(1, y + index * this.itemHeight - this.scrollPos, 206, this.itemHeight - 5);
			// An entry of rank 6 ends the list: its text is drawn and the loop stops, so later
			// entries are not shown.
			if (MahjongCanvas.highScores[index].rank == 6) {
				g.setColor(0xdaa6ff);
				g.fillRect(0, y + (index + 1) * this.itemHeight - this.scrollPos, SCREEN_WIDTH, this.itemHeight - 5);
				g.setColor(0);
				g.drawRect(1, y + (index + 1) * this.itemHeight - this.scrollPos, 206, this.itemHeight - 5);
				this.renderer.drawText(g, Integer.toString(MahjongCanvas.highScores[index].rank), x, y + index * this.itemHeight + 5 - this.scrollPos, columnWidth, 1000, 17);
				this.renderer.drawText(g, MahjongCanvas.highScores[index].name, x, y + index * this.itemHeight + this.renderer.height + this.renderer.leading + 5 - this.scrollPos, columnWidth, 1000, 17);
				this.renderer.drawText(g, MahjongCanvas.highScores[index].country, x + columnWidth, y + index * this.itemHeight + 5 - this.scrollPos, width - columnWidth, 1000, 17);
				this.renderer.drawText(g, Integer.toString(MahjongCanvas.highScores[index].score), x + columnWidth, y + index * this.itemHeight + 5 + this.renderer.height + this.renderer.leading - this.scrollPos, width - columnWidth, 1000, 17);
				break;
			}
			// An entry ranked beyond 6 is drawn one row lower, in the highlight colour, after a
			// row holding "...", and the loop then stops.
			if (MahjongCanvas.highScores[index].rank > 6) {
				g.setColor(0x6699);
				g.fillRect(0, y + index * this.itemHeight - this.scrollPos, SCREEN_WIDTH, this.itemHeight - 5);
				g.setColor(0);
				g.drawRect(1, y + index * this.itemHeight - this.scrollPos, 206, this.itemHeight - 5);
				this.renderer.drawText(g, "...", x, y + index * this.itemHeight - this.scrollPos, width, this.itemHeight, 3);
				g.setColor(0xdaa6ff);
				g.fillRect(0, y + (index + 1) * this.itemHeight - this.scrollPos, SCREEN_WIDTH, this.itemHeight - 5);
				g.setColor(0);
				g.drawRect(1, y + (index + 1) * this.itemHeight - this.scrollPos, 206, this.itemHeight - 5);
				this.renderer.drawText(g, Integer.toString(MahjongCanvas.highScores[index].rank), x, y + (index + 1) * this.itemHeight + 5 - this.scrollPos, columnWidth, 1000, 17);
				this.renderer.drawText(g, MahjongCanvas.highScores[index].name, x, y + (index + 1) * this.itemHeight + this.renderer.height + this.renderer.leading + 5 - this.scrollPos, columnWidth, 1000, 17);
				this.renderer.drawText(g, MahjongCanvas.highScores[index].country, x + columnWidth, y + (index + 1) * this.itemHeight + 5 - this.scrollPos, width - columnWidth, 1000, 17);
				this.renderer.drawText(g, Integer.toString(MahjongCanvas.highScores[index].score), x + columnWidth, y + (index + 1) * this.itemHeight + 5 + this.renderer.height + this.renderer.leading - this.scrollPos, width - columnWidth, 1000, 17);
				break;
			}
			this.renderer.drawText(g, Integer.toString(MahjongCanvas.highScores[index].rank), x, y + index * this.itemHeight + 5 - this.scrollPos, columnWidth, 1000, 17);
			this.renderer.drawText(g, MahjongCanvas.highScores[index].name, x, y + index * this.itemHeight + this.renderer.height + this.renderer.leading + 5 - this.scrollPos, columnWidth, 1000, 17);
			this.renderer.drawText(g, MahjongCanvas.highScores[index].country, x + columnWidth, y + index * this.itemHeight + 5 - this.scrollPos, width - columnWidth, 1000, 17);
			this.renderer.drawText(g, Integer.toString(MahjongCanvas.highScores[index].score), x + columnWidth, y + index * this.itemHeight + 5 + this.renderer.height + this.renderer.leading - this.scrollPos, width - columnWidth, 1000, 17);
		}
	}

	public static int runScreen(int mode, int kind, char[] text, char[] title, Font renderer, MahjongCanvas canvas, int keyMask) {
		// The overlay field is how the canvas knows to paint this dialog; it is set before the
		// loop and cleared after, so the result is read first.
		canvas.overlay = new DialogScreen(mode, kind, text, title, renderer, canvas, keyMask);
		canvas.overlay.runLoop();
		int result = canvas.overlay.result;
		canvas.overlay = null;
		System.gc();
		return result;
	}

	public static String runTextDialog(char[] text, char[] title, Font renderer, MahjongCanvas canvas, int keyMask, int maxLength) {
		// Text mode makes digit keys edit keyPad.text instead of queueing events. The buffer is
		// emptied so the prompt starts blank.
		MahjongCanvas.keyPad.setTextMode(true, maxLength);
		if (MahjongCanvas.keyPad.text.length() > 0) {
			MahjongCanvas.keyPad.text.delete(0, MahjongCanvas.keyPad.text.length());
		}
		canvas.overlay = new DialogScreen(MODE_TEXT_INPUT, KIND_TEXT_INPUT, text, title, renderer, canvas, KEY_BACK);
		canvas.overlay.runLoop();
		// Leaving text mode keeps the StringBuffer, so its contents can still be returned after
		// the dialog closes.
		MahjongCanvas.keyPad.setTextMode(false, 0);
		canvas.overlay = null;
		System.gc();
		return MahjongCanvas.keyPad.text.toString();
	}

	public static void runAndWait(char[] text, char[] title, Font renderer, Thread thread, MahjongCanvas canvas) throws Exception {
		// Painted once and then held while the caller's thread runs; no loop runs, so keys are not
		// handled until the overlay is removed.
		canvas.overlay = new DialogScreen(2, KIND_PANEL, text, title, renderer, canvas, -1);
		canvas.repaint();
		canvas.serviceRepaints();
		thread.join();
		canvas.overlay = null;
		System.gc();
	}

	private void tick() {
		if (this.scrollable) {
			// Holding a scroll key scrolls 2 pixels per 80 ms step, since pendingAction stays set
			// until the next key event.
			if (this.pendingAction == 1) {
				scrollUp();
			} else if (this.pendingAction == 2) {
				scrollDown();
			}
		}
		switch (this.mode) {
			case MODE_TEXT_INPUT:
				// The hint mask follows the input length: empty allows only back (4), 1 or 2 chars
				// give 8, 3 or more give 9, whose KEY_ACCEPT bit is what lets processInput accept.
				if (MahjongCanvas.keyPad.text.length() == 0) {
					this.keyMask = KEY_BACK;
				} else if (MahjongCanvas.keyPad.text.length() < 3) {
					this.keyMask = 8;
				} else if (MahjongCanvas.keyPad.text.length() >= 3) {
					this.keyMask = 9;
				}
				break;
		}
	}

	private void processInput() {
		if (MahjongCanvas.keyPad == null) {
			return;
		}
		// Drains every queued key event; each one first drops any held scroll.
		while (MahjongCanvas.keyPad.hasChar) {
			this.pendingAction = -1;
			char key = MahjongCanvas.keyPad.readChar();
			// Kind 0 is a press and kind 1 a release, as queued by MultiTapKeys.
			switch (MahjongCanvas.keyPad.kind) {
				case 0:
					switch (key) {
						default:
							break;

						case 1:
							switch (this.mode) {
								case MODE_TEXT_INPUT:
									// In text input this deletes one character, and on an empty
									// field closes the dialog.
									backspace();
									break;

								case 1:
									this.result = KEY_CANCEL;
									this.running = false;
									break;

								case 0:
									if ((this.keyMask & KEY_BACK) == KEY_BACK) {
										this.running = false;
									}
									break;
							}
							break;

						case 9:
							backspace();
							break;

						case 0: // '\0'
						case 2: // '\002'
						case '5':
							switch (this.mode) {
								case MODE_TEXT_INPUT:
								case 0:
								case MODE_SCORE_TABLE:
									if ((this.keyMask & KEY_ACCEPT) == KEY_ACCEPT) {
										break;
									}
									// continue goes on to the next queued event, skipping the
									// running = false below; keyMask without KEY_ACCEPT ignores
									// the key.
									continue;

								case 1:
									this.result = KEY_ACCEPT;
									break;

								default:
									continue;
							}
							this.running = false;
							break;

						case 5:
						case '2':
							if (this.scrollable) {
								switch (this.mode) {
									case MODE_SCORE_TABLE:
										this.pendingAction = 3;
										applyScroll();
										break;

									default:
										this.pendingAction = 1;
										scrollUp();
										break;
								}
							}
							break;

						case 6:
						case '8':
							switch (this.mode) {
								case MODE_SCORE_TABLE:
									this.pendingAction = 4;
									applyScroll();
									break;

								default:
									this.pendingAction = 2;
									scrollDown();
									break;
							}
							break;
					}
					break;

				case 1:
					this.pendingAction = -1;
					break;
			}
		}
		// Leaves kind at a value matching neither press nor release once the queue is empty.
		MahjongCanvas.keyPad.kind = -100;
	}

	private void backspace() {
		if (MahjongCanvas.keyPad.text.length() > 0) {
			MahjongCanvas.keyPad.text.deleteCharAt(MahjongCanvas.keyPad.text.length() - 1);
		} else {
			this.running = false;
		}
	}

	private void scrollDown() {
		this.scrollOffset += 2;
		if (this.scrollOffset >= (this.lines.length - this.visibleLines) * (this.renderer.height + this.renderer.leading)) {

			// Clamp so the last line ends at the bottom: 12 lines, 9 visible, 14-pixel lines give
			// 42.
			this.scrollOffset = (this.lines.length - this.visibleLines) * (this.renderer.height + this.renderer.leading);
		}
	}

	private void scrollUp() {
		this.scrollOffset -= 2;
		if (this.scrollOffset < 0) {

			this.scrollOffset = 0;
		}
	}

	private void runLoop() {
		// Drops keys queued before the dialog opened so they do not act on it; the reset at the
		// end does the same for leftovers.
		MahjongCanvas.keyPad.reset();
		MahjongCanvas.lastFrameMillis = System.currentTimeMillis();
		MahjongCanvas.accumulatedTime = 0;
		this.running = true;
		while (this.running) {
			MahjongCanvas.repaintNeeded = false;
			// run logic in fixed 80 ms steps
			for (MahjongCanvas.accumulatedTime += MahjongCanvas.updateTimeDelta(); MahjongCanvas.accumulatedTime > 80 && this.running; MahjongCanvas.accumulatedTime -= 80) {
				MahjongCanvas.repaintNeeded = true;
				tick();
			}

			if (MahjongCanvas.repaintNeeded) {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			processInput();
		}
		MahjongCanvas.keyPad.reset();
	}
}
