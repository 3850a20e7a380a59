/*
 * Drives BeaconService under Robolectric with a shadowed Bluetooth adapter and LE advertiser. It
 * checks that the service shows a foreground notification that opens MainActivity and requests no
 * advertising while Bluetooth is off. Once the adapter is on, it must advertise manufacturer data
 * built from the android_id extra, and it must switch to a new id on a later start. On destroy it
 * must stop advertising and let its worker thread end. The test flips the adapter state itself and
 * polls the advertiser, because the service's work runs on a thread of its own.
 */
package com.lannodor.watch_user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    /** Waits for the advertised manufacturer data to carry the id, and returns that data. */
    private static byte[] advertised(ShadowBluetoothLeAdvertiser advertiser, String id) throws InterruptedException {
        // Polls every 100 ms for up to 15 s. Each round first idles the main looper so posted
        // callbacks reach the shadow advertiser, and the assertion fails the test once the
        // deadline passes without a match.
        for (long end = System.currentTimeMillis() + 15_000; ; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Manufacturer id 0xABAB is the key read here; with no advertising set the data stays
            // null and the loop keeps waiting.
            byte[] data = advertiser.getAdvertisingSetRequestCount() == 0 ? null
                    : advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0xABAB);
            // Bytes 2 to 17 must hold the 16 bytes of the id, so data still carrying an earlier id
            // does not match and the caller waits past a switch of ids.
            if (data != null && Arrays.equals(id.getBytes(), Arrays.copyOfRange(data, 2, 18)))
                return data;
            assertTrue("not advertising " + id, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void advertisesTheAndroidIdOnceBluetoothIsOnAndStopsWhenDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is on only long enough to obtain its advertiser, since the platform gives
        // none while Bluetooth is off; it is then turned off so the service starts with Bluetooth
        // off.
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        shadowOf(adapter).setEnabled(false);

        Intent start = new Intent(app, BeaconService.class).putExtra("android_id", "0123456789abcdef");
        // Threads alive before the start are noted so the service's new worker, named
        // ServiceStartArguments, can be picked out and later checked to have ended.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().equals("ServiceStartArguments")).findFirst().get();
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        Thread.sleep(6000); // the service looks every 5 s
        // After more than one 5 s check with Bluetooth off, no advertising set has been requested.
        assertEquals(0, advertiser.getAdvertisingSetRequestCount());
        shadowOf(adapter).setEnabled(true);
        byte[] data = advertised(advertiser, "0123456789abcdef");
        // The expected 23 bytes are 0x02 0x15 at 0 and 1, the 16 id bytes at 2 to 17, then 00 ac
        // 00 ac 0A at 18 to 22.
        byte[] expected = new byte[23];
        expected[0] = 0x02;
        expected[1] = 0x15;
        System.arraycopy("0123456789abcdef".getBytes(), 0, expected, 2, 16);
        System.arraycopy(new byte[] {0x00, (byte) 0xac, 0x00, (byte) 0xac, 0x0A}, 0, expected, 18, 5);
        assertArrayEquals(expected, data);

        // a later start with another id replaces the one advertised
        service.withIntent(new Intent(app, BeaconService.class).putExtra("android_id", "fedcba9876543210")).startCommand(0, 2);
        advertised(advertiser, "fedcba9876543210");
        // Still exactly one set, so the new id replaced the old set rather than adding a second.
        assertEquals(1, advertiser.getAdvertisingSetRequestCount());

        service.destroy();
        // Advertising has stopped by the time destroy returns, with no looper idle in between.
        assertEquals(0, advertiser.getAdvertisingSetRequestCount());
        // The worker must end within 2 s of destroy.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
