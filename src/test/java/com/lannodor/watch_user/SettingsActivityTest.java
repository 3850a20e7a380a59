/*
 * Checks SettingsActivity's two buttons. alert_button starts AlertActivity; about_button removes
 * the stored token, starts MainActivity and finishes the activity.
 */
package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void alertsOpensTheMonitorAndSignOutClearsTheToken() {
        MySharedPreferences prefs = new MySharedPreferences(RuntimeEnvironment.getApplication());
        // A stored token gives the sign-out a value to remove, so the later null check proves the
        // removal.
        prefs.putStringIntoSharedPrefernces("token", "{}");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.alert_button).performClick();
        assertEquals(AlertActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // about_button acts as sign-out: the token read must fall back to the null default.
        activity.findViewById(R.id.about_button).performClick();
        assertNull(prefs.getStringFromSharedPrefernces("token", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
