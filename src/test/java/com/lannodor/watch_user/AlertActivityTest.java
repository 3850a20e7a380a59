/*
 * Drives AlertActivity under Robolectric against the Backend server that AppHost starts.
 * openAlerts signs in, opens alerts through the Settings button, records every MediaPlayer shadow
 * created, completes the pending downloads and waits until the list has the expected number of
 * rows. The helpers then find a resident's row by its tag and read its alert names. The tests
 * cover the first list and the order of its sounds, hub events while the screen is open, a missing
 * text, sound or picture, zips already in Downloads, and how the unzip helper treats folders and
 * nested zips.
 */
package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    /** Signs in, opens Alerts from Settings and completes the downloads, which Android 15 does without storage permission. */
    private void openAlerts(String phone, int rows) throws Exception {
        signIn(phone);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.alert_button).performClick();
        // Registered before the activity is built, so the player it creates when it starts is
        // players.get(0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Built from the intent that the Settings click started, so the activity gets what the app
        // would pass it.
        controller = Robolectric.buildActivity(AlertActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.linearLayout);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        completeDownloads(activity);
        // Rows come from background requests that post back to the main looper, which waitFor
        // keeps running.
        waitFor(() -> list.getChildCount() == rows);
    }

    private View row(String residentId) {
        // Rows are tagged with the resident id; gives null once a row has been removed.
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
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "unzipped_files/sounds/" + lang);
        // The expected file is Downloads in the app's external files, then
        // unzipped_files/sounds/<lang>/<code>.mp3.
        return DataSource.toDataSource(app, Uri.fromFile(new File(dir, code + ".mp3")));
    }

    private void event(String residentId, String code, String status) {
        // post gives null when the server refuses, so assertNotNull fails the test on a rejected
        // event.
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
        // AppHost makes each sound last 500 ms, so after 600 ms the same player has moved on to
        // r2's "help" sound.
        assertEquals(sound("en", "help"), players.get(0).getDataSource());

        View name = row("r1").findViewById(R.id.resident_name);
        View alerts = row("r1").findViewById(R.id.resident_alert);
        // Each click on the name toggles the alert list between gone and visible.
        name.performClick();
        assertEquals(View.GONE, alerts.getVisibility());
        name.performClick();
        assertEquals(View.VISIBLE, alerts.getVisibility());

        // Tapping r2's alert button and running the looper removes that row, leaving only r1.
        row("r2").findViewById(R.id.alert_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
    }


    @Test
    public void hubEventsAddAndRemoveAlertsWhileOpen() throws Exception {
        openAlerts("+15550100", 2);
        event("r3", "smoke", "open"); // not in monitor.json: left out
        event("r3", "bed", "open");
        // r3 had no row, so an open event with a known code adds a third one.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(List.of("Out of bed"), alerts("r3"));
        event("r1", "bed", "open");
        waitFor(() -> alerts("r1").size() == 2);
        // Both "done" and "canceled" remove an alert, and removing a resident's last alert removes
        // the row.
        event("r1", "fall", "done");
        waitFor(() -> alerts("r1").size() == 1);
        assertEquals(List.of("Out of bed"), alerts("r1"));
        event("r2", "help", "canceled");
        waitFor(() -> row("r2") == null);

        long t = SystemClock.uptimeMillis();
        View scroll = activity.findViewById(R.id.nestedScrollView);
        // A swipe of 290 px to the right with 4 px of vertical drift over 40 ms, after which the
        // activity is finishing.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 102, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 104, 0));
        assertTrue(activity.isFinishing());
        // Stopping empties the list and the activity leaves the hub, which waitFor checks through
        // backend.hubClients.
        controller.pause().stop();
        assertEquals(0, list.getChildCount());
        waitFor(() -> backend.hubClients.isEmpty());
    }

    @Test
    public void missingTextSoundOrPictureLeavesOutOnlyThatPart() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        // Errors on background threads would not fail the test on their own; collecting them lets
        // it assert none occurred. The handler is reset in finally so later tests keep the
        // default.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        event("r2", "smoke", "open");
        // The "de" fall sound fails to load, so the first player ends up on "help" instead.
        ShadowMediaPlayer.addException(sound("de", "fall"), new IOException("unreadable"));
        // The picture route fails, so r1 shows the initials "Al" rather than an image.
        backend.down.add("/api/v1/residents/picture");
        try {
            openAlerts("+15550101", 2);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(List.of("Hilferuf"), alerts("r2"));
        assertEquals(List.of("Sturz erkannt"), alerts("r1"));
        assertEquals(sound("de", "help"), players.get(0).getDataSource());
        assertEquals("Al", ((TextView) row("r1").findViewById(R.id.resident_image_name)).getText().toString());
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void zipsAlreadyInDownloadsAreUnzippedWithoutDownloading() throws Exception {
        // Both zips are copied into the public Downloads folder beforehand; a request count of
        // zero then shows the activity used them and queued no download.
        for (String name : List.of("locales.zip", "sounds.zip"))
            try (InputStream in = new URL(backend.baseUrl() + "multimedia/" + name).openStream()) {
                Files.copy(in, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).toPath());
            }
        openAlerts("+15550100", 2);
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(List.of("Fall detected"), alerts("r1"));
    }

    @Test
    public void unzipMakesFoldersWithoutEntriesAndUnpacksNestedUpperCaseZips() throws Exception {
        ByteArrayOutputStream nested = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(nested)) {
            // The inner zip holds only en/help.mp3.
            zip.putNextEntry(new ZipEntry("en/help.mp3"));
            zip.write(1);
        }
        File archive = new File(app.getCacheDir(), "sounds.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("en/fall.mp3"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("extra/MORE.ZIP"));
            zip.write(nested.toByteArray());
        }
        File out = new File(app.getCacheDir(), "out");
        // The archive's name without its extension becomes the top folder, and an inner .ZIP entry
        // is unpacked into a folder of its own name, the zip file itself not being kept.
        ZipUtility.unzip(archive, out, false);
        assertTrue(new File(out, "sounds/en/fall.mp3").isFile());
        assertTrue(new File(out, "sounds/extra/MORE/en/help.mp3").isFile());
        assertFalse(new File(out, "sounds/extra/MORE.ZIP").exists());
    }
}
