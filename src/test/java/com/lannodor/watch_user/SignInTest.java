/*
 * Runs MainActivity's phone sign-in against the inherited backend, covering a code request, a code
 * that signs in, a refused code and the WorkManager job that refreshes the token. The token is
 * read as JSON from shared preferences under "token". Scheduled work is read back through
 * WorkManager's test driver, whose setInitialDelayMet runs a pending job at once.
 */
package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHost {
    /**
     * Only ENQUEUED work is listed, so a job that has run drops out; the refresh test relies on
     * this to see one pending job at a time.
     */
    private List<WorkInfo> enqueued() throws Exception {
        return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
    }

    @Test
    public void phoneWithoutCodeAsksForACode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty code makes the login a request for a code: one "phone: six digits" text goes
        // out and no token is stored.
        login(activity, "+15550100", "");
        assertEquals(1, backend.outbox.size());
        assertTrue(backend.outbox.get(0).matches("\\+15550100: \\d{6}"));
        assertNull(prefs.getStringFromSharedPrefernces("token", null));
    }

    @Test
    public void codeSignsInSchedulesRefreshAndOpensSettings() throws Exception {
        MainActivity activity = signIn("+15550100");
        JSONObject token = new JSONObject(prefs.getStringFromSharedPrefernces("token", null));
        // The token's region field holds JSON as a string, so it is parsed a second time to read
        // url, which must equal the backend's base URL.
        assertEquals(backend.baseUrl(), new JSONObject(token.getString("region")).getString("url"));
        List<WorkInfo> work = enqueued();
        assertEquals(1, work.size());
        // The refresh job first runs after one hour, 3,600,000 ms.
        assertEquals(3600_000L, work.get(0).getInitialDelayMillis());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCodeStaysOnSignIn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(activity, "+15550100", "");
        // "000000x" can never equal a six-digit code, so sign-in fails: a toast, no token, no next
        // activity and no finish.
        login(activity, "+15550100", "000000x");
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getStringFromSharedPrefernces("token", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshReplacesTheTokenAndSchedulesTheNext() throws Exception {
        signIn("+15550100");
        String first = prefs.getStringFromSharedPrefernces("token", null);
        // Running the job now must store a new token with the same region and enqueue exactly one
        // job for the next refresh.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(enqueued().get(0).getId());
        String second = prefs.getStringFromSharedPrefernces("token", null);
        assertNotEquals(first, second);
        assertEquals(new JSONObject(first).getString("region"), new JSONObject(second).getString("region"));
        assertEquals(1, enqueued().size());

        // a refresh that fails keeps the stored token and is tried again
        backend.down.add("/api/account/token/refresh");
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(enqueued().get(0).getId());
        assertEquals(second, prefs.getStringFromSharedPrefernces("token", null));
        List<WorkInfo> retry = enqueued();
        assertEquals(1, retry.size());
        // The failed run is enqueued again with one attempt counted, while the stored token stays
        // the same.
        assertEquals(1, retry.get(0).getRunAttemptCount());
    }
}
