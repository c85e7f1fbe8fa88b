package result;

/**
 * The GATT status of a remote RSSI read and the RSSI read.
 */
public class RssiResult {
    private final int status;
    private final int rssi;

    public RssiResult(int status, int rssi) {
        this.status = status;
        this.rssi = rssi;
    }

    public int getStatus() {
        return status;
    }

    public int getRssi() {
        return rssi;
    }
}
