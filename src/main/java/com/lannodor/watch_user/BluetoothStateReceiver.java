/*
 * Relays system Bluetooth adapter state broadcasts to a listener: STATE_ON calls
 * onBluetoothAvailable and STATE_OFF calls onBluetoothUnavailable. The listener comes from the
 * constructor or setBluetoothListener; without one, each broadcast is dropped with a warning.
 */
package com.lannodor.watch_user;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Broadcast receiver for receiving Bluetooth state change events */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothStateReceiver";

    // Action names for Bluetooth on/off broadcasts
    public static final String ACTION_BLUETOOTH_ON = "com.lannodor.watch_user.ACTION_BLUETOOTH_ON";
    public static final String ACTION_BLUETOOTH_OFF = "com.lannodor.watch_user.ACTION_BLUETOOTH_OFF";
    private BluetoothStateListener bluetoothStateListener;

    public interface BluetoothStateListener {
        void onBluetoothAvailable();
        void onBluetoothUnavailable();
    }

    public BluetoothStateReceiver(BluetoothStateListener listener) {
        this.bluetoothStateListener = listener;
    }
    /**
     * Leaves the listener null, so broadcasts are ignored until setBluetoothListener is called.
     */
    public BluetoothStateReceiver() { }

    public void setBluetoothListener(BluetoothStateListener listener) {
        this.bluetoothStateListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (bluetoothStateListener == null) {
            Log.w(TAG, "BluetoothStateListener is null. Cannot report bluetooth changes.");
            return;
        }

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra defaults to ERROR, which matches neither case; the TURNING_ON and
            // TURNING_OFF states also produce no callback.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    bluetoothStateListener.onBluetoothAvailable();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    bluetoothStateListener.onBluetoothUnavailable();
                    break;
            }
        }

    }
}
