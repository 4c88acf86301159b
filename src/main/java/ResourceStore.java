/*
 * Starts the game once and keeps the state that outlives a level. On start it reads the line-based
 * string table and the settings record. It rebuilds the high-score table from the "s"/"n" keys and
 * then hands control to the GameView. Settings live in one Hashtable that writeSetting changes
 * and, when asked, writes out whole to record 1 of the "settings" store. addHighScore and the
 * GameView keep their state there, so readSettings must run before either uses it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. It holds the string table, the option flags, the settings kept in
 * the record store and the high-score table, and loads the game's resources.
 */
public class ResourceStore extends MIDlet {

	/**
	 * The entry of the string table that names a new high score.
	 */
	static final int HIGH_SCORE_NAME = 12;

	/**
	 * The size of highNames and highScores; the table never holds more entries.
	 */
	static final int HIGH_SCORE_PLACES = 5;

	private static final Random generator = new Random();

	public String[] strings;

	public boolean musicOn;

	public boolean sfxOn;

	public boolean vibrateOn;

	public boolean extraOn;

	/**
	 * Entries 0 to highCount-1 are filled, highest score first.
	 */
	public int highCount;

	public String[] highNames = new String[HIGH_SCORE_PLACES];

	public int[] highScores = new int[HIGH_SCORE_PLACES];

	public Displayable mainScreen;

	public Command resumeCommand;

	/**
	 * Stays null until the first startApp, which makes it the guard against a second start.
	 */
	GameView view;

	/**
	 * Every setting by key, as last written; the record store holds them as of the last write with
	 * save set.
	 */
	Hashtable settings;

	/**
	 * Only the first call starts the game; later calls resume the MIDlet, and the canvas pauses and
	 * resumes itself through hideNotify and showNotify.
	 */
	protected void startApp() throws MIDletStateChangeException {
		// The MIDlet calls startApp again on each resume; returning here keeps the game and its
		// state.
		if (view != null) {
			return;
		}
		try {
			strings = readStrings("/strings.txt");
			readSettings();
			// strings[1] is the form title and strings[21] the label of the resume command.
			mainScreen = new Form(strings[1]);
			resumeCommand = new Command(strings[21], Command.SCREEN, 0);
			mainScreen.addCommand(resumeCommand);
			String saved;
			// Pairs are read as "s0"/"n0", "s1"/"n1" and so on, stopping at the first missing
			// score or at five places, so a gap hides every later entry.
			while (highCount < HIGH_SCORE_PLACES && (saved = readSetting("s" + highCount)) != null) {
				highNames[highCount] = readSetting("n" + highCount);
				// A stored score that is not a number throws NumberFormatException, which the
				// IOException handler below does not catch.
				highScores[highCount] = Integer.parseInt(saved);
				highCount++;
			}
			view = new GameView(this);
			view.loadOptions();
			view.changeState(7);
		} catch (IOException e) {
			// A missing string table turns into a failed MIDlet start.
			throw new MIDletStateChangeException(e.getMessage());
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// The options are saved before notifyDestroyed, while the settings record can still be
		// written.
		view.saveOptions();
		notifyDestroyed();
	}

	/**
	 * One string a line, in UTF-8; line i is entry i.
	 */
	static String[] readStrings(String name) throws IOException {
		byte[] data = loadNamedResource(name);
		if (data == null) {
			throw new IOException(name);
		}
		String text = new String(data, "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		// The test uses <= so text after the last newline, even when empty, is kept. "a\nb\n"
		// gives "a", "b", "". An empty file gives one empty entry.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end);
			// Strips the CR of CRLF line ends.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] table = new String[lines.size()];
		lines.copyInto(table);
		return table;
	}

	void readSettings() {
		// Starting from an empty table drops every change written without save.
		settings = new Hashtable();
		try {
			// All settings sit in record 1 as alternating UTF key and value strings. The store is
			// created if it is missing.
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				// On a ByteArrayInputStream, available() is the number of bytes left unread, so
				// the loop reads pairs to the end.
				while (in.available() > 0) {
					// If the record is damaged, the pairs read before the fault stay and the rest
					// are lost without notice.
					settings.put(in.readUTF(), in.readUTF());
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public String readSetting(String key) {
		return (String) settings.get(key);
	}

	/**
	 * A null value removes the key. With save false the change stays in memory until the next
	 * write with save set stores every setting.
	 */
	public void writeSetting(String key, String value, boolean save) {
		if (value == null) {
			settings.remove(key);
		} else {
			settings.put(key, value);
		}
		if (!save) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Each save rewrites the whole table in Hashtable order, not just the changed key.
			for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
				String name = (String) keys.nextElement();
				out.writeUTF(name);
				out.writeUTF((String) settings.get(name));
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// Record ids start at 1, so the first addRecord creates the record that readSettings
			// reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Enters a finished game's score into the high-score table, best first, and saves the table.
	 * A score below all five places is not entered. Returns the state that shows the table.
	 */
	public int addHighScore(int score) {
		int place = highCount;
		// Moves up past every lower score. With 900, 700, 500 and a score of 600, place goes from
		// 3 to 2. A tie stays below the older equal score because the test is strict.
		while (place > 0 && highScores[place - 1] < score) {
			place--;
		}
		// On a full table, place stays 5 unless the score beats the fifth, and nothing changes.
		if (place < HIGH_SCORE_PLACES) {
			highCount = Math.min(highCount + 1, HIGH_SCORE_PLACES);
			// The shift runs from the new end down to place. On a full table it writes over the
			// old fifth entry, which is then gone.
			for (int i = highCount - 1; i > place; i--) {
				highNames[i] = highNames[i - 1];
				highScores[i] = highScores[i - 1];
			}
			highNames[place] = strings[HIGH_SCORE_NAME];
			highScores[place] = score;
			for (int i = 0; i < highCount; i++) {
				writeSetting("n" + i, highNames[i], false);
				// Only the last write has save set, so the whole table goes to the record store in
				// one write.
				writeSetting("s" + i, String.valueOf(highScores[i]), i == highCount - 1);
			}
		}
		return 3;
	}

	/**
	 * Packed resources carry no extension: id 5 is the class-path file "/_5".
	 */
	public static byte[] loadResource(int id) {
		// The id is written in upper-case hex: id 26 loads "/_1A".
		return loadNamedResource("/_" + Integer.toHexString(id).toUpperCase());
	}

	public static byte[] loadNamedResource(String name) {
		InputStream in = ResourceStore.class.getResourceAsStream(name);
		// A resource that is missing gives null, not an exception.
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Packed sounds are MIDI, index 3 less 3 in GameView's audioExtensions.
	 */
	public int getFormatIndex() {
		return 3;
	}

	public static int random(int n) {
		// Gives 0 to n-1; Random.nextInt throws IllegalArgumentException when n is 0 or less.
		return generator.nextInt(n);
	}
}
