/*
 * Discovers the remote GATT services, or skips discovery when the ServicesSource reports it
 * already done. Either way, the result combines the status, the services held by BluetoothGatt and
 * the UUID collection from the source. A fresh discovery is started by execute and completed by
 * onServicesDiscovered, which hands the result across an Exchanger from the Bluetooth callback
 * thread.
 */
package gatt;

import android.bluetooth.BluetoothGatt;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import result.ServicesResult;
import log.Logger;

public class ServicesDiscoveryOperation extends GattOperation<ServicesResult> {
    private static final String tag = ServicesDiscoveryOperation.class.getSimpleName();

    public interface ServicesSource {
        boolean isDiscovered();

        Collection<UUID> getUuids();
    }

    private final ServicesSource source;
    private final Exchanger<ServicesResult> resultExchanger = new Exchanger<>();

    public ServicesDiscoveryOperation(final ServicesSource source) {
        super();
        this.source = Objects.requireNonNull(source);
    }

    @Override
    public boolean expectsResponse() { return true; }

    @Override
    public ServicesResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        // The early return builds the same ServicesResult shape as the callback, with the success
        // status and the services already held by gatt.
        if (source.isDiscovered()) {
            Logger.debug(tag, "Services already discovered.");
            return new ServicesResult(BluetoothGatt.GATT_SUCCESS, gatt.getServices(), source.getUuids());
        }

        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + ServicesDiscoveryOperation.class.getSimpleName());

        if (!gatt.discoverServices()) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to start remote services discovery.");
            return null;
        }
        return resultExchanger.exchange(null, timeout, unit);
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        super.onServicesDiscovered(gatt, status);
        Logger.info(tag, "On services discovered");
        try {
            // Services and UUIDs are read here on the callback thread, after discovery has
            // finished; a timeout after one second means execute stopped waiting, and the result
            // is dropped.
            resultExchanger.exchange(new ServicesResult(status, gatt.getServices(), source.getUuids()), 1000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn(tag, "", e);
        } catch (InterruptedException e) {
            Logger.error(tag, "", e);
            Thread.currentThread().interrupt();
        }
    }
}
