package control;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Passes the commands of CommunicationThread to the operating system: mouse, keys and the
 * media player's own shortcuts through java.awt.Robot; the system's media keys through IUser32
 * (Windows), xdotool (Linux) or Applescript (macOS); power and session commands through the
 * system's own programs.
 */
public class ControlPCNative implements IControlPC {

	public static enum OperatingSystem {WINDOWS, LINUX, MAC_OS_X}

	public static enum PowerCommand {STAND_BY, TURN_OFF, RESTART}

	private static final int KEYEVENTF_KEYUP = 0x0002;

	private Robot robot;
	private OperatingSystem operatingSystem = OperatingSystem.LINUX;

	/**
	 * 1 = the system's media keys, 2 = the keyboard shortcuts of VLC media player.
	 */
	private int multimediaMode = 1;

	/**
	 * The keys that start the show: F5 in a slideshow program, Ctrl+L in a PDF reader.
	 */
	private int[] presentationLaunchKeys = {KeyEvent.VK_F5};

	private Map<String, Integer> keys = new HashMap<String, Integer>();
	private Map<Character, Integer> hexKeymap = new HashMap<Character, Integer>();

	public ControlPCNative() {
		try {
			robot = new Robot();
		} catch (AWTException e) {
			System.err.println("AWTException (ControlPCNative): " + e.getMessage());
		}
		initializationKeys();
	}

	/**
	 * x and y are the touchpad's offsets from the pointer's current position.
	 */
	@Override
	public void mouseMovement(int x, int y) {
		Point point = MouseInfo.getPointerInfo().getLocation();
		robot.mouseMove(point.x + x, point.y + y);
	}

	@Override
	public void mouseWheeling(int n) {
		robot.mouseWheel(n);
	}

	@Override
	public void mouseLeftClick(int count) {
		mouseButton(InputEvent.BUTTON1_DOWN_MASK, count);
	}

	@Override
	public void mouseRightClick(int count) {
		mouseButton(InputEvent.BUTTON3_DOWN_MASK, count);
	}

	/**
	 * 0 presses the button, 1 releases it.
	 */
	private void mouseButton(int button, int count) {
		if (count == 0) {
			robot.mousePress(button);
		} else {
			robot.mouseRelease(button);
		}
	}

	@Override
	public void multimediaStop() {
		multimedia(IUser32.VK_MEDIA_STOP, "XF86AudioStop", "tell application \"Music\" to stop", KeyEvent.VK_S);
	}

	@Override
	public void multimediaSkipBackward() {
		multimedia(IUser32.VK_MEDIA_PREV_TRACK, "XF86AudioPrev", "tell application \"Music\" to previous track", KeyEvent.VK_P);
	}

	@Override
	public void multimediaSkipBackward(boolean pressed) {
		multimediaHold(IUser32.VK_MEDIA_PREV_TRACK, "XF86AudioPrev", "tell application \"Music\" to previous track", KeyEvent.VK_LEFT, pressed);
	}

	@Override
	public void multimediaPlay() {
		multimedia(IUser32.VK_MEDIA_PLAY_PAUSE, "XF86AudioPlay", "tell application \"Music\" to playpause", KeyEvent.VK_SPACE);
	}

	@Override
	public void multimediaSkipForward() {
		multimedia(IUser32.VK_MEDIA_NEXT_TRACK, "XF86AudioNext", "tell application \"Music\" to next track", KeyEvent.VK_N);
	}

	@Override
	public void multimediaSkipForward(boolean pressed) {
		multimediaHold(IUser32.VK_MEDIA_NEXT_TRACK, "XF86AudioNext", "tell application \"Music\" to next track", KeyEvent.VK_RIGHT, pressed);
	}

	/**
	 * The system has no repeat key, so only the player (mode 2) repeats.
	 */
	@Override
	public void multimediaRepeat() {
		if (multimediaMode == 2) {
			pressKeys(KeyEvent.VK_L);
		}
	}

	@Override
	public void multimediaSound() {
		multimedia(IUser32.VK_VOLUME_MUTE, "XF86AudioMute", "set volume output muted not (output muted of (get volume settings))", KeyEvent.VK_M);
	}

	@Override
	public void multimediaSoundOn() {
		multimedia(IUser32.VK_VOLUME_UP, "XF86AudioRaiseVolume", "set volume output volume ((output volume of (get volume settings)) + 6)", KeyEvent.VK_CONTROL, KeyEvent.VK_UP);
	}

