/*
 * Checks a first start with no settings: the settings file starts empty and the server is not yet
 * accepting; cancelling the preferences window then writes default settings and starts the server.
 */
package app;

import static app.Program.find;
import static app.Program.trayIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import app.Program.Client;

public class StartTest {

	@Test
	public void firstRunCreatesSettingsOpensPreferencesAndStartsServerWhenItCloses() throws Exception {
		File config = new File(Program.start(null), "data.cfg");
		assertEquals(List.of(), Files.readAllLines(config.toPath()));
		assertEquals("Run server", trayIcon().getPopupMenu().getItem(0).getLabel());
		assertFalse(Program.accepts());
		JButton cancel = find("Remote PC Server Preferences", JButton.class, "Cancel");
		// The click runs on the event dispatch thread and is waited for, so the following checks
		// see the saved file and the changed menu.
		SwingUtilities.invokeAndWait(() -> cancel.doClick());
		assertEquals(List.of("### Settings for Remote PC", "bluetooth.connection=true", "wifi.connection=true",
				"restart.automatically.server=true"), Files.readAllLines(config.toPath()));
		// The first tray item flips from Run to Stop once the server runs.
		assertEquals("Stop server", trayIcon().getPopupMenu().getItem(0).getLabel());
		new Client().close();
	}
}
