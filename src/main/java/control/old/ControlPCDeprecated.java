package control.old;

import control.ControlPCNative;

/**
 * Control for clients of the older plain-text protocol. CommunicationThread creates it without
 * setting an operating system or a keymap, so it picks both from os.name itself.
 */
public class ControlPCDeprecated extends ControlPCNative {

	public ControlPCDeprecated() {
		super();
		String operatingSystem = System.getProperty("os.name").toLowerCase();
		if (operatingSystem.startsWith("windows")) {
			setOperatingSystem(OperatingSystem.WINDOWS);
		} else {
			setOperatingSystem(operatingSystem.startsWith("mac") ? OperatingSystem.MAC_OS_X : OperatingSystem.LINUX);
			initializationHexKeymap();
		}
	}
}
