/*
 * Stand-in, not the device maker's code: the metal keyboard's SDK (SMDataProcess.KeySerialPort),
 * talking to the keyboard simulated in Devices, whose keys are typed as "key CODE" device events.
 */
package SMDataProcess;

public class KeySerialPort {

    private String port;

    public boolean OpenSerialPort(String port, int baud, StringBuffer strMsg) {
        synchronized (Devices.class) {
            if (!Devices.Open(this, port, strMsg)) {
                return false;
            }
            this.port = port;
            Devices.keys.clear();
            return true;
        }
    }

    public boolean CloseSerialPort(StringBuffer strMsg) {
        synchronized (Devices.class) {
            if (!Devices.IsOpen(port, strMsg)) {
                return false;
            }
            Devices.Close(port);
            port = null;
            return true;
        }
    }

    // the next key code sent since the last call, else 0
    public byte GetKeyValue() {
        synchronized (Devices.class) {
            if (null == port || Devices.keys.isEmpty()) {
                return 0;
            }
            return Devices.keys.poll();
        }
    }
}
