/*
 * Turns key events into input for the game: outside text mode each press or release is queued as a
 * kind (0 or 1) and a character in a 60-slot ring buffer, which the dialog drains with readChar.
 * In text mode digit keys skip the queue and edit the text StringBuffer by multi-tap, cycling
 * through the characters of that key loaded from the '^'-separated string. Other keys are still
 * queued as presses. The synchronized methods let key callbacks and the game loop share the
 * buffer.
 */
package app.ui;

import z.playw.mahjongduels.Mid;

public final class MultiTapKeys {
	private char[][] keyChars;
	private int lastKey;
	private long lastPressTime;
	private int cycleIndex;
	private boolean textMode;
	private int maxLength;
	public boolean enabled;
	public boolean acceptingKeys;
	public byte kind;
	public char currentChar;
	public boolean hasChar;
	public StringBuffer text;
	private short readPos;
	private short writePos;
	private byte[] kinds;
	private char[] chars;

	/**
	 * The string holds ten '^'-separated groups, one per digit key 0 to 9.
	 */
	public MultiTapKeys(String s) {
		this.lastKey = -1;
		this.textMode = false;
		this.maxLength = 0;
		this.cycleIndex = 0;
		this.enabled = true;
		this.acceptingKeys = true;
		this.hasChar = false;
		loadKeyChars(s);
	}

	private void loadKeyChars(String s) {
		this.keyChars = new char[10][];
		String[] strings = MahjongCanvas.split(s, '^');
		for (int i = 0; i < this.keyChars.length; i++) {
			String part = strings[i];
			if (part != null) {
				this.keyChars[i] = new char[part.length()];
				for (int k = 0; k < part.length(); k++) {
					this.keyChars[i][k] = part.charAt(k);
				}

			} else {
				// A missing group leaves that key with no characters, so cycleKey ignores it.
				this.keyChars[i] = new char[0];
			}
		}
		init(this.keyChars, 60);
		this.textMode = false;
		this.cycleIndex = 0;
		this.text = null;
	}

	public final synchronized void reset() {
		this.readPos = this.writePos;
		this.hasChar = false;
	}

	private void init(char[][] keyChars, int bufferSize) {
		this.keyChars = keyChars;
		this.writePos = 0;
		this.readPos = 0;
		this.kinds = new byte[bufferSize];
		this.chars = new char[bufferSize];
		this.hasChar = false;
	}

	public final synchronized char readChar() {
		if (!this.hasChar) {
			// '\b' is the no-character value, the same one keyCodeToChar results are checked
			// against.
			return '\b';
		}

		this.kind = this.kinds[this.readPos];
		this.currentChar = this.chars[this.readPos];
		advance();
		return this.currentChar;
	}

	public final synchronized void keyPressed(int keyCode) {
		if (!this.enabled) {
			return;
		}
		if (this.textMode) {
			handleKey(keyCode);
		} else {
			char c;
			int digit = digitForKey(keyCode);
			if (digit != -1) {
				// Digit keys map by index into this string, so star (10) and pound (11) become '*'
				// and '#'.
				c = "0123456789*#".charAt(digit);
				append((byte) 0, c);
			} else if ((c = Mid.keyCodeToChar(keyCode)) != '\b') {
				append((byte) 0, c);
			}
		}
	}

	public final synchronized void keyReleased(int keyCode) {
		// Releases are not queued in text mode, where digit presses edit text directly.
		if (!this.acceptingKeys || this.textMode) {
			return;
		}
		char c;
		int digit = digitForKey(keyCode);
		if (digit != -1) {
			c = "0123456789*#".charAt(digit);
			append((byte) 1, c);
		} else if ((c = Mid.keyCodeToChar(keyCode)) != '\b') {
			append((byte) 1, c);
		}
	}

	private synchronized void handleKey(int keyCode) {
		int digit = digitForKey(keyCode);
		if (digit != -1) {
			cycleKey(digit);
		} else {
			char c;
			if ((c = Mid.keyCodeToChar(keyCode)) != '\b') {
				append((byte) 0, c);
			}
		}
	}

	private static int digitForKey(int keyCode) {
		switch (keyCode) {
			case MahjongCanvas.KEY_NUM0:
				return 0;

			case MahjongCanvas.KEY_NUM1:
				return 1;

			case MahjongCanvas.KEY_NUM2:
				return 2;

			case MahjongCanvas.KEY_NUM3:
				return 3;

			case MahjongCanvas.KEY_NUM4:
				return 4;

			case MahjongCanvas.KEY_NUM5:
				return 5;

			case MahjongCanvas.KEY_NUM6:
				return 6;

			case MahjongCanvas.KEY_NUM7:
				return 7;

			case MahjongCanvas.KEY_NUM8:
				return 8;

			case MahjongCanvas.KEY_NUM9:
				return 9;

			case MahjongCanvas.KEY_STAR:
				return 10;

			case MahjongCanvas.KEY_POUND:
				return 11;
		}
		return -1;
	}

	private void cycleKey(int index) {
		long now = System.currentTimeMillis();
		// Star and pound give 10 and 11, beyond the ten key groups, so they do nothing in text
		// mode.
		if (index >= 0 && index < this.keyChars.length && this.keyChars[index].length > 0) {
			// repeated press of the same key within a second cycles through its characters
			if (index == this.lastKey && this.lastPressTime + 1000 > now && this.keyChars[index].length > 1) {
				deleteLast();
				this.cycleIndex = (this.cycleIndex + 1) % this.keyChars[index].length;
			} else {
				this.cycleIndex = 0;
				// When the text is full, a new key replaces its last character instead of growing
				// it.
				if (this.text.length() >= this.maxLength) {
					this.text.deleteCharAt(this.maxLength - 1);
				}
			}

			this.text.append(this.keyChars[index][this.cycleIndex]);
			this.lastPressTime = now;
			this.lastKey = index;
		}
	}

	private void deleteLast() {
		if (this.text.length() > 0) {
			this.text.deleteCharAt(this.text.length() - 1);
		}
	}

	private void append(byte b, char c) {
		this.kinds[this.writePos] = b;
		this.chars[this.writePos] = c;
		this.writePos++;
		// The write position wraps at 60 slots; readers notice new events through hasChar.
		if (this.writePos == this.chars.length) {
			this.writePos = 0;
		}

		this.hasChar = true;
	}

	private void advance() {
		this.readPos++;
		if (this.readPos == this.chars.length) {
			this.readPos = 0;
		}

		// The buffer is empty once the read position catches up with the write position.
		this.hasChar = this.readPos != this.writePos;
	}

	public final void setTextMode(boolean textMode, int maxLength) {
		this.textMode = textMode;
		this.maxLength = maxLength;
		if (this.textMode) {
			// Each entry into text mode starts a new buffer; leaving keeps the old one readable.
			this.text = new StringBuffer();
		}
	}
}
