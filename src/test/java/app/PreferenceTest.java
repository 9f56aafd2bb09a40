package app;

import static app.Program.choose;
import static app.Program.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import connection.BluetoothWifiServer;

public class PreferenceTest {

	private static final String TITLE = "Remote PC Server Preferences";

	@Test
	public void preferencesShowTheSettingsSaveWritesThemCancelDoesNot() throws Exception {
		File config = new File(Program.start("### mine\n\n BlueTooth.Connection = FALSE \nwifi.connection=TRUE\nrestart=true\n"
				+ "restart.automatically.server=no"), "data.cfg");
		choose("Preferences");
		JCheckBox bluetooth = find(TITLE, JCheckBox.class, "enable Bluetooth connection");
		JCheckBox restart = find(TITLE, JCheckBox.class, "server always ready for a connection");
		assertFalse(bluetooth.isSelected());
		assertTrue(find(TITLE, JCheckBox.class, "enable Wi-Fi connection").isSelected());
		assertFalse(restart.isSelected());

		SwingUtilities.invokeAndWait(() -> {
			restart.doClick();
			find(TITLE, JButton.class, "Save").doClick();
		});
		List<String> saved = List.of("### Settings for Remote PC", "bluetooth.connection=false", "wifi.connection=true",
				"restart.automatically.server=true");
		assertEquals(saved, Files.readAllLines(config.toPath()));
		assertTrue(BluetoothWifiServer.isRestartEnabled());

		choose("Preferences");
		SwingUtilities.invokeAndWait(() -> {
			find(TITLE, JCheckBox.class, "enable Wi-Fi connection").doClick();
			find(TITLE, JButton.class, "Cancel").doClick();
		});
		assertEquals(saved, Files.readAllLines(config.toPath()));
		assertTrue(BluetoothWifiServer.isWifiServerEnabled());
	}
}
