/*
 * Puts the server in the system tray: a popup menu to run or stop it, open Preferences and exit,
 * plus balloon messages for each server state. The constructor must run first: it reads the config
 * through Preference, builds the tray icon and menu, creates the BluetoothWifiServer and starts it
 * unless this is a first run. Menu item, tray icon, server and run flag are static, so the static
 * start, stop and status methods can reach them from Preference without an instance. stopServer
 * may call startServer again when restart is enabled.
 */
package gui;

import connection.BluetoothWifiServer;
import connection.BluetoothWifiServer.Status;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

public class SystemTrayMenu {
	/**
	 * Starts true so the constructor launches the server; checkReadConfigFile sets it false on a
	 * first run.
	 */
	private static boolean runningServer = true;
	private static BluetoothWifiServer btwfServer;
	private static Preference myPreference;	
	private static TrayIcon trayIcon;
	private static MenuItem switchItem;		
	private MenuItem exitItem, preferenceItem;

	/**
	 * Passed to showServerStatus to pick a balloon, and to stopServer, whose value decides whether
	 * a restart follows.
	 */
	public static enum Message {SERVER_STARTED_BOTH, SERVER_STARTED_BT, SERVER_STARTED_WF, 
		SERVER_STARTED_WF_WITHOUT_BT, SERVER_STARTED_NO_ENABLED, SERVER_STOPPED, CLIENT_IS_CONNECTED, BLUETOOTH_DISABLED, 
		ERROR_SERVER_FAILURE, ERROR_IO_EXCEPTION, ERROR_NULL_EXCEPTION, INFO_SERVER_RUNNING, INFO_SERVER_STOPPED};

		public SystemTrayMenu() {
			checkReadConfigFile();	//check if config file exists, then read the preference
			SystemTray tray = SystemTray.getSystemTray();
			PopupMenu popup = new PopupMenu();
			Image image = Toolkit.getDefaultToolkit().getImage("images"+File.separator+"remotepc-cancel.gif");

			this.switchItem = new MenuItem("Run server");
			this.switchItem.addActionListener(listener);

			this.preferenceItem = new MenuItem("Preferences");
			this.preferenceItem.addActionListener(listener);

			this.exitItem = new MenuItem("Exit");
			this.exitItem.addActionListener(listener);
			
			popup.add(this.switchItem);
			popup.add(this.preferenceItem);
			popup.addSeparator();			
			popup.add(this.exitItem);

			this.trayIcon = new TrayIcon(image, "Remote PC Server", popup);
			this.trayIcon.addActionListener(listener);

			// If the icon cannot be added the error is only logged and construction goes on.
			try {
				tray.add(this.trayIcon);
			} catch (AWTException e) {
				System.err.println("AWTException (SystemTrayMenu): " + e.getMessage());
			}

			// Created after the tray icon and menu, because startServer relabels switchItem and
			// shows balloons through trayIcon.
			btwfServer = new BluetoothWifiServer();
			if(runningServer)
				startServer();
		}

