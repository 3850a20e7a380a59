package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest extends AppHost {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<AlertActivity> controller;
    private AlertActivity activity;
    private LinearLayout list;

    /** Signs in, opens Alerts from Settings, grants storage when asked and completes the downloads. */
    private void openAlerts(String phone, int rows) throws Exception {
        signIn(phone);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.alert_button).performClick();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildActivity(AlertActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.linearLayout);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        completeDownloads(activity);
        addSounds(activity, new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "unzipped_files/sounds"));
        waitFor(() -> list.getChildCount() == rows);
    }

    private View row(String residentId) {
        return list.findViewWithTag(residentId);
    }

    private List<String> alerts(String residentId) {
        LinearLayout alerts = row(residentId).findViewById(R.id.resident_alert);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < alerts.getChildCount(); i++)
            texts.add(((TextView) alerts.getChildAt(i).findViewById(R.id.alert_name)).getText().toString());
        return texts;
    }

    private DataSource sound(String lang, String code) {
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "unzipped_files/sounds/" + lang);
        return DataSource.toDataSource(activity, Uri.fromFile(new File(dir, code + ".mp3")));
    }

    private void event(String residentId, String code, String status) {
        assertNotNull(new HttpUtils().post(backend.baseUrl() + "stand-in/alerts",
                "{\"residentId\":\"" + residentId + "\",\"code\":\"" + code + "\",\"status\":\"" + status + "\"}"));
    }

    @Test
    public void listsResidentsWithOpenAlertsAndPlaysTheirSounds() throws Exception {
        openAlerts("+15550100", 2);
        assertEquals(List.of("Fall detected"), alerts("r1")); // "wander" is done
        assertEquals(List.of("Call for help"), alerts("r2"));
        assertEquals("Ann Lee", ((TextView) row("r1").findViewById(R.id.resident_name)).getText().toString());
        assertNotNull(((ImageView) row("r1").findViewById(R.id.resident_image)).getDrawable());
        assertEquals("Bs", ((TextView) row("r2").findViewById(R.id.resident_image_name)).getText().toString());

        assertEquals(sound("en", "fall"), players.get(0).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(sound("en", "help"), players.get(0).getDataSource());

        View name = row("r1").findViewById(R.id.resident_name);
        View alerts = row("r1").findViewById(R.id.resident_alert);
        name.performClick();
        assertEquals(View.GONE, alerts.getVisibility());
        name.performClick();
        assertEquals(View.VISIBLE, alerts.getVisibility());

        row("r2").findViewById(R.id.alert_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
    }


    @Test
    public void hubEventsAddAndRemoveAlertsWhileOpen() throws Exception {
        openAlerts("+15550100", 2);
        event("r3", "bed", "open");
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(List.of("Out of bed"), alerts("r3"));
        event("r1", "bed", "open");
        waitFor(() -> alerts("r1").size() == 2);
        event("r1", "fall", "done");
        waitFor(() -> alerts("r1").size() == 1);
        assertEquals(List.of("Out of bed"), alerts("r1"));
        event("r2", "help", "canceled");
        waitFor(() -> row("r2") == null);

        long t = SystemClock.uptimeMillis();
        View scroll = activity.findViewById(R.id.nestedScrollView);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 102, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 104, 0));
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        assertEquals(0, list.getChildCount());
        waitFor(() -> backend.hubClients.isEmpty());
    }

    @Test
    public void alertCodeMissingFromMonitorSkipsOnlyThatAlert() throws Exception {
        event("r2", "smoke", "open");
        openAlerts("+15550101", 2);
        assertEquals(List.of("Hilferuf"), alerts("r2"));
        assertEquals(List.of("Sturz erkannt"), alerts("r1"));
    }
}
