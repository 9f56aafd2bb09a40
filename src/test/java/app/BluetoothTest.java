package app;

import static app.Program.image;
import static app.Program.trayIcon;
import static app.Program.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

import app.Program.Client;

/**
 * The program with Bluetooth on BlueCove's emulator, the stand-in for an adapter.
 */
public class BluetoothTest {

	private static final String[] EMULATOR = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost"};

	private static Process bluetoothClient(String line) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), EMULATOR[0], EMULATOR[1], BluetoothClient.class.getName(), line)
				.inheritIO().start();
	}

	@Test
	public void bluetoothClientConnectsDrivesThePointerAndServerIsReadyAgainOnBoth() throws Exception {
		EmuServer.main(new String[0]);
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		Program.start("bluetooth.connection=true\nwifi.connection=true\nrestart.automatically.server=true");
		waitFor("the server to start", () -> trayIcon().getImage() == image("remotepc-waiting.gif"));
		assertEquals(DiscoveryAgent.GIAC, LocalDevice.getLocalDevice().getDiscoverable());
		new Robot().mouseMove(300, 300);

		Process client = bluetoothClient("{\"service\":\"mouse\",\"coe\":[15,15]}");
		waitFor("the tray to report the client", () -> trayIcon().getImage() == image("remotepc.gif"));
		waitFor("the pointer to move", () -> MouseInfo.getPointerInfo().getLocation().equals(new Point(315, 315)));
		assertEquals(0, client.waitFor());
		waitFor("the server to be ready again", () -> trayIcon().getImage() == image("remotepc-waiting.gif"));

		new Client().close();
		assertEquals(0, bluetoothClient("{\"service\":\"mouse\",\"coe\":[15,15]}").waitFor());
		assertEquals(new Point(330, 330), MouseInfo.getPointerInfo().getLocation());
	}
}
