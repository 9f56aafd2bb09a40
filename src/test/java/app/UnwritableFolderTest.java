package app;

import static app.Program.choose;
import static app.Program.image;
import static app.Program.trayIcon;
import static app.Program.waitFor;
import static org.junit.Assert.assertFalse;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

import connection.BluetoothWifiServer;

/**
 * The program started where data.cfg can't be created: a working directory that does not exist.
 */
public class UnwritableFolderTest {

	private static Dialog readError() {
		for (Window window : Window.getWindows())
			if (window instanceof Dialog && window.isVisible() && ((Dialog) window).getTitle().equals("Preference error"))
				return (Dialog) window;
		return null;
	}

	@Test
	public void serverStartsAndPreferencesOpenAfterTheReadError() throws Exception {
		System.setProperty("user.dir", new File(Files.createTempDirectory("remotepc").toFile(), "missing").getPath());
		Application.main(new String[0]);
		waitFor("the server to start", () -> trayIcon().getImage() == image("remotepc-waiting.gif"));
		assertFalse(BluetoothWifiServer.isRestartEnabled());
		// The read error is a modal dialog, so the menu is chosen from a thread of its own.
		new Thread(() -> {
			try {
				choose("Preferences");
			} catch (Exception e) {
			}
		}).start();
		waitFor("the read error", () -> readError() != null);
		SwingUtilities.invokeAndWait(() -> readError().dispose());
		waitFor("the preferences window", () -> Arrays.stream(Frame.getFrames())
				.anyMatch(frame -> frame.isVisible() && frame.getTitle().equals("Remote PC Server Preferences")));
	}
}
