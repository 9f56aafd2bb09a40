/*
 * Shows a preferences window with three checkboxes (Bluetooth, Wi-Fi, automatic restart) and keeps
 * them in step with a key=value config file and the static flags of BluetoothWifiServer. Opening
 * the window reads the file into those flags, then copies the flags into the checkboxes. Saving
 * writes the checkboxes to the file and, only if that write succeeds, back into the flags. In
 * first-run mode the file is not read and all flags default to true. Leaving the window by Save,
 * Cancel or the close box then saves the choices and starts the server through SystemTrayMenu if
 * it is not running.
 */
package gui;

import connection.BluetoothWifiServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class Preference {
	private JFrame frame;
	private JCheckBox checkboxBluetooth, checkboxWifi, checkboxRestart;
	private JButton cancel, save;
	private File configFile;
	/**
	 * True until the first-run window is left; it selects the all-true defaults in readPreference
	 * and forces a save on any exit.
	 */
	private boolean firstSettings;
	/**
	 * Set while the window is shown so the tray menu cannot build a second copy.
	 */
	private boolean windowsIsOpen = false;

	/**
	 * In first-run mode the window opens at once; otherwise it is built only when createAndShowGUI
	 * is called, as the tray menu does.
	 */
	public Preference(File configFile, boolean firstSettings) {
		this.configFile = configFile;
		this.firstSettings = firstSettings;
		if(this.firstSettings)
			createAndShowGUI();
	}

	/**
	 * Create the GUI and show it.
	 */
	public void createAndShowGUI() {
		if(windowsIsOpen)	//if dialog is open, then return
			return;
		// Cleared both by the close handler and by the button listener, so the window can be
		// reopened after either way of leaving it.
		windowsIsOpen = true;
		this.frame = new JFrame("Remote PC Server Preferences");
		this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		//Create and set up the content pane.
		JComponent newContentPane = prepareChoices();
		newContentPane.setOpaque(true); //content panes must be opaque
		this.frame.setContentPane(newContentPane);

		//Display the window.
		this.frame.pack();
		this.frame.setVisible(true);
		this.frame.setResizable(false);
		
		// windowClosing fires for the title-bar close, not for dispose() called by the buttons,
		// which is why myAction repeats the same first-run steps.
		this.frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				if(firstSettings){	//first settings? 
					savePreference();					
					if(!SystemTrayMenu.isRunningServer())
						SystemTrayMenu.startServer();
					firstSettings = false;
				}
				windowsIsOpen = false;
			}
		});
		
		//center the window
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int w = this.frame.getSize().width;
		int h = this.frame.getSize().height;
		// Centres the frame: on a 1920x1080 screen a 400x300 frame goes to x=(1920-400)/2=760,
		// y=(1080-300)/2=390.
		int x = (dim.width-w)/2;
		int y = (dim.height-h)/2;
		this.frame.setLocation(x, y);
		
		//set the icon image
		Image icon = Toolkit.getDefaultToolkit().getImage("images"+File.separator+"remotepc.gif");
		// The image path is relative to the working directory.
		this.frame.setIconImage(icon);		
	}

	/**
	 * Calls readPreference first, so each opening shows what the file holds now, not what was last
	 * ticked.
	 */
	private JPanel prepareChoices() {
		readPreference();

		JPanel mainPane = new JPanel(new BorderLayout());
		// Zero rows with one column stacks the checkboxes vertically, one per row.
		JPanel choices = new JPanel(new GridLayout(0,1));

		TitledBorder borderGeneral = BorderFactory.createTitledBorder("General");
		choices.setBorder(borderGeneral);	
		
		this.checkboxBluetooth = new JCheckBox("enable Bluetooth connection");
		this.checkboxBluetooth.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.checkboxBluetooth.setSelected(BluetoothWifiServer.isBluetoothServerEnabled());

		this.checkboxWifi = new JCheckBox("enable Wi-Fi connection");
		this.checkboxWifi.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.checkboxWifi.setSelected(BluetoothWifiServer.isWifiServerEnabled());

		this.checkboxRestart = new JCheckBox("server always ready for a connection");
		this.checkboxRestart.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.checkboxRestart.setSelected(BluetoothWifiServer.isRestartEnabled());

		JLabel tip = new JLabel("<html>If unchecked \"server always ready for a connection\"<br />" +
				" when the connection is terminated, server must<br />" +
				" be manually started to allow a new connection.<br /><br />" +
				"<strong>Tip:</strong> If you own Bluetooth Remote PC only,<br />" +
				" it is better to disable Wi-Fi connection (it's useless).</html>");
		tip.setFont(new Font("Tahoma", Font.PLAIN, 12));


		choices.add(this.checkboxBluetooth);
		choices.add(this.checkboxWifi);
		choices.add(this.checkboxRestart);		
		
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);

		JPanel buttons = new JPanel(flowLayout);
		this.cancel = new JButton("Cancel"); 
		this.cancel.addActionListener(myAction);
		this.save = new JButton("Save"); 
		this.save.addActionListener(myAction);
		buttons.add(this.cancel);
		buttons.add(this.save);
		
		mainPane.add(choices,BorderLayout.NORTH);
		mainPane.add(tip,BorderLayout.CENTER);
		mainPane.add(buttons,BorderLayout.SOUTH);
		mainPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		return mainPane;
	}

	/**
	 * Shared by both buttons; the event source tells them apart.
	 */
	ActionListener myAction = new ActionListener() {	
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == save)
				savePreference();
			// In first-run mode Cancel saves too, so the freshly created empty file always gets
			// the three settings.
			if(firstSettings){
				if(e.getSource() == cancel)
					savePreference();				
				if(!SystemTrayMenu.isRunningServer())
					SystemTrayMenu.startServer();
				firstSettings = false;
			}
			windowsIsOpen = false;
			frame.dispose();
		}		
	};

	/**
	 * Writes a '#' header line then one key=value line per checkbox, e.g. "wifi.connection=false";
	 * the last line has no trailing newline.
	 */
	private void savePreference(){
		try (FileWriter fw = new FileWriter(this.configFile)) {
			BufferedWriter out = new BufferedWriter(fw);
			out.write("### Settings for Remote PC");	out.newLine();			
			String s = this.checkboxBluetooth.isSelected()? "true" : "false";
			out.write("bluetooth.connection="+s); out.newLine();
			s = this.checkboxWifi.isSelected()? "true" : "false";
			out.write("wifi.connection="+s); out.newLine();
			s = this.checkboxRestart.isSelected()? "true" : "false";
			out.write("restart.automatically.server="+s);		
			// Flushes the buffered text into fw before the try block closes fw; without it the
			// lines could stay in the buffer and never reach the file.
			out.close();
			BluetoothWifiServer.setBluetoothServerEnabled(this.checkboxBluetooth.isSelected());
			BluetoothWifiServer.setWifiServerEnabled(this.checkboxWifi.isSelected());
			BluetoothWifiServer.setRestartEnabled(this.checkboxRestart.isSelected());
		} catch (IOException e) {
			// The server flags keep their old values when the write fails.
			JOptionPane.showMessageDialog(frame,
					"Configuration file can not be written.",
					"Preference error",					    
					JOptionPane.ERROR_MESSAGE);				
		}	
	}

	/**
	 * Skips empty lines and lines starting with '#', splits the rest at the first '=', trims and
	 * lowercases both sides. Example: " Bluetooth.Connection = TRUE" sets Bluetooth on, while a
	 * value of "yes" sets it off. Unknown keys are ignored, and a key absent from the file leaves
	 * its flag as it was.
	 */
	public void readPreference(){
		// First run: the file is empty, so defaults of true are used instead.
		if(this.firstSettings){
			BluetoothWifiServer.setBluetoothServerEnabled(true);
			BluetoothWifiServer.setWifiServerEnabled(true);
			BluetoothWifiServer.setRestartEnabled(true);
		}
		else{
			try (FileReader fr = new FileReader(this.configFile)) {
				BufferedReader in = new BufferedReader(fr);
				String readline;
				while ((readline = in.readLine()) != null) {
					if(readline.length() > 0)
						if(readline.charAt(0) != '#'){ //not a comment? 
							int begin = readline.indexOf('=');
							if (begin != -1)
							{
								String value = readline.substring(begin + 1).trim().toLowerCase();
								String preference = readline.substring(0,begin).trim().toLowerCase();

								boolean b = value.equals("true");
								if(preference.equals("bluetooth.connection"))
									BluetoothWifiServer.setBluetoothServerEnabled(b);
								else if(preference.equals("wifi.connection"))
									BluetoothWifiServer.setWifiServerEnabled(b);
								else if(preference.equals("restart.automatically.server"))
									BluetoothWifiServer.setRestartEnabled(b);
							}
						}
				}
				fr.close();
			} catch (IOException e) {
				// On a read failure every option falls back to true.
				JOptionPane.showMessageDialog(frame,
						"Configuration file can not be read.",
						"Preference error",
						JOptionPane.ERROR_MESSAGE);	
				BluetoothWifiServer.setBluetoothServerEnabled(true);
				BluetoothWifiServer.setWifiServerEnabled(true);
				BluetoothWifiServer.setRestartEnabled(true);
			}
		}		
	}
}
