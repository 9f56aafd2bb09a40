package app;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Starts the program in this JVM as its user does, from a new working directory, and speaks to
 * it as a phone does.
 */
public class Program {

	public static final File PROJECT = new File(System.getProperty("user.dir"));

	public static File start(String config) throws Exception {
		File dir = Files.createTempDirectory("remotepc").toFile();
		if (config != null)
			Files.write(new File(dir, "data.cfg").toPath(), config.getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", dir.getPath());
		Application.main(new String[0]);
		return dir;
	}

	public static TrayIcon trayIcon() {
		return SystemTray.getSystemTray().getTrayIcons()[0];
	}

	public static Image image(String name) {
		return Toolkit.getDefaultToolkit().getImage("images" + File.separator + name);
	}

	/** Chooses the tray menu item with this label, as a click does. */
	public static void choose(String label) throws Exception {
		for (int i = 0; i < trayIcon().getPopupMenu().getItemCount(); i++)
			if (trayIcon().getPopupMenu().getItem(i).getLabel().equals(label)) {
				fire(trayIcon().getPopupMenu().getItem(i), trayIcon().getPopupMenu().getItem(i).getActionListeners());
				return;
			}
		fail("no menu item " + label);
	}

	public static void fire(Object source, ActionListener[] listeners) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (ActionListener listener : listeners)
				listener.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
		});
	}

	/** The component of this type and text in the visible window with this title. */
	public static <T extends Component> T find(String title, Class<T> type, String text) {
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible() && frame.getTitle().equals(title))
				return find((Container) frame, type, text);
		fail("no window " + title);
		return null;
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && text.equals(((AbstractButton) component).getText()))
				return type.cast(component);
			if (component instanceof Container && find((Container) component, type, text) != null)
				return find((Container) component, type, text);
		}
		return null;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	public static boolean accepts() {
		try (Socket socket = new Socket("localhost", 64524)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A socket to the Wi-Fi server, once it accepts one. */
	public static Socket connect() throws InterruptedException {
		Socket[] socket = new Socket[1];
		waitFor("the server to accept a client", () -> {
			try {
				socket[0] = new Socket("localhost", 64524);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return socket[0];
	}

	/** A line as a phone sends it: each character XOR 24, UTF-8, a newline at the end. */
	public static byte[] coded(String line) {
		StringBuilder coded = new StringBuilder();
		for (char c : line.toCharArray())
			coded.append((char) (c ^ 24));
		return (coded + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** A phone on Wi-Fi: lines XOR-coded with 24, packets of type, length and data back. */
	public static class Client implements Closeable {
		private Socket socket;
		private DataInputStream in;
		private OutputStream out;

		public Client() throws Exception {
			socket = connect();
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			waitFor("the tray to report the client", () -> trayIcon().getImage() == image("remotepc.gif"));
		}

		public void send(String... lines) throws Exception {
			for (String line : lines) {
				out.write(coded(line));
				out.flush();
				Thread.sleep(100);
			}
		}

		/** The next packet as {type, data}, or null when none comes within the time. */
		public Object[] read(int millis) throws IOException {
			socket.setSoTimeout(millis);
			try {
				int type = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				return new Object[] {type, data};
			} catch (java.net.SocketTimeoutException e) {
				return null;
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
			try {
				waitFor("the server to be ready again", () -> trayIcon().getImage() == image("remotepc-waiting.gif"));
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}
}
