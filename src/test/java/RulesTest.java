/*
 * Checks single game rules on one MIDlet, started once for the whole class, whose loop and other
 * threads are stopped. Tests call GameView and ResourceStore methods directly and compare arrays,
 * counts and saved settings. They share one game and one record store, so a test that changes a
 * shared setting, such as shotKind or maxCachedBytes, sets it back. Each level test reloads level
 * 1 first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked on one started game whose threads are stopped.
 */
public class RulesTest extends EmulatorTest {

	@BeforeClass
	public static void start() {
		startEmulator();
		// With the threads stopped, only the test thread changes the game, so every call below
		// gives a fixed result.
		view.stopThreads();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	/** Level 1 in play, the clock running and the shield on. */
	static void playLevel1() {
		view.loadLevel(1);
		view.enterPhaseLocal(1);
		view.introActive = false;
		// Starting the clock now keeps levelTime from running out during a test.
		view.timerStartTime = System.currentTimeMillis();
		view.shieldActive = true;
		view.shieldStartTime = System.currentTimeMillis();
	}

	@Test
	public void loadLevelMergesSolidBlocksSideBySideButNotBreakableOnes() {
		view.loadLevel(1);
		assertEquals(3, view.platforms.size());
		assertEquals(2, view.mergedPlatforms.size());
		int[] breakable = (int[]) view.mergedPlatforms.elementAt(0);
		// Merged entries read x, y, width, height, a solid flag and a last field, all in 64ths.
		// The breakable block at x 80 stays alone at width 30.
		assertArrayEquals(new int[] { 80 * 64, 60 * 64, 30 * 64, 10 * 64, 0, 0 }, breakable);
		int[] solid = (int[]) view.mergedPlatforms.elementAt(1);
		// The two solid blocks at x 110 and 140, each 30 wide, are joined into one 60 wide.
		assertArrayEquals(new int[] { 110 * 64, 60 * 64, 60 * 64, 10 * 64, 1, 0 }, solid);
		// The merged solid entry is the very array of platforms[1], so the two lists share it.
		assertSame(solid, view.platforms.elementAt(1));
	}

	@Test
	public void popBallSplitsIntoTwoSmallerBallsAndScores() {
		view.loadLevel(1);
		view.score = 0;
		view.frameCount = 3;
		int bonuses = view.bonusSprites.size();
		int particles = view.particles.size();
		view.popBall((int[]) view.balls.elementAt(0));
		assertEquals(50, view.score);
		// Each pop throws out ten particles.
		assertEquals(particles + 10, view.particles.size());
		assertEquals(2, view.balls.size());
		int[] right = (int[]) view.balls.elementAt(0);
		int[] left = (int[]) view.balls.elementAt(1);
		// Ball 28 units at x 30, y 10: both halves of 16 start 6 lower and 6 further right.
		assertArrayEquals(new int[] { 36 * 64, 16 * 64, 128, 0 }, new int[] { right[0], right[1], right[2], right[4] });
		assertArrayEquals(new int[] { 36 * 64, 16 * 64, -128, 0 }, new int[] { left[0], left[1], left[2], left[4] });
		// Frame 3 drops bonus kind 3; frame 8 drops none.
		assertEquals(bonuses + 1, view.bonusSprites.size());
		// The bonus sprite's frame is the kind of bonus dropped.
		assertEquals(3, ((AnimSprite) view.bonusSprites.lastElement()).getFrame());

		view.frameCount = 8;
		view.popBall(right);
		// A size-0 ball scores 100 and leaves no halves.
		assertEquals(150, view.score);
		assertEquals(1, view.balls.size());
		assertEquals(bonuses + 1, view.bonusSprites.size());
		view.popBall(right);
		// Popping a ball that is no longer in the list changes nothing.
		assertEquals(150, view.score);
	}

	@Test
	public void bounceBallFlags() {
		// Size 2: diameter 40, launch speed 16, gravity 80.
		int[] ball = { 0, 100 * 64, 192, 0, 2, 0, 40 * 64, 20 * 64, 0, 3, 0 };
		// Flag 1 with a height of 150 puts ball[1] one diameter higher, at 110, and clears
		// ball[9].
		view.bounceBall(ball, 1, 150 * 64);
		assertEquals(110 * 64, ball[1]);
		assertEquals(0, ball[9]);
		ball[9] = 3;
		view.bounceBall(ball, 2, 40 * 64);
		assertEquals(40 * 64, ball[1]);
		// With ball[9] at 3, flag 2 gives 16*64/80 = 12 in integer division, then 12*2 - 3 = 21.
		assertEquals(16 * 64 / 80 * 2 - 3, ball[9]);
		// Flag 4 turns the x speed round. A y of -1 leaves ball[1] where it was with flag 4 and
		// again with flag 9.
		view.bounceBall(ball, 4, -1);
		assertEquals(-192, ball[2]);
		assertEquals(40 * 64, ball[1]);
		view.bounceBall(ball, 9, -1);
		assertEquals(192, ball[2]);
		assertEquals(40 * 64, ball[1]);
		assertEquals(0, ball[9]);
	}

	@Test
	public void isqrtFloorsAndDistanceIsEuclidean() {
		assertEquals(0, GameView.isqrt(0));
		assertEquals(9, GameView.isqrt(99));
		assertEquals(10, GameView.isqrt(100));
		// The largest unsigned 32-bit value gives 65535, the floor of its root.
		assertEquals(65535, GameView.isqrt(4294967295L));
		// The points differ by 3 and 4, so the distance is 5.
		assertEquals(5, GameView.distance(1, 2, 4, 6));
		assertEquals(5, GameView.distance(3, 4, 0, 0));
	}

	@Test
	public void wrapTextWrapsAtSpacesSplitsLongWordsAndKeepsLineBreaks() {
		Vector lines = new Vector();
		// Five characters of width 4 fit into 20.
		view.wrapText(lines, "ab cd efghij k\nabc defg", 5 * view.charWidth);
		// Text is upper-cased. "efghij" is longer than five characters, so it is cut into "EFGHI"
		// and a "J" that then takes " K". The newline always starts a new line.
		assertEquals("[AB CD, EFGHI, J K, ABC, DEFG]", lines.toString());
	}

	@Test
	public void mapKeyToBitsJoinsEveryMatchingBit() {
		// One key can set several bits at once: '5' gives bit 32 and the same bit as FIRE.
		assertEquals(32 | 0x100000, view.mapKeyToBits('5'));
		assertEquals(16 | 0x10000, view.mapKeyToBits('4'));
		assertEquals(0x100000, view.mapKeyToBits(FIRE));
		assertEquals(0x10000, view.mapKeyToBits(LEFT));
		assertEquals(16384, view.mapKeyToBits(RIGHT_SOFT));
		assertEquals(1024 | 0x400000, view.mapKeyToBits('*'));
		// A code that is mapped to nothing gives 0.
		assertEquals(0, view.mapKeyToBits(99));
	}

	@Test
	public void shotsBreakBreakableBlocksAndStopAtSolidOnes() {
		playLevel1();
		view.activeShots.removeAllElements();
		view.shotKind = 0;
		// A harpoon under the breakable block takes it and ends.
		view.activeShots.addElement(new int[] { 95, 7, view.frameCount, 0, 190, 0 });
		view.updateGame(100);
		assertEquals(2, view.platforms.size());
		assertEquals(1, view.mergedPlatforms.size());
		assertEquals(0, view.activeShots.size());
		// Under a solid block the harpoon ends and the block stays.
		view.activeShots.addElement(new int[] { 125, 7, view.frameCount, 0, 190, 0 });
		view.updateGame(100);
		assertEquals(2, view.platforms.size());
		assertEquals(0, view.activeShots.size());
		// With the chain bonus the shot stays, stopped under the block.
		view.shotKind = 1;
		int[] chain = { 125, 7, view.frameCount, 1, 190, 0 };
		view.activeShots.addElement(chain);
		view.updateGame(100);
		assertEquals(1, view.activeShots.size());
		// The chain stops at 70, the underside of the block: y 60 plus height 10.
		assertEquals(70, chain[5]);
		// The game is shared by every test in the class, so the shot kind is set back.
		view.shotKind = 0;
	}

	@Test
	public void playersAreCachedBySoundAndEvictedOverTheBudget() throws Exception {
		// The splash sound 67 holds slot 0 and the one prepared player.
		assertEquals(67, view.playerSoundIds[0]);
		view.maxCachedBytes = 32000;
		// Preparing sound 68 takes slot 1 and drops the player in slot 0.
		assertEquals(1, view.preparePlayer(68));
		assertNull(view.players[0]);
		assertEquals(Player.PREFETCHED, view.players[1].getState());
		// Asking again for a sound that is cached gives the same slot.
		assertEquals(1, view.preparePlayer(68));
		// cachedBytes now holds the data of two sounds, taken to be the same size.
		int size = view.cachedBytes / 2;

		// Over the byte budget the other player and its data go.
		view.maxCachedBytes = 2 * size + size / 2;
		assertEquals(2, view.preparePlayer(69));
		assertNull(view.players[1]);
		assertNull(view.playerStreams[1]);
		assertEquals(2 * size, view.cachedBytes);
		assertEquals(Player.PREFETCHED, view.players[2].getState());

		// A released slot is taken again.
		view.releasePlayer(69);
		// The slot of the released sound 69 is given to sound 70.
		assertEquals(2, view.preparePlayer(70));
		// The budget is set back for the other tests.
		view.maxCachedBytes = 32000;
	}

	@Test
	public void spritesDrawAtTheCameraAndParticlesEndBelowTheGround() {
		Image screen = Image.createImage(40, 40);
		AnimSprite sprite = new AnimSprite(view.ladderImage, 8, 8);
		sprite.setPosition(20, 10);
		// Drawing at -15, 2 paints the sprite at (5, 12) and then restores (20, 10).
		sprite.draw(view, screen.getGraphics(), -15, 2);
		assertEquals(20, sprite.getX());
		assertEquals(10, sprite.getY());
		int[] pixels = new int[3];
		screen.getRGB(pixels, 0, 1, 4, 12, 1, 1);
		screen.getRGB(pixels, 1, 1, 5, 12, 1, 1);
		view.ladderImage.getRGB(pixels, 2, 1, 0, 0, 1, 1);
		assertTrue(pixels[0] != pixels[2]);
		// Pixel (5, 12) matches the ladder's top-left pixel and (4, 12), just outside the sprite,
		// does not.
		assertEquals(pixels[2], pixels[1]);

		TileGrid grid = new TileGrid(3, 2, view.storyTileImage, 16, 16, new byte[] { 1, 2, 3, 4, 5, 6 });
		// Six bytes in three columns: byte index 3 sits at (0, 1), so that cell holds 4.
		assertEquals(4, grid.getCell(0, 1));
		assertEquals(3, grid.getCell(2, 0));

		long now = System.currentTimeMillis();
		// Born now, the dot is 0 frames old, so it is still at y 100, above the ground.
		assertFalse(new Particle(view, 10, 100, 0, 0, 0, now, 1, 64).update());
		// Twenty frames of a pull of one pixel a frame squared: 200 pixels down.
		assertTrue(new Particle(view, 10, 100, 0, 0, 0, now - 2000, 1, 64).update());
	}

	@Test
	public void settingsWaitForASaveAndNullRemoves() {
		midlet.writeSetting("a", "1", false);
		assertEquals("1", midlet.readSetting("a"));
		// Reading the store again loses the value written without save.
		midlet.readSettings();
		assertNull(midlet.readSetting("a"));

		midlet.writeSetting("a", "1", false);
		// Saving b also writes the unsaved a, since a save writes every setting.
		midlet.writeSetting("b", "2", true);
		midlet.readSettings();
		assertEquals("1", midlet.readSetting("a"));
		assertEquals("2", midlet.readSetting("b"));

		midlet.writeSetting("a", null, true);
		midlet.readSettings();
		assertNull(midlet.readSetting("a"));
		assertEquals("2", midlet.readSetting("b"));
	}

	@Test
	public void highScoresStayInOrderAndKeepFivePlaces() {
		int[] scores = { 300, 900, 100, 500, 700, 200, 50 };
		for (int i = 0; i < scores.length; i++) {
			// Every entry returns state 3. Once five places are full, 200 pushes out 100, and 50
			// is not entered.
			assertEquals(3, midlet.addHighScore(scores[i]));
		}
		assertEquals(5, midlet.highCount);
		assertArrayEquals(new int[] { 900, 700, 500, 300, 200 }, midlet.highScores);
		midlet.readSettings();
		assertEquals("900", midlet.readSetting("s0"));
		assertEquals("200", midlet.readSetting("s4"));
		// Only five places are ever written, so there is no "s5" key.
		assertTrue(midlet.readSetting("s5") == null);
	}
}
