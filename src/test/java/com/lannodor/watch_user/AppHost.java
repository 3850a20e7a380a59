package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Backend;

/** The host's part for tests against the backend stand-in: starts it, and WorkManager as the start-up provider would. */
public abstract class AppHost {
    protected Application app;
    protected Backend backend;
    protected MySharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots in a static map, which would outlive this test's storage folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        prefs = new MySharedPreferences(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // the system's media player: each sound plays for half a second (a test adds the failures it needs)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        backend = new Backend(Path.of("stubs/backend/data.json"));
        backend.start(443);
    }

    @After
    public void stopHost() throws Exception {
        backend.stop();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** Runs the main looper until the condition holds (background requests post back to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The system's part of the DownloadManager, which fetches nothing under Robolectric: fetches each
     * pending request of context's DownloadManager, writes it where the request says and broadcasts
     * its completion.
     */
    protected static void completeDownloads(Context context) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL)
                continue;
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, Path.of(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // as Android does, a receiver that the activity registered gets the activity (Robolectric would pass its base context)
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
                if (receiver.intentFilter.hasAction(done.getAction()))
                    receiver.broadcastReceiver.onReceive(receiver.context == ((ContextWrapper) context).getBaseContext() ? context : receiver.context, done);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the phone number and the code (may be empty) into MainActivity, taps Sign in and waits for the answer. */
    protected static void login(MainActivity activity, String phone, String code) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.username)).setText(phone);
        ((EditText) activity.findViewById(R.id.pass)).setText(code);
        View progress = activity.findViewById(R.id.simpleProgressBar);
        activity.findViewById(R.id.login).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    /** Signs in through MainActivity with the code that the stand-in texted. */
    protected MainActivity signIn(String phone) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(activity, phone, "");
        String text = backend.outbox.get(backend.outbox.size() - 1);
        login(activity, phone, text.substring(text.indexOf(": ") + 2));
        return activity;
    }
}
