package control;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Любой Applescript по факту является в каком-то смысле сам по себе строкой.
 * Эта строка записывается в файл (у файла скорее всего расширение .scpt)
 * а затем она исполняется из файла. 
 */
public class Applescript {

	/**
	 * Every call writes to this one relative file in the working directory, overwriting the
	 * previous script; the static field is shared by all callers.
	 */
	private static File file = new File("AppleScript.scpt");
	private static String pathToFile;

	/**
	 * Add Applescript to file. Applescript string transform into File.
	 * Create process to run AppleScript.
	 * 
	 * @param script
	 *            - a string that contains an applescript
	 */
	public static void runScript(String script) {

		if (!scriptToFile(script)) {
			return;
		}

		try {
			// If the canonical path cannot be resolved, pathToFile keeps its value from the
			// previous call.
			pathToFile = file.getCanonicalPath();
		} catch (IOException ex) {
			Logger.getLogger(Applescript.class.getName()).log(Level.SEVERE, null, ex);
		}

		String[] commandStrings = null;
		try {
			commandStrings = new String[] { "/usr/bin/osascript", pathToFile };
			// exec starts osascript and returns without waiting, so the script may still be
			// running after runScript returns.
			Runtime.getRuntime().exec(commandStrings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Удалить файл с командой/скриптом
	 */
	public static void deleteScript() {
		if (file.exists() && file.isFile()) {
			file.delete();
		} else {
			System.err.println("File AppleScript.scpt not found");
		}
	}

	private static boolean scriptToFile(String script) {
		script = script.replaceAll("\n", System.getProperty("line.separator"));
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(script);
			writer.close();
			return true;
		} catch (IOException ioe) {
			System.err.format("IOException: %s%n", ioe);
			return false;
		}
	}
}
