/*
 * Runs a per-connection loop that reads UTF-8 lines from a client, undoes a per-character XOR on
 * each one, and turns them into mouse, keyboard, media player, slideshow, power and screen-capture
 * actions on this computer. While the client type is still unknown, any non-empty line not
 * starting with '{' switches the connection for good to a mode-based plain-text protocol served by
 * a deprecated controller. Otherwise each line is parsed as JSON, and its "service" field selects
 * the handler. The constructor starts a helper thread that waits for a JSON client to identify
 * itself through a clientinfo message. That thread then writes a length-prefixed server
 * description to the same output stream. Screen frames come from two helper threads that are
 * started and cancelled around one shared CapturedImage, and they are cancelled once the read loop
 * ends.
 */
package connection;

import app.Application;

import control.ControlPCNative;
import control.IControlPC;
import control.image.CapturedImage;
import control.image.ConstantDesktopUpdateThread;
import control.image.GuardingCoordinatesThread;
import control.old.ControlPCDeprecated;

import gui.SystemTrayMenu;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Each instance serves one connection: the constructor prepares the controller and the information
 * thread, and run() consumes the reader until end of stream, a close command or an I/O error.
 */
public class CommunicationThread extends Thread {
    /**
     * Reads commands from the client and dispatches them to mouse, keyboard, multimedia player,
     * presentation, power and screen capture controlling.
     * There are two possibilities how to communicate with clients:
     * 1) Standard JSON protocol
     * 2) Older plain-text protocol (deprecated client version)
     */

    private enum Mode {MOUSE, KEYBOARD, MULTIMEDIA, PRESENTATION, POWER, PROJECTION, KEYS}

    /**
     * REMOTE_PC and BLUETOOTH_REMOTE_PC come from the package name in a JSON clientinfo message,
     * and UNKNOWN marks a plain-text client, for which the information thread sends nothing.
     */
    private enum App {REMOTE_PC, BLUETOOTH_REMOTE_PC, UNKNOWN}

    /**
     * Frame-sending helper, replaced on every "bgn" command; while it is alive, JSON cursor moves
     * are also passed to the capture so the picture follows the pointer.
     */
    private ConstantDesktopUpdateThread constantThread;
    /**
     * Companion thread created, started and cancelled together with constantThread, both built
     * around the same CapturedImage.
     */
    private GuardingCoordinatesThread guardThread;

    /**
     * Reassigned to ControlPCDeprecated when a plain-text client is detected, so every later
     * dispatch on this connection goes through the older implementation.
     */
    private IControlPC controlPC;                                                    //control of computers (Native)
    /**
     * Shares outputStream with the information thread; projection settings received over JSON are
     * stored on it.
     */
    private CapturedImage mCaptureImage;                                //Screen capture
    /**
     * readLine returning null here is what ends the session normally.
     */
    private BufferedReader bfReader;                                    //Input stream from client
    private OutputStream outputStream;                                    //Output stream to client

    /**
     * Set only by plain-text mode_ lines and never by JSON messages; until a mode line arrives,
     * plain-text commands are logged and skipped.
     */
    private Mode currentMode;                                                //Current mode
    /**
     * Volatile because the dispatch loop writes it while ServerInformationThread polls it from
     * another thread.
     */
    private volatile App typeClient = null;                                            //Type of client, null until determined

    /**
     * Compared case-insensitively with the clientinfo package; any other package name makes the
     * client BLUETOOTH_REMOTE_PC.
     */
    private static final String PACKAGE_REMOTE_PC = "com.example.remotedesktop";
    /**
     * Whenever versionCode equals this value, lines take the plain-text branch; a clientinfo
     * message reporting this value therefore has the same effect on later lines, although
     * controlPC stays native in that case.
     */
    private static final int VERSION_DEPRECATED = 3;                         //Version code of clients using the old protocol
    /**
     * Applied to every character by encryptDecrypt; the client has to XOR with the same value or
     * no command will match.
     */
    private static final int key = 24;                                        //Key for decode
    /**
     * Used both for reading incoming lines and for encoding the outgoing server information.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");        //Reading data by streams is in UTF-8 encoding

    /**
     * Kept as a field so that, after the loop, null (end of stream) can be told apart from a close
     * command, which leaves it non-null.
     */
    private String cmd;                                                        //Command
    /**
     * Stays 0 for JSON clients until clientinfo reports a value, so the JSON branch is taken by
     * default.
     */
    private long versionCode;                                                //Version code of client app
    private String versionName;                                                //Version name of client app

