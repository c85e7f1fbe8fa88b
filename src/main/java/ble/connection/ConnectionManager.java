package ble.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens GattConnections and shuts them down, for callers outside this package. It keeps the ones
 * still open, so closeAll shuts every one of them.
 */
public final class ConnectionManager {
    private final List<GattConnection> connections = new ArrayList<>();

    public synchronized GattConnection open(final Context context, final BluetoothDevice device) {
        final GattConnection connection = new GattConnection(context, device);
        connections.add(connection);
        return connection;
    }

    public void close(final GattConnection connection) {
        synchronized (this) {
            if (!connections.remove(connection)) return;
        }
        connection.shutdown();
    }

    public void closeAll() {
        final List<GattConnection> open;
        synchronized (this) {
            open = new ArrayList<>(connections);
            connections.clear();
        }
        for (final GattConnection connection : open) {
            connection.shutdown();
        }
    }
}
