package com.lannodor.watch_user;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;

public class BeaconService extends Service {
    private static final String TAG = "BeaconService";
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    private  BluetoothLeAdvertiser mAdvertiser;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            while (true) {
                try {
                    Thread.sleep(5000);
                    if(isBleEnabled()){
                        advertise(msg.obj.toString());
                        break;
                    }
                } catch (InterruptedException e) {
                    // Interrupted by onDestroy before advertising.
                    return;
                }
            }
            // Advertises until the service is destroyed, or until a newer start request is queued.
            while (!hasMessages(0)) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Restore interrupt status.
                    Thread.currentThread().interrupt();
                    // Stop the service using the startId, so that we don't stop
                    // the service in the middle of handling another job
                    stopSelf(msg.arg1);
                    return;
                }
            }
            // The newer request advertises its own id in place of this one.
            mAdvertiser.stopAdvertisingSet(callback);

        }
    }

    AdvertisingSetCallback callback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            Log.i(TAG, "onAdvertisingSetStarted(): txPower:" + txPower + " , status: " + status);
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            Log.i(TAG, "onAdvertisingDataSet() :status:" +status);
        }

        @Override
        public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
            Log.i(TAG, "onScanResponseDataSet(): status:"+status );
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            Log.i(TAG, "onAdvertisingSetStopped():");
        }
    };
    public void advertise(String androidId) {
         mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        AdvertisingSetParameters.Builder parameters = new AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(false)
                .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH);
        AdvertiseData.Builder data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false);
        int MANUFACTURER_ID  = 0xABAB;
        ByteBuffer manufacturerData = ByteBuffer.allocate(23);
        byte[] uuid =  androidId.getBytes();
        //If have more data to  send you can increase the size and  add more value like major and minor values
        // and in ios  side you have to get value to start and end accordingly
        manufacturerData.put(0, (byte)0x02);
        manufacturerData.put(1, (byte)0x15);


        // Bytes 2..17 carry the first 16 bytes of the id
        for (int i = 2; i <= 17; i++) {
            manufacturerData.put(i, uuid[i - 2]);
        }

        // add major
        manufacturerData.put(18, (byte) 0x00);
        manufacturerData.put(19, (byte) 0xac);
        // add minor
        manufacturerData.put(20, (byte) 0x00);
        manufacturerData.put(21, (byte) 0xac);
        //add power signal value
        manufacturerData.put(22, (byte) 0x0A);

        data.addManufacturerData(MANUFACTURER_ID, manufacturerData.array());

        AdvertiseData advertiseData = data.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) !=
                    PackageManager.PERMISSION_GRANTED)
                return;
        }
        mAdvertiser.startAdvertisingSet(parameters.build(), advertiseData,
                null, null, null, callback);
    }
    Boolean isBleEnabled() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "BLE not supports");
            return false;
        } else {
            BluetoothManager mBluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = null;
            if (mBluetoothManager != null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
            }
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    Log.e(TAG, "BLE not enabled");
                    return false;
                } else {
                    Log.i(TAG, "BLE  enabled");
                    return true;
                }

            } else {
                Log.e(TAG, "BLE adapter is null");
                return false;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();


        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0 ,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        String channelId = "beaconService";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = "Channel beaconService";
            String description = "This is channel beaconService";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);


        }

         Notification notification =
                 new Notification.Builder(this, channelId)
                .setContentTitle(getString(R.string.lannodor_is_running))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build();

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent.getStringExtra("android_id");

        serviceHandler.sendMessage(msg);

        startForeground(startId, notification);
        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy() {
        serviceLooper.quit();
        serviceLooper.getThread().interrupt();

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)&&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE)) !=
                        PackageManager.PERMISSION_GRANTED)
            return ;
        if(mAdvertiser != null)
            mAdvertiser.stopAdvertisingSet(callback);
    }

}
