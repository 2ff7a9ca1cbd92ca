/*
 * Creates the GameCanvas, shows it, loads saved records and starts a thread whose run loop drives
 * the game. Each pass calls gc.update, ends the MIDlet when GameCanvas.state reaches 100, requests
 * a repaint, waits to cap the frame rate, and then starts or stops background music. The loop and
 * startApp share static GameCanvas fields (state, timer, difficulty, options, player) with the
 * canvas. A theme is picked from player.spawnType and restarted only when that value changes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDPHydlide extends MIDlet implements Runnable {

	private GameCanvas gc;
	private Thread thread;
	/**
	 * Time at the end of the previous wait; it starts at 0, so the first measured gap is very
	 * large and adds no wait.
	 */
	private long lastFrameTime = 0;
	private int frameDelay = 0;

	public MIDPHydlide() {
		// Create event handler and main game display.
		gc = new GameCanvas(this);
		
		// Set current display.
		Display.getDisplay(this).setCurrent(gc);
		
		// Read saved records.
		gc.readGameRecords();

		// Create thread
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * t is extra sleep in milliseconds added to whatever the frame delay still needs.
	 */
	private void limitFrameRate(int t) {
		// Limit the frame rate:
		// In states 40 and 30, wait at least 100 ms per frame.
		// Else, wait at least the difficulty's delay.

		if (GameCanvas.state == 40 || GameCanvas.state == 30) {
			frameDelay = 100;
		}
		else {
			// Outside states 40 and 30, the difficulty value is used directly as the frame delay
			// in milliseconds.
			frameDelay = GameCanvas.difficulty;
		}
		
		int d = (int)(System.currentTimeMillis() - lastFrameTime);
		// Example: a delay of 100 with 30 ms already spent adds 70 ms; a negative gap, such as
		// after the clock moves back, adds nothing.
		if (d < frameDelay && d >= 0) t += frameDelay - d;
		if (t > 0) try { Thread.sleep(t); } catch (InterruptedException ex) { };
		// Taken after the sleep, so the next frame's gap is measured from the end of this wait.
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Runs at start and again on each resume; state 40 keeps its timer, any other state resets it
	 * to 10.
	 */
	public void startApp() {
		// Reset the timer unless in state 40.
		if (GameCanvas.state != 40) GameCanvas.timer = 10;
		
		// Move on from state 10 to state 15.
		if (GameCanvas.state == 10) GameCanvas.state = 15;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	// ===================================================================================
	// Main Loop
	// ===================================================================================

	private byte[] stageDataA = { 0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, (byte) 0x97, 0x1C,
			0x4D, (byte) 0x84, 0x28, 0x42, (byte) 0x85, 0x50, 0x41, 0x04, 0x28, 0x4D, (byte) 0x84, 0x28,
			0x42, (byte) 0x85, 0x50, 0x41, 0x04, 0x28, 0x4D, (byte) 0x84, 0x28, 0x42, (byte) 0x85,
			0x6A, 0x42, (byte) 0x85, 0x6A, 0x42, (byte) 0x85, 0x6A,
			0x42, (byte) 0x85, 0x6A, 0x41, (byte) 0x84, 0x20, 0x42, (byte) 0x86, 0x18, 0x42, (byte) 0x84,
			0x28, 0x55, 0x04, 0x10, 0x42, (byte) 0x88, 0x30, (byte) 0xC2, 0x14, 0x21, 0x44, (byte) 0x91,
			0x41, 0x04, 0x10, (byte) 0xA1, 0x16, 0x10, (byte) 0xA1, 0x0A, 0x13, 0x41, 0x04, 0x10, (byte) 0xA1,
			0x36, 0x10, (byte) 0xA1, 0x0A, 0x15, 0x61, 0x0A, 0x10, (byte) 0xA1, 0x12, 0x10, 0x21, 0x0A,
			0x20, (byte) 0xC3, 0x08, 0x50, (byte) 0x85, 0x12, 0x45, 0x04, 0x10, 0x42, (byte) 0x84, 0x58,
			0x42, (byte) 0x84, 0x28, 0x4D, 0x04, 0x10, 0x42, (byte) 0x84, (byte) 0xD8, 0x42, (byte) 0x84,
			0x28, 0x55, 0x05, (byte) 0xA0, 0x60, (byte) 0x80, 0x00
	};

	/**
	 * Theme data for spawnType 2, passed as it is to gc.playSound, like the arrays for types 1 and
	 * 3.
	 */
	private byte[] stageDataB = { 0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x19, 0x1C, (byte) 0x82, (byte) 0xC8,
			0x30, (byte) 0x83, 0x28, 0x2C, (byte) 0x83, 0x08, 0x32, (byte) 0x84, (byte) 0x91, 0x2A, 0x0D, (byte) 0x94, 0x00
	};

	private byte[] stageDataC = { 0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x0D, 0x1C, (byte) 0x82, 0x35,
			0x27, 0x52, (byte) 0x95, 0x27, 0x50, 0x00
	};

	public void run() {
		// Theme now playing; 0 means none, so the next valid spawnType starts its theme.
		short curStageThemeID = 0;
		// True once stopSound has been called, so it is not called again on each frame.
		boolean silence = false;

		while (true) 
		{			
			// Update
			gc.update();
			
			// Check to exit game
			if (GameCanvas.state == 100)
			{
				destroyApp(true);
				notifyDestroyed();
				break;
			}

			// Render
			gc.repaint();

			// Limit frame rate.
			if (GameCanvas.state != 50 || GameCanvas.state != 60) {
				limitFrameRate(0);
			}

			// SOUND begin =================================================================
			if (GameCanvas.options[0]) {
				// In states 20 and -1, music is stopped and the theme is forgotten, so it restarts
				// when play resumes.
				boolean soundLoaded = (GameCanvas.state != 20 && GameCanvas.state != -1);

				if (!soundLoaded) {
					if (silence == false) { gc.stopSound(); }
					curStageThemeID = 0;
					silence = true;
					// Skips theme selection; sound handling is the last step of the pass, so the
					// next frame starts at once.
					continue;
				}

				// Choose theme
				short stageThemeID = GameCanvas.player.spawnType;
				// A spawnType outside 1 to 3 starts nothing, but it is still stored below, so no
				// theme plays until the value changes.
				if (stageThemeID != curStageThemeID) {
					if (GameCanvas.player.spawnType == 1) {
						if (silence == false) { gc.stopSound(); }
						gc.playSound(stageDataA, GameCanvas.options[0]);
					}
					else if (GameCanvas.player.spawnType == 2) {
						if (silence == false) { gc.stopSound(); }
						gc.playSound(stageDataB, GameCanvas.options[0]);
					}
					else if (GameCanvas.player.spawnType == 3) {
						if (silence == false) { gc.stopSound(); }
						gc.playSound(stageDataC, GameCanvas.options[0]);
					}
				}
				curStageThemeID = GameCanvas.player.spawnType;
				silence = false;
			}
			else {
				// Silence
				if (silence == false) { gc.stopSound(); }
				curStageThemeID = 0;
				silence = true;
			}
			// SOUND end =================================================================
		}

	}
}