		/**
		 * One listener for all three menu items and the tray icon itself; the tray icon's own
		 * action reports whether the server is running.
		 */
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() == switchItem)
					if(!runningServer)	//if server is not running
						startServer();
					else
						stopServer(Message.INFO_SERVER_STOPPED);
				else if(e.getSource() == preferenceItem)		
					myPreference.createAndShowGUI();
				else if(e.getSource() == exitItem){
					// The server is destroyed before the process exits.
					btwfServer.destroy();
					System.exit(0);
				}
				else if(e.getSource() == trayIcon)
					if(runningServer)					 
						showServerStatus(Message.INFO_SERVER_RUNNING);
					else
						showServerStatus(Message.INFO_SERVER_STOPPED);
			}
		}; 

		/**
		 * Only NOT_CONNECTED_READY and NOT_CONNECTED_READY_WITHOUT_BT count as started; any other
		 * status is reported as Bluetooth unavailable, with runningServer left false.
		 */
		public static void startServer(){		
			Status code = btwfServer.start();
			if(code == Status.NOT_CONNECTED_READY || code == Status.NOT_CONNECTED_READY_WITHOUT_BT){
				System.out.println("Starting the server.");
				// With both connections disabled nothing can accept a client, so the user is
				// warned, Preferences opens, and the menu label stays "Run server".
				if(!BluetoothWifiServer.isBluetoothServerEnabled() && !BluetoothWifiServer.isWifiServerEnabled()){
					showServerStatus(Message.SERVER_STARTED_NO_ENABLED);
					myPreference.createAndShowGUI();
					runningServer = false;
					return;
				}
				switchItem.setLabel("Stop server");		
				trayIcon.setImage(Toolkit.getDefaultToolkit().getImage("images"+File.separator+"remotepc-waiting.gif"));
				// Picks the balloon from the enabled flags, e.g. NOT_CONNECTED_READY with only
				// Wi-Fi enabled gives SERVER_STARTED_WF; the WITHOUT_BT status always gives the
				// Wi-Fi-only warning.
				if(code == Status.NOT_CONNECTED_READY)
					if(BluetoothWifiServer.isWifiServerEnabled() && BluetoothWifiServer.isBluetoothServerEnabled())
						showServerStatus(Message.SERVER_STARTED_BOTH);
					else if(BluetoothWifiServer.isBluetoothServerEnabled())
						showServerStatus(Message.SERVER_STARTED_BT);
					else
						showServerStatus(Message.SERVER_STARTED_WF);
				else
					showServerStatus(Message.SERVER_STARTED_WF_WITHOUT_BT);	
				runningServer = true;
			}
			else{
				runningServer = false;
				showServerStatus(Message.BLUETOOTH_DISABLED);
			}
		}

		/**
		 * Marks the server stopped before destroying it, resets the menu label and icon, then
		 * shows the reason; a following restart overwrites label and icon again.
		 */
		public static void stopServer(Message reason){
			System.out.println("Stopping the server.");					
			runningServer = false;
			btwfServer.destroy();

			switchItem.setLabel("Run server");
			trayIcon.setImage(Toolkit.getDefaultToolkit().getImage("images"+File.separator+"remotepc-cancel.gif"));
			showServerStatus(reason);			
			// When restart is enabled, a stop that ends a client's connection is followed by a new
			// start. A stop chosen from the menu (INFO_SERVER_STOPPED) and an I/O exception are not.
			if(BluetoothWifiServer.isRestartEnabled() && reason != Message.ERROR_IO_EXCEPTION && reason != Message.INFO_SERVER_STOPPED)
				startServer();
		}

		/**
		 * Each of the thirteen Message constants has its own case, so default is reached by none
		 * of them.
		 */
		public static void showServerStatus(Message code){		
			String err;
			switch (code) {
			case SERVER_STARTED_BOTH:
				trayIcon.displayMessage("Information", "Server is running and waiting for Bluetooth or Wi-Fi connection of a client.", MessageType.INFO);	
				break;
			case SERVER_STARTED_BT:
				trayIcon.displayMessage("Information", "Server is running and waiting for Bluetooth connection of a client.", MessageType.INFO);	
				break;
			case SERVER_STARTED_WF:
				trayIcon.displayMessage("Information", "Server is running and waiting for Wi-Fi connection of a client.", MessageType.INFO);	
				break;
			case SERVER_STARTED_WF_WITHOUT_BT:
				trayIcon.displayMessage("Warning", "Wi-Fi connection is running, Bluetooth is down.", MessageType.WARNING);	
				break;
			case SERVER_STARTED_NO_ENABLED:
				trayIcon.displayMessage("Warning", "Neither Bluetooth nor Wi-Fi connection is enabled.", MessageType.WARNING);	
				break;
			case SERVER_STOPPED:
				trayIcon.displayMessage("Information", "Server is stopped.", MessageType.INFO);
				break;
			case CLIENT_IS_CONNECTED:
				// Only this case changes the icon, to the connected image.
				trayIcon.setImage(Toolkit.getDefaultToolkit().getImage("images"+File.separator+"remotepc.gif"));
				trayIcon.displayMessage("Remote PC Server", "Connected successfully.", MessageType.WARNING);	
				break;
			case ERROR_SERVER_FAILURE:
				trayIcon.displayMessage("Error", "Server was forcibly terminated.", MessageType.ERROR);
				break;	
			case BLUETOOTH_DISABLED:
				// The server's error report is appended in parentheses.
				err = btwfServer.getErrorReport();
				trayIcon.displayMessage("Error", "Bluetooth adapter is not available. The server can not be launched. "+
						"("+err+")", MessageType.ERROR);	
				break;
			case ERROR_IO_EXCEPTION:
				err = btwfServer.getErrorReport();
				trayIcon.displayMessage("Error", "I/O exception: Try restart the server. ("+err+")", MessageType.ERROR);	
				break;
			case ERROR_NULL_EXCEPTION:
				trayIcon.displayMessage("Error", "Null exception: Try restart the server.", MessageType.ERROR);
				break;
			case INFO_SERVER_RUNNING:
				trayIcon.displayMessage("Information", "Server is running.", MessageType.INFO);	
				break;
			case INFO_SERVER_STOPPED:
				trayIcon.displayMessage("Information", "Server is turned off.", MessageType.INFO);	
				break;
			default:
				break;
			}
		}

		/**
		 * The config file is data.cfg in the working directory. If it is missing, it is created
		 * empty and Preference opens in first-run mode. If that creation fails, both connections
		 * are enabled and automatic restart is turned off; Preference then reports the file as
		 * unreadable when it opens.
		 */
		private void checkReadConfigFile(){
			// The config file lives in the process's working directory.
			String	actualDirectory = System.getProperty("user.dir");
			File configFile = new File(actualDirectory, "data.cfg");
			try {
				if(!configFile.exists()){
					configFile.createNewFile();
					myPreference = new Preference(configFile, true);
					// Keeps the constructor from starting the server; leaving the first-run
					// Preferences window starts it instead.
					runningServer = false;
				}
				else{
					myPreference = new Preference(configFile, false);
					// Needed here because the constructor reads the file only in first-run mode,
					// through the window.
					myPreference.readPreference();
				}
			} catch (IOException e) {
				//error creating config, so allow Bluetooth and Wi-Fi connection
				myPreference = new Preference(configFile, false);
				BluetoothWifiServer.setBluetoothServerEnabled(true);
				BluetoothWifiServer.setWifiServerEnabled(true);
				BluetoothWifiServer.setRestartEnabled(false);
			}
		}

		/**
		 * Lets Preference avoid starting a server that is already running.
		 */
		public static boolean isRunningServer(){
			return runningServer;
		}
}
