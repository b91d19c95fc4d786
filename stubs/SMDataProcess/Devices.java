/*
 * Stand-in, not the device maker's code: the serial ports of this machine (COM1, COM2) and the two
 * devices behind the SMDataProcess SDK, the lock control board and the metal keyboard, simulated in
 * memory for HldSerialPort and KeySerialPort. A person at the locker is simulated by device events,
 * one a line on standard input (see Input).
 */
package SMDataProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Devices {

    static final List<String> PORTS = Arrays.asList("COM1", "COM2");
    static final int RELAYS = 150;
    private static final Map<String, Object> owners = new HashMap<>();

    // the lock control board: side 0 = L, 1 = R; lock 0 open, 1 closed; sensor 0 parcel inside, 1 empty
    static final int[][] locks = new int[2][RELAYS + 1];
    static final int[][] sensors = new int[2][RELAYS + 1];
    static boolean power = true;
    static boolean scannerAwake = false;
    static int boardType = 9;
    static String barcode = "";
    static String card = "";
    // the metal keyboard: key codes sent and not yet taken
    static final ArrayDeque<Byte> keys = new ArrayDeque<>();

    static {
        for (int side = 0; side < 2; side++) {
            Arrays.fill(locks[side], 1);
            Arrays.fill(sensors[side], 1);
        }
        Thread reader = new Thread(Devices::ReadEvents, "device events");
        reader.setDaemon(true);
        reader.start();
    }

    private Devices() {
    }

    private static void ReadEvents() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); null != line; line = in.readLine()) {
                if (!line.trim().isEmpty()) {
                    Input(line);
                }
            }
        } catch (IOException ex) {
            System.err.println("[Devices] standard input: " + ex.getMessage());
        }
    }

    /**
     * One device event: scan TEXT, card NUMBER, close|put|take L|R RELAY, power on|off, key CODE.
     */
    public static synchronized void Input(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (2 == words.length) {
                switch (words[0]) {
                    case "scan":
                        if (scannerAwake) {
                            barcode = words[1];
                        }
                        return;
                    case "card":
                        card = words[1];
                        return;
                    case "key":
                        keys.add(Byte.parseByte(words[1]));
                        return;
                    case "power":
                        if ("on".equals(words[1]) || "off".equals(words[1])) {
                            power = "on".equals(words[1]);
                            return;
                        }
                        break;
                }
            } else if (3 == words.length && words[1].matches("[LR]")) {
                int side = "LR".indexOf(words[1]);
                int relay = Integer.parseInt(words[2]);
                if (relay >= 1 && relay <= RELAYS) {
                    switch (words[0]) {
                        case "close":
                            locks[side][relay] = 1;
                            return;
                        case "put":
                            sensors[side][relay] = 0;
                            return;
                        case "take":
                            sensors[side][relay] = 1;
                            return;
                    }
                }
            }
        } catch (NumberFormatException ex) {
        }
        System.err.println("[Devices] unknown event: " + line
                + " (scan TEXT, card NUMBER, close|put|take L|R RELAY, power on|off, key CODE)");
    }

    // hands the port to owner, which holds none yet; else false and the reason in strMsg
    static synchronized boolean Open(Object owner, String port, StringBuffer strMsg) {
        strMsg.setLength(0);
        if (owners.containsValue(owner)) {
            strMsg.append("serial port is already open");
        } else if (!PORTS.contains(port)) {
            strMsg.append("serial port ").append(port).append(" does not exist");
        } else if (owners.containsKey(port)) {
            strMsg.append("serial port ").append(port).append(" is in use");
        } else {
            owners.put(port, owner);
        }
        return 0 == strMsg.length();
    }

    // empties strMsg, and leaves the reason there when the SDK object's port (null while closed) isn't open
    static boolean IsOpen(String port, StringBuffer strMsg) {
        strMsg.setLength(0);
        if (null == port) {
            strMsg.append("serial port is not open");
        }
        return null != port;
    }

    static synchronized void Close(String port) {
        owners.remove(port);
    }
}
