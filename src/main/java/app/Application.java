/*
 * Launches the program by building the tray menu, only where a system tray is supported.
 */
package app;

import gui.SystemTrayMenu;

import java.awt.SystemTray;

public class Application {
	
	public static final boolean D = true;
	public static final String SERVER_VERSION = "1.04";
	
	
	public static void main(String[] args) {

        if(SystemTray.isSupported()) {
			new SystemTrayMenu();
        }
	}
}