	@Override
	public void multimediaSoundOff() {
		multimedia(IUser32.VK_VOLUME_DOWN, "XF86AudioLowerVolume", "set volume output volume ((output volume of (get volume settings)) - 6)", KeyEvent.VK_CONTROL, KeyEvent.VK_DOWN);
	}

	/**
	 * Mode 1 presses and releases the system's media key, mode 2 the player's shortcut.
	 */
	private void multimedia(int virtualKey, String xKey, String script, int... playerKeys) {
		if (multimediaMode == 1) {
			systemMediaKey(virtualKey, xKey, script, true, true);
		} else {
			pressKeys(playerKeys);
		}
	}

	/**
	 * Pressed (true) holds the skip key down until the call with false, so holding it seeks.
	 */
	private void multimediaHold(int virtualKey, String xKey, String script, int playerKey, boolean pressed) {
		if (multimediaMode == 1) {
			systemMediaKey(virtualKey, xKey, script, pressed, !pressed);
		} else if (pressed) {
			robot.keyPress(playerKey);
		} else {
			robot.keyRelease(playerKey);
		}
	}

	private void systemMediaKey(int virtualKey, String xKey, String script, boolean down, boolean up) {
		switch (operatingSystem) {
			case WINDOWS:
				if (down)
					IUser32.instance.keybd_event(virtualKey, 0, 0, 0);
				if (up)
					IUser32.instance.keybd_event(virtualKey, 0, KEYEVENTF_KEYUP, 0);
				break;
			case LINUX:
				execute("xdotool " + (down && up ? "key " : down ? "keydown " : "keyup ") + xKey);
				break;
			case MAC_OS_X:
				if (down)
					Applescript.runScript(script);
				break;
		}
	}

	@Override
	public void presentationLaunch() {
		pressKeys(presentationLaunchKeys);
	}

	@Override
	public void presentationPreviousSlide() {
		pressKeys(KeyEvent.VK_LEFT);
	}

	@Override
	public void presentationNextSlide() {
		pressKeys(KeyEvent.VK_RIGHT);
	}

	@Override
	public void presentationClose() {
		pressKeys(KeyEvent.VK_ESCAPE);
	}

	@Override
	public void powerSwitchUser() {
		system("dm-tool switch-to-greeter", "tsdiscon",
				"do shell script \"'/System/Library/CoreServices/Menu Extras/User.menu/Contents/Resources/CGSession' -suspend\"");
	}

	@Override
	public void powerLock() {
		system("loginctl lock-session", "rundll32.exe user32.dll,LockWorkStation",
				"tell application \"System Events\" to keystroke \"q\" using {control down, command down}");
	}

	@Override
	public void powerCommand(PowerCommand command) {
		switch (command) {
			case STAND_BY:
				system("systemctl suspend", "rundll32.exe powrprof.dll,SetSuspendState 0,1,0", "tell application \"System Events\" to sleep");
				break;
			case TURN_OFF:
				system("systemctl poweroff", "shutdown -s -t 0", "tell application \"System Events\" to shut down");
				break;
			case RESTART:
				system("systemctl reboot", "shutdown -r -t 0", "tell application \"System Events\" to restart");
				break;
		}
	}

	private void system(String linuxCommand, String windowsCommand, String macScript) {
		switch (operatingSystem) {
			case LINUX:
				execute(linuxCommand);
				break;
			case WINDOWS:
				execute(windowsCommand);
				break;
			case MAC_OS_X:
				Applescript.runScript(macScript);
				break;
		}
	}

