/*
 * Stand-in, not the device maker's code: the lock control board's SDK (SMDataProcess.HldSerialPort),
 * talking to the board simulated in Devices. Every call that takes strMsg empties it first and leaves
 * the reason there when it fails.
 */
package SMDataProcess;

import java.util.ArrayList;
import java.util.List;

public class HldSerialPort {

    static final String VERSION = "V2.1.0.0";

    private String port;
    private int baud;
    private boolean debug;
    private Thread askRelay;
    // the statuses last read from the board, by side; null before a first read
    private int[][] lockRead = new int[2][];
    private int[][] sensorRead = new int[2][];

    public List<String> GetPortNames() {
        return new ArrayList<>(Devices.PORTS);
    }

    public void SetDebug(boolean flg) {
        debug = flg;
    }

    public boolean OpenSerialPort(String port, int baud, StringBuffer strMsg) {
        synchronized (Devices.class) {
            boolean ret = Devices.Open(this, port, strMsg);
            if (ret) {
                this.port = port;
                this.baud = baud;
            }
            return Debug("OpenSerialPort " + port + "," + baud, ret, strMsg);
        }
    }

    public boolean CloseSerialPort(StringBuffer strMsg) {
        synchronized (Devices.class) {
            boolean ret = IsOpen(strMsg);
            if (ret) {
                Devices.Close(port);
                port = null;
                lockRead = new int[2][];
                sensorRead = new int[2][];
            }
            return Debug("CloseSerialPort", ret, strMsg);
        }
    }

    public String GetVersion(StringBuffer strMsg) {
        synchronized (Devices.class) {
            return IsOpen(strMsg) ? VERSION : "";
        }
    }

    public String GetAPIInfo() {
        synchronized (Devices.class) {
            return "SMDataProcess stand-in 1.0, " + (null == port ? "no serial port open" : port + "," + baud);
        }
    }

    public boolean ReadBoxLeft(StringBuffer strMsg) {
        return ReadBox(0, strMsg);
    }

    public boolean ReadBoxRight(StringBuffer strMsg) {
        return ReadBox(1, strMsg);
    }

    private boolean ReadBox(int side, StringBuffer strMsg) {
        synchronized (Devices.class) {
            if (!IsOpen(strMsg)) {
                return false;
            }
            lockRead[side] = Devices.locks[side].clone();
            sensorRead[side] = Devices.sensors[side].clone();
            return true;
        }
    }

    // keeps reading both sides until the port closes
    public void StartAskRelayThread() {
        synchronized (Devices.class) {
            if (null != askRelay || null == port) {
                return;
            }
            askRelay = new Thread(() -> {
                StringBuffer strMsg = new StringBuffer();
                while (true) {
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                    }
                    synchronized (Devices.class) {
                        if (!ReadBox(0, strMsg) || !ReadBox(1, strMsg)) {
                            askRelay = null;
                            return;
                        }
                    }
                }
            }, "ask relay");
            askRelay.setDaemon(true);
            askRelay.start();
        }
    }

    public int[] GetLockAllStatus(int side, StringBuffer strMsg) {
        synchronized (Devices.class) {
            return IsBox(side, 1, strMsg) && null != lockRead[side] ? lockRead[side].clone() : null;
        }
    }

    public int[] GetSensorAllStatus(int side, StringBuffer strMsg) {
        synchronized (Devices.class) {
            return IsBox(side, 1, strMsg) && null != sensorRead[side] ? sensorRead[side].clone() : null;
        }
    }

    public boolean OpenLock(int side, int relay, StringBuffer strMsg) {
        synchronized (Devices.class) {
            boolean ret = IsBox(side, relay, strMsg);
            if (ret) {
                Devices.locks[side][relay] = 0;
            }
            return Debug("OpenLock " + side + "," + relay, ret, strMsg);
        }
    }

    public int GetLockStatus(int side, int relay, StringBuffer strMsg) {
        synchronized (Devices.class) {
            return IsBox(side, relay, strMsg) ? Devices.locks[side][relay] : -1;
        }
    }

    public int GetSensorStatus(int side, int relay, StringBuffer strMsg) {
        synchronized (Devices.class) {
            return IsBox(side, relay, strMsg) ? Devices.sensors[side][relay] : -1;
        }
    }

    public boolean ReadPower(StringBuffer strMsg) {
        return GetPowerStatus(strMsg);
    }

    public boolean GetPowerStatus(StringBuffer strMsg) {
        synchronized (Devices.class) {
            return IsOpen(strMsg) && Devices.power;
        }
    }

    public boolean SetCoderWakeup(StringBuffer strMsg) {
        return SetCoder(true, strMsg);
    }

    public boolean SetCoderSleep(StringBuffer strMsg) {
        return SetCoder(false, strMsg);
    }

    private boolean SetCoder(boolean awake, StringBuffer strMsg) {
        synchronized (Devices.class) {
            boolean ret = IsOpen(strMsg);
            if (ret) {
                Devices.scannerAwake = awake;
            }
            return Debug(awake ? "SetCoderWakeup" : "SetCoderSleep", ret, strMsg);
        }
    }

    // the barcode read since the last call, else ""
    public String GetCoderTextData() {
        synchronized (Devices.class) {
            String ret = null == port ? "" : Devices.barcode;
            Devices.barcode = "";
            return ret;
        }
    }

    // the IC card read since the last call, else ""
    public String GetICCardData() {
        synchronized (Devices.class) {
            String ret = null == port ? "" : Devices.card;
            Devices.card = "";
            return ret;
        }
    }

    public boolean SetBoardType(int boardType, StringBuffer strMsg) {
        synchronized (Devices.class) {
            boolean ret = IsOpen(strMsg);
            if (ret && 8 != boardType && 9 != boardType) {
                strMsg.append("board type ").append(boardType).append(" is not 8 or 9");
                ret = false;
            }
            if (ret) {
                Devices.boardType = boardType;
            }
            return Debug("SetBoardType " + boardType, ret, strMsg);
        }
    }

    public int ReadBoardType(StringBuffer strMsg) {
        synchronized (Devices.class) {
            return IsOpen(strMsg) ? Devices.boardType : -1;
        }
    }

    private boolean IsOpen(StringBuffer strMsg) {
        return Devices.IsOpen(port, strMsg);
    }

    private boolean IsBox(int side, int relay, StringBuffer strMsg) {
        if (!IsOpen(strMsg)) {
            return false;
        }
        if (0 != side && 1 != side) {
            strMsg.append("side ").append(side).append(" does not exist");
        } else if (relay < 1 || relay > Devices.RELAYS) {
            strMsg.append("relay ").append(relay).append(" does not exist");
        }
        return 0 == strMsg.length();
    }

    private boolean Debug(String command, boolean ret, StringBuffer strMsg) {
        if (debug) {
            System.out.println("[HldSerialPort] " + command + " -> " + ret + (0 == strMsg.length() ? "" : " " + strMsg));
        }
        return ret;
    }
}
