package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

/** The host's part for tests against the backend stand-in: starts it, and WorkManager as the start-up provider would. */
public abstract class AppHost {
    protected Application app;
    protected Backend backend;
    protected MySharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new MySharedPreferences(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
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
