/*
 * Keeps one shared instance holding two serial port objects, the main form and the board type, and
 * turns numeric lock and sensor readings into text.
 */
import SMDataProcess.HldSerialPort;
import SMDataProcess.KeySerialPort;

public class CDataMgr {

    /**
     * The JVM creates the instance when this holder class is first initialized, on the first
     * GetInstance call.
     */
    private static class DataMgrHolder {

        static CDataMgr instance = new CDataMgr();
    }

    public static CDataMgr GetInstance() {
        return DataMgrHolder.instance;
    }

    public HldSerialPort HldSP = new HldSerialPort();
    public KeySerialPort KeySP = new KeySerialPort();
    
    public MainForm MainHandle;
    
    //锁箱板类型
    public int BoardType = 9;

    public static final int side_L = 0;
    public static final int side_R = 1;

    /**
     * Example: 0 gives "open", 1 gives "close", and any other value returns an empty string.
     */
    public String ConversionLockValue(int val) {
        String ret = "";

        switch (val) {
            case 0:
                ret = "open";
                break;
            case 1:
                ret = "close";
                break;
        }

        return ret;
    }

    /**
     * Example: 0 gives "occupy", 1 gives "empty", and any other value returns an empty string.
     */
    public String ConversionSensorValue(int val) {
        String ret = "";

        switch (val) {
            case 0:
                ret = "occupy";
                break;
            case 1:
                ret = "empty";
                break;
        }

        return ret;
    }

}
