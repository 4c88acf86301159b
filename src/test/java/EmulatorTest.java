/*
 * Base for the emulator tests. It starts the MIDlet, finds its GameView and polls the game's
 * fields until a wanted state is reached. Every step waits through until, which fails the test
 * after 15 seconds. Key and command helpers call the canvas handlers directly on the test thread.
 * paused lets a test change game fields while no frame runs.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the emulator does, in MicroEmulator's Headless mode with the Siemens
 * device profile, and drives it through the game's own keys and commands.
 */
public abstract class EmulatorTest {

	/**
	 * Key codes as the tests feed them to the canvas; characters such as '5' or '*' are passed as
	 * their own codes.
	 */
	static final int FIRE = -26;
	static final int LEFT = -61;
	static final int UP = -59;
	static final int RIGHT_SOFT = -4;

	static ResourceStore midlet;
	static GameView view;

	static void startEmulator() {
		// The stubs folder goes on the classpath so the MIDlet finds the com.siemens classes, and
		// the manifest supplies the MIDlet properties.
		Headless.main(new String[] { "--appclassloader", "system", "--classpath", new File("stubs").toURI().toString(), "--device",
				"org/microemu/device/default/siemens.xml", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "ResourceStore" });
		attach();
	}

	/** Takes the MIDlet the emulator runs now, and waits until its splash has loaded. */
	static void attach() {
		// Must run after each start, because midlet and view are static and point at the instance
		// that is running now.
		midlet = (ResourceStore) MIDletBridge.getCurrentMIDlet();
		view = midlet.view;
		until(() -> view.loaded);
	}

	/**
	 * Ends the MIDlet as the phone does. The emulator that starts next would end it otherwise, and
	 * the options it saves would land in that emulator's record store.
	 */
	static void stop() {
		view.stopThreads();
		midlet.destroyApp(true);
	}

	/** Ends the MIDlet and starts it again on the same record store. */
	void restart() {
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
	}

	static void until(BooleanSupplier condition) {
		// Polls every 10 ms; once 15 seconds pass, the assertion fails the test with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// BooleanSupplier cannot throw a checked exception, so the interrupt is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	void press(int keyCode) {
		// Press and release together, so no key stays held; tests that hold a key call keyPressed
		// themselves.
		view.keyPressed(keyCode);
		view.keyReleased(keyCode);
	}

	void command(Command command, Displayable screen) {
		view.commandAction(command, screen);
	}

	/** Opens the menu from the splash. */
	void openMenu() {
		press(FIRE);
		until(() -> current() == view.mainMenu);
	}

	void choose(String label) {
		List menu = view.mainMenu;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(label)) {
				// Selecting the entry and then sending SELECT_COMMAND acts like a pick on the
				// phone. A label that is not found fails the test.
				menu.setSelectedIndex(i, true);
				command(List.SELECT_COMMAND, menu);
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	/** Plays from the splash through the story pages and the map into level 1, clock running. */
	void playToLevel1() {
		openMenu();
		choose(midlet.strings[28]);
		// The wait covers the switch from menu to canvas, state 2 and phase 3, where the story
		// pages run.
		until(() -> current() == view && view.state == 2 && view.gamePhase == 3);
		for (int page = 0; page < 3; page++) {
			// The lambda needs an effectively final copy of the loop counter.
			final int shown = page;
			// Each page is waited for before FIRE, so a press never lands on a page that has not
			// loaded.
			until(() -> view.stageIndex == shown && !view.firstStage);
			press(FIRE);
		}
		until(() -> view.gamePhase == 0);
		press(FIRE);
		until(() -> view.gamePhase == 1 && view.introActive);
		press(FIRE);
		until(() -> !view.introActive);
	}

	/** Runs the change with the game loop stopped, then starts the loop again. */
	void paused(Runnable change) throws InterruptedException {
		Thread loop = view.loopThread;
		view.stopThreads();
		// Joining makes sure the old loop has ended before the change, so no frame sees half of
		// it.
		loop.join();
		change.run();
		// A Thread that has ended cannot be started again, so a new one is made for the view.
		view.loopThread = new Thread(view);
		view.loopThread.start();
	}
}
