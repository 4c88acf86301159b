/*
 * Runs a ball-popping platform game on a MIDP GameCanvas, along with its loading screen, LCDUI
 * menus and forms, saved options and scores, and a small cache of MMAPI players for sound.
 * changeState switches screens and may run on any of three threads that share run(): gameThread
 * loads assets and redraws the loading screen, loopThread repeats updateGame, flushFrame and a
 * sleep at the frame rate, and actionThread carries out a menu choice; each loop ends once its
 * thread field stops pointing at it. Key events become bit masks that onInputBits turns into
 * moves, shots and phase changes, and gamePhase decides what updateGame and paintFrame do while
 * state is 2. Balls, platforms, ladders and shots are int arrays in fixed point, 64 steps per
 * unit, and each ball or platform array shares its index with a sprite in its drawing layer, so
 * both lists must change together. Level, lives, score and options persist as settings in the
 * ResourceStore.
 */
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {

	/**
	 * Supplies the string table, settings, raw resources and the Display; it must be set by
	 * setGameData before any drawing or sound call.
	 */
	public ResourceStore gameData;
	/**
	 * When true, drawView refills frameBuffer row by row from backBuffer after each blit.
	 */
	public boolean clearEachFrame = true;

	/**
	 * Bit for each index of keyCodes; mapKeyToBits ORs keyBits[i] into the result for every index
	 * whose code matches.
	 */
	private static final int[] keyBits = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };

	/**
	 * Thread running runAnimationLoop; setting the field to null or to another thread makes the
	 * running loop stop after its current frame.
	 */
	protected Thread loopThread;
	/**
	 * Target milliseconds per frame, 1000 / fps; 10 fps gives 100 and 20 fps gives 50.
	 */
	private int frameDelay;

	/**
	 * Set by requestExit; runAnimationLoop checks it at the top of each frame, records the score
	 * and switches state.
	 */
	public static boolean exitRequested;
	/**
	 * Read once by runAnimationLoop when play resumes after the canvas was hidden; when set, play
	 * continues instead of going to the menu.
	 */
	public static boolean pauseRequested;

	/**
	 * Signed bytes from resource 5; emitSparks and drawBanner index it with 0..255 and scale each
	 * value by a factor over 127.
	 */
	public byte[] waveTable;

	/**
	 * Thread for the loading screen; it runs loadSplash and loadAssets once, then redraws every
	 * 250 ms until replaced.
	 */
	Thread gameThread;

	public Image splashImage;
	public Image progressBar;
	public Image spinnerImage;
	/**
	 * Percentage from 0 to 100 set by loadAssets through setLoadProgress.
	 */
	public int loadProgress;

	/**
	 * True after loadAssets returned without an exception; until then keys on the loading screen
	 * do nothing.
	 */
	boolean loaded;
	/**
	 * Screen state used by changeState: 1 and 8 main menu, 2 play, 3 scores, 4 help, 5 about, 6
	 * options, 7 and 9 loading screen.
	 */
	int state = 7;

	int previousState = 7;
	/**
	 * True once a game is set up; changeState(2) then continues it without calling initGame or
	 * resumeGame, and requestExit clears it.
	 */
	boolean started;

	/**
	 * Colour of the splash background, the loading bar fill and the spinner face.
	 */
	protected int progressColor;

	/**
	 * Loading bar rectangle; initRender places it at 2,2 with size 124 by 4.
	 */
	protected int progressX;

	protected int progressY;

	protected int progressWidth;

	protected int progressHeight;

	protected int borderColor;

	/**
	 * Top-left of the 10 by 10 spinner near the bottom-right corner, set in initRender.
	 */
	int spinnerX;

	int spinnerY;

	/**
	 * Toggles every 250 ms; drawSpinner shows the triangle only while it is true.
	 */
	boolean blinkOn;

	/**
	 * Device key codes by bit index, matched by mapKeyToBits. initRender overwrites entries 14 to
	 * 20, and a code that appears at several indices sets all their bits.
	 */
	private int[] keyCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 0xFFFFFFF4, 0, 0, 0xFFFFFFFD, 0xFFFFFFFC, 0xFFFFFFFF, 0xFFFFFFFE, 0xFFFFFFFB, 0xFFFFFFFB, 42, 48, 35 };

	/**
	 * Further bits for the first twelve keyCodes entries. onInputBits tests these masks: index 4
	 * adds 0x10000 (left), 6 adds 0x20000 (right), 2 adds 0x40000 (up), 8 adds 0x80000 (down) and
	 * 5 adds 0x100000 (fire).
	 */
	private int[] extraKeyBits = new int[] { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 0x400000, 0x1000000 };

	Command resumeCommand;

	Command startCommand;

	/**
	 * Position of each built-in option in optionValues and the options list, or -1 when absent;
	 * countOptions only assigns sfxOptionIndex, at 0.
	 */
	protected int musicOptionIndex = -1;

	protected int sfxOptionIndex = -1;

	protected int vibrateOptionIndex = -1;

	protected int extraOptionIndex = -1;

	/**
	 * Extra option labels appended after the built-in ones; countOptions reserves one value for
	 * each.
	 */
	String[] optionNames;

	/**
	 * One flag per option, saved by saveOptions as a string of '1' and '0' under the "cfg"
	 * setting.
	 */
	boolean[] optionValues;

	/**
	 * One Vector per drawing layer, each holding AnimSprite or TileGrid objects; addLayer returns
	 * the index used by the other layer methods.
	 */
	private Vector layers = new Vector();

	/**
	 * Milliseconds since play started, summed from frame deltas; drives blinkOn during play.
	 */
	long accumulatedTime;

	long lastFrameTime;

	/**
	 * True while this canvas is the current Displayable; pauseThreads only acts when it is set.
	 */
	boolean onOwnDisplay;

	Displayable currentDisplayable;

	/**
	 * Bits of the keys currently held; keyPressed sets them and keyReleased clears them.
	 */
	protected long keyStateBits;

	/**
	 * Bits pressed since the last frame; runAnimationLoop clears it after each update.
	 */
	protected long pressedKeys;

	/**
	 * State saved by pauseThreads when the canvas was hidden, so startThreads can restart the
	 * right thread; -1 once consumed.
	 */
	int pendingState;

	/**
	 * Parallel to audioMimeTypes: playerFormats stores the shared index, chosen by the file
	 * extension found in preparePlayer.
	 */
	static final String[] audioExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3" };

	static final String[] audioMimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };

	/**
	 * Slot arrays, one entry per cached sound: player, source stream, format index, sound id (0
	 * marks a free slot), play count used to choose what to evict, and whether it was started by
	 * playSoundVolume.
	 */
	Player[] players;

	InputStream[] playerStreams;

	int[] playerFormats;

	short[] playerSoundIds;

	short[] playerPlayCounts;

	boolean[] playerActive;

	/**
	 * Length of the slot arrays; growPlayerArrays raises it by five when allocPlayerSlot runs out.
	 */
	int playerCapacity;

	/**
	 * Slots in use counted from index 0, including freed slots below the highest used one.
	 */
	int playerCount;

	/**
	 * Most players kept prefetched at once; initWithData sets 1, so preparing a second sound
	 * evicts the first.
	 */
	public int maxConcurrentPlayers;

	/**
	 * Number of players in PREFETCHED or STARTED state as counted by prefetchPlayer and
	 * evictPlayer.
	 */
	public int preparedCount;

	/**
	 * Byte budget for sound data held in streams; initWithData sets 32000. cachedBytes sums the
	 * lengths of loaded data.
	 */
	public int maxCachedBytes;

	public int cachedBytes;

	/**
	 * Passed to evictPlayer by prefetchPlayer: true keeps the player and only deallocates it,
	 * false closes and drops it; over the byte budget evictPlayer closes it either way.
	 */
	boolean releaseOnEvict;

	/**
	 * While true playSoundVolume starts nothing, so only one sound plays at a time; playerUpdate
	 * and stopAllSounds clear it.
	 */
	boolean soundPlaying;

	/**
	 * Menu labels; onCommand identifies a main menu choice by comparing the selected string with
	 * these fields by reference.
	 */
	String playLabel;

	String newGameLabel;

	String gameTitle;

	String helpLabel;

	String aboutLabel;

	String scoresLabel;

	String optionsLabel;

	String quitLabel;

	public Command okCommand;

	public Command yesCommand;

	public Command noCommand;

	public Command extraCommand;

	public Command emptyCommand;

	Form aboutForm;

	Form helpForm;

	Form confirmForm;

	List optionsList;

	public List mainMenu;

	Image[] menuIcons;

	/**
	 * Short-lived thread started by enterPhase; run sends it to changeState(pendingAction) instead
	 * of the loops.
	 */
	Thread actionThread;

	int pendingAction;

	/**
	 * Pixel rows of viewWidth each that drawView blits with drawRGB.
	 */
	public int[] frameBuffer;

	/**
	 * False while at least one platform lies under the player's feet; stepping down onto a ladder
	 * is only tried when true.
	 */
	boolean clearPath = true;

	int blockingCount;

	/**
	 * Freeze bonus length in ms. showNotify adds the time spent hidden, and it returns to 4000
	 * when the freeze ends.
	 */
	int freezeDuration = 4000;

	/**
	 * Shield length in ms, lengthened by showNotify the same way and reset to 10000 when the
	 * shield ends.
	 */
	int shieldDuration = 10000;

	protected static final int[][] palette = { { 15529610, 5486919 }, { 9882623, 16775641 }, { 212085, 1728692 }, { 984889, 16767896 }, { 10281727, 3588351 } };

	/**
	 * Ball diameters in level units by size index; a ball of size above 0 splits into two of the
	 * next size down.
	 */
	protected static final int[] ballSizes = { 16, 28, 40 };

	/**
	 * Player sprite frames cycled while climbing, going up the sequence and back down.
	 */
	protected static final byte[] climbFrames = { 16, 17, 18, 19, 18, 17 };

	/**
	 * Width and height in level units chosen by the third byte of each platform record: {30,10}
	 * lies flat, {10,30} stands upright.
	 */
	protected static final byte[][] platformSizes = { { 30, 10 }, { 10, 30 } };

	/**
	 * Per-size acceleration added to a ball's vertical step each frame. loadLevel rewrites entry 0
	 * to 90 + (level - 1) / 2, so level 11 gives 95, and the array is static, so the change holds
	 * for every instance.
	 */
	protected static final int[] ballGravity = { 90, 100, 80 };

	/**
	 * Horizontal speed per frame by size in 1/64 level units; 128 is two units a frame. Level
	 * files multiply it by a signed byte.
	 */
	protected static final int[] ballSpeeds = { 128, 160, 192 };

	/**
	 * Launch speed after a floor or platform bounce, multiplied by 64 into ball[5].
	 */
	protected static final int[] bounceSpeeds = { 12, 16, 16 };

	protected static final int[] ballMarkers = { -1, -1, -1 };

	protected static final Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * Screen points of the five map markers, one per block of ten levels.
	 */
	protected static final int[][] mapPoints = { { 22, 69 }, { 60, 138 }, { 77, 80 }, { 118, 91 }, { 56, 20 } };

	/**
	 * Shot arrays built by shotState.
	 */
	protected Vector activeShots = new Vector();

	protected Vector particles = new Vector();

	protected Vector textLines = null;

	/**
	 * Platform arrays from platformRect, each at the same index as its sprite in layerPlatforms.
	 */
	protected Vector platforms = null;

	/**
	 * Ball arrays from ballState, each at the same index as its sprite in layerBalls: [0],[1]
	 * position, [2] horizontal speed, [4] size, [5] launch speed, [6] diameter, [7] radius, [8]
	 * corner-bounce latch, [9] frames since launch, [10] colour type; lengths are level units
	 * times 64.
	 */
	protected Vector balls = null;

	/**
	 * Ladder arrays from ladderRect, five entries each.
	 */
	protected Vector ladders = new Vector();

	/**
	 * Collision boxes for balls, rebuilt by loadLevel by joining touching solid platforms; it
	 * holds the same arrays as platforms, not copies.
	 */
	protected Vector mergedPlatforms;

	/**
	 * Falling bonus sprites; bonusSpawnFrames and bonusStartY hold the frame each appeared in and
	 * its starting y at the same index.
	 */
	protected Vector bonusSprites = new Vector();

	protected Vector bonusSpawnFrames = new Vector();

	/**
	 * Wrapped lines of the current story page; null means drawStory wraps the text again.
	 */
	protected Vector storyLines = null;

	protected Vector bonusStartY = new Vector();

	public Graphics bufferGraphics;

	public Graphics overlayGraphics;

	public Graphics storyGraphics;

	/**
	 * Index into climbFrames, advanced on each climbing step.
	 */
	public int climbFrame = 0;

	/**
	 * Story picture shown in phase 3, 0 to 2; initGame sets -1 so the first story update brings it
	 * to 0.
	 */
	protected int stageIndex = 0;

	/**
	 * Height of one harpoon or chain tile in pixels, a fifth of the harpoon image.
	 */
	protected int shotSegmentHeight;

	protected int shotWidth;

	/**
	 * Screen pixels per 190 level units; loadLevel sets 160, so 95 level units appear at 95 * 160
	 * / 190 = 80 pixels.
	 */
	protected int scale;

	protected int screenWidth;

	protected int screenHeight;

	protected int charWidth;

	protected int charHeight;

	protected int bonusSize;

	/**
	 * Player top-left in screen pixels times 64; the walking step of 384 moves 6 pixels.
	 */
	protected int playerPosX;

	protected int playerPosY;

	protected int playerWidth;

	protected int playerHeight;

	/**
	 * Left edge of the visible part of the playfield in screen pixels.
	 */
	protected int cameraX;

	/**
	 * Play sub-phase read by updateGame, onInputBits and paintFrame: 0 map, 1 playing, 2 after the
	 * last life is lost, 3 story pictures, 4 level cleared, 5 ending text.
	 */
	protected int gamePhase = 1;

	/**
	 * First frame of the walking cycle: 0 after a right move, 4 after a left move.
	 */
	protected int facingFrame;

	/**
	 * Total pixel height of the wrapped story text as returned by drawStory; scrolling stops at
	 * storyHeight - 90.
	 */
	protected int storyHeight = -1;

	protected int scrollOffset;

	/**
	 * Player spawn point in screen pixels, read from the level file and scaled by scale / 190.
	 */
	protected int startX;

	protected int startY;

	protected AnimSprite playerSprite = null;

	protected AnimSprite bonusSprite = null;

	protected AnimSprite spareSprite = null;

	protected AnimSprite shieldSprite = null;

	protected AnimSprite mapMarker = null;

	protected AnimSprite arrowSprite = null;

	/**
	 * Layer indices returned by addLayer in loadAssets; paintFrame chooses the drawing order, not
	 * these numbers.
	 */
	protected int layerPlayer;

	protected int layerBonus;

	protected int layerEffects;

	protected int layerBalls;

	protected int layerPlatforms;

	/**
	 * Level time limit in seconds from the level file; timeLeft counts down from it.
	 */
	protected int levelTime = 0;

	protected int timeLeft = 0;

	/**
	 * Playfield width in screen pixels, set by loadLevel; balls use 310 * 190 / scale as their
	 * bound.
	 */
	protected int levelWidth;

	protected int lastShownTime = -1;

	/**
	 * One of the direction masks 0x10000, 0x20000, 0x40000, 0x80000 while that key is held, else
	 * 0; onKeyUp clears it on any key release.
	 */
	long heldDirection = 0L;

	/**
	 * Time the canvas was hidden during play, or 0; showNotify shifts the timers by the gap.
	 */
	long pauseTime = 0L;

	/**
	 * Updates since the phase began; animation, bonus lifetime, shot timing and the ending scroll
	 * count in it.
	 */
	protected int frameCount = 0;

	protected int levelNumber;

	/**
	 * Frame at which startDying ran; the death animation and respawn are timed from it.
	 */
	protected int deathFrame = -1;

	/**
	 * Frame of the last shot, driving the throwing animation; -1 when none.
	 */
	protected int shotFrame = -1;

	protected int bannerStep;

	/**
	 * Frame of the last hit, pickup or shot; updateGame resets it to -1 once more than three
	 * frames have passed.
	 */
	protected int hitFrame = -1;

	protected int shotKind = 0;

	/**
	 * energyTarget takes the damage and updateGame lowers energy to it on the next frame,
	 * vibrating; at 0 the player dies.
	 */
	protected int energy = 100;

	protected int energyTarget = 100;

	protected boolean ballsFrozen = false;

	protected boolean freshLevel = true;

	/**
	 * When true paintFrame draws a prepared screen (map, story, overlay with banner or ending)
	 * instead of the live playfield.
	 */
	protected boolean drawCached = false;

	protected boolean shieldActive = false;

	protected boolean gameEnded = false;

	protected boolean dying = false;

	protected boolean hideShots = false;

	protected boolean playerHit = false;

	protected boolean introActive = false;

	protected boolean resetNeeded = true;

	protected boolean tilesDirty = true;

	protected boolean climbing = false;

	protected boolean falling = false;

	protected boolean firstStage = true;

	protected boolean levelLoaded = false;

	/**
	 * Makes paintFrame redraw the HUD strip, which otherwise stays as last drawn.
	 */
	protected boolean hudDirty = true;

	/**
	 * In phase 4 the first fire press only sets this; a later press moves to the next level.
	 */
	protected boolean bannerShown = false;

	/**
	 * Start times in ms for each timed effect; -1 means not running.
	 */
	protected long freezeStartTime = -1L;

	protected long shieldStartTime = -1L;

	protected long timerStartTime = -1L;

	protected long mapStartTime = -1L;

	protected long levelClearedTime = -1L;

	protected long storyStartTime = -1L;

	protected int bonusStartTime2 = 0;

	/**
	 * Screen y of the floor, which is the top of the HUD image.
	 */
	protected int groundY;

	protected int score = 0;

	protected int maxShots = 1;

	protected int lives;

	/**
	 * Screen y where the ten-row shot column starts when its bottom is at groundY.
	 */
	protected int shotBaseY = 0;

	/**
	 * One-column, ten-row tile grids drawn for harpoon and chain shots; paintFrame refills their
	 * cells each frame.
	 */
	protected TileGrid harpoonColumn;

	protected TileGrid chainColumn;

	protected TileGrid currentShotColumn;

	protected TileGrid storyTiles;

	/**
	 * The platform (six entries) or ladder (five entries) under the player's feet, or null while
	 * falling or standing on the floor.
	 */
	public int[] standingOn = null;

	/**
	 * Upward speed of the banner image in pixels per frame; drawBanner lowers it by one every
	 * second frame.
	 */
	public int bannerSpeed;

	public int bannerY;

	/**
	 * Key sequence entry: cheatMode starts after key bit 0x400 in phase 1, cheatSequence collects
	 * 4-bit digits, and cheatEntered lets the next key pick a phase.
	 */
	boolean cheatMode = false;

	boolean cheatEntered = false;

	int cheatSequence;

	int cheatDigit;

	protected Image bonusImage = null;

	protected Image[] ballImages;

	protected Image hudImage = null;

	protected Image readyImage = null;

	protected Image[] platformImages = null;

	protected Image harpoonImage;

	protected Image anchorImage;

	protected Image fontImage;

	protected Image ladderImage;

	protected Image[] backgrounds = null;

	protected Image extraImage = null;

	protected Image mapImage = null;

	protected Image storyImage;

	protected Image storyBackground;

	protected Image[] resultImages;

	protected Image storyTileImage = null;

	protected Image[] storyPictures = null;

	protected Image endingBuffer;

	protected Image titleImage;

	protected Image overlayImage;

	Thread spareThread = null;

	/**
	 * True when the device font replaces the bitmap font image; chosen in the constructor.
	 */
	boolean useSystemFont = false;

	public void setGameData(ResourceStore store) {
		// Full screen mode must be on before getWidth is read for the viewport; screenGraphics is
		// the buffer Graphics that flushFrame paints into.
		this.gameData = store;
		setFullScreenMode(true);
		setViewport(0, 0, getWidth(), getHeight());
		screenGraphics = getGraphics();
	}

	public void flushFrame() {
		// Paints into the GameCanvas buffer and shows it. On any exception the frame is dropped
		// and a fresh Graphics is fetched for the next one.
		try {
			paintFrame(screenGraphics);
			flushGraphics();
		} catch (Exception e) {
			screenGraphics = getGraphics();
		}
	}

	private Graphics screenGraphics;

	public void setViewport(int viewX, int viewY, int viewWidth, int viewHeight) {
		// A change of size drops both pixel buffers, so they must be recreated at the new size
		// before drawView runs again.
		this.viewX = viewX;
		this.viewY = viewY;
		if (viewWidth != this.viewWidth || viewHeight != this.viewHeight) {
			backBuffer = null;
			frameBuffer = null;
		}
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public final void paintView(Graphics graphics) {
		// Uses the stored viewport origin.
		drawView(graphics, viewX, viewY);
	}

	/**
	 * One row of pixels copied into every row of frameBuffer to clear it; its length must be at
	 * least viewWidth.
	 */
	public int[] backBuffer;

	public int viewWidth;

	public int viewHeight;

	public int viewX;

	public int viewY;

	/**
	 * Set when frameBuffer holds new pixels; drawView clears it after blitting, and drawLayer
	 * calls paintView while it is set.
	 */
	public boolean needsRedraw;

	public void drawView(Graphics graphics, int viewX, int viewY) {
		// Clips a view that sticks out past the left or top edge: the hidden columns and rows are
		// skipped by moving srcOffset into frameBuffer and shrinking the drawn size. For viewX -3
		// and width 100, srcOffset becomes 3 and 97 columns are drawn at x 0; viewY -2 then adds 2
		// * 100 and drops two rows.
		if (needsRedraw) {
			int srcOffset = 0;
			int cw = this.viewWidth;
			int ch = this.viewHeight;
			graphics.setClip(viewX, viewY, this.viewWidth, this.viewHeight);
			clip: {
				if (viewX < 0) {
					// A view wholly left of the screen draws nothing; a view wholly above it is
					// skipped by the viewY test.
					if (viewX < -cw) {
						break clip;
					}
					srcOffset = -viewX;
					cw += viewX;
					viewX = 0;
				}
				if (viewY < 0) {
					if (viewY >= -ch) {
						srcOffset += this.viewWidth * -viewY;
						ch += viewY;
						viewY = 0;
						graphics.drawRGB(frameBuffer, srcOffset, this.viewWidth, viewX, viewY, cw, ch, true);
					}
				} else {
					graphics.drawRGB(frameBuffer, srcOffset, this.viewWidth, viewX, viewY, cw, ch, true);
				}
			}
			// Clearing runs after the blit so the next frame starts from the background row.
			if (clearEachFrame) {
				for (int foffs = 0; foffs < frameBuffer.length; foffs += viewWidth) {
					System.arraycopy(backBuffer, 0, frameBuffer, foffs, viewWidth);
				}
			}
		}
		needsRedraw = false;
	}

	public int getWidth() {
		return super.getWidth();
	}

	public int getBaseHeight() {
		// Layout height used by getHeight, fixed at 176 pixels whatever the canvas reports.
		return 176;
	}

	public void vibrate(long ms) {
		// Display.vibrate takes an int duration in ms.
		Display.getDisplay(gameData).vibrate((int) ms);
	}

	/**
	 * Hook called by setOption when the extra option changes; empty here.
	 */
	public void onFlagChanged(int flagIndex, boolean on) {
	}

	public void initRender(ResourceStore store) throws IOException {
		// waveTable comes from resource 5; setGameData must run first, since getWidth and the
		// viewport depend on full screen mode.
		setGameData(store);
		waveTable = ResourceStore.loadResource(5);
		progressX = 2;
		progressY = 2;
		progressWidth = 124;
		progressHeight = 4;

		progressColor = 0xBB0055;
		borderColor = 0;

		spinnerX = getWidth() - 10;
		spinnerY = getHeight() - 7;
		// Replaces the key codes at indices 14 to 20, which changes which keys mapKeyToBits turns
		// into those bits.
		keyCodes[14] = 0xFFFFFFFC;
		keyCodes[15] = 0xFFFFFFFF;
		keyCodes[16] = 0xFFFFFFC3;
		keyCodes[17] = 0xFFFFFFC2;
		keyCodes[18] = 0xFFFFFFC5;
		keyCodes[19] = 0xFFFFFFC4;
		keyCodes[20] = 0xFFFFFFE6;
		countOptions();
	}

	int countOptions() {
		// Only the sfx option gets a fixed index (0); optionNames entries follow from 1 on. The
		// returned count sizes optionValues, discarding any previous values.
		int count = 0;
		sfxOptionIndex = count++;
		if (optionNames != null) {
			count += optionNames.length;
		}
		optionValues = new boolean[count];
		return count;
	}

	public boolean[] getOptionValues() {
		return optionValues;
	}

	void loadOptions() {
		// Missing settings default to "1111"; only the first min(length, optionValues.length)
		// characters are read, so with two options "10" gives true, false and any further values
		// keep their previous state.
		String cfg = gameData.readSetting("cfg");
		if (cfg == null) {
			cfg = "1111";
		}
		for (int i = 0; i < Math.min(cfg.length(), optionValues.length); i++) {
			optionValues[i] = cfg.charAt(i) == '1';
		}
		applyOptions(optionValues);
	}

	void saveOptions() {
		// Writes one character per option in index order, the format loadOptions reads.
		String cfg = "";
		for (int i = 0; i < optionValues.length; i++) {
			cfg = new StringBuffer().append(cfg).append(optionValues[i] ? '1' : '0').toString();
		}
		gameData.writeSetting("cfg", cfg, true);
	}

	public void applyOptions(boolean[] values) {
		// Passes every value through setOptionChecked, last index first, so the side effects on
		// gameData and the list icons happen as if each option was chosen.
		for (int i = values.length - 1; i >= 0; i--) {
			setOptionChecked(i, values[i]);
		}
	}

	public void setOption(int index, boolean on) {
		// Music and sound effects exclude each other: turning one on while the other is on turns
		// the other off, and turning one off stops all sounds. The list position doubles as the
		// option index.
		optionValues[index] = on;
		if (index == musicOptionIndex) {
			gameData.musicOn = on;
			if (on && sfxOptionIndex != -1 && gameData.sfxOn) {
				setOptionChecked(sfxOptionIndex, false);
			}
			if (!on) {
				stopAllSounds(1);
			}
		} else if (index == sfxOptionIndex) {
			gameData.sfxOn = on;
			if (on && musicOptionIndex != -1 && gameData.musicOn) {
				setOptionChecked(musicOptionIndex, false);
			}
			if (!on) {
				stopAllSounds(0);
			}
		} else if (index == vibrateOptionIndex) {
			gameData.vibrateOn = on;
		} else if (index == extraOptionIndex) {
			gameData.extraOn = on;
			onFlagChanged(0, on);
		}
	}

	public boolean isOptionOn(int index) {
		return optionValues[index];
	}

	public Image loadImage(int id) throws IOException {
		// Tries a PNG file named from the upper-case hex id, e.g. id 45 gives "/_2D.png", then raw
		// bytes from ResourceStore; with neither it throws IOException.
		try {
			return Image.createImage(new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).append(".png").toString());
		} catch (Exception e) {
			byte[] b = ResourceStore.loadResource(id);
			if (b != null) {
				return Image.createImage(b, 0, b.length);
			}
			throw new IOException();
		}
	}

	public int addLayer() {
		// Returns the new layer's index, used by every other layer method.
		layers.addElement(new Vector());
		return layers.size() - 1;
	}

	public void addToLayer(int layer, Object obj) {
		((Vector) layers.elementAt(layer)).addElement(obj);
	}

	public void removeFromLayer(int layer, Object obj) {
		((Vector) layers.elementAt(layer)).removeElement(obj);
	}

	public void removeLayerItem(int layer, int index) {
		// An index at or past the end is ignored.
		Vector vector = (Vector) layers.elementAt(layer);
		if (index < vector.size()) {
			vector.removeElementAt(index);
		}
	}

	public void clearLayer(int layer) {
		Vector vector = (Vector) layers.elementAt(layer);
		while (vector.size() > 0) {
			vector.removeElementAt(0);
		}
	}

	public AnimSprite getLayerItem(int layer, int index) {
		// Throws ClassCastException if the item is a TileGrid.
		return (AnimSprite) ((Vector) layers.elementAt(layer)).elementAt(index);
	}

	public void drawLayer(int layer, Graphics graphics, int x, int y) {
		// Draws from the last element to the first, so the earliest added item ends up on top.
		Vector vector = (Vector) layers.elementAt(layer);
		for (int i = vector.size() - 1; i >= 0; i--) {
			Object element = vector.elementAt(i);
			if (element instanceof AnimSprite) {
				((AnimSprite) element).draw(this, graphics, x, y);
			} else if (element instanceof TileGrid) {
				((TileGrid) element).draw(graphics, x, y);
			}
		}
		if (needsRedraw) {
			paintView(graphics);
		}
	}

	public void setFrameRate(int fps) {
		// fps must be above zero.
		frameDelay = 1000 / fps;
	}

	public void runLoop() {
		// gameThread and loopThread both come here through run; the current thread decides which
		// job it does.
		Thread currentThread = Thread.currentThread();
		if (currentThread == gameThread) {
			// Loads only once; if loadAssets throws, loaded stays false and the loading screen
			// ignores keys.
			if (!loaded) {
				loadSplash();
				try {
					loadAssets();
					loaded = true;
				} catch (Exception e) {
				}
				if (startCommand != null) {
					this.addCommand(startCommand);
				}
			}
			// Redraws every 250 ms so the spinner blinks, until changeState or stopThreads
			// replaces gameThread.
			while (Thread.currentThread() == gameThread) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
				blinkOn = !blinkOn;
				flushFrame();
			}
		} else if (currentThread == loopThread) {
			// Drops the loading images under the same lock as drawState before play starts.
			synchronized (this) {
				spinnerImage = null;
				progressBar = null;
				System.gc();
			}
			runAnimationLoop();
		}
	}

	public void setLoadProgress(int progress) {
		// Repaints at once so the bar advances while loading runs on the same thread.
		loadProgress = progress;
		flushFrame();
	}

	public void drawIdle(Graphics graphics) {
	}

	private final void drawSplash(Graphics graphics) {
		// Fills the screen with progressColor and centres the image on it.
		Image image = splashImage;
		if (image != null) {
			graphics.setColor(progressColor);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			final int w = getWidth();
			final int h = getHeight();
			final int iw = image.getWidth();
			final int ih = image.getHeight();
			graphics.drawImage(image, (w - iw) / 2, (h - ih) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public synchronized void drawState(Graphics graphics) {
		// Synchronized with the image release in runLoop; paintFrame calls it for every state
		// except 2.
		graphics.setClip(0, 0, getWidth(), getHeight());
		if (state == 7) {
			if (splashImage != null) {
				drawSplash(graphics);
			}
			// After loading, the saved splash piece covers the bar and the spinner is shown.
			if (loaded) {
				if (progressBar != null) {
					graphics.drawImage(progressBar, progressX, progressY, Graphics.TOP | Graphics.LEFT);
				}
				drawSpinner(graphics);
			} else {
				if (loadProgress > 0) {
					graphics.setColor(progressColor);
					// The fill width is (loadProgress - 1) * progressWidth / 100, so 50 percent
					// fills 49 * 124 / 100 = 60 pixels.
					graphics.fillRect(progressX, progressY, (loadProgress - 1) * progressWidth / 100, progressHeight);
					graphics.setColor(borderColor);
					graphics.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
				}
			}
		} else {
			drawIdle(graphics);
		}
	}

	public void drawSpinner(Graphics graphics) {
		// Five shrinking lines form a downward triangle, each drawn twice: a border-coloured copy
		// one pixel down and right, then the face. When blinkOn is off, spinnerImage restores the
		// splash underneath.
		if (blinkOn && resumeCommand == null) {
			for (int i = 0; i < 5; i++) {
				graphics.setColor(borderColor);
				graphics.drawLine(spinnerX + i + 1, spinnerY + i + 1, (spinnerX + 10 - 1) - i, spinnerY + i + 1);
				graphics.setColor(progressColor);
				graphics.drawLine(spinnerX + i, spinnerY + i, (spinnerX + 10 - 2) - i, spinnerY + i);
			}
		} else {
			if (spinnerImage != null) {
				graphics.drawImage(spinnerImage, spinnerX, spinnerY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void loadSplash() {
		// Shows image 0 for two seconds, then image 2 as the loading background; a missing image
		// is skipped silently.
		try {
			splashImage = loadImage(0);
			flushFrame();
			Thread.sleep(2000);
		} catch (Exception e) {
		}
		try {
			splashImage = loadImage(2);
			// Copies the part of the splash that lies under the bar and under the spinner, so
			// drawState can paint those areas back over them later.
			progressBar = Image.createImage(progressWidth, progressHeight);
			progressBar.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - progressX, (getHeight() - splashImage.getHeight()) / 2 - progressY, Graphics.TOP
					| Graphics.LEFT);
			spinnerImage = Image.createImage(10, 10);
			spinnerImage.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - spinnerX, (getHeight() - splashImage.getHeight()) / 2 - spinnerY, Graphics.TOP
					| Graphics.LEFT);
			flushFrame();
		} catch (Exception e) {
		}
	}

	public int enterHighScore() {
		// Returns the state number that addHighScore gives back, which runAnimationLoop passes to
		// changeState.
		return gameData.addHighScore(getScore());
	}

	public void runAnimationLoop() {
		// Resets the frame clock so the first delta does not include the time before the loop
		// started.
		lastFrameTime = System.currentTimeMillis();
		// A game resumed after the canvas was hidden goes to the menu (state 8) unless
		// pauseRequested is set; with the flag set it is cleared and play continues.
		if (pendingState == 2) {
			pendingState = -1;
			if (!pauseRequested) {
				changeState(8);
				return;
			}
			pauseRequested = false;
		}
		while (Thread.currentThread() == loopThread) {
			long before = System.currentTimeMillis();
			long delta = before - lastFrameTime;
			lastFrameTime = before;
			accumulatedTime += delta;
			// accumulatedTime / 250 changes every 250 ms, so blinkOn flips four times a second.
			blinkOn = ((accumulatedTime / 250) & 1) == 0;
			if (exitRequested) {
				changeState(enterHighScore());
				previousState = 1;
				return;
			}
			try {
				// Any exception from updateGame ends the loop thread without a state change.
				updateGame(delta);
			} catch (Exception e) {
				return;
			}
			pressedKeys = 0;
			flushFrame();
			try {
				if (frameDelay > 0) {
					// Sleeps for the rest of the frame budget but at least 5 ms: at 10 fps an
					// update and paint taking 30 ms leave a 70 ms sleep.
					Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - before)));
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
			}
		}
	}

	public int getState() {
		return state;
	}

	public void showDisplayable(Displayable displayable) {
		// onOwnDisplay tracks whether this canvas is current, which pauseThreads relies on.
		Display display = Display.getDisplay(gameData);
		currentDisplayable = displayable;
		onOwnDisplay = displayable == this;
		if (display != null) {
			display.setCurrent(displayable);
		}
	}

	public void changeState(int newState) {
		// previousState is captured before the switch, and both loop threads are released, so a
		// running loop stops after its current frame; state is assigned only after the new screen
		// is shown.
		previousState = state;
		stopThreads();
		pressedKeys = 0;
		keyStateBits = 0;
		exitRequested = false;
		switch (newState) {
		// Falls through to the menu case after swapping the start command for the resume command.
		case 1:
			if (startCommand != null) {
				removeCommand(startCommand);
				addCommand(resumeCommand);
			}
		case 8:
			splashImage = null;
			buildMainMenu();
			showMainMenu();
			break;
		case 2:
			// A game already started continues; otherwise a saved level resumes or a new game
			// begins.
			if (!started) {
				if (!hasSavedGame()) {
					initGame();
				} else {
					resumeGame();
				}
			}
			// Back from play leads to the menu.
			previousState = 8;
			showGameCanvas();
			started = true;
			loopThread = new Thread(this);
			loopThread.start();
			break;
		case 3:
			showScores();
			break;
		case 4:
			showHelpForm();
			break;
		case 5:
			showAboutForm();
			break;
		case 6:
			showOptionsList();
			break;
		case 7:
		// Starts a new gameThread, which loads only if nothing has loaded yet.
		case 9:
			showDisplayable(this);
			gameThread = new Thread(this);
			gameThread.start();
			break;
		default:
			break;
		}
		state = newState;
	}

	public void onStateKeys(long bits) {
		checkKeyTransitions(bits);
	}

	public void onKeyTap(long keys) {
	}

	public void checkKeyTransitions(long bits) {
		// On the loading screen any key moves to the menu once loaded; during play keys mapped to
		// bits 8192 or 16384 go to the menu.
		if (state == 7) {
			if (loaded) {
				changeState(1);
			}
		} else if (state == 2) {
			if ((bits & 16384) > 0 || (bits & 8192) > 0) {
				changeState(8);
			}
		}
	}

	int mapKeyToBits(int keyCode) {
		// Scans every entry, so duplicate codes give several bits. keyCodes[4] is 52: it adds
		// keyBits[4] = 16 and extraKeyBits[4] = 0x10000, giving 0x10010.
		int result = 0;
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCode == keyCodes[i]) {
				result |= keyBits[i];
			}
		}
		// extraKeyBits has twelve entries, so only the first twelve keyCodes entries add a second
		// bit.
		for (int i = 0; i < extraKeyBits.length; i++) {
			if (keyCode == keyCodes[i]) {
				result |= extraKeyBits[i];
			}
		}
		return result;
	}

	public void keyPressed(int keyCode) {
		// Keys that map to no bits are recorded nowhere and call no handler.
		int bits = mapKeyToBits(keyCode);
		pressedKeys |= bits;
		keyStateBits |= bits;
		if (bits != 0) {
			onInputBits(bits);
		}
	}

	public void keyReleased(int keyCode) {
		int bits = mapKeyToBits(keyCode);
		// Clears only the held-state bits; pressedKeys keeps them until the frame ends.
		keyStateBits &= ~bits;
		if (bits != 0) {
			onKeyUp(bits);
		}
	}

	public void keyRepeated(int keyCode) {
	}

	public void retryState() {
		// Returns to the state before the last changeState.
		changeState(previousState);
	}

	public void stopThreads() {
		// Loops compare Thread.currentThread with these fields, so nulling them ends both loops
		// without interrupting them.
		loopThread = null;
		gameThread = null;
	}

	public void startThreads() {
		// Restarts the thread matching the state saved by pauseThreads; the game loop is only
		// restarted when none is set.
		if (pendingState == 7 || pendingState == 9) {
			gameThread = new Thread(this);
			gameThread.start();
			pendingState = -1;
		} else if (pendingState == 2 && loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
	}

	public void pauseThreads() {
		// Only acts while this canvas is current, so hiding a menu or form leaves pendingState
		// alone.
		if (onOwnDisplay) {
			stopThreads();
			pendingState = state;
			onOwnDisplay = false;
		}
	}

	public void requestExit() {
		// The game loop acts on exitRequested at the start of its next frame.
		started = false;
		exitRequested = true;
	}

	public void handleCommand(Command command, Displayable displayable) {
		// The resume and start commands act as the key with bit 16384.
		if (command == resumeCommand || command == startCommand) {
			checkKeyTransitions(16384);
		}
	}

	public void initWithData(ResourceStore store) throws IOException {
		initRender(store);
		this.gameData = store;
		// Starts with five sound slots and the budgets used by prefetchPlayer.
		growPlayerArrays(5);
		maxConcurrentPlayers = 1;
		releaseOnEvict = false;
		maxCachedBytes = 32000;
	}

	public void playSound(int channel, int soundId) {
		// One play at full volume on the given channel.
		playSoundLooping(channel, soundId, 1, false);
	}

	public void playSoundLooping(int channel, int soundId, int loopCount, boolean on) {
		playSoundVolume(channel, soundId, loopCount, on, 100);
	}

	public void playSoundVolume(int channel, int soundId, int loopCount, boolean mute, int level) {
		// Channel 0 needs sound effects on and any higher channel needs music on.
		if (channel == 0 && !gameData.sfxOn) {
			return;
		}
		if (channel >= 1 && !gameData.musicOn) {
			return;
		}
		if (!gameData.sfxOn && !gameData.musicOn) {
			return;
		}
		// A sound already playing blocks the new one instead of mixing.
		if (soundPlaying) {
			return;
		}
		try {
			// Prepares or reuses the player for the sound, then restarts it from the start; every
			// failure is swallowed and nothing plays.
			int idx = preparePlayer(soundId);
			playerActive[idx] = true;
			players[idx].setLoopCount(loopCount);
			// Players without a VolumeControl throw here; the level is then left as is.
			try {
				((VolumeControl) players[idx].getControl("VolumeControl")).setLevel(level);
			} catch (Exception e) {
			}
			try {
				players[idx].setMediaTime(0);
			} catch (MediaException mediaException) {
			}
			players[idx].start();
			// The play count makes often played sounds the last to be evicted.
			playerPlayCounts[idx]++;
			soundPlaying = true;
		} catch (Exception e) {
		}
	}

	public void stopAllSounds(int mode) {
		// Every cached player is stopped whatever mode is passed; the STOPPED events then release
		// them through playerUpdate.
		for (int i = 0; i < playerCount; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
				} catch (MediaException e) {
				}
			}
		}
		soundPlaying = false;
	}

	public void playerUpdate(Player player, String status, Object event) {
		// On any end event the matching slot, if it was started by playSoundVolume, is released
		// along with its data, and a new sound may start.
		if (status.equals(END_OF_MEDIA) || status.equals(STOPPED) || status.equals(DEVICE_UNAVAILABLE) || status.equals(CLOSED)) {
			int i;
			for (i = 0; i < playerCount && players[i] != player; i++) {
			}
			if (i < playerCount && playerActive[i]) {
				playerActive[i] = false;
				releasePlayer(playerSoundIds[i]);
			}
			soundPlaying = false;
		}
	}

	public int preparePlayer(int index) throws MediaException, IOException {
		// Reuses the slot holding this sound id or takes a free one. Data comes from ResourceStore
		// by id with a format from getFormatIndex() - 3, or else from the first file "/_<hex
		// id>.<ext>" found in audioExtensions order; with neither it throws IOException.
		int i = findPlayerSlot(index);
		if (i == -1) {
			i = allocPlayerSlot();
			playerSoundIds[i] = (short) index;
			playerPlayCounts[i] = 0;
		}
		if (playerStreams[i] == null) {
			byte[] data = ResourceStore.loadResource(index);
			int fmt;
			if (data == null) {
				for (fmt = 0; fmt < audioExtensions.length; fmt++) {
					data = ResourceStore.loadNamedResource(new StringBuffer().append("/_").append(Integer.toHexString(index).toUpperCase()).append(".").append(audioExtensions[fmt]).toString());
					if (data != null) {
						break;
					}
				}
				if (data == null) {
					throw new IOException();
				}
			} else {
				fmt = gameData.getFormatIndex() - 3;
			}
			// Counts the bytes now held in the stream against maxCachedBytes.
			cachedBytes += data.length;
			playerStreams[i] = new ByteArrayInputStream(data);
			playerFormats[i] = fmt;
		}
		// Rewinds the stream before a new player reads it.
		playerStreams[i].reset();
		if (players[i] == null) {
			players[i] = Manager.createPlayer(playerStreams[i], audioMimeTypes[playerFormats[i]]);
			players[i].addPlayerListener(this);
		}
		// May evict other players to stay within the budgets.
		prefetchPlayer(i);
		return i;
	}

	public void releasePlayer(int index) {
		// Closes the player through evictPlayer, then frees the slot for allocPlayerSlot by
		// setting its sound id to 0.
		int i = findPlayerSlot(index);
		if (i != -1) {
			try {
				evictPlayer(i, false);
				// Under budget evictPlayer keeps the stream: it goes here, and its bytes with it.
				if (playerStreams[i] != null) {
					playerStreams[i].reset();
					cachedBytes -= playerStreams[i].available();
				}
				playerStreams[i] = null;
				playerSoundIds[i] = 0;
				// The count only shrinks when the freed slot was the last one, so freed slots in
				// the middle stay counted until reused.
				if (i == playerCount - 1) {
					playerCount--;
				}
			} catch (Exception e) {
			}
		}
	}

	private void growPlayerArrays(int newCapacity) {
		// Copies the first playerCount entries of each old array into arrays of the new size.
		Player[] oldPlayers = players;
		boolean[] oldActive = playerActive;
		short[] oldSoundIds = playerSoundIds;
		short[] oldPlayCounts = playerPlayCounts;
		InputStream[] oldStreams = playerStreams;
		int[] oldFormats = playerFormats;
		players = new Player[newCapacity];
		playerSoundIds = new short[newCapacity];
		playerActive = new boolean[newCapacity];
		playerPlayCounts = new short[newCapacity];
		playerStreams = new InputStream[newCapacity];
		playerFormats = new int[newCapacity];
		if (oldPlayers != null) {
			System.arraycopy(oldPlayers, 0, players, 0, playerCount);
			System.arraycopy(oldActive, 0, playerActive, 0, playerCount);
			System.arraycopy(oldSoundIds, 0, playerSoundIds, 0, playerCount);
			System.arraycopy(oldPlayCounts, 0, playerPlayCounts, 0, playerCount);
			System.arraycopy(oldStreams, 0, playerStreams, 0, playerCount);
			System.arraycopy(oldFormats, 0, playerFormats, 0, playerCount);
		}
		playerCapacity = newCapacity;
	}

	private int findPlayerSlot(int soundId) {
		// Linear search over the used slots; -1 when the id is not cached.
		int i = 0;
		while (i < playerCount && playerSoundIds[i] != soundId) {
			i++;
		}
		if (i < playerCount) {
			return i;
		}
		return -1;
	}

	private int allocPlayerSlot() {
		// Takes the first slot with a sound id of 0 or less, else appends one, growing the arrays
		// by five when full: with capacity 5 and five used slots the arrays grow to 10 and slot 5
		// is returned.
		int i = 0;
		while (i < playerCount && playerSoundIds[i] > 0) {
			i++;
		}
		if (i == playerCount) {
			if (playerCount == playerCapacity) {
				growPlayerArrays(playerCapacity + 5);
			}
			playerCount++;
		}
		return i;
	}

	private void prefetchPlayer(int slot) {
		int state = players[slot].getState();
		// Only a player not yet prefetched needs room in the budgets.
		if (state != Player.PREFETCHED && state != Player.STARTED) {
			// Evicts the least-played other player while too many are prefetched or too many bytes
			// are cached. With one player allowed and sound A prefetched, preparing B closes A,
			// the count drops to 0, and B is prefetched.
			while (preparedCount >= maxConcurrentPlayers || cachedBytes > maxCachedBytes) {
				int evictSlot = -1;
				int minPlays = Integer.MAX_VALUE;
				for (int i = 0; i < playerCount; i++) {
					if (slot != i) {
						if (players[i] != null) {
							int s = players[i].getState();
							// Over the byte budget any player with a slot is a candidate, even one
							// not prefetched.
							if (s == Player.PREFETCHED || s == Player.STARTED || cachedBytes > maxCachedBytes) {
								if (playerPlayCounts[i] < minPlays) {
									evictSlot = i;
									minPlays = playerPlayCounts[i];
								}
							}
						}
					}
				}
				if (evictSlot == -1) {
					// With nothing left to evict, the player is left unprefetched; start will then
					// prepare it itself.
					return;
				}
				evictPlayer(evictSlot, releaseOnEvict);
			}
			try {
				players[slot].prefetch();
				preparedCount++;
			} catch (Exception e) {
			}
		}
	}

	private void evictPlayer(int slot, boolean deallocate) {
		// Keeps preparedCount in step before the player leaves the prefetched state.
		int s = players[slot].getState();
		if (s == Player.PREFETCHED || s == Player.STARTED) {
			preparedCount--;
		}
		// Over the byte budget the player is always closed and its stream dropped so its bytes
		// come off cachedBytes.
		if (cachedBytes > maxCachedBytes) {
			deallocate = false;
		}
		if (deallocate) {
			try {
				players[slot].stop();
				players[slot].deallocate();
			} catch (Exception e) {
			}
		} else {
			players[slot].close();
			players[slot] = null;
		}
		if (cachedBytes > maxCachedBytes) {
			try {
				playerStreams[slot].reset();
				cachedBytes -= playerStreams[slot].available();
				playerStreams[slot] = null;
			} catch (Exception e) {
			}
		}
	}

	public void loadMenu(ResourceStore store) throws IOException {
		// Sets up rendering, sound and commands, then reads menu labels from fixed indices of the
		// string table.
		initWithData(store);
		createCommands();
		gameTitle = store.strings[1];
		helpLabel = store.strings[3];
		optionsLabel = store.strings[20];
		scoresLabel = store.strings[2];
		quitLabel = store.strings[10];
		newGameLabel = store.strings[34];
		buildConfirmForm();
		menuIcons = new Image[7];
		for (int i = 0; i < menuIcons.length; i++) {
			// Icons 6 to 12 in order: play, help, options, scores, quit, then the unchecked and
			// checked option marks.
			menuIcons[i] = loadImageSafe(6 + i);
		}
		buildHelpForm(store.strings[39]);
		aboutLabel = store.strings[11];
		aboutForm = new Form(store.strings[11]);
		aboutForm.append(store.strings[36] + store.getAppProperty("MIDlet-Version") + "\n(2004/08/31 17:30h)");
		aboutForm.setCommandListener(this);
		aboutForm.addCommand(okCommand);
	}

	public void buildConfirmForm() {
		// Asks before a new game replaces the saved one; yes and no are handled in onCommand.
		confirmForm = new Form(gameData.strings[34]);
		confirmForm.append(gameData.strings[35]);
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(noCommand);
		confirmForm.setCommandListener(this);
	}

	public void buildMainMenu() {
		// Rebuilt on every visit to the menu so its entries match whether a game is running or
		// saved.
		boolean hasSave = hasSavedGame();
		mainMenu = new List(gameData.strings[40], List.IMPLICIT);
		// The play label is string 1 while a game runs, 14 with a saved game, else 28.
		playLabel = gameData.strings[started ? 1 : hasSave ? 14 : 28];
		mainMenu.append(playLabel, menuIcons[0]);
		if (hasSave || started) {
			mainMenu.append(newGameLabel, menuIcons[0]);
		}
		Vector extra = getExtraOptions();
		if (extra != null) {
			// Extra entries come as triples of label, icon and flags: flag 1 shows the entry
			// before a game starts, flag 2 after.
			for (int i = 0; i < extra.size() / 3; i++) {
				int flags = ((Integer) extra.elementAt(i * 3 + 2)).intValue();
				if ((!started && (flags & 1) == 1) || (started && (flags & 2) == 2)) {
					mainMenu.append((String) extra.elementAt(i * 3), (Image) extra.elementAt(i * 3 + 1));
				}
			}
		}
		mainMenu.append(helpLabel, menuIcons[1]);
		mainMenu.append(optionsLabel, menuIcons[2]);
		mainMenu.append(scoresLabel, menuIcons[3]);
		mainMenu.append(aboutLabel, menuIcons[1]);
		mainMenu.append(quitLabel, menuIcons[4]);
		mainMenu.setCommandListener(this);
		if (extraCommand != null) {
			mainMenu.addCommand(extraCommand);
		}
	}

	public Vector getExtraOptions() {
		// Hook for extra menu entries; null adds none.
		return null;
	}

	Image loadImageSafe(int id) {
		// Returns null instead of failing, so a missing icon only leaves the entry without one.
		try {
			return loadImage(id);
		} catch (Exception e) {
			return null;
		}
	}

	public void showMainMenu() {
		showDisplayable(mainMenu);
	}

	public void showGameCanvas() {
		showDisplayable(this);
	}

	public void showHelpForm() {
		showDisplayable(helpForm);
	}

	public void showAboutForm() {
		showDisplayable(aboutForm);
	}

	public void showOptionsList() {
		// Rebuilt on each visit. The list position is used as the option index, which holds while
		// entries are appended in index order, as countOptions numbers them.
		optionsList = new List(gameData.strings[20], List.IMPLICIT);
		if (musicOptionIndex != -1) {
			optionsList.append(gameData.strings[4], null);
		}
		if (sfxOptionIndex != -1) {
			optionsList.append(gameData.strings[5], null);
		}
		if (vibrateOptionIndex != -1) {
			optionsList.append(gameData.strings[6], null);
		}
		if (extraOptionIndex != -1) {
			optionsList.append(gameData.strings[7], null);
		}
		if (optionNames != null) {
			for (int i = 0; i < optionNames.length; i++) {
				optionsList.append(optionNames[i], null);
			}
		}
		optionsList.setCommandListener(this);
		optionsList.addCommand(okCommand);
		// Sets each entry's icon from the current values.
		applyOptions(optionValues);
		showDisplayable(optionsList);
	}

	public void setOptionChecked(int index, boolean on) {
		// Updates the value, then the icon in the open options list: menuIcons[6] for on,
		// menuIcons[5] for off.
		setOption(index, on);
		if (optionsList != null) {
			String label = optionsList.getString(index);
			optionsList.set(index, label, on ? menuIcons[6] : menuIcons[5]);
		}
	}

	public void onMenuText(String text) {
	}

	public void onCommand(Command command, Displayable displayable) {
		handleCommand(command, displayable);
		// Ok and no return to the state before the last change.
		if (command == okCommand || command == noCommand) {
			enterPhase(previousState);
		} else if (command == yesCommand) {
			// Yes on the confirmation form starts a new game at once; yes elsewhere goes to the
			// menu.
			if (displayable == confirmForm) {
				initGame();
				enterPhase(2);
			} else {
				changeState(1);
			}
		}
		if (displayable == optionsList && command == List.SELECT_COMMAND) {
			int selectedIndex = optionsList.getSelectedIndex();
			setOptionChecked(selectedIndex, !isOptionOn(selectedIndex));
		} else if (displayable == mainMenu) {
			String label = mainMenu.getString(mainMenu.getSelectedIndex());
			// Compared by reference with the label fields; a string that matches none goes to
			// onMenuText.
			if (label == playLabel) {
				enterPhase(2);
			} else if (label == newGameLabel) {
				previousState = 1;
				showDisplayable(confirmForm);
			} else if (label == helpLabel) {
				enterPhase(4);
			} else if (label == scoresLabel) {
				enterPhase(3);
			} else if (label == aboutLabel) {
				enterPhase(5);
			} else if (label == optionsLabel) {
				enterPhase(6);
			} else if (label == quitLabel) {
				gameData.destroyApp(true);
			} else {
				onMenuText(label);
			}
		}
	}

	void enterPhase(int phase) {
		// changeState runs on a new thread, off the command callback thread.
		pendingAction = phase;
		actionThread = new Thread(this);
		actionThread.start();
	}

	public void run() {
		// Only actionThread changes state here; gameThread and loopThread run their loops.
		if (Thread.currentThread() == actionThread) {
			changeState(pendingAction);
		} else {
			runLoop();
		}
	}

	public void loadGame(ResourceStore store) throws IOException {
		loadMenu(store);
	}

	public void showScores() {
		Form form = new Form(gameData.strings[2]);
		StringBuffer sb = new StringBuffer();
		// One line per stored score: rank, name, score.
		for (int i = 0; i < gameData.highCount; i++) {
			sb.append(i + 1);
			sb.append(". ");
			sb.append(gameData.highNames[i]);
			sb.append(" ");
			sb.append(gameData.highScores[i]);
			sb.append("\n");
		}
		Item item = new StringItem(null, sb.toString());
		item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
		form.append(item);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		showDisplayable(form);
	}

	public void buildHelpForm(String message) {
		helpForm = new Form(gameData.strings[3]);
		Item item = new StringItem(null, message);
		item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
		helpForm.append(item);
		helpForm.setCommandListener(this);
		helpForm.addCommand(okCommand);
	}

	public void createCommands() {
		// Replaces the resume command on the ResourceStore's main screen; yes and ok use the
		// Siemens command type with the centre key icon.
		gameData.mainScreen.removeCommand(gameData.resumeCommand);
		gameData.resumeCommand = new com.siemens.mp.lcdui.Command(gameData.strings[21], Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
		gameData.mainScreen.addCommand(gameData.resumeCommand);
		yesCommand = new com.siemens.mp.lcdui.Command(gameData.strings[32], Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
		noCommand = new Command(gameData.strings[13], Command.BACK, 0);
		okCommand = new com.siemens.mp.lcdui.Command(gameData.strings[32], Command.BACK, 0, Resource.getCenterKeyIcon(1));
		emptyCommand = new Command("", Command.BACK, 0);
	}

	public void commandAction(Command command, Displayable displayable) {
		onCommand(command, displayable);
	}

	public void loadGameData(ResourceStore store) throws IOException {
		loadGame(store);
	}

	public boolean hasSavedGame() {
		// A saved level exists while the "lvl" setting is present; initGame and the end of a game
		// clear it.
		return gameData.readSetting("lvl") != null;
	}

	public void resumeGame() {
		// Skipped while a story sequence is running; otherwise level, lives and score come from
		// settings, defaulting to 1, 5 and 0, and play resumes at the map.
		if (gamePhase != 3) {
			resetNeeded = true;
			String levelText = gameData.readSetting("lvl");
			if (levelText == null) {
				levelNumber = 1;
			} else {
				levelNumber = Integer.valueOf(levelText);
			}
			String livesText = gameData.readSetting("li");
			if (livesText == null) {
				lives = 5;
			} else {
				lives = Integer.valueOf(livesText);
			}
			resetLevelState();
			String scoreText = gameData.readSetting("score");
			if (scoreText == null) {
				score = 0;
			} else {
				score = Integer.valueOf(scoreText);
			}
			bonusStartTime2 = 20;
			gameEnded = false;
			readyImage = null;
			enterPhaseLocal(0);
		}
	}

	public void initGame() {
		// Clears the saved level and starts at level 1 with five lives and the story pictures.
		gameData.writeSetting("lvl", null, true);
		gameData.writeSetting("li", "5", true);
		resetNeeded = true;
		levelNumber = 1;
		lives = 5;
		resetLevelState();
		score = 0;
		bonusStartTime2 = 20;
		gameEnded = false;
		readyImage = null;
		firstStage = true;
		stageIndex = -1;
		gamePhase = 3;
		enterPhaseLocal(3);
	}

	public void resetLevelState() {
		// Resets shots, energy, bonuses and the player's footing for a new level or a resumed
		// game.
		activeShots.removeAllElements();
		energyTarget = 100;
		energy = 100;
		shotKind = 0;
		maxShots = 1;
		shieldActive = false;
		ballsFrozen = false;
		shieldStartTime = -1;
		removeFromLayer(layerPlayer, shieldSprite);
		heldDirection = 0;
		if (playerSprite != null) {
			playerSprite.setFrame(0);
		}
		standingOn = null;
		climbing = false;
		falling = false;
	}

	public void enterPhaseLocal(int phase) {
		// Each entry resets the cached drawing, the cleared-level timer and the frame rate, then
		// prepares the phase and plays its sound.
		try {
			drawCached = false;
			readyImage = null;
			drawCached = false;
			levelClearedTime = -1;
			setFrameRate(10);
			switch (phase) {
			case 0:
				// The map is drawn from a prepared screen; mapStartTime drives the line drawn to
				// the next marker.
				drawCached = true;
				readyImage = loadImage(21);
				mapStartTime = System.currentTimeMillis();
				playSound(0, 70);
				break;
			case 1:
				introActive = true;
				heldDirection = 0;
				break;
			case 2:
				System.gc();
				playSound(0, 68);
				resetBanner();
				break;
			case 3:
				// The story runs at 20 fps for the tile reveal.
				setFrameRate(20);
				storyLines = null;
				drawCached = true;
				tilesDirty = true;
				scrollOffset = 0;
				playSound(0, 72);
				buildTileMap();
				break;
			case 4:
				resetBanner();
				playSound(0, 69);
				break;
			case 5:
				drawCached = true;
				// Prepares the ending backdrop once: title image, darkened, with the ending text
				// wrapped to the screen width less two characters.
				bufferGraphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				darken(bufferGraphics);
				textLines = new Vector();
				wrapText(textLines, gameData.strings[53], screenWidth - 2 * charWidth);
				playSound(0, 67);
				frameCount = 0;
				break;
			default:
				break;
			}
		} catch (IOException e) {
		}
		// Set last, after the phase is prepared, even when an image failed to load.
		gamePhase = phase;
	}

	public void startDying() {
		// Frame 12 starts the death animation that updateGame advances for four frames.
		playerSprite.setFrame(12);
		activeShots.removeAllElements();
		dying = true;
		deathFrame = frameCount;
	}

	public void respawn() {
		// With lives left the player reappears at the start point, falling, with a fresh shield;
		// with none the game moves to phase 2.
		dying = false;
		if (lives > 0) {
			lives--;
			energy = 100;
			playerSprite.setFrame(0);
			playerSprite.setVisible(true);
			activateShield();
			hudDirty = true;
			playerPosX = (startX - playerWidth / 2) * 64;
			playerPosY = (startY - playerHeight) * 64;
			standingOn = null;
			falling = true;
			climbing = false;
		} else {
			enterPhaseLocal(2);
		}
		freshLevel = false;
		shotKind = 0;
		energy = 100;
		energyTarget = 100;
		playerSprite.setVisible(true);
		maxShots = 1;
		// A timer that ran out restarts from the full level time.
		if (timeLeft == 0) {
			timerStartTime = System.currentTimeMillis();
		}
		ballsFrozen = false;
	}

	public void resetSpriteFrame() {
		// Frames above 7 belong to throwing, climbing or dying, so they fall back to facing right.
		shotFrame = -1;
		if (facingFrame > 7) {
			facingFrame = 0;
		}
		playerSprite.setFrame(facingFrame);
	}

	public void buildTileMap() {
		// Covers the story picture with a grid of 16-pixel cells, one more in each direction than
		// fit; a 128 by 90 picture gives 9 columns and 6 rows. Every cell starts at 6 and
		// updateGame counts them down.
		storyStartTime = System.currentTimeMillis();
		int rows = storyPictures[0].getHeight() / 16 + 1;
		int cols = storyPictures[0].getWidth() / 16 + 1;
		byte[] cells = new byte[cols * rows];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = 6;
		}
		storyTiles = new TileGrid(cols, rows, storyTileImage, 16, 16, cells);
		scrollOffset = 0;
	}

	// integer square root, bit by bit
	static final int isqrt(long value) {
		// Each step tests one bit of the root from bit 15 down: (2 * root + bit) << shift is (root
		// + bit)^2 - root^2, so the bit is kept when the rest of value covers it. isqrt(100)
		// returns 10.
		long root = 0L;
		long bit = 32768L;
		int shift = 15;
		do {
			long trial = (root << 1) + bit << shift--;
			if (value >= trial) {
				root += bit;
				value -= trial;
			}
		} while ((bit >>= 1) > 0L);
		return (int) root;
	}

	public void spawnBall(int x, int y, int speed, int size, int type) {
		// Coordinates are level units; the ball array stores them times 64, the sprite in screen
		// pixels. Ball sheets hold square frames, one per colour type.
		balls.addElement(ballState(x * 64, y * 64, speed, size, type));
		AnimSprite sprite = new AnimSprite(ballImages[size], ballImages[size].getWidth(), ballImages[size].getWidth());
		sprite.setFrame(type);
		sprite.setPosition(x * scale / 190, y * scale / 190);
		addToLayer(layerBalls, sprite);
	}

	public void addPlatform(int x, int y, int kind, int frame) {
		// The fourth argument becomes both the sprite frame and entry 4 of the platform array.
		platforms.addElement(platformRect(x, y, platformSizes[kind][0], platformSizes[kind][1], frame));
		AnimSprite sprite = new AnimSprite(platformImages[kind], platformImages[kind].getWidth(), platformImages[kind].getHeight() / 2);
		sprite.setFrame(frame);
		sprite.setPosition(x * scale / 190, y * scale / 190);
		addToLayer(layerPlatforms, sprite);
	}

	public void loadLevel(int level) {
		// Saves progress so a later start resumes at this level.
		levelLoaded = true;
		gameData.writeSetting("lvl", new StringBuffer().append("").append(level).toString(), false);
		gameData.writeSetting("li", new StringBuffer().append("").append(lives).toString(), true);
		gameData.writeSetting("score", new StringBuffer().append("").append(score).toString(), true);
		// Two-digit file name: level 7 loads "/lvl07.lvl".
		String name = new StringBuffer().append("").append(level / 10).append(level % 10).toString();
		ballGravity[0] = 90 + (level - 1) / 2;
		resetLevelState();
		resetNeeded = false;
		scale = 160;
		balls = new Vector();
		clearLayer(layerBalls);
		clearLayer(layerPlatforms);
		clearLayer(layerBonus);
		platforms = new Vector();
		ladders = new Vector();
		DataInputStream stream = null;
		try {
			// Level file: short time limit, short start x, short start y, then a count and records
			// for balls (short x, byte y, byte size, signed byte speed factor), platforms (short
			// x, byte y, byte shape, byte frame) and ladders (short x, byte y, byte height). A
			// read error keeps whatever was loaded so far.
			stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/lvl").append(name).append(".lvl").toString()));
			levelTime = timeLeft = stream.readShort();
			startX = stream.readShort() * scale / 190;
			startY = stream.readShort() * scale / 190;
			lastShownTime = -1;
			int ballCount = stream.readByte() & 0xff;
			for (int i = 0; i < ballCount; i++) {
				short ballX = stream.readShort();
				int ballY = stream.readByte() & 0xff;
				byte size = stream.readByte();
				// A negative speed factor starts the ball moving left; the colour type is random.
				spawnBall(ballX, ballY, stream.readByte() * ballSpeeds[size], size, ResourceStore.random(4));
			}
			int platformCount = stream.readByte() & 0xff;
			for (int i = 0; i < platformCount; i++) {
				addPlatform(stream.readShort(), stream.readByte() & 0xff, stream.readByte(), stream.readByte());
			}
			int ladderCount = stream.readByte() & 0xff;
			for (int i = 0; i < ladderCount; i++) {
				ladders.addElement(ladderRect(stream.readShort(), stream.readByte() & 0xff, 8, stream.readByte() & 0xff, 0));
			}
		} catch (Exception e) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		levelWidth = 220;
		playerPosX = (startX - playerWidth / 2) * 64;
		playerPosY = (startY - playerHeight) * 64;
		freshLevel = true;
		levelClearedTime = -1L;
		mergedPlatforms = new Vector();
		// Only the array references are copied, so merged blocks change the platform arrays too.
		for (int i = 0; i < platforms.size(); i++) {
			mergedPlatforms.addElement(platforms.elementAt(i));
		}
		// join adjacent solid blocks of equal size into larger collision boxes
		int first = 0;
		int second = 0;
		int merged = 0;
		while (first < mergedPlatforms.size()) {
			int[] block = (int[]) mergedPlatforms.elementAt(first);
			// Removable blocks (entry 4 equal to 0) are never merged.
			if (block[4] == 0) {
				first++;
				continue;
			}
			while (second < mergedPlatforms.size()) {
				if (second == first) {
					second++;
					continue;
				}
				int[] other = (int[]) mergedPlatforms.elementAt(second);
				if (other[4] == 0) {
					second++;
					continue;
				}
				// Joins two blocks that touch side by side at equal y and height, or one above the
				// other at equal x and width. A 30-wide block at x 0 and one at x 30 with the same
				// y and height become one block 60 wide.
				if (other[0] == block[0] + block[2] && other[1] == block[1] && other[3] == block[3]) {
					block[2] += other[2];
					merged = 1;
				} else if (other[0] + other[2] == block[0] && other[1] == block[1] && other[3] == block[3]) {
					block[2] += other[2];
					block[0] = other[0];
					merged = 1;
				} else if (other[1] == block[1] + block[3] && block[0] == other[0] && other[2] == block[2]) {
					block[3] += other[3];
					merged = 1;
				} else if (other[1] + other[3] == block[1] && block[0] == other[0] && other[2] == block[2]) {
					block[3] += other[3];
					block[1] = other[1];
					merged = 1;
				} else {
					second++;
				}
				if (merged != 0) {
					break;
				}
			}
			// After each merge the scan restarts from the first block, since the grown block may
			// now touch others.
			if (merged != 0) {
				merged = 0;
				mergedPlatforms.removeElementAt(second);
				first = 0;
			} else {
				first++;
			}
			second = 0;
		}
		hudDirty = true;
		falling = true;
		standingOn = null;
	}

	public void popBall(int[] ball) {
		// A ball already removed is ignored, so a ball hit twice in one frame pops once.
		if (balls.indexOf(ball) == -1) {
			return;
		}
		for (int i = 0; i < 10; i++) {
			// Ten particles coloured by the ball's type.
			int color = 0;
			if (ball[10] == 0) {
				color = 16711680 + (128 + ResourceStore.random(128) << 8);
			} else if (ball[10] == 2) {
				color = 32768 + (ResourceStore.random(128) << 8) + (ResourceStore.random(208) << 16);
			} else if (ball[10] == 1) {
				color = 128 + ResourceStore.random(128) + (ResourceStore.random(128) << 8);
			} else if (ball[10] == 3) {
				color = 255 + (128 + ResourceStore.random(128) << 8);
			}
			particles.addElement(new Particle(this, (ball[0] + ball[7]) / 64 * scale / 190, (ball[1] + ball[7]) / 64 * scale / 190, -128 + ResourceStore.random(256),
					ResourceStore.random(256), color, System.currentTimeMillis(), 1, 32));
		}
		// A ball above size 0 becomes two of the next size, moving apart at that size's speed, and
		// scores 50; the smallest size scores 100 and is gone.
		if (ball[4] > 0) {
			removeLayerItem(layerBalls, balls.indexOf(ball));
			balls.removeElement(ball);
			// Offsets the children by half the difference in diameters so they start centred on
			// the parent: size 2 (40) to size 1 (28) shifts them 6 units.
			spawnBall(ball[0] / 64 + (ballSizes[ball[4]] - ballSizes[ball[4] - 1]) / 2, ball[1] / 64 + (ballSizes[ball[4]] - ballSizes[ball[4] - 1]) / 2, ballSpeeds[ball[4] - 1], ball[4] - 1, ball[10]);
			spawnBall(ball[0] / 64 + (ballSizes[ball[4]] - ballSizes[ball[4] - 1]) / 2, ball[1] / 64 + (ballSizes[ball[4]] - ballSizes[ball[4] - 1]) / 2,
					-ballSpeeds[ball[4] - 1], ball[4] - 1, ball[10]);
			// A bonus appears when frameCount % 24 is below 8, and that value picks its kind.
			int bonusKind = frameCount % 24;
			if (bonusKind < 8) {
				bonusSprite = new AnimSprite(bonusImage, bonusSize, bonusSize);
				bonusSprite.setFrame(bonusKind);
				bonusSprite.setPosition((ball[0] / 64 + (ballSizes[ball[4]] - bonusSize) / 2) * scale / 190, (ball[1] / 64 + (ballSizes[ball[4]] + bonusSize) / 2) * scale / 190);
				addToLayer(layerBonus, bonusSprite);
				bonusSprites.addElement(bonusSprite);
				bonusSpawnFrames.addElement(new Long(frameCount));
				bonusStartY.addElement(new Integer(bonusSprite.getY()));
			}
			score += 50;
		} else {
			score += 100;
			removeLayerItem(layerBalls, balls.indexOf(ball));
			balls.removeElement(ball);
		}
		if (hitFrame == -1) {
			hitFrame = frameCount;
		}
		hudDirty = true;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		// Inputs should be small enough that the squared sum stays within an int.
		return isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	// which quarter of the ball a point lies in
	public static byte quadrantOf(int x, int y, int[] ball) {
		if (y <= ball[1] + ball[7]) {
			if (x <= ball[0] + ball[7]) {
				return 1;
			}
			return 0;
		}
		if (x <= ball[0] + ball[7]) {
			return 2;
		}
		return 3;
	}

	public void bounceBall(int[] ball, int flags, int edge) {
		// Flag 1 lands on a top face: the ball is put diameter units above the edge and its frame
		// counter restarts, so the next step begins a new rise.
		if ((flags & 1) > 0) {
			if (edge != -1) {
				ball[1] = edge - ball[6];
			}
			ball[9] = 0;
		}
		if ((flags & 2) > 0) {
			// Mirrors the time of flight around the top of the arc so a rising ball starts
			// falling. Size 0 gives 12 * 64 / 90 = 8, doubled to 16; at ball[9] = 3 it becomes 13,
			// and -768 + 90 * 13 = 402 is a downward step.
			ball[9] = (bounceSpeeds[ball[4]] * 64 / ballGravity[ball[4]] << 1) - ball[9];
			if (edge != -1) {
				ball[1] = edge;
			}
		}
		// Flags 4 and 8 force leftward and rightward motion without changing speed.
		if ((flags & 4) > 0) {
			ball[2] = -Math.abs(ball[2]);
		}
		if ((flags & 8) > 0) {
			ball[2] = Math.abs(ball[2]);
		}
	}

	public void emitSparks(int x, int length, int baseY) {
		// Sparks appear at a random height below the shot tip, capped at groundY, which must be
		// above zero.
		int height = ResourceStore.random(Math.min(length * shotSegmentHeight, groundY));
		for (int i = 0; i < 3; i++) {
			// waveTable holds signed bytes. It is indexed by the spark height scaled to
			// 0..255, and each value moves the spark x by at most 10 pixels.
			Particle spark = new Particle(this, x + waveTable[256 * height / groundY] * 10 / 127, baseY - height, -64 + ResourceStore.random(128), -64 + ResourceStore.random(128), 16777215,
					System.currentTimeMillis(), 1, 64);
			particles.addElement(spark);
		}
	}

	public void activateShield() {
		// Adds the shield sprite once and restarts its timer on every call.
		if (!shieldActive) {
			shieldActive = true;
			addToLayer(layerPlayer, shieldSprite);
		}
		shieldStartTime = System.currentTimeMillis();
	}

	public boolean movePlayer(int dx, int dy) {
		// Moves the sprite only as a probe; paintFrame resets its position from playerPosX each
		// frame. Returns false when a platform blocks the move, after pushing the player to that
		// platform's edge; 6 and 10 are the hitbox offset and width.
		playerSprite.setPosition(playerSprite.getX() + dx, playerSprite.getY() + dy);
		if (playerSprite.getY() + playerSprite.getHeight() == groundY) {
			climbing = false;
		}
		for (int i = 0; i < platforms.size(); i++) {
			if (playerSprite.collidesWith(getLayerItem(layerPlatforms, i), false)) {
				if (dx < 0) {
					if (playerSprite.getX() + playerSprite.getWidth() <= getLayerItem(layerPlatforms, i).getX() + getLayerItem(layerPlatforms, i).getWidth()) {
						return true;
					}
					playerSprite.setPosition(getLayerItem(layerPlatforms, i).getX() + getLayerItem(layerPlatforms, i).getWidth() - 6, playerSprite.getY());
					playerPosX = playerSprite.getX() * 64;
				} else if (dx > 0) {
					if (playerSprite.getX() >= getLayerItem(layerPlatforms, i).getX()) {
						return true;
					}
					playerSprite.setPosition(getLayerItem(layerPlatforms, i).getX() - 6 - 10, playerSprite.getY());
					playerPosX = playerSprite.getX() * 64;
				}
				return false;
			}
		}
		return true;
	}

	public int[] findLadder() {
		// Returns the first ladder overlapping the player's hitbox, or null.
		for (int i = 0; i < ladders.size(); i++) {
			int[] ladder = (int[]) ladders.elementAt(i);
			if (overlapsPlayer(ladder[0] * scale / 190, ladder[1] * scale / 190, ladder[2] * scale / 190, ladder[3] * scale / 190)) {
				return ladder;
			}
		}
		return null;
	}

	public boolean overlapsPlayer(int x, int y, int width, int height) {
		// Arguments are screen pixels times 64; the player box is x + 6 to x + 16 and y + 9 to y +
		// 30, the collision rectangle set in loadAssets.
		if (playerSprite.getX() + 6 + 10 > x / 64 && (x + width) / 64 > playerSprite.getX() + 6 && playerSprite.getY() + 9 + 21 > y / 64
				&& (y + height) / 64 > playerSprite.getY() + 9) {
			return true;
		}
		return false;
	}

	public int[] ladderBelow() {
		// Finds a ladder whose top is exactly at the player's feet and which overlaps the hitbox
		// horizontally.
		for (int i = 0; i < ladders.size(); i++) {
			int[] ladder = (int[]) ladders.elementAt(i);
			if (playerSprite.getX() + 6 + 10 > ladder[0] * scale / 190 / 64 && (ladder[0] + ladder[2]) * scale / 190 / 64 > playerSprite.getX() + 6
					&& playerPosY + playerHeight * 64 == ladder[1] * scale / 190) {
				return ladder;
			}
		}
		return null;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Touching edges do not count as overlap.
		if (x2 + w2 > x1 && x1 + w1 > x2 && y2 + h2 > y1 && y1 + h1 > y2) {
			return true;
		}
		return false;
	}

	public void updateGame(long delta) {
		// Runs one frame of the current phase; only phase 1 simulates play.
		frameCount++;
		if (hitFrame != -1 && frameCount - hitFrame > 3) {
			hitFrame = -1;
		}
		if (gameEnded) {
			// The game is over: the saved level is cleared and lives reset, so the menu offers a
			// fresh game.
			gameData.writeSetting("lvl", null, true);
			gameData.writeSetting("li", "5", true);
			requestExit();
			return;
		}
		// Once the last ball is gone, play freezes and the next update opens phase 4, which also
		// clears levelClearedTime.
		if (levelClearedTime != -1L) {
			if (System.currentTimeMillis() - levelClearedTime >= 0L) {
				enterPhaseLocal(4);
			}
			return;
		}
		if (gamePhase == 3) {
			// The story text scrolls 5 pixels per frame while up or down is held, between 0 and
			// storyHeight - 90.
			if (heldDirection == 262144L) {
				scrollOffset = Math.max(scrollOffset - 5, 0);
				tilesDirty = true;
			} else if (heldDirection == 524288L) {
				scrollOffset = Math.min(scrollOffset + 5, storyHeight - 90);
				tilesDirty = true;
			}
			// Advances to the next story picture; fire in onInputBits sets firstStage to ask for
			// it.
			if (firstStage) {
				stageIndex++;
				storyLines = null;
				tilesDirty = true;
				buildTileMap();
				firstStage = false;
				return;
			}
			// A diagonal sweep from the right edge: after 500 ms revealed is 10, row 0 counts down
			// from column cols - 10 and row 3 from cols - 7. Each covered cell drops by one per
			// update until 0.
			int revealed = (int) ((System.currentTimeMillis() - storyStartTime) / 50L);
			for (int row = 0; row < storyTiles.getRows(); row++) {
				for (int col = Math.max(0, storyTiles.getColumns() - revealed + row); col < storyTiles.getColumns(); col++) {
					storyTiles.setCell(col, row, Math.max(0, storyTiles.getCell(col, row) - 1));
				}
			}
			return;
		}
		if (gamePhase != 1) {
			return;
		}
		// Centres the camera on the player and clamps it: player centre 200 on a 130-pixel screen
		// gives 135, clamped to 220 - 130 = 90.
		cameraX = playerPosX / 64 + playerWidth / 2;
		cameraX = Math.min(Math.max(0, cameraX - screenWidth / 2), levelWidth - screenWidth);
		int particleIndex = 0;
		while (particleIndex < particles.size()) {
			// update returns true when a particle has expired; removal keeps the index in place.
			if (((Particle) particles.elementAt(particleIndex)).update()) {
				particles.removeElementAt(particleIndex);
				continue;
			}
			particleIndex++;
		}
		if (dying) {
			// Death frames 12 to 15 over four updates, then the player is hidden and respawns
			// after 20.
			if (frameCount - deathFrame < 4) {
				playerSprite.setFrame(12 + frameCount - deathFrame);
			} else {
				playerSprite.setVisible(false);
				if (frameCount - deathFrame > 20) {
					respawn();
				}
			}
			return;
		}
		// While introActive the level waits for a key, and timers and damage do not run.
		if (!introActive && gamePhase == 1) {
			if (timerStartTime != -1L) {
				// Elapsed whole seconds since timerStartTime count down from levelTime; pauses and
				// the time bonus move timerStartTime.
				timeLeft = Math.max(0, levelTime - (int) ((System.currentTimeMillis() - timerStartTime) / 1000L));
				if (timeLeft != lastShownTime) {
					lastShownTime = timeLeft;
					hudDirty = true;
				}
			}
			if (timeLeft == 0) {
				startDying();
			}
			// Damage taken last frame lands now, with a short vibration.
			if (energyTarget < energy) {
				energy = Math.max(energyTarget, 0);
				vibrate(30L);
				hudDirty = true;
				if (energy == 0) {
					startDying();
				}
			}
			if (standingOn != null) {
				blockingCount = 0;
				for (int i = 0; i < platforms.size(); i++) {
					int[] platform = (int[]) platforms.elementAt(i);
					// Counts platforms whose top is level with the player's feet and that reach at
					// least 9 pixels inside the sprite's sides.
					if (playerSprite.getX() + playerSprite.getWidth() - 5 - 4 > platform[0] * scale / 190 / 64
							&& playerSprite.getX() + 5 + 4 < (platform[0] + platform[2]) * scale / 190 / 64
							&& platform[1] * scale / 190 / 64 == playerSprite.getY() + playerSprite.getHeight()) {
						blockingCount++;
					}
				}
				if (blockingCount > 0) {
					clearPath = false;
				} else {
					clearPath = true;
				}
			}
			int landed = 0;
			// Falls 576 units (9 pixels) per frame until the floor, a ladder top or a platform
			// catches the player.
			if (falling && standingOn == null && playerSprite.getY() < groundY - playerSprite.getHeight()) {
				playerPosY = Math.min((groundY - playerSprite.getHeight()) * 64, playerPosY + 576);
				if (playerPosY == (groundY - playerSprite.getHeight()) * 64) {
					falling = false;
				} else {
					int onLadder = 0;
					playerSprite.setPosition(playerSprite.getX(), playerPosY / 64);
					for (int i = 0; i < ladders.size(); i++) {
						int[] ladder = (int[]) ladders.elementAt(i);
						// A ladder catches the player when its top is less than 768 units (12
						// pixels) above the feet.
						if (overlapsPlayer(ladder[0] * scale / 190, ladder[1] * scale / 190, ladder[2] * scale / 190, ladder[3] * scale / 190)
								&& playerPosY + playerHeight * 64 - ladder[1] * scale / 190 < 768) {
							playerPosY = ladder[1] * scale / 190 - playerHeight * 64;
							falling = false;
							standingOn = ladder;
							onLadder = 1;
							landed = 1;
						}
					}
					if (onLadder == 0) {
						for (int i = 0; i < platforms.size(); i++) {
							int[] platform = (int[]) platforms.elementAt(i);
							// A platform overlapping the hitbox puts the feet on its top.
							if (overlapsPlayer(platform[0] * scale / 190, platform[1] * scale / 190, platform[2] * scale / 190, platform[3] * scale / 190)) {
								playerPosY = platform[1] * scale / 190 - playerHeight * 64;
								standingOn = platform;
								falling = false;
								climbing = false;
								landed = 1;
							}
						}
					}
				}
			}
			for (int i = 0; i < bonusSprites.size(); i++) {
				AnimSprite bonus = (AnimSprite) bonusSprites.elementAt(i);
				// Bonuses fall along a parabola until they rest on the floor. With bonusSize 10,
				// age 2 puts one 10 - 2 = 8 pixels above its start and age 10 puts it back at its
				// start.
				if (bonus.getY() != groundY - bonus.getHeight()) {
					int age = (int) (frameCount - ((Long) bonusSpawnFrames.elementAt(i)).longValue());
					bonus.setPosition(bonus.getX(), ((Integer) bonusStartY.elementAt(i)).intValue() - bonusSize * age / 2 + bonusSize / 5 * age * age / 4);
					if (bonus.getY() + bonusSize > groundY) {
						bonus.setPosition(bonus.getX(), groundY - bonusSize);
					}
				}
			}
			if (shotFrame != -1) {
				// Throwing frames 8 to 11 follow the time since the shot.
				playerSprite.setFrame(Math.min(frameCount - shotFrame, 3) + 8);
			}
			// A step left needs either a landing this frame or no platform blocking; 384 units
			// move 6 pixels.
			if (heldDirection == 65536L && (landed != 0 || movePlayer(-3, 0))) {
				if (playerPosX > 0) {
					if (!falling) {
						playerPosX -= 384;
						playerSprite.setFrame(4 + frameCount % 4);
						// Walking 16 pixels past the platform's left edge drops the player off it.
						if (standingOn != null && landed == 0 && playerPosX + 1024 < standingOn[0] * scale / 190) {
							standingOn = null;
							resetSpriteFrame();
							climbing = false;
							falling = true;
						}
					} else if (playerSprite.getY() == groundY - playerSprite.getHeight()) {
						playerPosX -= 384;
						climbing = false;
						falling = false;
					}
				}
			} else if (heldDirection == 131072L && (landed != 0 || movePlayer(3, 0)) && playerSprite.getX() + playerWidth < levelWidth) {
				if (!falling) {
					playerPosX += 384;
					playerSprite.setFrame(frameCount % 4);
					// Passing the right edge of the platform drops the player off it.
					if (standingOn != null && landed == 0 && playerPosX + 384 > (standingOn[0] + standingOn[2]) * scale / 190) {
						standingOn = null;
						resetSpriteFrame();
						climbing = false;
						falling = true;
					}
				} else if (playerSprite.getY() == groundY - playerSprite.getHeight()) {
					playerPosX += 384;
					falling = false;
				}
			}
			// Ladder handling is skipped in the frame the player landed.
			if (landed == 0) {
				int[] ladder = findLadder();
				if (heldDirection == 262144L) {
					int reachedTop = 0;
					if (ladder != null) {
						// Taking a ladder replaces a platform footing; standingOn then holds the
						// ladder.
						if (standingOn == null || standingOn.length == 6) {
							standingOn = ladder;
						}
						// Climbs 6 pixels per frame, stopping with the feet at the ladder top,
						// where the player stands on it.
						playerPosY = Math.max(playerPosY - 384, standingOn[1] * scale / 190 - playerHeight * 64);
						if (playerPosY + playerHeight * 64 == standingOn[1] * scale / 190) {
							reachedTop = 1;
						} else {
							playerSprite.setFrame(climbFrames[climbFrame = (climbFrame + 1) % climbFrames.length]);
							climbing = true;
						}
					}
					if (reachedTop != 0) {
						resetSpriteFrame();
						climbing = false;
						falling = false;
					}
				} else if (heldDirection == 524288L && standingOn != null && climbing && playerSprite.getY() < groundY - playerSprite.getHeight()
						&& playerSprite.getY() + playerSprite.getHeight() < (standingOn[1] + standingOn[3]) * scale / 190 / 64) {
					playerPosY = Math.min(playerPosY + 384, (standingOn[1] + standingOn[3]) * scale / 190 - playerHeight * 64);
					playerSprite.setFrame(climbFrames[climbFrame = (climbFrame + 1) % climbFrames.length]);
					climbing = true;
					falling = false;
				} else if (heldDirection == 524288L && clearPath && ladderBelow() != null) {
					climbing = true;
					standingOn = ladderBelow();
					playerPosY += 384;
					playerSprite.setFrame(climbFrames[climbFrame = (climbFrame + 1) % climbFrames.length]);
					falling = false;
				} else if (ladder == null && standingOn != null && heldDirection != 524288L && standingOn.length != 6
						&& playerPosY + playerHeight * 64 < standingOn[1] * scale / 190) {
					resetSpriteFrame();
					climbing = false;
					falling = true;
					standingOn = null;
				}
			}
			int bonusIndex = 0;
			// Removal keeps the index, so the next bonus is checked at the same position.
			while (bonusIndex < bonusSprites.size()) {
				AnimSprite bonus = (AnimSprite) bonusSprites.elementAt(bonusIndex);
				if (playerSprite.collidesWith(bonus, false)) {
					if (hitFrame == -1) {
						hitFrame = frameCount;
					}
					int kind = bonus.getFrame();
					if (kind == 1) {
						ballsFrozen = true;
						freezeStartTime = System.currentTimeMillis();
					} else if (kind == 0) {
						bonusStartTime2 = 20;
						shotKind = 1;
						maxShots = 1;
					} else if (kind == 2) {
						// popBall appends the children and removes the parent, so the index stays;
						// children above size 0 pop again, and one size-2 ball ends as four size-0
						// balls.
						int ballIndex = 0;
						while (ballIndex < balls.size()) {
							int[] ball = (int[]) balls.elementAt(ballIndex);
							if (ball[4] != 0) {
								popBall(ball);
								continue;
							}
							ballIndex++;
						}
					} else if (kind == 5) {
						activateShield();
					} else if (kind == 4) {
						shotKind = 2;
						maxShots = 3;
						bonusStartTime2 = 30;
					} else if (kind == 6) {
						// Moving the start forward adds 15 seconds to timeLeft.
						timerStartTime += 15000L;
					} else if (kind == 3) {
						maxShots = 2;
					} else if (kind == 7) {
						energy = Math.min(100, energy + 10);
					}
					// Each parallel entry is removed at the bonus's index before the sprite itself
					// leaves its vector.
					bonusSpawnFrames.removeElementAt(bonusSprites.indexOf(bonus));
					bonusStartY.removeElementAt(bonusSprites.indexOf(bonus));
					bonusSprites.removeElement(bonus);
					removeFromLayer(layerBonus, bonus);
					continue;
				}
				// Uncollected bonuses vanish 50 frames after appearing.
				if (frameCount - ((Long) bonusSpawnFrames.elementAt(bonusIndex)).longValue() >= 50L) {
					bonusSpawnFrames.removeElementAt(bonusSprites.indexOf(bonus));
					bonusStartY.removeElementAt(bonusSprites.indexOf(bonus));
					bonusSprites.removeElement(bonus);
					removeFromLayer(layerBonus, bonus);
					continue;
				}
				bonusIndex++;
			}
			int shotIndex = 0;
			while (shotIndex < activeShots.size()) {
				int[] shot = (int[]) activeShots.elementAt(shotIndex);
				// Kind 1 shots last 27 frames from firing.
				if (shot[3] == 1 && frameCount - shot[2] >= 27) {
					activeShots.removeElement(shot);
					continue;
				}
				// A shot grows one 20-unit segment per frame while its tip is below its stop row;
				// from base 190 with stop 0 it grows until length 10.
				if (shot[4] - 20 * shot[1] > shot[5]) {
					shot[1]++;
					emitSparks(shot[0] * scale / 190, shot[1], shot[4] * scale / 190);
					shotIndex++;
					continue;
				}
				// At full length the throwing pose ends, unless the player is climbing.
				if (!climbing) {
					resetSpriteFrame();
				}
				playerSprite.setFrame(facingFrame);
				// Kind 1 stays in place, giving sparks each frame; kinds 0 and 2 are removed at
				// full length.
				if (shot[3] != 0 && shot[3] != 2) {
					emitSparks(shot[0] * scale / 190, shot[1], shot[4] * scale / 190);
					shotIndex++;
					continue;
				}
				activeShots.removeElement(shot);
			}
			int hitShotIndex = 0;
			while (hitShotIndex < activeShots.size()) {
				int[] shot = (int[]) activeShots.elementAt(hitShotIndex);
				int platformIndex = 0;
				int hit = 0;
				int destroyed = 0;
				while (platformIndex < platforms.size()) {
					int[] platform = (int[]) platforms.elementAt(platformIndex);
					// A platform is hit when the shot's x lies within it and its bottom edge lies
					// between the shot's base and the tip one segment back; platform values are
					// divided by 64 to match the shot's level units.
					if (shot[0] < platform[0] / 64 || shot[0] > (platform[0] + platform[2]) / 64
							|| shot[4] - (shot[1] - 1) * 20 > (platform[1] + platform[3]) / 64 || shot[4] <= (platform[1] + platform[3]) / 64) {
						platformIndex++;
						continue;
					}
					// Removable blocks leave all three lists and the layer at the same index.
					if (platform[4] == 0) {
						removeLayerItem(layerPlatforms, platformIndex);
						mergedPlatforms.removeElement(platforms.elementAt(platformIndex));
						platforms.removeElementAt(platformIndex);
						if (hitFrame == -1) {
							hitFrame = frameCount;
						}
					} else {
						// A kind 1 shot sticks under a solid platform: its stop row becomes the
						// platform's bottom.
						if (shotKind == 1) {
							shot[5] = (platform[1] + platform[3]) / 64;
						}
						platformIndex++;
					}
					destroyed = platform[4] == 0 ? 1 : 0;
					hit = 1;
					break;
				}
				if (hit != 0) {
					// Only a stuck kind 1 shot survives a hit.
					if (shotKind == 1 && destroyed == 0) {
						hitShotIndex++;
					} else {
						activeShots.removeElementAt(hitShotIndex);
					}
					resetSpriteFrame();
				} else {
					hitShotIndex++;
				}
			}
			playerHit = false;
			for (int ballIndex = 0; ballIndex < balls.size(); ballIndex++) {
				int[] ball = (int[]) balls.elementAt(ballIndex);
				if (!ballsFrozen) {
					// Balls stay between 0 and levelWidth * 190 / scale - diameter; with
					// levelWidth 220 and scale 160 that is 261 units, and a size-2 ball turns back
					// at 221.
					ball[0] += ball[2];
					if (ball[0] <= 0) {
						ball[0] = 0;
						ball[2] = ballSpeeds[ball[4]];
					} else if (ball[0] / 64 >= levelWidth * 190 / scale - ballSizes[ball[4]]) {
						ball[0] = (levelWidth * 190 / scale - ballSizes[ball[4]]) * 64;
						ball[2] = -ballSpeeds[ball[4]];
					}
					// Step is velocity at the current frame; ball[9] counts frames since launch. A
					// size-0 ball with launch speed 768 and gravity 90 rises 678 on the first step
					// and starts falling at frame 9, when -768 + 810 = 42.
					int step = -ball[5] + ballGravity[ball[4]] * ball[9]++;
					ball[1] += step;
					int velocity = -ball[5] + ballGravity[ball[4]] * ball[9];
					// The floor is at 190 level units; a ball touching it is put on it and
					// launched again.
					if (ballSizes[ball[4]] >= 190 - ball[1] / 64) {
						ball[5] = bounceSpeeds[ball[4]] * 64;
						ball[1] = (190 - ballSizes[ball[4]]) * 64;
						ball[9] = 1;
					} else if (ball[1] < 0 && velocity < 0) {
						bounceBall(ball, 2, 0);
					}
					int bounce = 0;
					int corner = 0;
					// A ball bounces off at most one block per frame. It is a top or bottom hit
					// when the block spans its middle horizontally, a side hit when the block
					// spans its whole height, else a corner hit tested by distance to each block
					// corner.
					for (int blockIndex = 0; blockIndex < mergedPlatforms.size(); blockIndex++) {
						int[] block = (int[]) mergedPlatforms.elementAt(blockIndex);
						if (rectsOverlap(block[0], block[1], block[2], block[3], ball[0], ball[1], ball[6], ball[6])) {
							if (block[0] <= ball[0] + ball[7] * 3 / 2 && block[0] + block[2] >= ball[0] + ball[7] / 2) {
								// Lands on the top face when falling and near it, or when falling
								// faster than its diameter within two diameters of the top.
								if (velocity > 0 && (ball[1] <= block[1] + block[3] / 2 || velocity > ball[6] && ball[1] < block[1] + 2 * ball[6])) {
									if (block[1] - ball[1] <= ball[6]) {
										bounceBall(ball, 1, block[1]);
										ball[5] = bounceSpeeds[ball[4]] * 64;
										ball[8] = 0;
										break;
									}
								} else if (velocity < 0 && ball[1] <= block[1] + block[3] && ball[1] >= block[1]) {
									bounceBall(ball, 2, block[1] + block[3]);
									ball[8] = 0;
									break;
								}
							} else if (block[1] <= ball[1] + ball[7] && block[1] + block[3] >= ball[1] + ball[6]) {
								if (ball[2] < 0 && ball[0] <= block[0] + block[2] && ball[0] >= block[0]) {
									bounceBall(ball, 8, -1);
									ball[8] = 0;
									break;
								}
								if (ball[2] > 0 && ball[0] + ball[6] >= block[0] && ball[0] + ball[6] < block[0] + block[2]) {
									bounceBall(ball, 4, -1);
									ball[8] = 0;
									break;
								}
							} else {
								byte quadrant = -1;
								// The first corner within one radius of the ball's centre picks
								// the quadrant.
								if (distance(block[0], block[1], ball[0] + ball[7], ball[1] + ball[7]) <= ball[7]) {
									quadrant = quadrantOf(block[0], block[1], ball);
								} else if (distance(block[0] + block[2], block[1], ball[0] + ball[7], ball[1] + ball[7]) <= ball[7]) {
									quadrant = quadrantOf(block[0] + block[2], block[1], ball);
								} else if (distance(block[0] + block[2], block[1] + block[3], ball[0] + ball[7], ball[1] + ball[7]) <= ball[7]) {
									quadrant = quadrantOf(block[0] + block[2], block[1] + block[3], ball);
								} else if (distance(block[0], block[1] + block[3], ball[0] + ball[7], ball[1] + ball[7]) <= ball[7]) {
									quadrant = quadrantOf(block[0], block[1] + block[3], ball);
								}
								if (quadrant != -1) {
									if (quadrant == 0) {
										corner = 1;
										break;
									}
									if (quadrant == 1) {
										corner = 2;
										break;
									}
									if (quadrant == 2 && ball[1] + ball[6] / 2 < block[1]) {
										corner = 4;
										break;
									}
									if (quadrant == 3 && ball[1] + ball[6] / 2 < block[1]) {
										corner = 8;
									}
									break;
								}
							}
						}
					}
					// Maps the corner quadrant to bounce flags: upper corners reverse the
					// horizontal direction, lower ones also restart the arc (flag 1) and push the
					// ball left (4) or right (8).
					if (corner != 0) {
						if ((corner & 1) > 0) {
							if (ball[2] > 0 && (bounce & 8) == 0) {
								bounce |= 4;
							}
						} else if ((corner & 2) > 0) {
							if (ball[2] < 0 && (bounce & 4) == 0) {
								bounce |= 8;
							}
						} else if ((corner & 4) > 0) {
							if (ball[2] < 0 && (bounce & 8) == 0) {
								bounce |= 5;
							}
						} else if ((corner & 8) > 0 && ball[2] > 0 && (bounce & 4) == 0) {
							bounce |= 9;
						}
					}
					// ball[8] lets a corner bounce act once; a face bounce clears it again, so a
					// ball grazing a corner over several frames does not flip back and forth.
					if (bounce != 0 && ball[8] == 0) {
						ball[8] = 1;
						bounceBall(ball, bounce, -1);
					}
					getLayerItem(layerBalls, ballIndex).setPosition(ball[0] * scale / 190 / 64, ball[1] * scale / 190 / 64);
				}
				if (activeShots.size() > 0) {
					int popped = 0;
					int shotCheck = 0;
					while (shotCheck < activeShots.size()) {
						int[] shot = (int[]) activeShots.elementAt(shotCheck);
						// Non-anchor shots hit a ball whose width covers the shot's x and whose
						// height meets the shot's span; anchors hit when the tip, or a point 10
						// units below it, lies within the ball's radius.
						if (ball[0] / 64 <= shot[0] && ball[0] / 64 + ballSizes[ball[4]] >= shot[0]) {
							if (shot[4] > ball[1] / 64 && shot[4] - shot[1] * 20 < ball[1] / 64 + ballSizes[ball[4]] && shot[3] != 2
									|| (distance(shot[0], shot[4] - shot[1] * 20, ball[0] / 64 + ballSizes[ball[4]] / 2,
											ball[1] / 64 + ballSizes[ball[4]] / 2) < ballSizes[ball[4]] / 2 || distance(shot[0],
											shot[4] - shot[1] * 20 + 10, ball[0] / 64 + ballSizes[ball[4]] / 2, ball[1] / 64 + ballSizes[ball[4]] / 2)
											< ballSizes[ball[4]] / 2) && shot[3] == 2) {
								activeShots.removeElement(shot);
								resetSpriteFrame();
								popBall(ball);
								popped = 1;
								continue;
							}
							shotCheck++;
							continue;
						}
						shotCheck++;
					}
					if (popped != 0) {
						// popBall took this ball out of the list, so the next one now stands at
						// this index.
						ballIndex--;
						continue;
					}
				}
				// Tests the four corners and the centre of the player's hitbox against the ball's
				// circle in screen pixels; a size-2 ball has radius 40 * 160 / 190 / 2 = 16.
				if (!shieldActive) {
					int hitWidth = 10;
					int hitHeight = 21;
					int hitLeft = 6;
					int hitTop = 9;
					if (distance(playerSprite.getX() + hitLeft, playerSprite.getY() + hitTop, (ball[0] / 64 + ballSizes[ball[4]] / 2) * scale / 190,
							(ball[1] / 64 + ballSizes[ball[4]] / 2) * scale / 190) < ballSizes[ball[4]] * scale / 190 / 2 || distance(playerSprite.getX() + hitLeft
							+ hitWidth, playerSprite.getY() + hitTop, (ball[0] / 64 + ballSizes[ball[4]] / 2) * scale / 190,
							(ball[1] / 64 + ballSizes[ball[4]] / 2) * scale / 190) < ballSizes[ball[4]] * scale / 190 / 2 || distance(playerSprite.getX() + hitLeft,
							playerSprite.getY() + hitTop + hitHeight, (ball[0] / 64 + ballSizes[ball[4]] / 2) * scale / 190,
							(ball[1] / 64 + ballSizes[ball[4]] / 2) * scale / 190) < ballSizes[ball[4]] * scale / 190 / 2 || distance(playerSprite.getX() + hitLeft
							+ hitWidth, playerSprite.getY() + hitTop + hitHeight, (ball[0] / 64 + ballSizes[ball[4]] / 2) * scale / 190,
							(ball[1] / 64 + ballSizes[ball[4]] / 2) * scale / 190) < ballSizes[ball[4]] * scale / 190 / 2 || distance(playerSprite.getX() + hitLeft
							+ hitWidth / 2, playerSprite.getY() + hitTop + hitHeight / 2, (ball[0] / 64 + ballSizes[ball[4]] / 2) * scale / 190,
							(ball[1] / 64 + ballSizes[ball[4]] / 2) * scale / 190) < ballSizes[ball[4]] * scale / 190 / 2) {
						playerHit = true;
					}
				}
			}
			// No balls left means the level is cleared: levelClearedTime triggers the switch to phase
			// 4 on the next update.
			if (balls.size() == 0) {
				levelClearedTime = System.currentTimeMillis();
				return;
			}
			// Every frame with a hit costs 20 energy, so five such frames empty it.
			if (playerHit && !introActive && gamePhase == 1) {
				energyTarget -= 20;
			}
			// Durations return to their defaults after expiring, undoing any pause extension.
			if (ballsFrozen && System.currentTimeMillis() - freezeStartTime > freezeDuration) {
				freezeDuration = 4000;
				ballsFrozen = false;
			}
			if (shieldActive && System.currentTimeMillis() - shieldStartTime > shieldDuration) {
				shieldDuration = 10000;
				removeFromLayer(layerPlayer, shieldSprite);
				shieldActive = false;
			}
		}
	}

	public int getScore() {
		return score;
	}

	public int getHeight() {
		return getBaseHeight();
	}

	public void onInputBits(long bits) {
		// While entering the sequence, keys with bits 8, 0x10 and 0x40 add digits 0, 1 and 2; once
		// it matches, the next key picks phase 5, 2 or 4.
		if (cheatMode) {
			if (cheatEntered) {
				if ((bits & 2L) != 0L) {
					gamePhase = 5;
				}
				if ((bits & 0x100L) != 0L) {
					gamePhase = 2;
				}
				if ((bits & 0x200L) != 0L) {
					gamePhase = 4;
				}
				cheatMode = false;
				cheatEntered = false;
			}
			if ((bits & 8L) != 0L) {
				cheatDigit = 0;
			} else if ((bits & 0x10L) != 0L) {
				cheatDigit = 1;
			} else if ((bits & 0x40L) != 0L) {
				cheatDigit = 2;
			}
			// Each key shifts in its digit as four bits, so 1 then 2 gives 0x12; a key with none
			// of those bits repeats the last digit.
			cheatSequence = cheatSequence << 4 | cheatDigit;
			if ((cheatSequence & 0xfffffff) == 16916769) {
				cheatEntered = true;
			}
		}
		if ((bits & 0x400L) != 0L && gamePhase == 1) {
			cheatMode = true;
		}
		// onStateKeys may change state and start a new loopThread. Comparing the field afterwards
		// skips game input for the key that caused that switch.
		Thread previousLoop = this.loopThread;
		onStateKeys(bits);
		// Keys in mask 0x28a do nothing else in the game after onStateKeys.
		if ((bits & 0x28aL) != 0L) {
			bits = 0L;
		}
		// Game input only applies during play.
		if (this.loopThread == previousLoop && getState() == 2) {
			// The first key after a level starts dismisses the ready text and starts the timer.
			if (introActive) {
				introActive = false;
				timerStartTime = System.currentTimeMillis();
				return;
			}
			if ((bits & 0x10000L) > 0L && gamePhase == 1) {
				heldDirection = 65536L;
				facingFrame = 4;
				if (levelClearedTime == -1L) {
					resetSpriteFrame();
				}
			}
			if ((bits & 0x20000L) > 0L && gamePhase == 1) {
				heldDirection = 131072L;
				facingFrame = 0;
				if (levelClearedTime == -1L) {
					resetSpriteFrame();
				}
			}
			// Fire does something different in each phase: shoot, end the game, start the level,
			// next story picture, level progress, or skip the ending.
			if ((bits & 0x100000L) > 0L) {
				if (gamePhase == 1) {
					// A shot needs a free slot under maxShots, no climbing in progress, and feet
					// on the ground, a platform or a ladder.
					if (activeShots.size() < maxShots && !climbing && (standingOn != null || playerSprite.getY() + playerSprite.getHeight() >= groundY)) {
						if (shotKind == 2) {
							if (hitFrame == -1) {
								hitFrame = frameCount;
							}
						} else if (hitFrame == -1) {
							hitFrame = frameCount;
						}
						if (shotKind == 0) {
							currentShotColumn = harpoonColumn;
						} else if (shotKind == 1) {
							currentShotColumn = chainColumn;
						}
						// The shot's x and base move from screen pixels to level units: a player
						// centre at 80 pixels gives 80 * 190 / 160 = 95.
						activeShots.addElement(shotState((playerPosX / 64 + playerWidth / 2) * 190 / scale, 1, frameCount, shotKind, (playerSprite.getY() + playerSprite.getHeight()) * 190 / scale));
						shotFrame = frameCount;
					}
				} else if (gamePhase == 2) {
					gameEnded = true;
				} else if (gamePhase == 0) {
					// From the map, fire loads the level and starts its intro.
					loadLevel(levelNumber);
					enterPhaseLocal(1);
				} else if (gamePhase == 3) {
					// Fire shows the next story picture until the third, then goes to the map.
					if (stageIndex < 2) {
						firstStage = true;
					} else {
						enterPhaseLocal(0);
					}
				} else if (gamePhase == 4 && !bannerShown) {
					bannerShown = true;
				} else if (gamePhase == 4) {
					// After level 50 the ending follows; every tenth level plus one adds a life,
					// up to 9, and shows the map first.
					levelNumber++;
					if (levelNumber <= 50) {
						if (levelNumber % 10 == 1) {
							lives = Math.min(9, lives + 1);
							enterPhaseLocal(0);
							return;
						}
						loadLevel(levelNumber);
						enterPhaseLocal(1);
					} else {
						enterPhaseLocal(5);
					}
				} else if (gamePhase == 5) {
					// Skips the ending scroll; paintFrame sets gameEnded once frameCount / 2
					// passes the screen height plus the text.
					frameCount = 10 * screenHeight;
				}
			}
			// Up or down sets heldDirection for scrolling the story or moving during play.
			if ((bits & 0x40000L) > 0L) {
				if (gamePhase == 3 && scrollOffset > 0) {
					heldDirection = 262144L;
				} else if (gamePhase == 1) {
					heldDirection = 262144L;
				}
			}
			if ((bits & 0x80000L) > 0L) {
				if (gamePhase == 3 && scrollOffset < storyHeight - 90) {
					heldDirection = 524288L;
				} else if (gamePhase == 1) {
					heldDirection = 524288L;
				}
			}
		}
	}

	public void onKeyUp(long bits) {
		// Any key release clears the held direction, even one for a different key.
		onKeyTap(bits);
		heldDirection = 0L;
	}

	// splits text into upper-case lines that fit into the given width
	public void wrapText(Vector lines, String text, int maxWidth) {
		// Each character adds charWidth; past maxWidth the line breaks after its last space and
		// reading restarts after that space, or, with no space, the last character moves to the
		// next line. With charWidth 6 and maxWidth 30, "HELLO WORLD" gives "HELLO" and "WORLD". A
		// space at the start of a line adds no width.
		String line = "";
		int breakPos = 0;
		int cw = this.charWidth;
		int pos = 0;
		String upper = text.toUpperCase();
		int lineWidth = 0;
		while (pos < upper.length()) {
			char c = upper.charAt(pos);
			if (c == '\n') {
				lineWidth = 0;
				pos++;
				lines.addElement(line);
				line = new String();
				continue;
			}
			if (c == ' ') {
				breakPos = pos + 1;
				line = new StringBuffer().append(line).append(new String(new char[] { c })).toString();
				if (lineWidth == 0) {
					pos++;
					continue;
				}
			} else {
				line = new StringBuffer().append(line).append(new String(new char[] { c })).toString();
			}
			pos++;
			lineWidth += cw;
			if (lineWidth > maxWidth) {
				if (c != ' ') {
					if (line.indexOf(32) > -1) {
						pos = breakPos;
						lines.addElement(line.substring(0, line.lastIndexOf(32)));
					} else {
						lines.addElement(line.substring(0, line.length() - 1));
						pos--;
					}
					line = new String();
				} else {
					lines.addElement(line.substring(0, line.length() - 1));
					line = new String();
				}
				lineWidth = 0;
			}
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
	}

	public void showNotify() {
		// Moves the level timer, and a running freeze or shield, forward by the hidden time so
		// none of them ran while hidden.
		startThreads();
		if (pauseTime != 0L) {
			timerStartTime += System.currentTimeMillis() - pauseTime;
			if (ballsFrozen) {
				freezeDuration = (int) (freezeDuration + (System.currentTimeMillis() - pauseTime));
			}
			if (shieldActive) {
				shieldDuration = (int) (shieldDuration + (System.currentTimeMillis() - pauseTime));
			}
			pauseTime = 0L;
		}
	}

	public void hideNotify() {
		// Remembers when play was hidden; a second hide before a show keeps the first time.
		pauseThreads();
		if (gamePhase == 1 && pauseTime == 0L) {
			pauseTime = System.currentTimeMillis();
		}
	}

	public void resetBanner() {
		// The banner image starts below the screen at 30 pixels per frame.
		bannerSpeed = 30;
		bannerY = getHeight();
		bannerStep = 0;
	}

	// darkens the area with a checkerboard of black pixels
	public void darken(Graphics graphics) {
		// Every second pixel in a checkerboard turns black, shifting one column on each row.
		graphics.setColor(0);
		for (int row = 0; row < screenHeight; row++) {
			for (int col = row % 2; col < screenWidth; col += 2) {
				graphics.drawLine(col, row, col, row);
			}
		}
	}

	private static int[] ladderRect(int x, int y, int width, int height, int kind) {
		// Ladders are always 8 units wide; the last entry holds 0.
		return new int[] { x * 64, y * 64, width * 64, height * 64, kind };
	}

	/**
	 * Platform arrays have six entries and ladder arrays five. updateGame tells a platform held in
	 * standingOn from a ladder by that length alone, so the two sizes must stay different. [4]
	 * is the kind: 0 marks a block a shot removes, any other value a solid block that balls bounce
	 * on.
	 */
	private static int[] platformRect(int x, int y, int width, int height, int kind) {
		return new int[] { x * 64, y * 64, width * 64, height * 64, kind, 0 };
	}

	private static int[] ballState(int x, int y, int speed, int size, int type) {
		// The diameter and radius are stored times 64 with the position; the other counters start
		// at 0.
		int diameter = ballSizes[size] * 64;
		return new int[] { x, y, speed, 0, size, 0, diameter, diameter >> 1, 0, 0, type };
	}

	/**
	 * Shot state: [0] x in level units, [1] length in 20-unit segments, [2] frame it was fired,
	 * [3] kind taken from shotKind (0 harpoon, 1 chain, 2 anchor), [4] base y in level units,
	 * [5] y where it stops rising, 0 for the top of the level.
	 */
	private static int[] shotState(int x, int length, int frame, int kind, int baseY) {
		return new int[] { x, length, frame, kind, baseY, 0 };
	}

	public GameView(ResourceStore store) throws IOException {
		// GameCanvas(false) keeps key events, so keyPressed and keyReleased are called.
		super(false);
		loadGameData(store);
		screenWidth = getWidth();
		screenHeight = getHeight();
		setFrameRate(10);
		bonusStartTime2 = 20;
		try {
			// The device font is used when the string table has an entry at 1217; a shorter table
			// throws and the bitmap font stays.
			useSystemFont = store.strings[1217] != null;
		} catch (Exception e) {
			useSystemFont = false;
		}
	}

	public void loadAssets() throws IOException {
		// Each step reports progress for the loading bar; only NullPointerException is caught
		// here, and an IOException reaches runLoop, which leaves loaded false.
		try {
			setLoadProgress(1);
			resultImages = new Image[2];
			resultImages[0] = loadImage(52);
			resultImages[1] = loadImage(53);
			mapImage = loadImage(21);
			backgrounds = new Image[5];
			for (int i = 0; i < backgrounds.length; i++) {
				backgrounds[i] = loadImage(16 + i);
			}
			storyPictures = new Image[3];
			for (int i = 0; i < storyPictures.length; i++) {
				storyPictures[i] = loadImage(54 + i);
			}
			storyBackground = loadImage(40);
			endingBuffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = endingBuffer.getGraphics();
			titleImage = loadImage(2);
			overlayImage = Image.createImage(screenWidth, screenHeight);
			overlayGraphics = overlayImage.getGraphics();
			setLoadProgress(5);
			Image playerImage = loadImage(32);
			setLoadProgress(10);
			// The player sheet holds 4 columns by 5 rows of frames.
			playerWidth = playerImage.getWidth() / 4;
			playerHeight = playerImage.getHeight() / 5;
			playerSprite = new AnimSprite(playerImage, playerWidth, playerHeight);
			playerSprite.defineCollisionRect(6, 9, 10, 21);
			layerPlayer = addLayer();
			layerBonus = addLayer();
			layerEffects = addLayer();
			layerBalls = addLayer();
			layerPlatforms = addLayer();
			addToLayer(layerPlayer, playerSprite);
			bonusImage = loadImage(33);
			setLoadProgress(16);
			bonusSize = bonusImage.getWidth();
			extraImage = loadImage(39);
			setLoadProgress(24);
			ballImages = new Image[3];
			for (int i = 0; i < 3; i++) {
				ballImages[i] = loadImage(49 + i);
			}
			setLoadProgress(32);
			platformImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				platformImages[i] = loadImage(34 + i);
			}
			setLoadProgress(40);
			hudImage = loadImage(48);
			setLoadProgress(48);
			// The floor is the top of the HUD strip at the bottom of the 176-pixel layout.
			groundY = getHeight() - hudImage.getHeight();
			int segments = 10;
			harpoonImage = loadImage(36);
			setLoadProgress(56);
			// The harpoon image stacks five segment tiles; shot columns have ten rows.
			shotSegmentHeight = harpoonImage.getHeight() / 5;
			shotWidth = harpoonImage.getWidth();
			harpoonColumn = new TileGrid(1, segments, harpoonImage, shotWidth, shotSegmentHeight, new byte[segments]);
			chainColumn = new TileGrid(1, segments, loadImage(37), shotWidth, shotSegmentHeight, new byte[segments]);
			shotBaseY = groundY - segments * shotSegmentHeight;
			Image shieldImage = loadImage(43);
			setLoadProgress(64);
			shieldSprite = new AnimSprite(shieldImage, shieldImage.getWidth(), shieldImage.getHeight() / 4);
			anchorImage = loadImage(44);
			setLoadProgress(72);
			fontImage = loadImage(45);
			setLoadProgress(80);
			if (!useSystemFont) {
				charWidth = fontImage.getWidth();
				// The font image holds one glyph per character of the 42-character string, stacked
				// vertically.
				charHeight = fontImage.getHeight() / "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:-!?".length();
			} else {
				charHeight = textFont.getHeight();
				// The system font width is that of one character plus a pixel.
				charWidth = textFont.substringWidth(gameData.strings[39], 0, 1) + 1;
			}
			// Story text is drawn off screen into a 105-pixel strip with room for one extra line
			// above and below the 90-pixel window.
			storyImage = Image.createImage(105, 90 + 2 * (charHeight + 2));
			storyGraphics = storyImage.getGraphics();
			Image markerImage = loadImage(22);
			setLoadProgress(88);
			mapMarker = new AnimSprite(markerImage, markerImage.getWidth(), markerImage.getHeight() / 3);
			ladderImage = loadImage(23);
			setLoadProgress(96);
			storyTileImage = loadImage(24);
			arrowSprite = new AnimSprite(loadImage(38), 8, 5);
			setLoadProgress(100);
			playSound(0, 67);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public void paintFrame(Graphics graphics) {
		// Outside play the loading screen or idle drawing is used.
		if (getState() != 2) {
			drawState(graphics);
			return;
		}
		if (!drawCached) {
			// The frame behind phases 2 and 4 is drawn once into overlayImage and darkened; later
			// frames blit it under the banner.
			if (gamePhase == 2 || gamePhase == 4) {
				graphics = overlayGraphics;
				drawCached = true;
			}
			graphics.drawImage(backgrounds[(levelNumber - 1) / 10], -cameraX, 0, Graphics.TOP | Graphics.LEFT);
			drawLayer(layerPlatforms, graphics, -cameraX, 0);
			// While balls are frozen they blink, drawn two frames in four.
			if (!ballsFrozen || frameCount % 4 <= 1) {
				graphics.setColor(33023);
				drawLayer(layerBalls, graphics, -cameraX, 0);
			}
			drawLayer(layerPlatforms, graphics, -cameraX, 0);
			for (int i = 0; i < ladders.size(); i++) {
				// Each ladder is clipped to its height and never below the floor.
				graphics.setClip(((int[]) ladders.elementAt(i))[0] * scale / 190 / 64 - cameraX,
						((int[]) ladders.elementAt(i))[1] * scale / 190 / 64, ladderImage.getWidth(),
						Math.min(groundY - ((int[]) ladders.elementAt(i))[1] * scale / 190 / 64,
								((int[]) ladders.elementAt(i))[3] * scale / 190 / 64));
				graphics.drawImage(ladderImage, ((int[]) ladders.elementAt(i))[0] * scale / 190 / 64 - cameraX,
						((int[]) ladders.elementAt(i))[1] * scale / 190 / 64, Graphics.TOP | Graphics.LEFT);
			}
			int shotIndex = 0;
			if (activeShots.size() > 0 && !hideShots && levelClearedTime == -1L) {
				for (; shotIndex < activeShots.size(); shotIndex++) {
					int[] shot = (int[]) activeShots.elementAt(shotIndex);
					if (shot[3] != 2) {
						if (shot[3] == 0) {
							currentShotColumn = harpoonColumn;
						} else {
							currentShotColumn = chainColumn;
						}
						// Turns shot length into visible tile rows from the bottom; cells get
						// random tiles 1 to 5 so the shot flickers, and rows above stay empty.
						int visibleSegments = 20 * shot[1] * groundY / 190 / shotSegmentHeight + 1;
						for (int row = 0; row < currentShotColumn.getRows(); row++) {
							int tile = 0;
							if (row < visibleSegments) {
								tile = ResourceStore.random(5) + 1;
							}
							currentShotColumn.setCell(0, currentShotColumn.getRows() - row - 1, tile);
						}
						graphics.setClip(0, 0, getWidth(), getHeight());
						// Puts the ten-row column so its bottom ends at the shot's base.
						currentShotColumn.setPosition(shot[0] * scale / 190 - cameraX + 2 - shotWidth / 2, shotBaseY - (groundY - shot[4] * scale / 190));
						currentShotColumn.paint(graphics);
					} else {
						graphics.setClip(0, 0, screenWidth, groundY);
						graphics.drawImage(anchorImage, shot[0] * scale / 190 - cameraX - anchorImage.getWidth() / 2, shot[4] * scale / 190 - shot[1] * shotSegmentHeight,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			graphics.setClip(0, 0, screenWidth, groundY);
			playerSprite.setPosition(playerPosX / 64, Math.min(groundY - playerSprite.getHeight(), playerPosY / 64));
			if (shieldActive) {
				shieldSprite.setPosition(playerSprite.getX(), playerSprite.getY() - shieldSprite.getHeight() / 2);
				shieldSprite.setFrame(frameCount % 4);
			}
			drawLayer(layerPlayer, graphics, -cameraX, 0);
			drawLayer(layerBonus, graphics, -cameraX, 0);
			drawLayer(layerEffects, graphics, -cameraX, 0);
			for (int i = 0; i < particles.size(); i++) {
				((Particle) particles.elementAt(i)).draw(graphics, -cameraX);
			}
			// The HUD is redrawn only when it changed, or when building the overlay for phases 2
			// and 4.
			if (hudDirty || gamePhase == 2 || gamePhase == 4) {
				graphics.setClip(0, groundY, screenWidth, screenHeight - groundY);
				drawHud(graphics);
				graphics.setClip(0, 0, screenWidth, groundY);
				hudDirty = false;
			}
			if (!useSystemFont) {
				drawText(graphics, new StringBuffer().append("").append(levelNumber).toString(), 1, 1, 4, 0);
			}
			// The ready text flashes, shown two frames in four.
			if (introActive && frameCount % 4 > 1) {
				drawText(graphics, gameData.strings[47], screenWidth / 2, screenHeight / 2, 1, 16760832);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (gamePhase == 2 || gamePhase == 4) {
				darken(graphics);
			}
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (gamePhase == 0) {
				graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, gameData.strings[41], screenWidth / 2, 1, 1, 0);
				drawText(graphics, gameData.strings[42 + (levelNumber - 1) / 10], screenWidth / 2, screenHeight - charHeight - 1, 1, 0);
				graphics.setClip(0, 0, getWidth(), getHeight());
				// Finished blocks of ten levels get fixed markers; the line to the next marker
				// grows over four seconds, halfway after two, and the current marker blinks.
				int reached = (levelNumber - 1) / 10;
				mapMarker.setFrame(0);
				graphics.setColor(16777215);
				int point;
				for (point = 0; point < reached; point++) {
					if (point > 0) {
						graphics.drawLine(mapPoints[point - 1][0], mapPoints[point - 1][1], mapPoints[point][0], mapPoints[point][1]);
					}
				}
				if (point > 0) {
					graphics.drawLine(mapPoints[point - 1][0], mapPoints[point - 1][1],
							(int) (mapPoints[point - 1][0] + (mapPoints[point][0] - mapPoints[point - 1][0])
									* Math.min((System.currentTimeMillis() - mapStartTime) / 400L, 10L) / 10L),
							(int) (mapPoints[point - 1][1] + (mapPoints[point][1] - mapPoints[point - 1][1])
									* Math.min((System.currentTimeMillis() - mapStartTime) / 400L, 10L) / 10L));
				}
				int marker;
				for (marker = 0; marker < reached; marker++) {
					mapMarker.paintAt(graphics, mapPoints[marker][0] - mapMarker.getWidth() / 2, mapPoints[marker][1] - mapMarker.getHeight() / 2);
				}
				mapMarker.setFrame(1 + frameCount / 2 % 2);
				mapMarker.paintAt(graphics, mapPoints[marker][0] - mapMarker.getWidth() / 2, mapPoints[marker][1] - mapMarker.getHeight() / 2);
			} else if (gamePhase == 3) {
				try {
					graphics.drawImage(storyPictures[stageIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					storyTiles.setPosition(0, 0);
					storyTiles.paint(graphics);
					// Shows the story background below the picture, then the text window at 14,90
					// with its scroll arrows.
					graphics.setClip(0, storyPictures[0].getHeight(), screenWidth, storyTiles.getHeight() - storyPictures[0].getHeight());
					graphics.drawImage(storyBackground, 0, storyPictures[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(storyBackground, 0, storyPictures[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					graphics.setClip(14, 90, 105, 90);
					storyHeight = drawStory(graphics, gameData.strings[48 + stageIndex], 14, 90, scrollOffset, 105, 90);
					// The text strip is drawn one line higher so its visible rows line up with the
					// window.
					graphics.setClip(14, 90, storyImage.getWidth(), storyImage.getHeight() - 2 * (charHeight + 2));
					graphics.drawImage(storyImage, 14, 90 - charHeight - 2, Graphics.TOP | Graphics.LEFT);
					tilesDirty = false;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(16711680);
					if (scrollOffset > 0 && frameCount % 6 < 3) {
						arrowSprite.setFrame(1);
						arrowSprite.setPosition((screenWidth - arrowSprite.getWidth()) / 2, 90 - 2 * arrowSprite.getHeight());
						arrowSprite.paint(graphics);
					}
					if (scrollOffset < storyHeight - 90 && frameCount % 6 < 3) {
						arrowSprite.setFrame(0);
						arrowSprite.setPosition((screenWidth - arrowSprite.getWidth()) / 2, 180 + arrowSprite.getHeight());
						arrowSprite.paint(graphics);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (gamePhase == 2) {
				graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawBanner(graphics, gameData.strings[51], resultImages[1]);
			} else if (gamePhase == 4) {
				graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawBanner(graphics, gameData.strings[52], resultImages[0]);
			} else if (gamePhase == 5) {
				graphics.drawImage(endingBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				// The ending text scrolls up one pixel every two frames; once past the top,
				// gameEnded ends the game on the next update.
				int top = screenHeight - frameCount / 2;
				for (int i = 0; i < textLines.size(); i++) {
					drawText(graphics, (String) textLines.elementAt(i), screenWidth / 2, top + i * (charHeight + 1), 1, 16760832);
				}
				if (frameCount / 2 > screenHeight + (charHeight + 1) * textLines.size()) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					gameEnded = true;
				}
			}
		}
	}

	public void drawHud(Graphics graphics) {
		// Score as six digits, then the time as minutes and seconds, lives, and an energy bar.
		int y = groundY;
		graphics.drawImage(hudImage, 0, y, Graphics.TOP | Graphics.LEFT);
		y += 6;
		int divisor = 100000;
		int x = 5;
		while (divisor > 0) {
			// Takes one decimal digit per step, starting at hundred thousands: 1250 shows 001250.
			drawChar(graphics, new StringBuffer().append("").append(score % (divisor * 10) / divisor).toString(), x, y, false, 0);
			divisor /= 10;
			x += fontImage.getWidth();
		}
		int minutesX = 51;
		// timeLeft is in seconds: 754 shows 1, 2, colon, 3, 4, that is 12:34.
		drawChar(graphics, new StringBuffer().append("").append(timeLeft / 600).toString(), minutesX, y, false, 0);
		int minutesUnitX = minutesX + fontImage.getWidth();
		drawChar(graphics, new StringBuffer().append("").append(timeLeft % 600 / 60).toString(), minutesUnitX, y, false, 0);
		drawChar(graphics, ":", 60, y, false, 0);
		int secondsX = 64;
		drawChar(graphics, new StringBuffer().append("").append(timeLeft % 600 % 60 / 10).toString(), secondsX, y, false, 0);
		int secondsUnitX = secondsX + fontImage.getWidth();
		drawChar(graphics, new StringBuffer().append("").append(timeLeft % 600 % 60 % 10).toString(), secondsUnitX, y, false, 0);
		drawChar(graphics, new StringBuffer().append("").append(lives).toString(), 123, y, false, 0);
		graphics.setClip(0, groundY, screenWidth, screenHeight - groundY);
		graphics.setColor(0);
		// Black covers the missing share of a 28-pixel bar ending at x 110; energy 60 covers 11
		// pixels.
		int missing = 28 * (100 - energy) / 100;
		graphics.fillRect(110 - missing, groundY + 6, missing, 5);
	}

	public void drawChar(Graphics graphics, String ch, int x, int y, boolean systemFont, int color) {
		// Clips to one glyph and shifts the font image up by the glyph's index times the glyph
		// height: 'A', index 10, with 8-pixel glyphs draws the image 80 pixels higher.
		if (!systemFont) {
			graphics.setClip(x, y, fontImage.getWidth(),
					fontImage.getHeight() / "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:-!?".length());
			graphics.drawImage(fontImage, x,
					y - "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:-!?".indexOf(ch) * fontImage.getHeight()
							/ "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:-!?".length(), Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setColor(color);
			graphics.setFont(textFont);
			graphics.setClip(x, y, charWidth, this.charHeight);
			graphics.drawString(ch, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
		// Anchor 4 puts the text's left edge at x, 8 its right edge, 1 its centre, matching the
		// Graphics LEFT, RIGHT and HCENTER values; spaces are skipped but still advance.
		String upper = text.toUpperCase();
		int textWidth = upper.length() * charWidth;
		int left = 0;
		if (anchor == 4) {
			left = x;
		} else if (anchor == 8) {
			left = x - textWidth;
		} else if (anchor == 1) {
			left = x - textWidth / 2;
		}
		for (int i = 0; i < upper.length(); i++) {
			if (upper.charAt(i) != ' ') {
				drawChar(graphics, upper.substring(i, i + 1), left, y, useSystemFont, color);
			}
			if (useSystemFont) {
				left += charWidth;
			} else {
				left += fontImage.getWidth();
			}
		}
	}

	public int drawStory(Graphics graphics, String text, int x, int y, int offset, int width, int height) {
		// Draws the lines into storyImage with a scroll offset and returns their total height,
		// (lines + 1) * (lineHeight + 2); 20 lines of 8 pixels give 210, so scrolling stops at
		// 120.
		int lineHeight = this.charHeight;
		// Lines are wrapped once per story page; buildTileMap and the stage step clear
		// storyLines.
		if (storyLines == null) {
			storyLines = new Vector();
			wrapText(storyLines, text, width);
		}
		storyGraphics.setClip(0, this.charHeight + 2, 105, 90);
		storyGraphics.drawImage(storyBackground, -14, -90 + storyPictures[0].getHeight() + this.charHeight + 2, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < storyLines.size(); i++) {
			drawText(storyGraphics, (String) storyLines.elementAt(i), storyImage.getWidth() / 2, -offset + (i + 1) * (lineHeight + 2), 1, 0);
		}
		return (storyLines.size() + 1) * (lineHeight + 2);
	}

	public void drawBanner(Graphics graphics, String text, Image image) {
		// The banner image rises to the vertical centre while two lines grow 25 pixels per frame
		// from opposite sides; the text above it waves, each letter offset by waveTable scaled to
		// one line height.
		int top = (getHeight() - image.getHeight()) / 2;
		graphics.setColor(13946496);
		graphics.drawLine(0, top - 1, bannerStep * 25, top - 1);
		graphics.drawLine(screenWidth - 1, top + image.getHeight(), screenWidth - 1 - bannerStep * 25, top + image.getHeight());
		graphics.drawImage(image, 0, Math.max(bannerY -= bannerSpeed, top), Graphics.TOP | Graphics.LEFT);
		if (frameCount % 2 == 0 && bannerSpeed > 0) {
			bannerSpeed--;
		}
		int lineHeight = this.charHeight;
		for (int i = 0; i < text.length(); i++) {
			drawChar(graphics, text.substring(i, i + 1),
					(getWidth() - text.length() * (useSystemFont ? charWidth : fontImage.getWidth())) / 2 + i * (useSystemFont ? charWidth : fontImage.getWidth()),
					top - 2 * lineHeight + waveTable[(frameCount * 16 + i * 16) % 256] * lineHeight / 127, useSystemFont, 16760832);
		}
		// The lines stop growing once they span the screen.
		bannerStep = Math.min(bannerStep + 1, screenWidth / 25 + 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
}
