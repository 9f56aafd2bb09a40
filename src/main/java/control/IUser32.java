package control;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

/**
 * Класс обёрта для библиотеки user32.dll для работы под управлением операционной
 * системы Microsoft Windows. Данный класс интерфейса имеет статические поля
 * и методы для работы с библиотекой для последующего их использования классом
 * ControlPCNative.
 */
public interface IUser32 extends W32APIOptions {

	public static final String SHELL_TRAY_WND = "Shell_TrayWnd";

	public static final int WM_COMMAND = 0x0111;
	public static final int WM_APPCOMMAND = 0x0319;

	public static final int MIN_ALL = 419;
	public static final int MIN_ALL_UNDO = 416;

	/**
	 * Standard Windows virtual-key codes for the volume and media keys, in the form keybd_event
	 * takes.
	 */
	public static final int VK_VOLUME_MUTE = 0xAD;
	public static final int VK_VOLUME_DOWN = 0xAE;
	public static final int VK_VOLUME_UP = 0xAF;
	public static final int VK_MEDIA_NEXT_TRACK = 0xB0;
	public static final int VK_MEDIA_PREV_TRACK = 0xB1;
	public static final int VK_MEDIA_STOP = 0xB2;
	public static final int VK_MEDIA_PLAY_PAUSE = 0xB3;

	/**
	 * The library is loaded once, when this interface is first initialized; if user32 cannot be
	 * loaded, that first use fails.
	 */
	IUser32 instance = Native.loadLibrary("user32", IUser32.class, DEFAULT_OPTIONS);

	WinDef.HWND FindWindow(String lpClassName, String lpWindowName);

	long SendMessageA(WinDef.HWND hWnd, int msg, int wParam, int lParam);

	void keybd_event(int bVk, int bScan, int dwFlags, int dwExtraInfo);
}
