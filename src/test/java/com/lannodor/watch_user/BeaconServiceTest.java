package com.lannodor.watch_user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    @Test
    public void advertisesTheAndroidIdOnceBluetoothIsOnAndStopsWhenDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        shadowOf(adapter).setEnabled(false);

        Intent start = new Intent(app, BeaconService.class).putExtra("android_id", "0123456789abcdef");
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        Thread.sleep(6000); // the service looks every 5 s
        assertEquals(0, advertiser.getAdvertisingSetRequestCount());
        shadowOf(adapter).setEnabled(true);
        for (long end = System.currentTimeMillis() + 10_000; advertiser.getAdvertisingSetRequestCount() == 0; Thread.sleep(100)) {
            assertTrue("not advertising", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        byte[] data = advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0xABAB);
        byte[] expected = new byte[23];
        expected[0] = 0x02;
        expected[1] = 0x15;
        System.arraycopy("0123456789abcdef".getBytes(), 0, expected, 2, 16);
        System.arraycopy(new byte[] {0x00, (byte) 0xac, 0x00, (byte) 0xac, 0x0A}, 0, expected, 18, 5);
        assertArrayEquals(expected, data);

        service.destroy();
        assertEquals(0, advertiser.getAdvertisingSetRequestCount());
    }
}
