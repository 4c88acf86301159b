/*
 * Drives whole player actions through the emulator, each from a new MIDlet that the @After step
 * ends. Each test moves through the game with key presses, menu choices and form commands. It
 * waits on the view's state and gamePhase, and checks scores, lives, lists and the saved settings.
 * Tests that need a set-up the game would take long to reach change fields inside paused, so the
 * loop never sees a half-made change. Restarts reuse the record store, which is how the tests
 * check what lasts across runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing a player does, from a fresh start of the MIDlet.
 */
public class JobsTest extends EmulatorTest {

	@Before
	public void start() {
		startEmulator();
	}

	@After
	public void end() {
		// Ending the MIDlet here saves its options into this emulator's store before the next test
		// starts another.
		stop();
	}

	static String text(Form form) {
		// Expects the form's first item to be a StringItem; any other item throws
		// ClassCastException.
		return ((StringItem) form.get(0)).getText();
	}

	/** Back to the menu with the form's OK. */
	void ok() {
		command(view.okCommand, current());
		until(() -> current() == view.mainMenu);
	}

	@Test
	public void startShowsTheSplashAndAKeyOpensTheMenu() {
		assertEquals(7, view.state);
		assertNotNull(view.splashImage);
		openMenu();
		String[] s = midlet.strings;
		// The fresh menu shows these six strings in this order.
		String[] entries = { s[28], s[3], s[20], s[2], s[11], s[10] };
		assertEquals(entries.length, view.mainMenu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], view.mainMenu.getString(i));
		}
	}

	@Test
	public void playShowsTheStoryAndTheMapThenLevel1() {
		playToLevel1();
		assertEquals(1, view.levelNumber);
		assertEquals(120, view.levelTime);
		assertEquals(1, view.balls.size());
		assertEquals(3, view.platforms.size());
		assertEquals(1, view.ladders.size());
	}

	@Test
	public void movingClimbingAndAHarpoonThatSplitsTheBall() throws Exception {
		playToLevel1();
		// The change is made with the loop stopped, like every later change to game fields.
		paused(() -> view.activateShield());
		int x = view.playerPosX;
		view.keyPressed(LEFT);
		until(() -> view.playerPosX < x);
		view.keyReleased(LEFT);

		// The ladder at level x 60 reaches the floor; its top is at level y 60.
		paused(() -> view.playerPosX = 44 * 64);
		until(() -> view.playerSprite.getX() == 44);
		view.keyPressed(UP);
		// Level y 60 is 60*64*160/190 = 3233 in 64ths of a screen pixel. Climbing is done when
		// playerPosY plus 30 pixels reaches exactly that.
		until(() -> view.playerPosY + 30 * 64 == 60 * 64 * 160 / 190);
		view.keyReleased(UP);
		assertEquals(view.ladders.elementAt(0), view.standingOn);

		paused(() -> {
			// Freezing the balls holds the target still while the shot rises.
			view.ballsFrozen = true;
			view.freezeStartTime = System.currentTimeMillis();
			int[] ball = (int[]) view.balls.elementAt(0);
			// Puts the player at ball[0] + ball[7], scaled from level to screen by 160/190, less
			// half the player's width, and stores it back in 64ths.
			view.playerPosX = ((ball[0] + ball[7]) / 64 * 160 / 190 - view.playerWidth / 2) * 64;
			view.playerPosY = (view.groundY - view.playerHeight) * 64;
			view.standingOn = null;
		});
		until(() -> view.playerSprite.getY() == view.groundY - view.playerHeight);
		press(FIRE);
		until(() -> view.balls.size() == 2);
		// Popping a ball of size 2 scores 50, as RulesTest also finds.
		assertEquals(50, view.score);

		// Star and then 1 play on: no code was entered.
		press('*');
		press('1');
		// The phase stays 1, so the game plays on.
		assertEquals(1, view.gamePhase);
	}

	@Test
	public void losingEveryLifeEndsTheGameAndEntersTheScore() throws Exception {
		playToLevel1();
		paused(() -> {
			// Setting the clock to zero costs one life, which the wait below sees as lives
			// reaching 4.
			view.levelTime = 0;
			view.score = 1234;
		});
		until(() -> view.lives == 4);
		paused(() -> {
			view.levelTime = 120;
			view.lives = 0;
			// With lives and energyTarget both at zero, the next loss ends the game in phase 2.
			view.energyTarget = 0;
		});
		until(() -> view.gamePhase == 2);
		press(FIRE);
		until(() -> view.state == 3 && current() instanceof Form);
		// The new score is entered under strings[12], the name addHighScore always gives.
		assertEquals("1. " + midlet.strings[12] + " 1234\n", text((Form) current()));
		// Once the game is over, no saved game is left to continue.
		assertFalse(view.hasSavedGame());
		ok();
		// With no saved game, the first entry is play again and not continue.
		assertEquals(midlet.strings[28], view.mainMenu.getString(0));
	}

	@Test
	public void clearingALevelShowsTheBannerAndFireGoesOn() throws Exception {
		playToLevel1();
		paused(() -> {
			while (view.balls.size() > 0) {
				// popBall removes the ball it pops and adds its halves, so the loop also pops
				// every half until none are left.
				view.popBall((int[]) view.balls.elementAt(0));
			}
		});
		until(() -> view.gamePhase == 4);
		press(FIRE);
		// Two presses take the banner on to level 2, where play starts again with one ball.
		press(FIRE);
		assertEquals(2, view.levelNumber);
		assertEquals(1, view.gamePhase);
		assertEquals(1, view.balls.size());
	}

	@Test
	public void theRightSoftKeyLeavesForTheMenuAndResumeGoesBack() {
		playToLevel1();
		press(RIGHT_SOFT);
		until(() -> current() == view.mainMenu);
		// pauseTime is set while the menu is up and goes back to 0 on resume, and the menu shows
		// strings[34] second.
		assertTrue(view.pauseTime != 0);
		assertEquals(midlet.strings[34], view.mainMenu.getString(1));
		choose(midlet.strings[1]);
		until(() -> current() == view && view.state == 2 && view.pauseTime == 0);
		assertTrue(view.loopThread.isAlive());
		assertEquals(1, view.gamePhase);
		assertEquals(1, view.levelNumber);
	}

	@Test
	public void continueResumesTheSavedLevelLivesAndScore() {
		view.lives = 3;
		view.score = 1234;
		// loadLevel records the level with the lives and score set before it, which the restart
		// shows to have been saved.
		view.loadLevel(7);
		restart();
		openMenu();
		assertEquals(midlet.strings[14], view.mainMenu.getString(0));
		choose(midlet.strings[14]);
		until(() -> view.state == 2 && view.gamePhase == 0);
		press(FIRE);
		assertEquals(7, view.levelNumber);
		assertEquals(3, view.lives);
		assertEquals(1234, view.score);
		assertEquals(1, view.balls.size());
		// Level 7 starts with one ball of size 2.
		assertEquals(2, ((int[]) view.balls.elementAt(0))[4]);
	}

	@Test
	public void newGameAsksFirstThenStartsAfresh() throws Exception {
		playToLevel1();
		paused(() -> view.score = 500);
		press(RIGHT_SOFT);
		until(() -> current() == view.mainMenu);
		choose(midlet.strings[34]);
		until(() -> current() == view.confirmForm);
		// No leaves the game as it was; the score and the saved game stay.
		command(view.noCommand, view.confirmForm);
		until(() -> current() == view.mainMenu);
		assertEquals(500, view.score);
		assertTrue(view.hasSavedGame());

		choose(midlet.strings[34]);
		until(() -> current() == view.confirmForm);
		command(view.yesCommand, view.confirmForm);
		until(() -> current() == view && view.state == 2);
		assertEquals(3, view.gamePhase);
		// Yes starts over at the story phase with score 0 and clears the saved game.
		assertEquals(0, view.score);
		assertEquals(1, view.levelNumber);
		assertFalse(view.hasSavedGame());
	}

	@Test
	public void helpShowsTheHelpText() {
		openMenu();
		choose(midlet.strings[3]);
		until(() -> current() == view.helpForm);
		assertEquals(midlet.strings[39], text(view.helpForm));
		ok();
	}

	@Test
	public void aboutShowsTheVersion() {
		openMenu();
		choose(midlet.strings[11]);
		until(() -> current() == view.aboutForm);
		// The about text opens with strings[36] and the version.
		assertTrue(text(view.aboutForm).startsWith(midlet.strings[36] + "1.0.0\n"));
		ok();
	}

	@Test
	public void highScoresShowsTheSavedTable() {
		// Each call saves the table, so the restart below reads it back from the record store.
		midlet.addHighScore(300);
		midlet.addHighScore(700);
		restart();
		openMenu();
		choose(midlet.strings[2]);
		until(() -> current() instanceof Form && view.state == 3);
		String name = midlet.strings[12];
		assertEquals("1. " + name + " 700\n2. " + name + " 300\n", text((Form) current()));
		ok();
	}

	@Test
	public void soundOptionTogglesAndIsKeptAcrossARestart() {
		openMenu();
		choose(midlet.strings[20]);
		until(() -> current() == view.optionsList);
		List options = view.optionsList;
		// The options list has one entry, strings[5]. Selecting it turns sound effects off, having
		// started on.
		assertEquals(1, options.size());
		assertEquals(midlet.strings[5], options.getString(0));
		options.setSelectedIndex(0, true);
		command(List.SELECT_COMMAND, options);
		assertFalse(midlet.sfxOn);
		ok();
		restart();
		assertFalse(midlet.sfxOn);
		// Option 0 is the sound-effects flag and is read back from the saved settings.
		assertFalse(view.isOptionOn(0));
	}

	@Test
	public void quitSavesTheOptionsAndEndsTheMIDlet() {
		openMenu();
		choose(midlet.strings[10]);
		// Quit ends this MIDlet; readSettings on the old instance still reads the store it saved
		// to.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		midlet.readSettings();
		assertEquals("1", midlet.readSetting("cfg"));
	}

	@Test
	public void theSplashSoundGetsAMidiPlayer() {
		int slot = 0;
		// Finds the slot that holds sound 67. If no slot has it, the index runs past the array and
		// the test fails.
		while (view.playerSoundIds[slot] != 67) {
			slot++;
		}
		assertEquals("audio/midi", view.players[slot].getContentType());
		// The splash sound has been started once.
		assertEquals(1, view.playerPlayCounts[slot]);
	}
}
