package app;

import static app.Program.choose;
import static app.Program.trayIcon;
import static app.Program.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.Program.Client;
import control.image.GuardingCoordinatesThread;

/**
 * The program started once with Bluetooth and Wi-Fi on and restart on, on a machine without a
 * Bluetooth stack; each test is a phone that connects over Wi-Fi.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {

	private static Robot robot;
	private JFrame window;
	private JTextArea text;
	private final List<String> events = new ArrayList<String>();

	@BeforeClass
	public static void startProgram() throws Exception {
		Program.start("bluetooth.connection=true\nwifi.connection=true\nrestart.automatically.server=true");
		robot = new Robot();
		waitFor("the server to start", () -> trayIcon().getImage() == Program.image("remotepc-waiting.gif"));
	}

	@After
	public void closeWindow() {
		if (window != null)
			window.dispose();
	}

	/** A window under the pointer that records the mouse and the keys it gets. */
	private void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window = new JFrame("target");
			text = new JTextArea();
			text.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					events.add("down " + KeyEvent.getKeyText(e.getKeyCode()) + (e.isControlDown() ? " ctrl" : ""));
				}

				public void keyReleased(KeyEvent e) {
					events.add("up " + KeyEvent.getKeyText(e.getKeyCode()));
				}
			});
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					events.add("press " + e.getButton());
				}

				public void mouseReleased(MouseEvent e) {
					events.add("release " + e.getButton());
				}

				public void mouseWheelMoved(MouseWheelEvent e) {
					events.add("wheel " + e.getWheelRotation());
				}
			};
			text.addMouseListener(mouse);
			text.addMouseWheelListener(mouse);
			window.add(text);
			window.setBounds(100, 100, 400, 300);
			window.setVisible(true);
			text.requestFocus();
		});
		waitFor("the window to have the focus", () -> text.isFocusOwner());
		robot.mouseMove(300, 250);
		robot.waitForIdle();
	}

	private void waitForEvents(String... expected) throws InterruptedException {
		waitFor(String.join(", ", expected) + " in " + events, () -> events.containsAll(List.of(expected)));
	}

	private static JSONObject json(Object[] packet) {
		return (JSONObject) JSONValue.parse(new String((byte[]) packet[1], StandardCharsets.UTF_8));
	}

	@Test
	public void a_withoutBluetoothStackWifiClientConnectsAndServerIsReadyAgain() throws Exception {
		try {
			LocalDevice.getLocalDevice();
			fail("this machine has a Bluetooth stack");
		} catch (BluetoothStateException e) {
		}
		assertEquals("Stop server", trayIcon().getPopupMenu().getItem(0).getLabel());
		new Client().close();
		new Client().close();
	}

	@Test
	public void clientInfoIsAnsweredWithOneInfoPacket() throws Exception {
		try (Client client = new Client()) {
			client.send("{\"service\":\"clientinfo\",\"versionCode\":12,\"versionName\":\"1.2\",\"package\":\"com.example.remotedesktop\"}");
			Object[] packet = client.read(5000);
			assertEquals(1, packet[0]);
			JSONObject info = json(packet);
			assertEquals("1.04", info.get("version"));
			assertEquals("linux", info.get("operating_system"));
			assertEquals(List.of(1280L, 800L), info.get("screen_size"));
			assertNull(client.read(1000));
		}
	}

	@Test
	public void mouseMovesByOffsetsClicksAndWheels() throws Exception {
		openWindow();
		try (Client client = new Client()) {
			client.send("{\"service\":\"mouse\",\"coe\":[20,-10]}");
			waitFor("the pointer to move", () -> MouseInfo.getPointerInfo().getLocation().equals(new Point(320, 240)));
			client.send("{\"service\":\"mouse\",\"clc\":\"ld\"}", "{\"service\":\"mouse\",\"clc\":\"lu\"}",
					"{\"service\":\"mouse\",\"clc\":\"rd\"}", "{\"service\":\"mouse\",\"clc\":\"ru\"}",
					"{\"service\":\"mouse\",\"whl\":1}");
			waitForEvents("press 1", "release 1", "press 3", "release 3", "wheel 1");
		}
	}

	@Test
	public void keyboardTypesKeyShortcutAndText() throws Exception {
		openWindow();
		try (Client client = new Client()) {
			client.send("{\"service\":\"keyboard\",\"key\":\"" + KeyEvent.VK_X + "\"}",
					"{\"service\":\"keyboard\",\"sct\":\"shift+y\"}",
					"{\"service\":\"keyboard\",\"txt\":\"Hello 42\"}");
			waitFor("the text, not " + text.getText(), () -> "xYHello 42".equals(text.getText()));
		}
	}

	@Test
	public void multimediaPlayerModeSendsThePlayersKeys() throws Exception {
		openWindow();
		try (Client client = new Client()) {
			client.send("{\"service\":\"mmedia\",\"type\":1}", "{\"service\":\"mmedia\",\"cmd\":\"py\"}",
					"{\"service\":\"mmedia\",\"cmd\":\"sdon\"}", "{\"service\":\"mmedia\",\"cmd\":\"sfd\"}");
			waitForEvents("down Space", "down Up ctrl", "down Right");
			assertFalse(events.contains("up Right"));
			client.send("{\"service\":\"mmedia\",\"cmd\":\"sfu\"}");
			waitForEvents("up Right");
		}
	}

	@Test
	public void presentationOfPdfReaderStartsMovesAndCloses() throws Exception {
		openWindow();
		try (Client client = new Client()) {
			client.send("{\"service\":\"presentation\",\"type\":\"pdf\"}", "{\"service\":\"presentation\",\"cmd\":\"fs\"}",
					"{\"service\":\"presentation\",\"cmd\":\"ns\"}", "{\"service\":\"presentation\",\"cmd\":\"ps\"}",
					"{\"service\":\"presentation\",\"cmd\":\"ce\"}");
			waitForEvents("down L ctrl", "down Right", "down Left", "down Escape");
		}
	}

	@Test
	public void powerCommandsRunTheSystemsOwnPrograms() throws Exception {
		File log = new File(Program.PROJECT, "stubs/calls.log");
		log.delete();
		try (Client client = new Client()) {
			for (String cmd : new String[] {"sb", "to", "rt", "lk", "su"})
				client.send("{\"service\":\"power\",\"cmd\":\"" + cmd + "\"}");
			waitFor("five calls in " + log, () -> log.exists() && lines(log).size() == 5);
		}
		assertEquals(List.of("systemctl suspend", "systemctl poweroff", "systemctl reboot", "loginctl lock-session",
				"dm-tool switch-to-greeter"), lines(log));
	}

	private static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (java.io.IOException e) {
			return List.of();
		}
	}

	/** Starts a 480x800 screen view at zoom 1.0 around the pointer, with no timed refresh. */
	private Client startProjection(int x, int y) throws Exception {
		robot.mouseMove(x, y);
		robot.waitForIdle();
		Client client = new Client();
		client.send("{\"service\":\"projection\",\"dmn\":[480,800],\"qly\":\"png\",\"rfh\":10000,\"zoom\":10}",
				"{\"service\":\"projection\",\"cmd\":\"bgn\"}");
		return client;
	}

	/** The packets that come until none has come for a second, for three seconds at most. */
	private static List<Object[]> packets(Client client) throws Exception {
		List<Object[]> packets = new ArrayList<Object[]>();
		long end = System.currentTimeMillis() + 3000;
		for (Object[] packet; System.currentTimeMillis() < end && (packet = client.read(1000)) != null;)
			packets.add(packet);
		return packets;
	}

	@Test
	public void projectionSendsPointerAndScreenshotOfTheArea() throws Exception {
		try (Client client = startProjection(640, 300)) {
			List<Object[]> packets = packets(client);
			assertEquals(List.of(240L, 300L), json(packets.get(0)).get("pointer"));
			assertEquals(2, packets.get(1)[0]);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) packets.get(1)[1]));
			assertEquals(480, image.getWidth());
			assertEquals(800, image.getHeight());
			robot.mouseMove(1200, 300);
			packets = packets(client);
			assertEquals(List.of(400L, 300L), json(packets.get(0)).get("pointer"));
			assertEquals(2, packets.get(1)[0]);
			client.send("{\"service\":\"projection\",\"cmd\":\"end\"}");
			robot.mouseMove(300, 300);
			assertNull(client.read(1500));
		}
	}

	@Test
	public void projectionPointerPacketNamesWhereTheMovedPointerIs() throws Exception {
		try (Client client = startProjection(640, 400)) {
			packets(client);
			client.send("{\"service\":\"mouse\",\"coe\":[20,0]}");
			for (Object[] packet : packets(client))
				assertEquals(List.of(260L, 400L), json(packet).get("pointer"));
			client.send("{\"service\":\"projection\",\"cmd\":\"end\"}");
		}
	}

	@Test
	public void projectionPointerInTopEdgeStripSendsNoNewScreenshot() throws Exception {
		try (Client client = startProjection(200, 30)) {
			packets(client);
			client.send("{\"service\":\"mouse\",\"coe\":[0,30]}");
			List<Object[]> packets = packets(client);
			assertEquals(List.of(200L, 60L), json(packets.get(0)).get("pointer"));
			for (Object[] packet : packets)
				assertEquals(1, packet[0]);
			client.send("{\"service\":\"projection\",\"cmd\":\"end\"}");
		}
	}

	@Test
	public void projectionStopsWhenTheClientLeaves() throws Exception {
		startProjection(640, 400).close();
		waitFor("the screen view to stop", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread instanceof GuardingCoordinatesThread));
	}

	@Test
	public void closeStopsTheServerAndRestartMakesItReadyAgain() throws Exception {
		// Each client sends close at once, before the tray has reported it, and reads to the end.
		for (int i = 0; i < 20; i++) {
			try (Socket phone = Program.connect()) {
				phone.setSoTimeout(15000);
				phone.getOutputStream().write(Program.coded("{\"service\":\"close\"}"));
				while (phone.getInputStream().read() >= 0)
					;
			}
			waitFor("the server to be ready again", () -> trayIcon().getImage() == Program.image("remotepc-waiting.gif"));
		}
		new Client().close();
	}

	@Test
	public void oldProtocolSessionMovesTypesAndCloses() throws Exception {
		openWindow();
		Client client = new Client();
		client.send("mode_mouse", "coe:10:5", "mode_keyboard", "old 1", "mode_keys", "key:" + KeyEvent.VK_Z, "mode_multimedia", "1", "py");
		waitFor("the text, not " + text.getText(), () -> "old 1z ".equals(text.getText()));
		assertEquals(new Point(310, 255), MouseInfo.getPointerInfo().getLocation());
		waitForEvents("down Space");
		client.send("mode_close");
		waitFor("the server to be ready again", () -> trayIcon().getImage() == Program.image("remotepc-waiting.gif"));
		new Client().close();
	}

	@Test
	public void z_menuStopStaysStoppedAndRunStartsAgain() throws Exception {
		choose("Stop server");
		assertEquals("Run server", trayIcon().getPopupMenu().getItem(0).getLabel());
		Thread.sleep(500);
		assertFalse(Program.accepts());
		choose("Run server");
		assertEquals("Stop server", trayIcon().getPopupMenu().getItem(0).getLabel());
		new Client().close();
	}
}
