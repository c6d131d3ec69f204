/*
 * Runs a bubble-shooting puzzle game on a full-screen MIDP canvas. Key and pointer handlers only
 * set boolean flags; a thread started by the constructor polls them in run() to move between menu,
 * help, play, pause and end-of-game states, while paint() draws the current state and itself
 * finishes the stage-clear, retry and game-over transitions. The board is a 9-by-13 byte grid of
 * staggered rows, where odd rows hold 8 cells and a cell value n stands for ball type n-1. Each
 * play tick moves the shot in 1/32-pixel fixed point and lets snapBall attach it or fire a bonus.
 * attachBall then clears groups of three or more, dropFloating removes cells cut off from row 0,
 * and the removed-cell count becomes score. Visual effects share five parallel slot arrays whose
 * effectState value encodes the kind.
 */
package jalnerex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {

	private Random random;

	/**
	 * Added to board coordinates in pixelToColumn and pixelToRow; the -3 moves row boundaries up,
	 * so y=13 maps to row (13-3)/10 = 1.
	 */
	private static int gridOffsetX = 0;

	private static int gridOffsetY = -3;

	/**
	 * Size of one frame of the explode strip in board units; drawEffects doubles it for screen
	 * pixels and steps through frames by this width.
	 */
	private static int explodeWidth = 22;

	private static int explodeHeight = 23;

	private static int sparkWidth = 14;

	private static int sparkHeight = 12;

	/**
	 * Horizontal launch component per aim step, indexed by aimIndex 0..26; paint also doubles it
	 * to place the aim sight.
	 */
	int[] launchDx = {
		-12, -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12};
	/**
	 * Vertical launch component per aim step, matching launchDx entry for entry; negative values
	 * point up the board.
	 */
	int[] launchDy = {
		-10, -11, -12, -13, -14, -15, -15, -16, -16, -16, -17, 
		-17, -17, -17, -17, -17, -17, -16, -16, -16, -15, -15, 
		-14, -13, -12, -11, -10};
	private static int circleRadius = 14;

	/**
	 * Must equal the length of launchDx and launchDy, since aimIndex is clamped to 0..aimSteps-1
	 * before indexing them.
	 */
	private static int aimSteps = 27;

	private static int aimOffsetY = -2;

	/**
	 * State codes held in the static state field; the code values are unrelated to play order,
	 * only distinct.
	 */
	private static int STATE_INTRO = 0;

	private static int STATE_TITLE = 1;

	static int STATE_MENU = 6;

	private static int STATE_GAME_OVER = 2;

	private static int STATE_LIFE_LOST = 3;

	private static int STATE_RETRY = 4;

	private static int STATE_CONTINUE = 5;

	static int STATE_LEVEL_START = 98;

	static int STATE_PLAYING = 99;

	static int STATE_LEVEL_CLEAR = 10;

	private static int STATE_LEVEL_CLEAR_WAIT = 11;

	private static int STATE_HELP = 12;

	private static int STATE_PAUSE = 16;

	/**
	 * Created when the game-over screen times out; the continue state only reads input from it
	 * while it is non-null.
	 */
	ScoreScreen scoreScreen;
	private static int scoreScreenX = 7;

	int balloonIndex;

	/**
	 * column and row are fields rather than locals because drawBoard uses them as its loop
	 * counters.
	 */
	int column;

	int row;

	jalnerex_2 midlet;

	/**
	 * Capacity of every effect array; each spawn method silently drops the effect when all slots
	 * are taken.
	 */
	private static int MAX_EFFECTS = 117;

	int[] effectX;

	int[] effectY;

	int[] effectDx;

	int[] effectDy;

	/**
	 * 0 marks a free slot, 1..99 a falling ball holding its cell value, 100..109 an explosion
	 * frame counter, 200 a spark and 300+n a score popup for combo n.
	 */
	int[] effectState;

	/**
	 * Number of non-free slots; drawEffects returns at once when it is 0, and run waits for 0
	 * before declaring a stage clear.
	 */
	int effectCount;

	TextRenderer textHelper;

	/**
	 * Static, so a new GameCanvas shares it; the constructor sets it back to STATE_INTRO.
	 */
	static int state;

	/**
	 * Menu row 0..3, wrapped by the up and down handling in run and also used by paint to place
	 * the arrows.
	 */
	int menuCursor;

	Image introImage;

	Image stageClearCrowd;

	Image stageClearText;

	Image[] ballImages;

	Image nextBallImage;

	Image livesImage;

	Image sparkImage;

	Image leftWallImage;

	Image bgCornerLeft;

	Image bgCornerRight;

	Image levelBackground;

	Image aimCircleImage;

	Image nextPanelImage;

	Image aimSightImage;

	Image menuBackground;

	Image menuText;

	Image menuArrow;

	/**
	 * Set to 4 on each shot; paint counts it up and returns it to 0 once it reaches 16.
	 */
	int flashTimer;

	Image explodeImage;

	/**
	 * Indexed [column][row]; odd rows use only columns 0..7, which setCell and getCell enforce.
	 */
	byte[][] grid;

	/**
	 * Scratch marks shared by countConnected, floodVisit and dropFloating; each user clears it
	 * before marking.
	 */
	byte[][] visitedGrid;

	/**
	 * Zero-based stage number; paint shows it as group and position, so 7 is displayed as 2X3.
	 */
	int stageIndex;

	int stageStart;

	int livesLeft;

	/**
	 * Blocks a new shot until loadNextBall resets it after the current ball lands.
	 */
	boolean ballInFlight;

	/**
	 * Fixed point with 32 units per board unit; ballY is measured from the descended ceiling, and
	 * paint adds ceilingRows*10 back when drawing.
	 */
	int ballX;

	int ballY;

	int ballVelX;

	int ballVelY;

	int aimIndex;

	/**
	 * Number of 10-unit steps the ceiling has moved down; it offsets drawing, the spawn height of
	 * the next ball and the losing row.
	 */
	int ceilingRows;

	/**
	 * Type 0..8 of the ball being aimed; 7 clears every cell of the touched value and 8 launches
	 * sparks, while lower types attach to the grid.
	 */
	int currentBall;

	int nextBall;

	/**
	 * Indexed by ball type; loadNextBall only draws types flagged here, and updateTypeFlags always
	 * clears index 6.
	 */
	boolean[] typePresent;

	boolean boardEmpty;

	static int score;

	/**
	 * Counts play ticks; reaching 800 - stageIndex*8 lowers the ceiling, and its low bits pace
	 * type refreshes and bonus-ball animation.
	 */
	int descentTimer;

	/**
	 * Raised by setCell whenever an occupied cell is emptied, including during loadLevel's
	 * clearing; run turns it into score and zeroes it each tick.
	 */
	int removedCount;

	/**
	 * Held flags follow key or touch presses and are cleared by keyReleased or pointerReleased;
	 * the run loop also clears some after acting on them.
	 */
	boolean leftHeld;

	boolean rightHeld;

	boolean upHeld;

	boolean fireHeld;

	boolean downHeld;

	boolean selectRequested;

	boolean pauseRequested;

	/**
	 * Ticks a direction has been held, used to delay auto-repeat of aim steps.
	 */
	int leftHoldTicks;

	int rightHoldTicks;

	boolean confirmPressed;

	boolean leftPressed;

	boolean rightPressed;

	boolean fireTapped;

	/**
	 * Set by the star key; the pause loop toggles sound on it, gated by pointerReady.
	 */
	boolean soundToggleKey;

	int menuTick;

	/**
	 * Incremented on every paint; it times the intro, retry, game-over and stage-clear screens, so
	 * those durations count frames, not milliseconds.
	 */
	int screenTimer;

	/**
	 * Graphics of the paint call in progress, used by drawBall; it is only meaningful while paint
	 * is running.
	 */
	Graphics canvasGraphics;

	/**
	 * Cell value that countConnected matches against, set by attachBall before the search.
	 */
	byte currentBallType;

	boolean matchFound;

	/**
	 * Byte 0 is how many five-stage groups beyond the first are unlocked; nextStage compares
	 * stageIndex/5 with it.
	 */
	static byte[] saveData = new byte[2];

	/**
	 * While nonzero, paint skips drawing the remaining lives.
	 */
	private static int livesHidden;

	static MidiPlayer soundPlayer = null;

	boolean soundEnabled;

	/**
	 * While true, descentTimer stops, so the ceiling never lowers.
	 */
	static boolean timerFrozen;

	Image buttonImage;

	Image footerImage;

	static final Font uiFont;

	Image splashImage;
	
	boolean splashRunning = true;
	
	int splashTicks;
	
	/**
	 * Debounces sound toggling: a toggle clears it and any key or pointer release sets it again,
	 * so one touch toggles once.
	 */
	boolean pointerReady = true;
	
	/**
	 * Ends the main loop in run once set.
	 */
	boolean exitRequested;


	static {
		uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public GameCanvas(jalnerex_2 midletRef) {

		// Class-level configuration is loaded before any screen is built.
		ShopScreen.loadConfig();

		midletRef.getAppProperty("MIDlet-1");
		
		setFullScreenMode(true);
		
		livesHidden = 0;

		// The first run stores the two-byte default with byte 0 set to 0; later runs replace
		// saveData with record 1, and any failure keeps the in-memory default.
		try {
			RecordStore store = RecordStore.openRecordStore("BubbleSoccer", true);
			if (store.getNumRecords() > 0) {
				saveData = store.getRecord(1);
			} else {
				saveData[0] = 0;
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}

		try {
			if (footerImage == null) {
				footerImage = Image.createImage("/gfx/ppl.png");
			}
			if (buttonImage == null) {
				buttonImage = Image.createImage("/gfx/button.png");
			}
		} catch (Exception ignore) {
		}

		// Playback only starts once soundEnabled is turned on, either in loadImages or by the
		// pause toggles.
		soundPlayer = new MidiPlayer("/0.mid", null);
		soundEnabled = false;

		scoreScreen = null;

		effectX = new int[ MAX_EFFECTS ];
		this.effectY = new int[ MAX_EFFECTS ];
		this.effectDx = new int[ MAX_EFFECTS ];
		this.effectDy = new int[ MAX_EFFECTS ];
		this.effectState = new int[ MAX_EFFECTS ];
		state = STATE_INTRO;
		this.menuCursor = 0;
		stageClearCrowd = null;
		stageClearText = null;
		ballImages = new Image[9];
		grid = new byte[9][13];
		this.visitedGrid = new byte[9][13];
		stageStart = 0;
		aimIndex = 10;
		typePresent = new boolean[9];
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		fireHeld = false;
		downHeld = false;
		selectRequested = false;
		pauseRequested = false;
		this.leftHoldTicks = 0;
		this.rightHoldTicks = 0;
		confirmPressed = false;
		leftPressed = false;
		rightPressed = false;
		fireTapped = false;
		soundToggleKey = false;
		menuTick = 0;
		this.screenTimer = 0;

		midlet = midletRef;
		random = new Random();

		this.textHelper = new TextRenderer();
		// If the splash or arrow image fails to load, the constructor returns before the thread
		// starts, so the canvas never runs its loop.
		try {
			splashImage = Image.createImage("/HKN.png");

			if (menuArrow == null) {
				menuArrow = Image.createImage("/gfx/menuscreen_arrow.png");
			}
		} catch (Exception ex) {
			return;
		}
		new Thread(this).start();
	}
	
	/**
	 * Returns to the intro with fresh effect, grid and input state, and is used when the player
	 * declines to continue; midlet, sound, saveData and the static score are left as they are.
	 */
	public final void resetGame() {
		scoreScreen = null;
		effectX = new int[ MAX_EFFECTS ];
		this.effectY = new int[ MAX_EFFECTS ];
		this.effectDx = new int[ MAX_EFFECTS ];
		this.effectDy = new int[ MAX_EFFECTS ];
		this.effectState = new int[ MAX_EFFECTS ];
		state = STATE_INTRO;
		this.menuCursor = 0;
		stageClearCrowd = null;
		stageClearText = null;
		this.ballImages = new Image[9];
		grid = new byte[9][13];
		this.visitedGrid = new byte[9][13];
		stageStart = 0;
		aimIndex = 10;
		typePresent = new boolean[9];
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		fireHeld = false;
		downHeld = false;
		selectRequested = false;
		pauseRequested = false;
		this.leftHoldTicks = 0;
		this.rightHoldTicks = 0;
		confirmPressed = false;
		leftPressed = false;
		rightPressed = false;
		fireTapped = false;
		soundToggleKey = false;
		menuTick = 0;
		this.screenTimer = 0;

		random = new Random();

		this.textHelper = new TextRenderer();
	}

	protected final void hideNotify() {
	}

	protected final void showNotify() {
	}

	/**
	 * Raw key codes are matched directly; -5 both fires and confirms and -6 both pauses and
	 * confirms, so one press feeds several flags and the current state decides which one is read.
	 */
	public final void keyPressed(int keyCode) {
		if (state == STATE_TITLE) {
			repaint();
		}

		if (keyCode == -1) {
			upHeld = true;
		}

		// The up key doubles as fire. Keys '4', '5' and '6' mirror left, fire and right.
		if (keyCode == -1 || keyCode == KEY_NUM5 || keyCode == -5) {
			fireHeld = true;
			fireTapped = true;
		}

		if (keyCode == -2) {
			downHeld = true;
		}

		// Keys 4 and 6 set the same flags as the directional codes -3 and -4.
		if (keyCode == -3 || keyCode == KEY_NUM4) {
			leftHeld = true;
			leftPressed = true;
		}

		if (keyCode == -4 || keyCode == KEY_NUM6) {
			rightHeld = true;
			rightPressed = true;
		}

		if (keyCode == -6) {
			pauseRequested = true;
		}

		if (keyCode == -7) {
			selectRequested = true;
		}

		if (keyCode == -5 || keyCode == -6) {
			confirmPressed = true;
		}

		// Only raises the flag; the pause loop in run performs the sound toggle.
		if (keyCode == KEY_STAR) {
			soundToggleKey = true;
		}
	}

	/**
	 * Clears each flag set by the matching press, so held flags track the physical key;
	 * pointerReady is re-armed on any release.
	 */
	public final void keyReleased(int key) {
		pointerReady = true;
		
		if (key == -1) {
			upHeld = false;
		}
		if (key == -1 || key == KEY_NUM5 || key == -5) {
			fireHeld = false;
		}
		if (key == -2) {
			downHeld = false;
		}
		if (key == -3 || key == KEY_NUM4) {
			leftHeld = false;
		}
		if (key == -4 || key == KEY_NUM6) {
			rightHeld = false;
		}
		if (key == -6) {
			pauseRequested = false;
		}
		if (key == -7) {
			selectRequested = false;
		}
		if (key == -5 || key == -6) {
			confirmPressed = false;
		}
		if (key == KEY_STAR) {
			soundToggleKey = false;
		}
	}

	/**
	 * Expects a 240x320 screen; touches are translated into the same flags that keys set, and
	 * pointerReleased clears them all again.
	 */
	protected final void pointerPressed(int x, int y) {
		// A tap skips the stage-clear screen, because keyPressed(-5) sets fireHeld, which paint
		// checks.
		if(state == STATE_LEVEL_CLEAR || state == STATE_LEVEL_CLEAR_WAIT)
			keyPressed(-5);

		if (state == STATE_PLAYING) {
			// The bottom strip y 260..290 is split left to right into pause, aim left, fire, aim
			// right and select zones.
			if ((x > 0) && (x < 55) && (y > 260) && (y < 286))
				pauseRequested = true;

			if ((x > 55) && (x < 98) && (y > 260) && (y < 290))
				leftHeld = true;

			if ((x > 144) && (x < 185) && (y > 260) && (y < 290))
				rightHeld = true;

			if ((x > 190) && (x < 240) && (y > 260) && (y < 284))
				selectRequested = true;

			if (((x > 100) && (x < 142) && (y > 260) && (y < 290))
					|| (((x >= 110) && (y >= 225) && (x <= 135) && (y <= 250)))) {
				fireTapped = true;
				fireHeld = true;
			}

			// Touches above the bar aim toward the side touched, with x 110..142 left neutral.
			if ((x < 110) && (y <= 255))
				leftHeld = true;

			if ((x > 142) && (y <= 255))
				rightHeld = true;

		} else if (state == STATE_PAUSE) {
			// Three bands of the pause screen: the first resumes by re-raising pauseRequested and
			// the second raises selectRequested, which returns to a fresh canvas.
			if (y > 77 && y <= 132) {
				keyPressed(-6);
			}

			if (y > 132 && y <= 187) {
				keyPressed(-7);
			}
			if (y > 187 && y <= 232 && pointerReady) {
				pointerReady = false;

				soundEnabled = !soundEnabled;
				if (soundEnabled) {

					if (soundPlayer != null)
						soundPlayer.play(true);

				} else {
					if (soundPlayer != null)
						soundPlayer.stop();
				}
			}
		} else {
			if (state == STATE_MENU) {
				// Menu items are hit-tested relative to the menu origin at (70,66), in 32-pixel
				// bands that match menuCursor values 0..3 in run.
				x -= 70;
				y -= 66;
				if ((x > 0) && (x < 120) && (y > 0) && (y < 30)) {
					this.stageStart = 0;
					confirmPressed = false;
					state = STATE_LEVEL_START;
					livesLeft = 4;
					stageIndex = stageStart;
					score = 0;
					fireHeld = false;
					levelBackground = null;
					System.gc();
					System.out.println(Runtime.getRuntime().freeMemory());
				}
				if ((x > 0) && (x < 120) && (y > 32) && (y < 64)) {
					confirmPressed = false;
					state = STATE_HELP;
				}

				if ((x > 0) && (x < 120) && (y > 64) && (y < 96)) {
					exitRequested = true;
					midlet.exitApp();
				}

				if ((x > 0) && (x < 120) && (y > 96) && (y < 128)) {
					midlet.openPurchaseLink();
				}

			} else if (state == STATE_HELP) {
				if ((x > 0) && (x < 240) && (y > 0) && (y < 320)) {
					confirmPressed = false;
					System.gc();
					state = STATE_MENU;
				}

			} else if (state == STATE_CONTINUE && scoreScreen != null) {
				if (x > 2 && x < 60 && y > 220 && y < 250) {
					jalnerex_2.shopScreen.showReviveScreen("是否复活");
					confirmPressed = false;
					fireHeld = false;
					this.menuCursor = 0;
				}
				if (x > 190 && x < 250 && y > 220 && y < 250) {
					confirmPressed = false;
					fireHeld = false;
					this.menuCursor = 0;
					resetGame();
				}

			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		confirmPressed = false;
		selectRequested = false;
		pauseRequested = false;
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		fireHeld = false;
		upHeld = false;
		pointerReady = true;
	}
	
	/**
	 * Shows the splash, then polls state every 200 ms; during play it enters an inner loop paced
	 * at 15 ms per tick plus synchronous rendering.
	 */
	public final void run() {
		while (splashRunning) {
			try {
				// Only the first pass sleeps; the loop then runs until splashTicks passes 15,
				// about sixteen more repaints back to back.
				if ( splashTicks == 0 ) {
					sleep(1000);
				}
				if ( splashTicks++ > 15 ) {
					splashImage = null;
					splashRunning = false;
				}
			} catch ( Exception ignore ) {
			}
			
			repaint();
		}
		exitRequested = false;
		while ( !exitRequested ) {
			sleep(200);
			
			// States other than intro and title are handled here; STATE_TITLE is never assigned in
			// this class.
			if ( state != STATE_INTRO && state != STATE_TITLE ) {
				if (state == STATE_MENU) {
					if (confirmPressed && this.menuCursor == 0) {
						this.stageStart = 0;
						confirmPressed = false;
						state = STATE_LEVEL_START;
						livesLeft = 4;
						stageIndex = stageStart;
						score = 0;
						fireHeld = false;
						levelBackground = null;
						System.gc();
						System.out.println(Runtime.getRuntime().freeMemory());
					}
					if (confirmPressed && this.menuCursor == 1) {
						confirmPressed = false;
						state = STATE_HELP;
					}
					if (confirmPressed && this.menuCursor == 2) {
						exitRequested = true;
						midlet.exitApp();
					}
					if (confirmPressed && this.menuCursor == 3) {
						confirmPressed = false;
						midlet.openPurchaseLink();
					}
					// Each down or up press moves one row and is consumed at once, wrapping 3 to 0
					// and 0 to 3.
					if (downHeld) {
						downHeld = false;
						this.menuCursor++;
						if (this.menuCursor == 4) {
							this.menuCursor = 0;
						}
					}
					if (upHeld) {
						upHeld = false;
						this.menuCursor--;
						if (this.menuCursor == -1) {
							this.menuCursor = 3;
						}
					}
					if (state == STATE_MENU) {
						repaint();
					}
				}
			} else {
				// screenTimer counts paints, and one repaint is requested per 200 ms pass, so the
				// intro lasts about 13 passes.
				if ( this.screenTimer > 12 && state == STATE_INTRO) {
					this.menuCursor = 0;
					state = STATE_MENU;
					confirmPressed = false;

					livesImage = loadImage("/gfx/lives.png");

					introImage = null;
					System.gc();
					System.out.println(Runtime.getRuntime().freeMemory());

				}
				if (state == STATE_TITLE && confirmPressed) {
					this.menuCursor = 0;
					state = STATE_MENU;
					confirmPressed = false;
				}
				if (state == STATE_INTRO) {
					repaint();
				}
			}

			// livesLeft starts at 4, so three retries are possible before game over.
			if (state == STATE_LIFE_LOST) {
				livesLeft--;
				if (livesLeft > 0) {
					this.screenTimer = 0;
					state = STATE_RETRY;
				} else {
					this.screenTimer = 0;
					state = STATE_GAME_OVER;
				}
			}
			if (state == STATE_GAME_OVER) {
				repaint();
			}
			if (state == STATE_LEVEL_CLEAR_WAIT) {
				repaint();
			}
			if (state == STATE_HELP) {
				repaint();
				if (confirmPressed) {
					confirmPressed = false;
					System.gc();
					System.out.println(Runtime.getRuntime().freeMemory());

					state = STATE_MENU;
				}

			}
			// Zeroes screenTimer so paint's scrolling stage-clear banner starts from its left
			// edge.
			if (state == STATE_LEVEL_CLEAR) {
				this.screenTimer = 0;
				fireHeld = false;
				repaint();
				state = STATE_LEVEL_CLEAR_WAIT;
			}
			if (state == STATE_CONTINUE) {
				// pickOption may be called twice per pass with the same flags; afterwards all
				// inputs are cleared so one press counts once.
				if (scoreScreen.pickOption(pauseRequested, selectRequested) == 1) {
					jalnerex_2.shopScreen.showReviveScreen("是否复活");
					confirmPressed = false;
					fireHeld = false;
					this.menuCursor = 0;
				}

				else if (scoreScreen.pickOption(pauseRequested, selectRequested) == 2) {
					confirmPressed = false;
					fireHeld = false;
					this.menuCursor = 0;
					resetGame();
				}

				rightPressed = false;
				leftPressed = false;
				fireTapped = false;
				confirmPressed = false;
				pauseRequested = false;
				selectRequested = false;

				sleep(30);
			}

			if (state == STATE_RETRY) {
				repaint();
			}

			// loadImages also loads the stage at stageIndex and the first two balls, so play
			// starts fully set up.
			if (state == STATE_LEVEL_START) {
				introImage = null;
				System.gc();
				System.out.println(Runtime.getRuntime().freeMemory());

				loadImages();
				state = STATE_PLAYING;
				
			}

			if (state == STATE_PLAYING) {
				boolean stayInLoop = true;
				// Only a lost life or the intro state ends this loop; stage clear is drawn and
				// finished by paint while the loop keeps ticking.
				while ( stayInLoop && state != STATE_INTRO ) {
					sleep(15);
					if (leftHeld) {
						// first tick, then auto-repeat after a short hold
						if (leftHoldTicks == 0 || leftHoldTicks > 3) { 

							aimIndex--;

							if (aimIndex < 0) {
								aimIndex = 0;
							}
						}
						leftHoldTicks++;

					} else {
						leftHoldTicks = 0;
					}

					if (rightHeld) {
						// && binds tighter than ||, so the first tick always steps; auto-repeat
						// also requires bit 1 of leftHoldTicks clear.
						if (rightHoldTicks == 0 || rightHoldTicks > 3 && (leftHoldTicks & 2) == 0) {
							aimIndex++;

							if (aimIndex > aimSteps - 1) {
								aimIndex = aimSteps - 1;
							}
						}
						rightHoldTicks++;

					} else {
						rightHoldTicks = 0;
					}

					if (fireHeld && !ballInFlight && !boardEmpty) {
						fireHeld = false;
						ballInFlight = true;
						flashTimer = 4;

						// Scales the aim vector to fixed point; aimIndex 0 gives (-12*200)>>4 =
						// -150 units, about 4.7 board units per tick, and the middle step 13 gives
						// 0.
						ballVelX = (launchDx[aimIndex] * 200) >> 4;
						// The vertical term adds an offset set by the aim circle's height, so
						// aimCircleImage must be loaded before a shot.
						ballVelY = ((launchDy[aimIndex] + (aimCircleImage.getHeight() / 2 - circleRadius - aimOffsetY)) * 180) >> 4;

					}

					// Runs before moving so a ball already touching the board sticks at its
					// current spot; it also runs while the ball is resting.
					snapBall();

					ballX += ballVelX;
					ballY += ballVelY;

					// Reflects about x=102: a ball at 105 moves to 204-105 = 99 and reverses.
					if (ballX >> 5 >= 102) {
						ballX = (204 - (ballX >> 5)) << 5;
						ballVelX = -ballVelX;
						snapBall();
					}
					// Reflects about 6 units (192 in fixed point): ballX 160 becomes 384-160 =
					// 224.
					if (ballX >> 5 < 6) {
						ballX = 384 - ballX;
						ballVelX = -ballVelX;
						snapBall();
					}

					if (!timerFrozen) {
						descentTimer += 1;

					}

					// Stage 0 lowers the ceiling every 800 ticks and stage 10 every 720; the
					// equality test needs the timer to pass through that exact value.
					if (descentTimer == 800 - stageIndex * 8) {
						descentTimer = 0;

						if (!boardEmpty) {
							ceilingRows += 1;
						}

						// A resting ball's y is measured from the ceiling, so subtracting 320 (10
						// units) keeps it in the same place on screen.
						if (!ballInFlight) ballY -= 320;
					}

					// Stage clear is declared only once no cell remains and every effect has
					// finished, so falling balls still score first.
					if ((descentTimer & 3) == 0) {
						updateTypeFlags();
						if (boardEmpty && effectCount == 0 && state == STATE_PLAYING) {
							state = STATE_LEVEL_CLEAR;
							this.screenTimer = 0;
						}
					}

					repaint();
					// Paint runs here synchronously, and drawEffects can destroy cells with
					// sparks, which is why scoring follows this call.
					serviceRepaints();
					
					// Losing ends the inner loop, and the outer pass then handles STATE_LIFE_LOST.
					if (dangerLineReached()) {
						state = STATE_LIFE_LOST;
						stayInLoop = false;
					}
					
					// Each removed cell scores 5 and every full five adds another multiple: 10
					// cells give 50 + 50*2 = 150, 3 cells give 15.
					score += removedCount * 5;
					
					int combo;
					if ((combo = removedCount / 5) > 0) {
						score += removedCount * 5 * combo;
						spawnScorePopup(combo);
					}
					
					removedCount = 0;
					
					if ( pauseRequested ) {
						pauseRequested = false;
						
						if (state != STATE_LEVEL_CLEAR && state != STATE_LEVEL_CLEAR_WAIT)
							state = STATE_PAUSE;

						// Nested loop that holds the game while paused; a second pause request
						// resumes the game.
						while (state == STATE_PAUSE) {
							sleep(30);

							if (pauseRequested) {
								pauseRequested = false;
								state = STATE_PLAYING;
								System.gc();

								break;
							}
							
							if (selectRequested) {
								if ( soundPlayer != null )
									soundPlayer.stop();
								// Installs a fresh canvas, whose constructor starts its own
								// thread, and returns so this thread ends.
								jalnerex_2.game = new GameCanvas(jalnerex_2.game.midlet);
								jalnerex_2.display.setCurrent(jalnerex_2.game);
								return;
							}

							if (soundToggleKey && pointerReady) {
								pointerReady = false;

								soundEnabled = !soundEnabled;
								if (soundEnabled) {
									soundPlayer.play(true);
								} else {
									if (soundPlayer != null)
										soundPlayer.stop();
								}
								// Skips the repaint so the toggle does not redraw until the next
								// pass.
								continue;
							}
							
							repaint();

						}
					}
					
					if ( selectRequested && state == STATE_PLAYING ) {
						selectRequested = false;
						// Consumed at once, so one press opens the screen once.
						jalnerex_2.shopScreen.showBombScreen("购买炸弹");
					}
				}
			}
		}
	}

	/**
	 * Coordinates are half-scale board units, doubled for the screen, and the clip limits drawing
	 * to one 24-pixel ball.
	 */
	private void drawBall(int x, int y, int type) {

		this.canvasGraphics.setClip((x) << 1, (y) << 1, 24, 24);
		if (type < 7) {
			if (this.ballImages[type] != null)
				this.canvasGraphics.drawImage(this.ballImages[type],
						(x) << 1, (y) << 1, 0);
		} else {
			// Bonus types use a sprite strip; frames cycle 0,1,2,1, so with type 7 and
			// descentTimer 27, 27/9 & 3 = 3, shown as frame 1.
			int frame = descentTimer / (9 + type - 7) & 3;
			if (frame == 3)
				frame = 1;

			if (this.ballImages[type] != null)
				this.canvasGraphics.drawImage(this.ballImages[type],
						((x) << 1) - frame * 24, (y) << 1, 0);

			this.canvasGraphics.setClip(0, 0, 256, 256);
		}
	}

	/**
	 * Draws in half-scale units: one wall tile per descended row, the background below the
	 * ceiling, then the cells, with every other row shifted 6 units to stagger them.
	 */
	private void drawBoard(Graphics g) {
		int xOffs = 0;

		for (int y = 0; y < ceilingRows; ++y) {
			if (leftWallImage != null)
				g.drawImage(leftWallImage, 20, y * 20, 0);
		}

		if (levelBackground != null)
			g.drawImage(this.levelBackground, 20, ceilingRows * 20, 0);

		if (bgCornerLeft != null)
			g.drawImage(bgCornerLeft, 0, 0, 0);

		if (bgCornerRight != null)
			g.drawImage(bgCornerRight, 236, 0, 0);

		if (aimCircleImage != null)
			g.drawImage(aimCircleImage, 128 - circleRadius * 2, 256
					- aimCircleImage.getHeight(), 0);

		for (row = 0; row < 13; ++row) {
			for (column = 0; column < 9; ++column) {
				if (getCell(column, row) > 0)
					drawBall((10 + xOffs) + column * 12, 10
							+ ((ceilingRows + row) * 10), (getCell(column, row) - 1));
			}

			// Toggles between 0 and 6, giving odd rows their half-ball offset.
			xOffs = 6 - xOffs;
		}
	}

	/**
	 * Draws the current state and also completes the stage-clear, retry and game-over transitions;
	 * screenTimer advances once per call.
	 */
	public final void paint(Graphics g) {

		if (splashRunning) {
			if (splashImage != null) {
				g.setColor(0xFFFFFF);
				g.fillRect( 0, 0, 240, 320 );
				g.drawImage(splashImage, 120, 160, Graphics.VCENTER|Graphics.HCENTER);
			}
			return;
		}

		if (state == STATE_PLAYING){
			g.drawImage(buttonImage, 0, 320 - buttonImage.getHeight(), Graphics.TOP|Graphics.LEFT);
			
		} else {
			//footer
			g.drawImage(footerImage, 0, 320 - footerImage.getHeight(), Graphics.TOP|Graphics.LEFT);
		}
		
		// Board graphics use a 256-wide layout shifted 8 pixels left, except the intro; the shift
		// is undone at the end of paint.
		g.setClip(0, 0, 256, 256);
	    g.setFont(uiFont);
	    this.screenTimer += 1;
	    if (state != STATE_INTRO) {
	      g.translate(-8, 0);
	    }
	    if (state == STATE_PLAYING)
	    {
	      this.canvasGraphics = g;
	      
	      drawBoard(g);
	      
	      // Converts fixed point to board units and adds the ceiling offset, since ballY is stored
	      // relative to the ceiling.
	      drawBall((ballX >> 5) - 6 + 10, (ballY >> 5) - 6 + 12 + ceilingRows * 10, currentBall);
	      
	      g.setClip(0, 0, 256, 256);
	      if (aimSightImage != null) {
	        g.drawImage(aimSightImage, 128 + launchDx[aimIndex] * 2, 256 + launchDy[aimIndex] * 2, 0);
	      }
	      int panelHeight = nextPanelImage.getHeight();
	      if (nextPanelImage != null) {
	        g.drawImage(nextPanelImage, 2, 254 - panelHeight, 0);
	      }
	      // A 16x16 clip picks one type from the next-ball strip by shifting it left nextBall*16
	      // pixels.
	      g.setClip(64, 256 - panelHeight, 16, 16);
	      if (nextBallImage != null) {
	        g.drawImage(nextBallImage, nextPanelImage.getWidth() - nextBall * 16, 256 - panelHeight, 0);
	      }
	      g.setClip(0, 0, 256, 256);
	      if (livesHidden == 0) {
	        for (int i = 0; i < livesLeft; i++) {
	          if (livesImage != null) {
	            // Lives are stacked upward from the bottom, one image height plus 2 per life.
	            g.drawImage(livesImage, 240 - livesImage.getWidth() - 2 - 10, 256 - (livesImage.getHeight() + 2) * i, 0);
	          }
	        }
	      }
	      int shownScore = score;
	      // Builds the decimal digits by hand from the lowest upward: 305 becomes "5", then "05",
	      // then "305".
	      String scoreText = String.valueOf((char)(shownScore % 10 + '0'));
	      int rest = shownScore / 10;
	      while (rest > 0)
	      {
	        scoreText = new StringBuffer().append((char)(rest % 10 + '0')).append(scoreText).toString();
	        rest /= 10;
	      }
	      
	      g.setColor(0xFFFFFF);
	      g.setClip(0, 0, 240, 320);
	      TextRenderer.drawText(g, 78, 293, "得分：");
	      TextRenderer.drawText(g, 132, 293, scoreText);
	      
	      g.setClip(0, 0, 256, 256);
	      TextRenderer.drawText(g, 25, 210, String.valueOf(new StringBuffer().append((stageIndex / 5) + 1).append("X").append((stageIndex % 5) + 1)));
	      if (flashTimer > 0)
	      {
	        flashTimer += 1;
	        if (flashTimer >= 16) {
	          flashTimer = 0;
	        }
	      }
	      
	      drawEffects(g);
	      
	      g.setColor(0);
	      g.setClip(0, 0, 256, 256);
	    }
	    if (state == STATE_HELP)
	    {
	      if (menuBackground == null) {
	        menuBackground = loadImage("/gfx/menuscreen_bg.png");
	      }
	      if (menuBackground != null) {
	        g.drawImage(menuBackground, 0, 0, 0);
	      }
	      TextRenderer.drawText(g, 50, 20, "把球射向与其相同");
	      TextRenderer.drawText(g, 50, 41, "颜色的球,3个连在");
	      TextRenderer.drawText(g, 50, 62, "一起就可以消去。");
	      TextRenderer.drawText(g, 52, 83, "消去1球得5分");
	      TextRenderer.drawText(g, 52, 104, "消去5球2倍得分");
	      TextRenderer.drawText(g, 52, 125, "消去10球3倍得分");
	      TextRenderer.drawText(g, 52, 146, "消去15球4倍得分");
	      
	      TextRenderer.drawText(g, 50, 167, "右软键：买炸弹");
	      g.setClip(0, 0, 240, 320);
	    }
	    if (state == STATE_INTRO)
	    {
	      g.setClip(0, 0, 240, 320);
	      if (introImage == null) {
	        introImage = loadImage("/gfx/introscreen.png");
	      }
	      g.drawImage(introImage, 0, 0, 0);
	    }
	    if ((state == STATE_LEVEL_CLEAR) || (state == STATE_LEVEL_CLEAR_WAIT))
	    {
	      if (stageClearCrowd == null) {
	        stageClearCrowd = loadImage("/gfx/stage_clear_foule.png");
	      }
	      if (stageClearText == null) {
	        stageClearText = loadImage("/gfx/stage_clear_text.png");
	      }
	      g.setClip(0, 0, 256, 256);
	      for (int y = 0; y < ceilingRows; y++) {
	        g.drawImage(leftWallImage, 10, y * 10, 0);
	      }
	      g.drawImage(levelBackground, 20, ceilingRows * 10, 0);
	      
	      g.drawImage(bgCornerLeft, 0, 0, 0);
	      g.drawImage(bgCornerRight, 236, 0, 0);
	      for (int j3 = -1; j3 < 256 / stageClearCrowd.getWidth() + 1; j3++) {
	        g.drawImage(stageClearCrowd, j3 * stageClearCrowd.getWidth() + this.screenTimer % stageClearCrowd.getWidth(), 128 - stageClearCrowd.getHeight(), 0);
	      }
	      g.drawImage(stageClearText, this.screenTimer - stageClearText.getWidth(), 128 - stageClearText.getHeight(), 0);
	      // The banner ends once screenTimer passes (64 + 3*crowd width)/2 paints, or early on
	      // fire.
	      if ((this.screenTimer > (64 + stageClearCrowd.getWidth() * 3) / 2) || fireHeld)
	      {
	        fireHeld = false;
	        // nextStage may show a purchase screen instead of loading, but play still resumes
	        // here.
	        nextStage();
	        stageClearCrowd = null;
	        stageClearText = null;
	        System.gc();
	        state = STATE_PLAYING;
	        confirmPressed = false;
	      }
	    }
	    if (state == STATE_RETRY)
	    {
	      if (stageClearCrowd == null) {
	        stageClearCrowd = loadImage("/gfx/stage_clear_foule.png");
	      }
	      g.setClip(0, 0, 256, 256);
	      drawBoard(g);
	      if ((this.screenTimer > 13) || confirmPressed)
	      {
	        stageClearCrowd = null;
	        stageClearText = null;
	        System.gc();
	        // nextStage adds one back, so the same stage reloads, and STATE_LEVEL_START then
	        // reloads images and the stage again.
	        stageIndex -= 1;
	        nextStage();
	        state = STATE_LEVEL_START;
	        confirmPressed = false;
	      }
	    }
	    if (state == STATE_GAME_OVER)
	    {
	      if (stageClearCrowd == null) {
	        stageClearCrowd = loadImage("/gfx/stage_clear_foule.png");
	      }
	      if (stageClearText == null) {
	        stageClearText = loadImage("/gfx/gameover.png");
	      }
	      g.setClip(0, 0, 256, 256);
	      drawBoard(g);
	      for (int j3 = -1; j3 < 128 / stageClearCrowd.getWidth() + 1; j3++) {
	        g.drawImage(stageClearCrowd, j3 * stageClearCrowd.getWidth(), 128 - stageClearCrowd.getHeight(), 0);
	      }
	      g.setClip(0, 0, 256, 256);
	      
	      g.drawImage(stageClearText, 128 - stageClearText.getWidth() / 2, 128 - stageClearText.getHeight(), 0);
	      if ((this.screenTimer > 17) || confirmPressed)
	      {
	        confirmPressed = false;
	        // Hands the final score to the score screen that run and the pointer handler query
	        // while continuing.
	        scoreScreen = new ScoreScreen(scoreScreenX, score, 128, 128);
	        fireTapped = false;
	        state = STATE_CONTINUE;
	        

	        confirmPressed = false;
	      }
	    }
	    if ((state == STATE_CONTINUE) && (scoreScreen != null)) {
	      scoreScreen.draw(g);
	    }
	    if (state == STATE_PAUSE)
	    {
	      if (menuBackground == null) {
	        menuBackground = loadImage("/gfx/menuscreen_bg.png");
	      }
	      g.drawImage(menuBackground, 0, 0, 0);
	      g.setColor(0xFFFFFF);
	      TextRenderer.drawText(g, 70, 35, " - 游戏暂停 - ");
	      g.setColor(0);
	      TextRenderer.drawText(g, 55, 90, "点此处[继续游戏]");
	      TextRenderer.drawText(g, 55, 145, "点此处[返回主页]");
	      TextRenderer.drawText(g, 55, 200, "点此处[声音开关]");
	    }
	    if (state == STATE_MENU)
	    {
	      if (menuText == null) {
	    	  menuText = loadImage("/gfx/menuscreen_text.png");
	      }
	      if (menuBackground == null) {
	    	  menuBackground = loadImage("/gfx/menuscreen_bg.png");
	      }
	      g.setClip(0, 0, 256, 256);
	      g.drawImage(menuBackground, 0, 0, 0);
	      this.menuTick += 1;
	      int arrowX = 0;
	      int spacing = 0;
	      

	      g.setClip(0, 0, 256, 256);
	      g.drawImage(menuText, 78, 60, 0);
	      if (this.menuCursor == 0) {
	        arrowX = 38;
	      }
	      if (this.menuCursor == 1) {
	        arrowX = 38;
	      }
	      if (this.menuCursor == 2) {
	        arrowX = 38;
	      }
	      if (this.menuCursor == 3) {
	        arrowX = 43;
	      }
	      // Arrow positions are half-scale: cursor 0 gives baseX 26, baseY 36, and a right arrow
	      // at 64+38-2-10 = 90.
	      int baseX = 64 - arrowX;
	      int baseY = 36 + this.menuCursor * 17;
	      // Frames cycle 0,1,2,1 every four paints; each clip window shows one frame of menuArrow.
	      int wiggle = this.menuTick & 0x3;
	      if (wiggle == 3) {
	        wiggle = 1;
	      }
	     
	      g.setClip(baseX << 1, baseY << 1, 26, 18);
	      g.drawImage(menuArrow, (baseX - 39 - wiggle * 13) << 1, baseY << 1, 0);
	      
	      if (this.menuCursor < 2) {
	        spacing -= 2;
	      }
	      int mirroredX = 64 + arrowX + spacing - 10;
	      g.setClip(mirroredX << 1, baseY << 1, 26, 18);
	      g.drawImage(menuArrow, (mirroredX << 1) - wiggle * 26, baseY << 1, 0);
	      g.setClip(0, 0, 256, 256);
	    }
	    if (state != STATE_INTRO) {
	      g.translate(8, 0);
	    }
	}

	/**
	 * The background follows stageIndex % 4 (A to D), while the layout comes from index; index %
	 * 45 selects one of nine files of five levels, so index 17 reads the third level of
	 * levelmax4.txt.
	 */
	private void loadLevel(int index) {

		this.levelBackground = null;
		System.gc();

		this.levelBackground = loadImage("/gfx/bg_"
				+ (char) (stageIndex % 4 + 'A') + "_02.png");

		index %= 45;
		
		// Clearing through setCell raises removedCount, and each caller resets it after loading.
		for (int j = 0; j < 13; ++j) {
			for (int i = 0; i <  9; ++i)
				setCell(i, j, 0);

		}
		
		for (int x = 0; x < 9; ++x)
			this.typePresent[x] = false;
				
		int columnPos = 0;
		int rowPos = 0;

		int fileIndex = index / 5;
		index %= 5;
		
		byte[] buffer = new byte[1];

		
		InputStream stream = getClass().getResourceAsStream("/level/levelmax" + (fileIndex + 1) + ".txt");
		
		try
		{
			boolean atLevel = false;
			
			if (index == 0)
				atLevel = true;
			
			// skip to the requested level; levels are separated by 'X'
			while (!atLevel) {
				stream.read(buffer);
				if (buffer[0] == 'X') {
					index--;
					if (index == 0)
						atLevel = true;
				}
			}
	
			StringBuffer line = new StringBuffer();
	
			// The last level ends at the end of the file, where read returns -1 and leaves the
			// buffer as it was.
			int count = stream.read(buffer);
	
			while (count != -1 && buffer[0] != 'X') {
				if (buffer[0] != '\r' && buffer[0] != '\n') {
					byte blockType = (byte) (buffer[0] - '0');
	
					setCell(columnPos++, rowPos, blockType);
	
					// Even rows wrap after 9 characters and odd rows after 8, matching the grid's
					// staggered widths; each non-newline character becomes the cell value char -
					// '0'.
					if (rowPos / 2 * 2 == rowPos && columnPos == 9) {
						columnPos = 0;
						rowPos++;
					} else if (rowPos / 2 * 2 != rowPos && columnPos == 8) {
						columnPos = 0;
						rowPos++;
					}
				}
				count = stream.read(buffer);
			}
		} catch (IOException ignored) {
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
		this.boardEmpty = false;
		ceilingRows = 0;
		descentTimer = 0;
		updateTypeFlags();
	}

	/**
	 * Loads every play sprite, then resets aim to the middle step, lowers the ceiling back to 0
	 * and loads the stage at stageIndex.
	 */
	public final void loadImages() {
		if (soundEnabled)
			soundPlayer.play(true);

		for (balloonIndex = 0; balloonIndex < 7; ++balloonIndex) {
			ballImages[balloonIndex] = loadImage("/gfx/ballon"
					+ (balloonIndex + 1) + ".png");
		}
		
		this.ballImages[7] = loadImage("/gfx/bonus_color.png");
		this.ballImages[8] = loadImage("/gfx/bonus_spark_01.png");
		
		this.sparkImage = loadImage("/gfx/bonus_spark_02.png");
		
		this.nextBallImage = loadImage("/gfx/balloon_next.png");

		livesImage = loadImage("/gfx/lives.png");
		
		bgCornerLeft = loadImage("/gfx/bg_A_01.png");
		bgCornerRight = loadImage("/gfx/bg_A_03.png");
		
		leftWallImage = loadImage("/gfx/bg_A_04.png");
		
		aimCircleImage = loadImage("/gfx/interface_cercle.png");
		
		nextPanelImage = loadImage("/gfx/interface_next.png");

		aimSightImage = loadImage("/gfx/interface_viseur.png");
	
		explodeImage = loadImage("/gfx/explode.png");
			
		System.gc();
		System.out.println(Runtime.getRuntime().freeMemory());
		
		
		
		ballInFlight = false;
		aimIndex = aimSteps / 2;

		ceilingRows = 0;

		loadLevel(stageIndex);
		removedCount = 0;
		// The first call moves the old nextBall into currentBall and draws a new next; the second
		// makes that draw current, so both come from this stage's board.
		loadNextBall();
		loadNextBall();
		clearEffects();
		flashTimer = 0;
		descentTimer = 0;
	}

	
	public final void nextStage() {
		this.stageIndex += 1;
		
		// Stages come in groups of five. A stage in a group beyond saveData[0] goes to
		// jalnerex_2.shopScreen instead of loading; for example, stageIndex 5 does so while
		// saveData[0] is 0.
		if( stageIndex / 5 > saveData[0]  ) {
			// Stays at the cleared stage, so each unpaid try comes back here from the same place.
			this.stageIndex -= 1;
			jalnerex_2.shopScreen.showBuyScreen("购买关卡");
			return;
		}
		
		this.loadLevel(this.stageIndex);
		removedCount = 0;
		this.aimIndex = aimSteps / 2;
		levelBackground = null;
		System.gc();
		levelBackground = loadImage("/gfx/bg_"
				+ (char) (stageIndex % 4 + 'A') + "_02.png");
		
		this.loadNextBall();
		this.loadNextBall();
		this.flashTimer = 0;
		this.clearEffects();
	}
	
	/**
	 * Centre of a cell in half-scale board units, with odd rows shifted 6: cell (2,1) is at x
	 * 6+24+6 = 36, and row 3 is at y 36.
	 */
	private static int gridToX(int gridX, int gridZ) {
		return (6 + (gridX) * 12) + (((gridZ) & 1) == 1 ? 6 : 0);
	}

	private static int rowToY(int gridZ) {
		return 6 + ((gridZ) * 10);
	}

	/**
	 * Inverse of gridToX; Java division truncates toward zero, so x from 0 to 5 in an odd row
	 * still maps to column 0 rather than -1.
	 */
	private static int pixelToColumn(int x, int y) {
		if ((((y + gridOffsetY) / 10) & 1) == 1) {
			return ((x + gridOffsetX) - 6) / 12;
		} else {
			return (x + gridOffsetX) / 12;
		}
	}

	private static int pixelToRow(int x, int y) {
		return (y + gridOffsetY) / 10;
	}

	/**
	 * Writes outside the staggered bounds are ignored; emptying an occupied cell counts toward
	 * removedCount and so toward score.
	 */
	private void setCell(int gridX, int gridZ, int value) {
		if (gridX >= 0 && gridX < 9 - (gridZ & 1) && gridZ < 13 && gridZ >= 0) {
			if (value == 0 && grid[gridX][gridZ] > 0) {
				removedCount++;
			}
			grid[gridX][gridZ] = (byte) value;
		}
	}

	/**
	 * Returns 0 outside the grid, so neighbour probes past an edge read as empty.
	 */
	private byte getCell(int gridX, int gridZ) {
		if (gridX >= 0 && gridX < 9 - (gridZ & 1) && gridZ < 13 && gridZ >= 0) {
			return grid[gridX][gridZ];
		} else
			return 0;
	}

	/**
	 * True when the squared distance is under 144, i.e. centres closer than one 12-unit ball
	 * width; offsets of 8 and 8 give 128, a hit.
	 */
	private static boolean isWithinRadius(int x1, int y1, int x2, int y2) {
		if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < 144) {
			return true;
		} else
			return false;
	}

	/**
	 * Clears every cell on the board holding the touched value, connected or not, then drops
	 * anything left hanging; an empty cell or value 7 only gets a pop effect.
	 */
	private void popColorGroup(int gridX, int gridZ) {
		byte cellValue = getCell(gridX, gridZ);
		this.spawnPopEffect(gridToX(gridX, gridZ), rowToY(gridZ));
		if (cellValue == 7)
			return;
		if (cellValue == 0)
			return;
		for (int i = 0; i < 13; i++)
			for (int j = 0; j < 9; j++) {
				if (getCell(j, i) == cellValue) {
					setCell(j, i, 0);
					this.spawnPopEffect(gridToX(j, i), rowToY(i));
				}
			}
		this.dropFloating();
	}

	private void launchSparks(int gridX, int gridZ) {
		this.spawnSpark(gridX, gridZ, -1);
		this.spawnSpark(gridX, gridZ, 1);
	}

	/**
	 * Inspects a neighbour (x,y) of the landing cell: a type-7 neighbour clears the colour at the
	 * landing cell and then itself, and a type-8 neighbour sparks from row y-1, which spawnSpark's
	 * +14 places 4 units below row y's centre.
	 */
	private void handleBonusCell(int x, int y, int gridX, int gridZ) {
		int type = getCell(x, y) - 1;

		if (type < 7)
			return;
		if (type == 7) {
			popColorGroup(gridX, gridZ);
			setCell(x, y, 0);
			this.spawnPopEffect(gridToX(x, y), rowToY(y));
		}
		if (type == 8) {
			launchSparks(x, y - 1);
		}
	}

	/**
	 * On contact a normal ball goes into the cell under the ball's own position, not the touched
	 * cell, while bonus balls act on the touched cell; either way the next ball is readied.
	 */
	private boolean tryHitBall(int gridX, int gridZ, int x, int y) {
		if (getCell(gridX, gridZ) > 0
				&& isWithinRadius(gridToX(gridX, gridZ), rowToY(gridZ), x, y)) {
			if (currentBall < 7) {
				setCell(pixelToColumn(x, y), pixelToRow(x, y),
						currentBall + 1);
				this.attachBall(pixelToColumn(x, y), pixelToRow(x, y),
						(byte) (currentBall + 1));

			} else {
				if (currentBall == 7) {
					popColorGroup(gridX, gridZ);
				}
				if (currentBall == 8) {
					launchSparks(gridX, gridZ);
				}
			}
			loadNextBall();
			return true;
		} else
			return false;

	}

	/**
	 * Called every tick: a ball at or above y=6 sticks to row 0, otherwise the eight surrounding
	 * cells are probed and the first close enough stops the scan.
	 */
	private void snapBall() {
		int ax = ballX >> 5;
		int ay = ballY >> 5;
		int gridX = pixelToColumn(ax, ay);
		int gridZ = pixelToRow(ax, ay);
		int diagonalOffset = 0;

		if (ay <= 6) {
			if (currentBall < 7) {
				setCell(pixelToColumn(ax, 0), pixelToRow(ax, 0),
						currentBall + 1);
				this.attachBall(pixelToColumn(ax, ay), pixelToRow(ax, ay),
						(byte) (currentBall + 1));

			} else {
				if (currentBall == 7) {
					popColorGroup(gridX, gridZ);
				}
				if (currentBall == 8) {
					launchSparks(gridX, -1);
				}
			}
			loadNextBall();
		} else if (!tryHitBall(gridX - 1, gridZ - 1, ax, ay)
				&& !tryHitBall(gridX, gridZ - 1, ax, ay)
				&& !tryHitBall(gridX + 1, gridZ - 1, ax, ay)
				&& !tryHitBall(gridX - 1, gridZ, ax, ay)
				&& !tryHitBall(gridX + 1, gridZ, ax, ay)
				&& !tryHitBall(gridX - 1, gridZ + 1, ax, ay)
				&& !tryHitBall(gridX, gridZ + 1, ax, ay)
				&& !tryHitBall(gridX + 1, gridZ + 1, ax, ay)) {
			return;
		}
		// Odd rows take their diagonal neighbours at x+1 and even rows at x-1, the same rule
		// countConnected and floodVisit follow.
		diagonalOffset = (gridZ & 1) * 2 - 1;
		handleBonusCell(gridX + 1, gridZ, gridX, gridZ);
		handleBonusCell(gridX - 1, gridZ, gridX, gridZ);
		handleBonusCell(gridX, gridZ + 1, gridX, gridZ);
		handleBonusCell(gridX, gridZ - 1, gridX, gridZ);
		handleBonusCell(gridX + diagonalOffset, gridZ - 1, gridX, gridZ);// 上方
		handleBonusCell(gridX + diagonalOffset, gridZ + 1, gridX, gridZ);

	}

	/**
	 * Loses when any cell occupies row 10 - ceilingRows, so each ceiling step moves the losing row
	 * up by one; with ceilingRows 3 it is row 7.
	 */
	private boolean dangerLineReached() {
		for (int i = 0; i < 9; i++) {
			if (getCell(i, 10 - ceilingRows) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Promotes next to current and draws a new next type among those on the board, falling back to
	 * type 0 after 40 misses; the ball is parked at x 55 (1760/32), above the aim circle.
	 */
	private void loadNextBall() {
		int attempts = 40;

		ballInFlight = false;

		boolean validType = false;
		currentBall = nextBall;

		while (!validType) {
			nextBall = Math.abs((random.nextInt() % 9));

			validType = typePresent[nextBall];

			attempts--;
			if (attempts == 0) {
				validType = true;
				nextBall = 0;
			}
		}
		ballX = 1760;
		// Computed in board units and then shifted to fixed point; the ceilingRows term offsets
		// paint's ceiling shift so the ball appears at a fixed screen height.
		ballY = 256 / 2 - aimCircleImage.getHeight() + aimOffsetY - 12 + circleRadius
				* 2 - ceilingRows * 10;
		ballY = ballY << 5;
		ballVelX = 0;
		ballVelY = 0;

	}
	
	/**
	 * Reports 1 outside the grid so searches stop at edges and treat the missing odd-row cell as
	 * already visited.
	 */
	private byte getVisited(int x, int y) {
		if (x >= 0 && x < 9 - (y & 1) && y < 13 && y >= 0) {
			return visitedGrid[x][y];
		} else
			return 1;
	}
	
	private void setVisited(int x, int y) {
		if (x >= 0 && x < 9 - (y & 1) && y < 13 && y >= 0) {
			visitedGrid[x][y] = 1;
		}
	}
	
	/**
	 * Uses width 9 for every row, so it also zeroes the unused ninth column of odd rows.
	 */
	private void clearVisited(int x, int y) {
		if (x >= 0 && x < 9 && y < 13 && y >= 0) {
			visitedGrid[x][y] = 0;
		}
	}
	
	/**
	 * Depth-first count of cells equal to currentBallType reachable through the six staggered
	 * neighbours; a new ball touching two of its colour returns 3.
	 */
	private int countConnected(int x, int y) {
		int count = 0;
		byte visited = getVisited(x, y);
		if (getCell(x, y) == currentBallType && visited == 0) {
			setVisited(x, y);
			matchFound = true;
			count += countConnected(x - 1, y);
			count += countConnected(x + 1, y);
			count += countConnected(x, y - 1);
			count += countConnected(x, y + 1);
			if ((y & 1) == 1) {
				count += countConnected(x + 1, y - 1);
				count += countConnected(x + 1, y + 1);
			} else {
				count += countConnected(x - 1, y - 1);
				count += countConnected(x - 1, y + 1);
			}
			return count + 1;
		} else
			return 0;
	}

	/**
	 * Marks every occupied cell reachable from the start, whatever its value.
	 */
	private void floodVisit(int gridX, int gridY) {
		if (getVisited(gridX, gridY) > 0)
			return;
		if (getCell(gridX, gridY) == 0)
			return;
		setVisited(gridX, gridY);
		floodVisit(gridX - 1, gridY);
		floodVisit(gridX + 1, gridY);
		floodVisit(gridX, gridY - 1);
		floodVisit(gridX, gridY + 1);
		if ((gridY & 1) == 1) {
			floodVisit(gridX + 1, gridY - 1);
			floodVisit(gridX + 1, gridY + 1);
		} else {
			floodVisit(gridX - 1, gridY - 1);
			floodVisit(gridX - 1, gridY + 1);
		}
		return;
	}

	/**
	 * Counts the same-value group around the new cell and clears it when it holds three or more;
	 * dropFloating always runs afterwards.
	 */
	private void attachBall(int gridX, int gridZ, byte type) {
		int group, i2, j2;

		matchFound = false;

		for (i2 = 0; i2 < 13; i2++)
			for (j2 = 0; j2 < 9; j2++) {
				clearVisited(j2, i2);
			}

		this.currentBallType = type;

		group = countConnected(gridX, gridZ);
		if (group > 2) {
			for (i2 = 0; i2 < 13; i2++) {
				for (j2 = 0; j2 < 9; j2++) {
					if (getVisited(j2, i2) != 0) {
						setCell(j2, i2, 0);
						// getVisited reports 1 for an odd row's ninth column, so this width check
						// keeps those positions from spawning pop effects; setCell already ignores
						// them.
						if (j2 < 9 - (i2 & 1))
							this.spawnPopEffect(gridToX(j2, i2), rowToY(i2));
					}
				}
			}
		}
		this.dropFloating();
		if (matchFound)
			updateTypeFlags();
	}

	/**
	 * Any occupied cell not reachable from row 0 becomes a falling-ball effect and is emptied,
	 * which also adds it to removedCount.
	 */
	private void dropFloating() {
		for (int i = 0; i < 13; i++)
			for (int j = 0; j < 9; j++) {
				clearVisited(j, i);
			}

		for (int i = 0; i < 9; ++i) {
			if (getCell(i, 0) > 0)
				floodVisit(i, 0);
		}

		for (int i = 0; i < 13; i++)
			for (int j = 0; j < 9; j++) {
				if (getVisited(j, i) == 0 && getCell(j, i) > 0) {
					this.spawnBallDrop(j, i, getCell(j, i));
					setCell(j, i, 0);
				}
			}
	}

	/**
	 * Rebuilds per-type presence from values 1..9; emptiness is decided before type 6 is cleared,
	 * so type-6 cells keep the board non-empty but are never drawn as the next ball.
	 */
	private void updateTypeFlags() {
		byte cell;

		for (int i = 0; i < 9; i++)
			this.typePresent[i] = false;
		for (int i = 0; i < 13; i++)
			for (int j = 0; j < 9; j++) {
				if ((cell = getCell(j, i)) > 0) {
					if (cell <= 9)
						this.typePresent[cell - 1] = true;

				}
			}
		this.boardEmpty = true;

		for (int i = 0; i < 9; i++) {
			if (this.typePresent[i])
				this.boardEmpty = false;
		}
		this.typePresent[6] = false;
	}

	/**
	 * Starts above the board at -224 fixed-point units moving down 128 per tick and speeding up by
	 * 1; the slot frees once it passes y 128.
	 */
	private void spawnScorePopup(int n) {
		int eff;

		for (eff = 0; eff < MAX_EFFECTS && effectState[eff] > 0; eff++) {
		}

		if (eff >= MAX_EFFECTS)
			return;

		if (effectState[eff] == 0) {
			effectState[eff] = 300 + n;
			effectX[eff] = 47;
			effectY[eff] = -224;
			effectDy[eff] = 128;
			effectCount++;
		}
	}

	/**
	 * Moves 3 board units per tick in direction dir, starting 14 units below the row centre, in
	 * fixed point.
	 */
	private void spawnSpark(int gridX, int gridZ, int dir) {
		int eff;

		for (eff = 0; eff < MAX_EFFECTS && effectState[eff] > 0; eff++) {
		}

		if (eff >= MAX_EFFECTS)
			return;

		if (effectState[eff] == 0) {
			effectState[eff] = 200;
			effectX[eff] = gridToX(gridX, gridZ) << 5;
			effectY[eff] = (rowToY(gridZ) + 14) << 5;
			effectDx[eff] = (dir * 3) << 5;
			effectCount++;
		}
	}

	/**
	 * Stores plain board units, not fixed point; drawEffects advances the counter by 2 per paint,
	 * so it shows five frames from 100 to 108.
	 */
	private void spawnPopEffect(int x, int y) {
		int eff;

		for (eff = 0; eff < MAX_EFFECTS && effectState[eff] > 0; eff++) {
		}

		if (eff >= MAX_EFFECTS)
			return;

		if (effectState[eff] == 0) {
			effectState[eff] = 100;
			effectX[eff] = x;
			effectY[eff] = y - 3;
			effectCount++;
		}

	}

	/**
	 * The state holds the cell value so drawEffects draws type value-1; the ball hops up 1 unit,
	 * flies 2.5 units per tick away from the board centre at x 64, and falls with gravity 20.
	 */
	private void spawnBallDrop(int gridX, int gridZ, int type) {
		int eff;

		for (eff = 0; eff < MAX_EFFECTS && effectState[eff] > 0; eff++) {
		}

		if (eff >= MAX_EFFECTS)
			return;

		if (effectState[eff] == 0) {
			effectState[eff] = type;
			effectX[eff] = gridToX(gridX, gridZ) << 5;
			effectY[eff] = rowToY(gridZ) << 5;
			effectDy[eff] = -32;
			if (gridToX(gridX, gridZ) > 64) {
				effectDx[eff] = 80;
			} else {
				effectDx[eff] = -80;
			}
			effectCount++;
		}
	}

	/**
	 * Walks occupied slots from 0, wrapping, and handles effectCount of them; positions are
	 * relative to the ceiling, so cy adds its current offset.
	 */
	private void drawEffects(Graphics g) {
		int handled = 0;
		int slot = 0;

		boolean needsDrop = false;

		int cy = ceilingRows * 10;

		if (effectCount == 0)
			return;

		boolean exit = false;

		while (!exit) {

			while (effectState[slot] == 0) {
				slot++;
				if (slot == MAX_EFFECTS)
					slot = 0;
			}

			if (effectState[slot] >= 300 && effectState[slot] < 340) {

				// Score popup
				effectY[slot] += effectDy[slot];
				effectDy[slot] += 1;
				if (effectY[slot] >> 5 > 128) {
					effectState[slot] = 0;
					effectCount--;
				}
			} else if (effectState[slot] >= 100 && effectState[slot] < 200) {

				// Pop effect
				g.setClip(effectX[slot] << 1, (effectY[slot] + cy) << 1,
						explodeWidth << 1, explodeHeight << 1);
				g.drawImage(this.explodeImage, (effectX[slot] - ((effectState[slot] - 100) / 2)
						* explodeWidth) << 1, (effectY[slot] + cy) << 1, 0);
				effectState[slot] += 2;

				if (effectState[slot] >= 110) {
					effectState[slot] = 0;
					effectCount--;
				}

			} else if (effectState[slot] < 100) {

				// Ball effect
				g.setClip(effectX[slot] >> 5, (effectY[slot] >> 5) + cy, 6, 6);
				drawBall(effectX[slot] >> 5, (effectY[slot] >> 5) + cy,
						effectState[slot] - 1);
				effectX[slot] += effectDx[slot];
				effectY[slot] += effectDy[slot];
				effectDy[slot] += 20;

				if (effectY[slot] >> 5 > 128) {
					effectState[slot] = 0;
					effectCount--;
				}

			} else {

				// Bonus spark effect
				g.setClip((effectX[slot] >> 5) << 1, ((effectY[slot] >> 5) + cy) << 1,
						sparkWidth << 1, sparkHeight << 1);
				if (effectDx[slot] < 0)
					g.drawImage(this.sparkImage, ((effectX[slot] >> 5) - sparkWidth) << 1,
							((effectY[slot] >> 5) + cy) << 1, 0);
				else
					g.drawImage(this.sparkImage, (effectX[slot] >> 5) << 1,
							((effectY[slot] >> 5) + cy) << 1, 0);

				effectX[slot] += effectDx[slot];

				int x = effectX[slot] >> 5;
				int y = effectY[slot] >> 5;
				int gridX = pixelToColumn(x, y);
				int gridZ = pixelToRow(x, y);

				// Spark leaving edge of screen
				if (x < -6 || x > 128) {
					effectState[slot] = 0;
					effectCount--;
				}

				// Spark collides with ball in the grid
				if (getCell(gridX, gridZ) > 0) {
					spawnPopEffect(x, y);
					setCell(gridX, gridZ, 0);
					needsDrop = true;
				}
			}

			slot++;
			handled++;
			if (handled >= effectCount) {
				exit = true;
			}
		}

		// Drop any balls that need dropping
		if (needsDrop) {
			dropFloating();
		}
	}

	private void clearEffects() {
		for (int i = 0; i < MAX_EFFECTS; i++)
			effectState[i] = 0;

		effectCount = 0;
	}

	/**
	 * Interruption only shortens the pause; it is ignored.
	 */
	private static void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Returns null when loading fails, so callers that draw without a null check rely on the
	 * resource being present.
	 */
	private static Image loadImage(String path) {
		Image result = null;
		try {
			result = Image.createImage(path);
		} catch (Exception ignored) {
		}
		return result;
	}

}
