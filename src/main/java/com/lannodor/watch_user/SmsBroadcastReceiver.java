/*
 * Receives SMS Retriever broadcasts and hands the user-consent intent from a successful retrieval
 * to a listener kept in a static field. Whatever registers through setSmsConsentListener therefore
 * gets the intent regardless of which receiver instance the system creates. Broadcasts with
 * another action or without extras are ignored, and a missing consent intent is only logged.
 */
package com.lannodor.watch_user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Objects;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsBroadcastReceiver";
    /**
     * Static, so a listener set once is seen by every instance of this receiver.
     */
    private static SmsConsentListener smsConsentListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The status object from the received intent
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    // Extract the consent intent.
                    Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (consentIntent != null) {
                        Log.d(TAG, "Consent intent retrieved");
                        // Notify the receiver
                        smsConsentListener.onConsentIntentReceived(consentIntent);
                    } else {
                        Log.e(TAG, "Consent intent is null.");
                    }
                } else {
                    // Reached when the status is not SUCCESS, such as on a timeout; its code is
                    // logged and nothing is forwarded to the listener.
                    Log.e(TAG, "Failed to retrieve SMS: " + Objects.requireNonNull(status).getStatusCode());
                }
            }
        }
    }

    public interface SmsConsentListener {
        void onConsentIntentReceived(Intent consentIntent);
    }

    public static void setSmsConsentListener(SmsConsentListener listener) {
        smsConsentListener = listener;
    }

}
