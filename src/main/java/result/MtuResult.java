package result;

/**
 * The GATT status of an MTU request and the MTU the device agreed to.
 */
public class MtuResult {
    private final int status;
    private final int mtu;

    public MtuResult(int status, int mtu) {
        this.status = status;
        this.mtu = mtu;
    }

    public int getStatus() {
        return status;
    }

    public int getMtu() {
        return mtu;
    }
}
