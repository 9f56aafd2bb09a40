package app;

import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A phone on Bluetooth, run in a JVM of its own on BlueCove's emulator: finds the server's
 * service, sends each argument as an XOR-coded line, and leaves.
 */
public class BluetoothClient {

	public static void main(String[] args) throws Exception {
		String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
				new UUID("E281DCE2ED5C1F7797AA46D169DE6951", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		StreamConnection connection = (StreamConnection) Connector.open(url);
		OutputStream out = connection.openOutputStream();
		for (String line : args)
			out.write(Program.coded(line));
		out.flush();
		Thread.sleep(1500);
		connection.close();
		System.exit(0);
	}
}
