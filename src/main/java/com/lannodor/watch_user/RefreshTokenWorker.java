/*
 * Background job that renews the stored login token. It reads the saved token JSON, sends its
 * refresh token with the access token to the refresh endpoint, saves the reply as the new token
 * and queues another run of itself after the reply's expiresIn seconds. Each successful run
 * therefore schedules the next one.
 */
package com.lannodor.watch_user;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RefreshTokenWorker extends Worker {

    private final MySharedPreferences mSp;

    private String TAG="RefreshTokenWorker";

    public RefreshTokenWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mSp = new MySharedPreferences(context);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            Log.d(TAG,"doWork");
            // The stored value must be JSON with accessToken and refreshToken; if it is absent or
            // lacks either key, the exception goes to the catch.
            String token = mSp.getStringFromSharedPrefernces("token", null);
            JSONObject jsonObject = new JSONObject(token);
            String accessToken = jsonObject.getString("accessToken");

            HttpUtils httpUtils = new HttpUtils();

            Map<String, String> params = new HashMap<>();
            params.put("refreshToken", jsonObject.getString("refreshToken"));

            String newToken = httpUtils.get("https://auth-dev.watchapp.example/api/account/token/refresh", accessToken, params);
            JSONObject newJsonObject = new JSONObject(newToken);
            // The new token is saved before rescheduling, so if expiresIn cannot be read, the
            // token is already replaced when the run retries.
            mSp.putStringIntoSharedPrefernces("token", newToken);
            rescheduleWork(newJsonObject.getString("expiresIn"));
        }
        catch (Exception exception) {
            Log.d(TAG,exception.toString());
            // A failed refresh runs again later, so the chain of refreshes goes on.
            return ListenableWorker.Result.retry();
        }
        return ListenableWorker.Result.success();
    }

    private void rescheduleWork(String refreshIn) {
        // expiresIn is read as whole seconds, so 3600 delays the next refresh by one hour.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RefreshTokenWorker.class)
                .setInitialDelay(Long.parseLong(refreshIn), TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);
    }
}