    /**
     * outputStream is assigned before the information thread starts because that thread writes to
     * it.
     */
    public CommunicationThread(InputStream in, OutputStream out) {
        super();
        bfReader = new BufferedReader(new InputStreamReader(in, UTF8_CHARSET));
        outputStream = out;
        controlPC = new ControlPCNative();

        // Lower-casing lets the prefix tests match names such as "Windows 10" or "Mac OS X".
        String operatingSystem = System.getProperty("os.name").toLowerCase();

        // Only the Windows branch skips initializationHexKeymap; Linux, macOS and any unrecognised
        // system all load the keymap.
        if (operatingSystem.startsWith("windows")) {
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.WINDOWS);
        } else if (operatingSystem.startsWith("linux")) {
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.LINUX);
            controlPC.initializationHexKeymap();
        } else if (operatingSystem.startsWith("mac")) {
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.MAC_OS_X);
            controlPC.initializationHexKeymap();
        } else {
            // An unrecognised system is handled as Linux instead of failing the connection.
            System.err.println("Unsupported operating system.");
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.LINUX);
            controlPC.initializationHexKeymap();
        }
        ServerInformationThread serverInformation = new ServerInformationThread();
        serverInformation.start();
        // Created after the information thread has started; that thread uses only outputStream,
        // not this capture object.
        mCaptureImage = new CapturedImage(outputStream);
    }

    /**
     * After the loop, frame sending is cancelled, and the server is stopped with an error message
     * if the stream simply ended while the server was running.
     */
    @Override
    public void run() {
        //Parser for JSON
        JSONParser parser = new JSONParser();
        try {
            // The assignment to the field cmd inside the condition is what the post-loop check
            // reads to see end of stream.
            while ((cmd = bfReader.readLine()) != null) {
                //Decrypt cmd
                cmd = encryptDecrypt(cmd);
                System.out.println("cmd: " + cmd);
                if (cmd.isEmpty()) {                                                    //An empty line carries no command
                    continue;
                }
                // Detection runs only while typeClient is null; a JSON line without clientinfo
                // leaves it null, so a later non-'{' line can still switch the connection to plain
                // text.
                if (typeClient == null) {                                                //Clients not starting with JSON use the deprecated protocol
                    if (cmd.charAt(0) != '{') {
                        typeClient = App.UNKNOWN;
                        versionCode = VERSION_DEPRECATED;
                        // From here on nothing resets typeClient or versionCode, so the connection
                        // never returns to JSON.
                        controlPC = new ControlPCDeprecated();
                    }
                }
                if (versionCode != VERSION_DEPRECATED) {                     //Standard JSON protocol
                    try {
                        // json-simple yields integer values as Long and decimals as Double, which
                        // is why numeric fields below are cast to long; a decimal where an integer
                        // is expected raises ClassCastException, handled by the RuntimeException
                        // catch.
                        JSONObject jsonObject = (JSONObject) parser.parse(cmd);
                        // A message without "service" gives null here, and the equalsIgnoreCase
                        // call below then throws NullPointerException, which the RuntimeException
                        // catch logs.
                        String service = (String) jsonObject.get("service");
                        // Several keys may appear in one message and each present key is handled
                        // in order; for example {"service":"mouse","coe":[5,-3],"clc":"ld"} sends
                        // coordinates 5,-3 and then presses the left button.
                        if (service.equalsIgnoreCase("mouse")) {                                                        //Touchpad, mouse
                            if (jsonObject.containsKey("coe")) {                                                        //Get coordinates of cursor
                                JSONArray jsonArray = (JSONArray) jsonObject.get("coe");
                                long x = (long) jsonArray.get(0);
                                long y = (long) jsonArray.get(1);
                                // The long values are narrowed to int, so values outside the int
                                // range wrap.
                                controlPC.mouseMovement((int) x, (int) y);
                                if (constantThread != null) {                                                            //If there is created thread, which refreshes screen, change coordinates of cursor
                                    if (constantThread.isAlive()) {
                                        mCaptureImage.changeCoordinates((int) x, (int) y);
                                    }
                                }
                            }
                            // The two-letter codes are button (l or r) followed by direction (d or
                            // u); any other value is ignored.
                            if (jsonObject.containsKey("clc")) {                                                        //Get clicking from mouse
                                String clc = (String) jsonObject.get("clc");
                                if (clc.equalsIgnoreCase("ld")) {
                                    controlPC.mouseLeftClick(0);                                                            //key down
                                } else if (clc.equalsIgnoreCase("lu")) {
                                    controlPC.mouseLeftClick(1);                                                            //key up
                                } else if (clc.equalsIgnoreCase("rd")) {
                                    controlPC.mouseRightClick(0);                                                            //key down
                                } else if (clc.equalsIgnoreCase("ru")) {
                                    controlPC.mouseRightClick(1);                                                            //key up
                                }
                            }
                            if (jsonObject.containsKey("whl")) {                                                        //Get wheeling
                                long whl = (long) jsonObject.get("whl");
                                controlPC.mouseWheeling((int) whl);
                            }
                        } else if (service.equalsIgnoreCase("keyboard")) {                                            //Keyboard
                            if (jsonObject.containsKey("key")) {                                                        //Get key
                                String keyCode = (String) jsonObject.get("key");
                                // The key code arrives as a decimal string, not a JSON number; a
                                // non-numeric string throws NumberFormatException, which the
                                // RuntimeException catch logs.
                                controlPC.keyPress(Integer.parseInt(keyCode));
                            }
                            if (jsonObject.containsKey("sct")) {                                                        //Keyboard shortcut
                                String shortcut = (String) jsonObject.get("sct");
                                controlPC.keyboardShortcutPress(shortcut);
                            }
                            if (jsonObject.containsKey("txt")) {                                                        //Text using virtual keyboard
                                String txt = (String) jsonObject.get("txt");
                                controlPC.writeText(txt);
                            }
                        } else if (service.equalsIgnoreCase("mmedia")) {                                                //Multimedia player control
                            if (jsonObject.containsKey("type")) {                                                        //Select multimedia player
                                // Example: type 0 from the client becomes mode 1 for the
                                // controller.
                                long type = (long) jsonObject.get("type");
                                type++;                                                                                    //Change values to suit for native version of control
                                controlPC.setMultimediaMode((int) type);
                            }
                            if (jsonObject.containsKey("cmd")) {                                                        //Multimedia command
                                // This local cmd shadows the field cmd, so the post-loop null
                                // check still sees the raw line.
                                String cmd = (String) jsonObject.get("cmd");
                                if (cmd.equalsIgnoreCase("sp")) {
                                    controlPC.multimediaStop();
                                } else if (cmd.equalsIgnoreCase("sb")) {
                                    controlPC.multimediaSkipBackward();
                                } else if (cmd.equalsIgnoreCase("sbd")) {
                                    controlPC.multimediaSkipBackward(true);
                                } else if (cmd.equalsIgnoreCase("sbu")) {
                                    controlPC.multimediaSkipBackward(false);
                                } else if (cmd.equalsIgnoreCase("py")) {
                                    controlPC.multimediaPlay();
                                } else if (cmd.equalsIgnoreCase("sf")) {
                                    controlPC.multimediaSkipForward();
                                } else if (cmd.equalsIgnoreCase("sfd")) {
                                    controlPC.multimediaSkipForward(true);
                                } else if (cmd.equalsIgnoreCase("sfu")) {
                                    controlPC.multimediaSkipForward(false);
                                } else if (cmd.equalsIgnoreCase("rt")) {
                                    controlPC.multimediaRepeat();
                                } else if (cmd.equalsIgnoreCase("sd")) {
                                    controlPC.multimediaSound();
                                } else if (cmd.equalsIgnoreCase("sdon")) {
                                    controlPC.multimediaSoundOn();
                                } else if (cmd.equalsIgnoreCase("sdoff")) {
                                    controlPC.multimediaSoundOff();
                                }
                            }
                        } else if (service.equalsIgnoreCase("presentation")) {                                            //Slideshow controlling
                            if (jsonObject.containsKey("type")) {
                                String type = (String) jsonObject.get("type");
                                // The presentation type is passed on as a string, unlike the
                                // numeric multimedia type.
                                controlPC.setPresentationMode(type);
                            }
                            if (jsonObject.containsKey("cmd")) {                                                        //Slideshow command
                                String cmd = (String) jsonObject.get("cmd");
                                if (cmd.equalsIgnoreCase("fs")) {
                                    controlPC.presentationLaunch();
                                } else if (cmd.equalsIgnoreCase("ps")) {
                                    controlPC.presentationPreviousSlide();
                                } else if (cmd.equalsIgnoreCase("ns")) {
                                    controlPC.presentationNextSlide();
                                } else if (cmd.equalsIgnoreCase("ce")) {
                                    controlPC.presentationClose();
                                }
                            }
                        } else if (service.equalsIgnoreCase("power")) {                                                //Power control
                            if (jsonObject.containsKey("cmd")) {
                                String cmd = (String) jsonObject.get("cmd");
                                // JSON and plain text use the same power codes, but JSON matches
                                // them case-insensitively and plain text matches them exactly.
                                if (cmd.equalsIgnoreCase("sb")) {
                                    controlPC.powerCommand(ControlPCNative.PowerCommand.STAND_BY);
                                } else if (cmd.equalsIgnoreCase("to")) {
                                    controlPC.powerCommand(ControlPCNative.PowerCommand.TURN_OFF);
                                } else if (cmd.equalsIgnoreCase("rt")) {
                                    controlPC.powerCommand(ControlPCNative.PowerCommand.RESTART);
                                } else if (cmd.equalsIgnoreCase("lk")) {
                                    controlPC.powerLock();
                                } else if (cmd.equalsIgnoreCase("su")) {
                                    controlPC.powerSwitchUser();
                                }
                            }
                        } else if (service.equalsIgnoreCase("projection")) {                                            //Screen capture controlling
                            if (jsonObject.containsKey("dmn")) {                                                        //Dimensions of screen of client device (Android)
                                JSONArray jsonArray = (JSONArray) jsonObject.get("dmn");
                                long w = (long) jsonArray.get(0);
                                long h = (long) jsonArray.get(1);
                                mCaptureImage.setAndroidDimensions((int) w, (int) h);
                            }
                            if (jsonObject.containsKey("qly")) {                                                        //Quality of screen capture image
                                String quality = (String) jsonObject.get("qly");
                                mCaptureImage.setQuality(quality);
                            }
                            if (jsonObject.containsKey("rfh")) {                                                        //Refresh rate of screen capture image
                                long constantRefresh = (long) jsonObject.get("rfh");
                                mCaptureImage.setConstantRefresh(constantRefresh);
                            }
                            if (jsonObject.containsKey("zoom")) {
                                // Zoom arrives as an integer in tenths: 15 gives 1.5f, and 10
                                // gives 1.0f.
                                float zoom = (long) jsonObject.get("zoom") / 10f;
                                mCaptureImage.setZoom(zoom);
                            }
                            if (jsonObject.containsKey("cmd")) {
                                String cmd = (String) jsonObject.get("cmd");
                                // "bgn" restarts sending even when it is already running, because
                                // initiateSendingScreenFrames cancels the old threads first.
                                if (cmd.equalsIgnoreCase("bgn")) {
                                    initiateSendingScreenFrames();
                                } else if (cmd.equalsIgnoreCase("end")) {
                                    cancelSendingScreenFrames();
                                }
                            }
                        } else if (service.equalsIgnoreCase("close")) {                                                //Closing server of this application
                            // The break leaves cmd non-null, so the post-loop block does not stop
                            // the server a second time with the null-error message.
                            SystemTrayMenu.stopServer(SystemTrayMenu.Message.SERVER_STOPPED);
                            break;
                        } else if (service.equalsIgnoreCase("clientinfo")) {                                        //Information about client device
                            if (jsonObject.containsKey("versionCode")) {
                                versionCode = (long) jsonObject.get("versionCode");
                            }
                            if (jsonObject.containsKey("versionName")) {
                                versionName = (String) jsonObject.get("versionName");
                            }
                            if (jsonObject.containsKey("package")) {
                                String packageApp = (String) jsonObject.get("package");
                                // Once typeClient is set here, ServerInformationThread sends the
                                // server information on its next check.
                                if (packageApp.equalsIgnoreCase(PACKAGE_REMOTE_PC)) {
                                    typeClient = App.REMOTE_PC;
                                } else {
                                    typeClient = App.BLUETOOTH_REMOTE_PC;
                                }
                            }
                        } else {
                            System.err.println("Unknown JSON object: " + jsonObject.toString());
                        }
                    } catch (ParseException ex) {
                        System.err.println("ParseException: " + ex.getMessage());
                    } catch (RuntimeException ex) {                                                  //No service, or a value of the wrong type or form
                        System.err.println("Invalid JSON object: " + ex);
                    }
                } else {                                                                                            //Deprecated plain-text protocol
                    // Matching mode lines only switch the mode and go on to the next line; a line
                    // containing mode_ that matches none of them falls through and is treated as a
                    // command of the current mode.
                    if (cmd.contains("mode_")) {
                        if (cmd.equals("mode_mouse")) {
                            currentMode = Mode.MOUSE;
                            continue;
                        } else if (cmd.equals("mode_keyboard")) {
                            currentMode = Mode.KEYBOARD;
                            continue;
                        } else if (cmd.equals("mode_multimedia")) {
                            currentMode = Mode.MULTIMEDIA;
                            continue;
                        } else if (cmd.equals("mode_presentation")) {
                            currentMode = Mode.PRESENTATION;
                            continue;
                        } else if (cmd.equals("mode_power")) {
                            currentMode = Mode.POWER;
                            continue;
                        } else if (cmd.equals("mode_projection")) {
                            currentMode = Mode.PROJECTION;
                            continue;
                        } else if (cmd.equals("mode_keys")) {
                            currentMode = Mode.KEYS;
                            continue;
                        } else if (cmd.equals("mode_close")) {
                            SystemTrayMenu.stopServer(SystemTrayMenu.Message.SERVER_STOPPED);
                            break;
                        }
                    }
                    if (currentMode == null) {                                                        //No mode selected yet
                        System.err.println("Unknown command: " + cmd);
                        continue;
                    }
                    switch (currentMode) {
                        case MOUSE: {                                                                                //Touchpad
                            // A one-character line is a click code; longer lines hold a
                            // three-letter prefix, a separator at index 3 and the value from index
                            // 4, so "coe:12:-4" gives x=12, y=-4 and "whl:3" gives a turn of 3.
                            if (cmd.length() > 1) {                                                                    //Get coordinates or wheeling
                                String what = cmd.substring(0, 3);
                                if (what.equals("coe")) {                                                            //Get cursor coordinates
                                    String[] coordinates = cmd.substring(4).split(":");
                                    int x = Integer.parseInt(coordinates[0]);
                                    int y = Integer.parseInt(coordinates[1]);
                                    controlPC.mouseMovement(x, y);
                                } else if (what.equals("whl")) {                                                    //Get wheeling
                                    int turn = Integer.parseInt(cmd.substring(4));
                                    controlPC.mouseWheeling(turn);
                                }
                            } else {                                                                                //Get clicking
                                // Letters other than d, u, e and v are ignored.
                                switch (cmd.charAt(0)) {
                                    case 'd'://Ldown
                                        controlPC.mouseLeftClick(0);
                                        break;
                                    case 'u'://Lup
                                        controlPC.mouseLeftClick(1);
                                        break;
                                    case 'e'://Rdown
                                        controlPC.mouseRightClick(0);
                                        break;
                                    case 'v'://Rup
                                        controlPC.mouseRightClick(1);
                                        break;
                                }
                            }
                            break;
                        }
                        case KEYBOARD:                                                                                    //Virtual keyboard
                            //Text was already decrypted with the static XOR key
                            controlPC.writeText(cmd);
                            break;
                        case MULTIMEDIA:                                                                            //Multimedia player controlling
                            // A single character is a player index shifted by one, as in the JSON
                            // path; "2" selects mode 3.
                            if (cmd.length() == 1) {
                                controlPC.setMultimediaMode(Integer.parseInt(cmd) + 1);
                            } else {
                                if (cmd.equals("sp")) {
                                    controlPC.multimediaStop();
                                } else if (cmd.equals("sb")) {
                                    controlPC.multimediaSkipBackward();
                                } else if (cmd.equals("sbd")) {
                                    controlPC.multimediaSkipBackward(true);
                                } else if (cmd.equals("sbu")) {
                                    controlPC.multimediaSkipBackward(false);
                                } else if (cmd.equals("py")) {
                                    controlPC.multimediaPlay();
                                } else if (cmd.equals("sf")) {
                                    controlPC.multimediaSkipForward();
                                } else if (cmd.equals("sfd")) {
                                    controlPC.multimediaSkipForward(true);
                                } else if (cmd.equals("sfu")) {
                                    controlPC.multimediaSkipForward(false);
                                } else if (cmd.equals("rt")) {
                                    controlPC.multimediaRepeat();
                                } else if (cmd.equals("sd")) {
                                    controlPC.multimediaSound();
                                } else if (cmd.equals("sn")) {
                                    controlPC.multimediaSoundOn();
                                } else if (cmd.equals("so")) {
                                    controlPC.multimediaSoundOff();
                                }
                            }
                            break;
                        case PRESENTATION:                                                                            //Slideshow controlling
                            // Plain-text slideshow codes differ from the JSON ones: cr, bk, nt and
                            // re correspond to fs, ps, ns and ce.
                            if (cmd.equals("cr")) {
                                controlPC.presentationLaunch();
                            } else if (cmd.equals("bk")) {
                                controlPC.presentationPreviousSlide();
                            } else if (cmd.equals("nt")) {
                                controlPC.presentationNextSlide();
                            } else if (cmd.equals("re")) {
                                controlPC.presentationClose();
                            }
                            break;
                        case POWER:                                                                                    //Power controlling
                            if (cmd.equals("sb")) {
                                controlPC.powerCommand(ControlPCNative.PowerCommand.STAND_BY);
                            } else if (cmd.equals("to")) {
                                controlPC.powerCommand(ControlPCNative.PowerCommand.TURN_OFF);
                            } else if (cmd.equals("rt")) {
                                controlPC.powerCommand(ControlPCNative.PowerCommand.RESTART);
                            } else if (cmd.equals("lk")) {
                                controlPC.powerLock();
                            } else if (cmd.equals("su")) {
                                controlPC.powerSwitchUser();
                            }
                            break;
                        case PROJECTION:                                                                            //Screen capture
                            // Coordinates, wheel and click codes use the same formats as MOUSE
                            // mode.
                            if (cmd.length() > 1) {
                                String what = cmd.substring(0, 3);
                                if (what.equals("coe")) {                                                            //Get cursor coordinates
                                    String[] coordinates = cmd.substring(4).split(":");
                                    int x = Integer.parseInt(coordinates[0]);
                                    int y = Integer.parseInt(coordinates[1]);
                                    controlPC.mouseMovement(x, y);
                                } else if (what.equals("whl")) {                                                    //Get wheeling
                                    int turn = Integer.parseInt(cmd.substring(4));
                                    controlPC.mouseWheeling(turn);
                                } else if (what.equals("dmn")) {
                                    //TODO dimension
                                } else if (what.equals("qly")) {
                                    //TODO quality
                                } else if (what.equals("fps")) {
                                    //TODO frames per second
                                } else if (what.equals("end")) {
                                    //TODO end mode of screen sharing
                                }
                            } else {                                                                                //Get clicking
                                switch (cmd.charAt(0)) {
                                    case 'd'://Ldown
                                        controlPC.mouseLeftClick(0);
                                        break;
                                    case 'u'://Lup
                                        controlPC.mouseLeftClick(1);
                                        break;
                                    case 'e'://Rdown
                                        controlPC.mouseRightClick(0);
                                        break;
                                    case 'v'://Rup
                                        controlPC.mouseRightClick(1);
                                        break;
                                }
                            }
                            break;
                        case KEYS:
                            // Format is prefix, separator, value: "key:65" presses key code 65,
                            // and "sct:" passes the rest of the line on as the shortcut string.
                            String what = cmd.substring(0, 3);
                            if (what.equals("key")) {
                                int keyCode = Integer.parseInt(cmd.substring(4));
                                controlPC.keyPress(keyCode);
                            } else if (what.equals("sct")) {
                                String keyboardShortcut = cmd.substring(4);
                                controlPC.keyboardShortcutPress(keyboardShortcut);
                            }
                            break;
                        default:
                            System.err.println("Unknown command: " + cmd);
                            break;
                    }
                }
            }
        } catch (IOException e) {
            // The error is reported only while the server is still running, so failures after it
            // has stopped are not shown.
            if (SystemTrayMenu.isRunningServer()) {
                BluetoothWifiServer.setErrorReport(e.getMessage());
                SystemTrayMenu.showServerStatus(SystemTrayMenu.Message.ERROR_IO_EXCEPTION);
            }
        }
        // Runs after the loop ends through end of stream, a close command or an I/O error, so
        // helper threads do not outlive the connection in those cases.
        cancelSendingScreenFrames();
        // A null cmd means the client closed the stream; if the server is still running, it is
        // stopped with the null-error message.
        if ((cmd == null) && (SystemTrayMenu.isRunningServer())) {
            SystemTrayMenu.stopServer(SystemTrayMenu.Message.ERROR_NULL_EXCEPTION);
        }
    }

    /**
     * Inner, non-static class so it can read typeClient and write to the enclosing outputStream.
     */
    class ServerInformationThread extends Thread {
        public ServerInformationThread() {
            super();
        }

        @Override
        public void run() {
            // Waits 500 ms, then makes up to three checks while the client type is unknown,
            // sleeping 1 s, 2 s and 3 s between them, about 6.5 s in all, with one last check
            // after the loop; a plain-text client gets nothing.
            try {
                Thread.sleep(500);
                for (int i = 0; i < 3; i++) {
                    if (typeClient == null) {
                        Thread.sleep(1000 * (i + 1));
                    } else if (typeClient == App.UNKNOWN) {
                        return;
                    } else {
                        sendServerInformation();
                        return;
                    }
                }
                // This final check covers a clientinfo message that arrived during the last sleep.
                if (typeClient != null && typeClient != App.UNKNOWN) {
                    sendServerInformation();
                }
            } catch (InterruptedException ex) {
                System.err.println("InterruptedException: " + ex.getMessage());
            }
        }

        /**
         * Sends the server version, the lower-cased os.name and the width and height from the
         * default toolkit's screen size as one packet.
         */
        public void sendServerInformation() {
            JSONObject obj = new JSONObject();
            obj.put("version", Application.SERVER_VERSION);
            obj.put("operating_system", System.getProperty("os.name").toLowerCase());
            JSONArray list = new JSONArray();
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            list.add(dim.width);
            list.add(dim.height);
            obj.put("screen_size", list);
            try {
                byte[] data = obj.toJSONString().getBytes(UTF8_CHARSET);
                // The packet is a 4-byte big-endian type, a 4-byte big-endian length, then the
                // JSON bytes; the length counts encoded bytes, not characters, so multi-byte UTF-8
                // text is sized correctly.
                outputStream.write(toBytes(CapturedImage.PACKET_JSON_OBJECT));
                outputStream.write(toBytes(data.length));
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException ex) {
                // A failed write is only printed, and the thread ends either way.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancelling first makes a new frame and guard pair replace an earlier one instead of running
     * beside it.
     */
    private void initiateSendingScreenFrames() {
        cancelSendingScreenFrames();
        constantThread = new ConstantDesktopUpdateThread(mCaptureImage);
        guardThread = new GuardingCoordinatesThread(mCaptureImage);
        // The frame thread gets maximum priority, while the guard thread keeps the default.
        constantThread.setPriority(Thread.MAX_PRIORITY);
        constantThread.start();
        guardThread.start();
    }

    /**
     * The null and liveness checks let this run before any "bgn" and after the threads have
     * finished; closeBaos is called in every case.
     */
    private void cancelSendingScreenFrames() {
        if (constantThread != null) {
            if (constantThread.isAlive()) {
                constantThread.cancel();
            }
        }
        if (guardThread != null) {
            if (guardThread.isAlive()) {
                guardThread.cancel();
            }
        }
        mCaptureImage.closeBaos();
    }

    /**
     * XOR with the same key undoes itself, so this one method both encodes and decodes; each
     * UTF-16 char is changed on its own, and the length is kept.
     */
    private String encryptDecrypt(String textToEncrypt) {
        StringBuilder outBuilder = new StringBuilder(textToEncrypt.length());
        for (int i = 0; i < textToEncrypt.length(); i++) {
            outBuilder.append((char) (textToEncrypt.charAt(i) ^ key));
        }
        return outBuilder.toString();
    }

    /**
     * These two helpers fix the charset to UTF-8 for converting between bytes and strings.
     */
    private String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    private byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }

    /**
     * Produces big-endian order, most significant byte first; for example, 300 becomes 0, 0, 1,
     * 44, and negative values keep their two's-complement bytes.
     */
    public static byte[] toBytes(int i) {
        byte[] result = new byte[4];

        result[0] = (byte) (i >> 24);
        result[1] = (byte) (i >> 16);
        result[2] = (byte) (i >> 8);
        result[3] = (byte) i;
        return result;
    }
}