	private void execute(String command) {
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			System.err.println("IOException (" + command + "): " + e.getMessage());
		}
	}

	/**
	 * Names joined by '+', e.g. "ctrl+alt+t": pressed in order, released in reverse.
	 */
	@Override
	public void keyboardShortcutPress(String keyboardShortcut) {
		String[] names = keyboardShortcut.toLowerCase().split("\\+");
		int[] codes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			Integer code = keys.get(names[i].trim());
			if (code == null) {
				System.err.println("Unknown key in shortcut: " + keyboardShortcut);
				return;
			}
			codes[i] = code;
		}
		pressKeys(codes);
	}

	@Override
	public void keyPress(int code) {
		pressKeys(code);
	}

	private void pressKeys(int... codes) {
		for (int code : codes) {
			robot.keyPress(code);
		}
		for (int i = codes.length - 1; i >= 0; i--) {
			robot.keyRelease(codes[i]);
		}
	}

	/**
	 * Letters, digits and space are typed on their own keys (Shift for capitals); any other
	 * character is entered by its Unicode code.
	 */
	@Override
	public void writeText(String text) {
		for (char c : text.toCharArray()) {
			if (c < 128 && (Character.isLetterOrDigit(c) || c == ' ')) {
				int code = KeyEvent.getExtendedKeyCodeForChar(c);
				if (Character.isUpperCase(c)) {
					pressKeys(KeyEvent.VK_SHIFT, code);
				} else {
					pressKeys(code);
				}
			} else {
				writeUnicode(c);
			}
		}
	}

	private void writeUnicode(char c) {
		switch (operatingSystem) {
			case LINUX:				// Ctrl+Shift+U, the hex digits, Space
				pressKeys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_U);
				writeHex(Integer.toHexString(c));
				pressKeys(KeyEvent.VK_SPACE);
				break;
			case MAC_OS_X:			// Option held over the four hex digits (Unicode Hex Input)
				robot.keyPress(KeyEvent.VK_ALT);
				writeHex(String.format("%04x", (int) c));
				robot.keyRelease(KeyEvent.VK_ALT);
				break;
			case WINDOWS:			// Alt held over the decimal code on the numpad
				robot.keyPress(KeyEvent.VK_ALT);
				for (char digit : String.valueOf((int) c).toCharArray()) {
					pressKeys(KeyEvent.VK_NUMPAD0 + digit - '0');
				}
				robot.keyRelease(KeyEvent.VK_ALT);
				break;
		}
	}

	private void writeHex(String hex) {
		for (char digit : hex.toCharArray()) {
			pressKeys(hexKeymap.get(digit));
		}
	}

	@Override
	public void initializationKeys() {
		keys.put("ctrl", KeyEvent.VK_CONTROL);
		keys.put("alt", KeyEvent.VK_ALT);
		keys.put("shift", KeyEvent.VK_SHIFT);
		keys.put("win", KeyEvent.VK_WINDOWS);
		keys.put("cmd", KeyEvent.VK_META);
		keys.put("tab", KeyEvent.VK_TAB);
		keys.put("esc", KeyEvent.VK_ESCAPE);
		keys.put("enter", KeyEvent.VK_ENTER);
		keys.put("space", KeyEvent.VK_SPACE);
		keys.put("backspace", KeyEvent.VK_BACK_SPACE);
		keys.put("del", KeyEvent.VK_DELETE);
		keys.put("ins", KeyEvent.VK_INSERT);
		keys.put("home", KeyEvent.VK_HOME);
		keys.put("end", KeyEvent.VK_END);
		keys.put("pgup", KeyEvent.VK_PAGE_UP);
		keys.put("pgdn", KeyEvent.VK_PAGE_DOWN);
		keys.put("up", KeyEvent.VK_UP);
		keys.put("down", KeyEvent.VK_DOWN);
		keys.put("left", KeyEvent.VK_LEFT);
		keys.put("right", KeyEvent.VK_RIGHT);
		for (int i = 1; i <= 12; i++) {
			keys.put("f" + i, KeyEvent.VK_F1 + i - 1);
		}
		for (char c : "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray()) {
			keys.put(String.valueOf(c), KeyEvent.getExtendedKeyCodeForChar(c));
		}
	}

	@Override
	public void initializationHexKeymap() {
		for (char c : "0123456789abcdef".toCharArray()) {
			hexKeymap.put(c, KeyEvent.getExtendedKeyCodeForChar(c));
		}
	}

	@Override
	public void setOperatingSystem(OperatingSystem operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	/**
	 * 1 = the system's media keys, 2 = VLC media player's shortcuts; any other mode is ignored.
	 */
	@Override
	public void setMultimediaMode(int mode) {
		if (mode == 1 || mode == 2) {
			multimediaMode = mode;
		}
	}

	/**
	 * "pdf" picks a PDF reader (Ctrl+L starts the show); any other name a slideshow program (F5).
	 */
	@Override
	public void setPresentationMode(String mode) {
		if (mode.equalsIgnoreCase("pdf")) {
			presentationLaunchKeys = new int[] {KeyEvent.VK_CONTROL, KeyEvent.VK_L};
		} else {
			presentationLaunchKeys = new int[] {KeyEvent.VK_F5};
		}
	}
}
