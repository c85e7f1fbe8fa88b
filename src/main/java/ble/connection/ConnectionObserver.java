package ble.connection;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;

import java.util.Objects;

/**
 * Registers itself with the connection in the constructor and receives events from then until
 * close. Callbacks are invoked while the GattConnection lock is held, so a slow callback delays
 * every event and operation of that connection.
 */
public abstract class ConnectionObserver implements AutoCloseable {
   private final GattConnection connection;

   protected ConnectionObserver(final GattConnection connection) {
      Objects.requireNonNull(connection, "Connection is null");
      this.connection = connection;
      connection.addObserver(this);
   }

   /**
    * The connection this observer listens to.
    *
    * @return The connection.
    */
   public GattConnection getConnection() {
      return this.connection;
   }

   /**
    * Indicates that a device was found in range that matches the device of the connection.
    *
    * @param result  The scan result associated to this device.
    */
   protected void onDeviceFound(final ScanResult result) {
      // default implementation does nothing
   }

   /**
    * Indicates a connection state change.
    *
    * @param state The new state.
    */
   protected void onConnectionStateChange(final int state) {
      // default implementation does nothing
   }

   /**
    * Indicates that a characteristic has been changed.
    *
    * @param characteristic The characteristic that has been changed.
    */
   protected void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
      // default implementation does nothing
   }

   @Override
   public void close() {
      // No events arrive after this returns; calling it again has no further effect.
      this.connection.removeObserver(this);
   }
}
