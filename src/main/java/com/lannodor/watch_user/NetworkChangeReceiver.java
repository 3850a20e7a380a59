package com.lannodor.watch_user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Turns each connectivity broadcast into an available or unavailable call on one listener. When
 * the state cannot be read, it reports unavailable.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";

    private NetworkStateListener networkStateListener;

    // Constructor to pass in a listener (optional, or you can set it later)
    public NetworkChangeReceiver(NetworkStateListener listener) {
        this.networkStateListener = listener;
    }

    // Default constructor; the listener can be set later
    public NetworkChangeReceiver() {
    }

    // Setter for the listener if initialized with the default constructor
    public void setNetworkStateListener(NetworkStateListener listener) {
        this.networkStateListener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is dropped after a warning. Nothing is kept for a
        // listener set later.
        if (networkStateListener == null) {
            Log.w(TAG, "NetworkStateListener is null. Cannot report network changes.");
            return;
        }

        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A network that is still connecting counts as available, so the listener can hear
                // "available" before traffic flows.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    Log.d(TAG, "Network is available.");
                    networkStateListener.onNetworkAvailable();
                } else {
                    Log.d(TAG, "Network is unavailable.");
                    networkStateListener.onNetworkUnavailable();
                }
            } else {
                Log.e(TAG, "ConnectivityManager is null.");
                // Assume no network if ConnectivityManager is unavailable
                networkStateListener.onNetworkUnavailable();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking network state", e);
            // Assume no network in case of an error
            networkStateListener.onNetworkUnavailable();
        }
    }

    // Interface to communicate network state changes to the listener
    public interface NetworkStateListener {
        /**
         * Called on every broadcast, so the same state can be reported several times in a row.
         */
        void onNetworkAvailable();
        void onNetworkUnavailable();
    }
}
