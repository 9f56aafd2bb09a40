/*
 * Runs a server that waits for one client over Bluetooth RFCOMM, a TCP socket or both, as chosen
 * by static flags set before start(). start() prepares the local Bluetooth device and launches one
 * listener thread per enabled transport. The first thread to accept stores the shared streams,
 * marks the status connected, closes the other transport and hands the streams to a
 * CommunicationThread. The listener threads read the volatile status to tell a deliberate stop or
 * a lost race from a real error. destroy() closes everything and returns to stopped.
 */
package connection;

import app.Application;
import gui.SystemTrayMenu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothWifiServer {

	private static final String serverUUID = "E281DCE2ED5C1F7797AA46D169DE6951";
	private static final int PORT = 64524;	
	
	public static enum Status {
		CONNECTED_BT,
		CONNTECTED_WF,
		NOT_CONNECTED_READY,
		NOT_CONNECTED_READY_WITHOUT_BT,
		NOT_CONNECTED_STOPPED,
		ERROR_BLUETOOTH_STACK,
		SET_DISCOVERABLE_MODE
	}
	/**
	 * Starts as stopped so the first start() prepares Bluetooth; volatile because the listener
	 * threads and the caller's thread all read and write it.
	 */
	private volatile Status connectionStatus = Status.NOT_CONNECTED_STOPPED;	
	
	
	/**
	 * These flags and errorReport are static, so every instance shares them and they must be set
	 * before start().
	 */
	private static boolean bluetoothServerEnabled;
	private static boolean wifiServerEnabled;
	private static boolean restartEnabled;
	
	
	private StreamConnectionNotifier streamConnectionNotifier;  
	private StreamConnection streamConnection;
	
	private ServerSocket serverSocket;
	private Socket socket;
	
	private InputStream inputStream;
	private OutputStream outputStream;
	private CommunicationThread communicationThread;
	
	private static String errorReport;
	
	public Status start(){
		try{
				
			if(bluetoothServerEnabled){
				
				// Bluetooth is prepared only from the stopped state; getLocalDevice throws
				// BluetoothStateException when no stack is available, which jumps to the catch
				// below.
				if(connectionStatus == Status.NOT_CONNECTED_STOPPED) {
					
					LocalDevice.getLocalDevice();
					setDiscoverablePC();
					
				}
			} else {
				
				// With Bluetooth off there is nothing to prepare, so the status goes straight to
				// ready.
				connectionStatus = Status.NOT_CONNECTED_READY;
				
			}
			
			// A failure inside setDiscoverablePC leaves ERROR_BLUETOOTH_STACK, so no thread starts
			// here and the fallback below takes over.
			if (connectionStatus == Status.NOT_CONNECTED_READY) {      //czeka na polaczenie
				

				if(bluetoothServerEnabled)
					new BluetoothConnectionThread().start();
				
				if(wifiServerEnabled)
					new WifiConnectionThread().start();

			}		
		} catch (BluetoothStateException e) {
			System.err.println("BluetoothStateException (BT not available): " + e.getMessage());
			connectionStatus = Status.ERROR_BLUETOOTH_STACK;
			errorReport = e.getMessage();
		}
		
		// Example: both flags on and no Bluetooth stack gives ERROR_BLUETOOTH_STACK, so only the
		// Wi-Fi thread starts and NOT_CONNECTED_READY_WITHOUT_BT is returned.
		if(wifiServerEnabled)
			if(connectionStatus == Status.ERROR_BLUETOOTH_STACK){
				new WifiConnectionThread().start();
				connectionStatus = Status.NOT_CONNECTED_READY_WITHOUT_BT;
			}
		
		return connectionStatus;
	}
	
	/**
	 * Makes the PC visible to general inquiry and records ready or the error state, which start()
	 * then checks.
	 */
	private void setDiscoverablePC(){
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			connectionStatus = Status.NOT_CONNECTED_READY;
		} catch (BluetoothStateException e) {
			System.err.println("BluetoothStateException (setDiscoverable): " + e.getMessage());
			connectionStatus = Status.ERROR_BLUETOOTH_STACK;
			errorReport = e.getMessage();
		}
		
	}
	
	/**
	 * Must run only after inputStream and outputStream hold the winning transport's streams.
	 */
	private void readWriteCommunication() {					
		communicationThread = new CommunicationThread(inputStream, outputStream);
		communicationThread.start();
	}

	/**
	 * Streams are closed first, then the listeners that match the current state; in either ready
	 * state both transports may have a pending accept, so both are cancelled.
	 */
	public void destroy() {		
		try {
		
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (IOException e) {
			System.err.println("Input/Output stream closing error: " + e.getMessage());
		}
		
		switch (connectionStatus) {
			case CONNECTED_BT: cancelBluetooth(); break;
			case CONNTECTED_WF: cancelWifi(); break;
			case NOT_CONNECTED_READY:
			case NOT_CONNECTED_READY_WITHOUT_BT:
			// The status is set to stopped before cancelling so the listener threads' catch blocks
			// treat the resulting IOException as a deliberate stop.
			connectionStatus = Status.NOT_CONNECTED_STOPPED;
			cancelBluetooth();
			cancelWifi();
			break;
			default: break;
		}
		
		// Error states also end as stopped, so the next start() prepares Bluetooth again.
		connectionStatus = Status.NOT_CONNECTED_STOPPED;
	}
	
	public static boolean isBluetoothServerEnabled() {
		return bluetoothServerEnabled;
	}

	public static boolean isWifiServerEnabled() {
		return wifiServerEnabled;		
	}

	public static boolean isRestartEnabled() {
		return restartEnabled;
	}
	
	public static void setBluetoothServerEnabled(boolean bt) {
		bluetoothServerEnabled = bt;
	}	

	public static void setWifiServerEnabled(boolean wf) {
		wifiServerEnabled = wf;
	}
	
	public static void setRestartEnabled(boolean restart) {
		restartEnabled = restart;
	}	
	
	class BluetoothConnectionThread extends Thread {

		@Override
		public void run() {
			// Tworzy watek ktory nasluchuje na polaczenie
			try {
				if (Application.D) System.out.println("Bluetooth server is launching...");
				// Runs on its own thread because acceptAndOpen blocks until a client connects.
				streamConnectionNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"+serverUUID+";name=RemotePCServer");				
				// The closed notifier makes acceptAndOpen throw, and the catch stays silent
				// because the status is stopped.
				if (connectionStatus == Status.NOT_CONNECTED_STOPPED) streamConnectionNotifier.close();	//stopped before the notifier was open
				streamConnection = streamConnectionNotifier.acceptAndOpen();												
				inputStream = streamConnection.openInputStream();
				outputStream = streamConnection.openOutputStream();				

				// The status must change before cancelWifi so the Wi-Fi thread's catch sees
				// CONNECTED_BT and does not report the close as an error.
				connectionStatus = Status.CONNECTED_BT;
				cancelWifi();
				SystemTrayMenu.showServerStatus(SystemTrayMenu.Message.CLIENT_IS_CONNECTED);
				readWriteCommunication();
				
			} catch (IOException e) {
				// Three outcomes: Wi-Fi already won, which is an expected close; a stop through
				// destroy, which stays silent; or a real failure, which resets Bluetooth and tells
				// the tray menu to stop the server.
				if (connectionStatus == Status.CONNTECTED_WF){
					if (Application.D) System.out.println("End of Bluetooth thread.");
				}else if(connectionStatus != Status.NOT_CONNECTED_STOPPED){
					System.err.println("BluetoothConnectionThread error: " + e.getMessage());
					cancelBluetooth();
					connectionStatus = Status.NOT_CONNECTED_READY;
					errorReport = e.getMessage();
					SystemTrayMenu.stopServer(SystemTrayMenu.Message.ERROR_IO_EXCEPTION);
				}
			}
		}
	}	
	
	class WifiConnectionThread extends Thread {

		@Override
		public void run() {
			try {
				if (Application.D) System.out.println("Wi-Fi server is launching...");

				// Binds the fixed port on all local addresses; a bind failure goes to the catch
				// below.
				serverSocket = new ServerSocket(PORT);
				if (connectionStatus == Status.NOT_CONNECTED_STOPPED) serverSocket.close();	//stopped before the socket was open
				socket = serverSocket.accept();
				if (Application.D) System.out.println("Connection accepted: " + socket);

				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				
				// Set before cancelBluetooth so the Bluetooth thread's catch sees CONNTECTED_WF
				// and only logs its own end.
				connectionStatus = Status.CONNTECTED_WF;
				cancelBluetooth();
				SystemTrayMenu.showServerStatus(SystemTrayMenu.Message.CLIENT_IS_CONNECTED);
				readWriteCommunication();
			} catch (IOException e) {
				if (connectionStatus == Status.CONNECTED_BT){
					if (Application.D) System.out.println("End of Wi-Fi thread.");
				}else if(connectionStatus != Status.NOT_CONNECTED_STOPPED){
					System.err.println("WifiConnectionThread error: " + e.getMessage());
					cancelWifi();
					connectionStatus = Status.NOT_CONNECTED_READY;
					errorReport = e.getMessage();
					SystemTrayMenu.stopServer(SystemTrayMenu.Message.ERROR_IO_EXCEPTION);
				}
			}
		}		
	}
	
	public void cancelBluetooth(){
		
		try {
			if (streamConnection != null) {
				streamConnection.close();
				streamConnection = null;
			}		
			if (streamConnectionNotifier != null) {
				streamConnectionNotifier.close();
				streamConnectionNotifier = null;
			}	
		} catch (IOException e) {
			System.err.println("Could not close properly Bluetooth stream, " + e.getMessage());
		}
	}	
	
	/**
	 * Closing the server socket makes a pending accept throw; the fields are nulled so a second
	 * call does nothing.
	 */
	public void cancelWifi(){
		try {
			if (socket != null) {				
				socket.close();
				socket = null;
			}
			if (serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			System.err.println("Could not close properly Wi-Fi stream. " + e.getMessage());
		}
	}
	
	/**
	 * Holds the message of the last Bluetooth or I/O exception, shared by all instances because
	 * the field is static.
	 */
	public String getErrorReport() {
		return errorReport;
	}

	public static void setErrorReport(String error) {
		BluetoothWifiServer.errorReport = error;
	}	
}
