/*
 * Exercises the Webview launcher activity: its first-run preferences and start URL, the WebView
 * client's link routing, and its console, back, long-press and download handling. It also covers
 * the JavaScript bridge named "Android" that the page calls. Each test calls start() and then
 * drives the bridge, broadcasts or dialogs, reading the results from shadows, shared preferences
 * and the scripts the WebView evaluates. evaluated() steps the main looper one task at a time so
 * that each script posted back to the page is seen. Network and Bluetooth states are set on
 * shadows before the broadcasts the activity listens for.
 */
package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest extends AppHost {
    /**
     * Set by start(), which every test calls before using these fields.
     */
    private Webview activity;
    private WebView webView;

    /** Starts the manifest's launcher activity and lets its start-up run. */
    private void start() {
        // Resolves the launcher entry from the manifest, so the test also proves that Webview is
        // the launcher, and starts it with that same intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(Webview.class.getName(), launcher.activityInfo.name);
        activity = Robolectric.buildActivity(Webview.class, launch).setup().get();
        webView = activity.findViewById(R.id.webviewid);
        // Lets work the activity posts during start-up run before the test reads any state.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AndroidJsInterface page() {
        // The object the activity registered under "Android", cast so that tests can call its
        // methods as the page would.
        return (AndroidJsInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** The scripts that the WebView evaluates during the page's call and while the main looper runs. */
    private List<String> evaluated(Runnable call) {
        List<String> scripts = new ArrayList<>();
        // The script evaluated before the call is the baseline, so only scripts that differ from
        // it are recorded.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        call.run();
        // The shadow keeps only the latest evaluated script, so the loop runs one task at a time
        // and records each change. Two identical scripts in a row are recorded once. The loop ends
        // when the main looper has no due task.
        while (true) {
            String now = shadowOf(webView).getLastEvaluatedJavascript();
            if (now != null && !now.equals(last))
                scripts.add(last = now);
            if (shadowOf(Looper.getMainLooper()).isIdle())
                return scripts;
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private String pref(int key) {
        return prefs.getStringFromSharedPrefernces(app.getString(key), null);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected sets a connected Wi-Fi NetworkInfo; disconnected sets the active network to
        // null.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void launcherStoresFirstRunSettingsAndLoadsTheChinaHost() {
        start();
        // On a first run, with nothing stored, the page loaded is the lannodor.cn host.
        assertEquals("https://watch.lannodor.cn", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(page());
        // The raw file is read so that stored types are checked too: version must be an Integer
        // and loggedIn a Boolean, or the equality fails.
        Map<String, ?> stored = app.getSharedPreferences("watch_user", 0).getAll();
        assertEquals(250527, stored.get("version"));
        assertEquals(false, stored.get("loggedIn"));
        assertEquals(".lannodor.cn", stored.get("hostLink"));
        assertEquals("watch", stored.get("hostKey"));
        // The push service registered this install
        assertEquals(32, pref(R.string.token).length());
        assertEquals("tpns", pref(R.string.token_type));
    }

    @Test
    public void linkToALannodorHostStoresItsDomainAndOtherLinksOpenOutside() {
        start();
        // A two-label lannodor.com host stays in the WebView and leaves the stored host unchanged.
        WebResourceRequest twoPart = request("https://lannodor.com/help");
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, twoPart));
        assertEquals(".lannodor.cn", pref(R.string.hostLink));
        // A subdomain host is split into hostKey "care-eu" and hostLink ".lannodor.com". The china
        // flag is read with a default of true, so the false result proves false was stored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://care-eu.lannodor.com/login"));
        assertEquals("care-eu", pref(R.string.hostKey));
        assertEquals(".lannodor.com", pref(R.string.hostLink));
        assertFalse(prefs.getBooleanFromSharedPrefernces("china", true));

        // Any other web host is taken from the WebView and opened by an ACTION_VIEW intent for the
        // same URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.org/news")));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        // A mailto link is not overridden and goes neither to the WebView host rules nor to the
        // browser path above.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("mailto:care@lannodor.com")));
    }

    private static WebResourceRequest request(String url) {
        // Builds a main-frame GET request with a user gesture, no redirect and no headers for each
        // URL under test.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void consoleVersionLineIsStored() {
        start();
        // A console line starting with WebClientCurrentVersion: stores the text after the prefix,
        // here 2.4.1.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("WebClientCurrentVersion:2.4.1", "main.js", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("2.4.1", pref(R.string.webClientVersion));
    }

    @Test
    public void backGoesBackThenExitsOnASecondPressWithinTwoSeconds() {
        start();
        // With history, a back press calls goBack once. Without history, the first press only
        // shows a toast.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2.1 s, past the two-second window, the next press counts as a first press again,
        // and only the press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fiveLongPressesWhileSignedOutToggleDeveloperMode() throws Exception {
        start();
        // the web engine hands each long press to the view's listener
        View.OnLongClickListener longPress = shadowOf(webView).getOnLongClickListener();
        // The first four long presses return false. The fifth returns true, stores isDevelop true
        // and finishes the activity so that it restarts.
        for (int i = 0; i < 4; i++)
            assertFalse(longPress.onLongClick(webView));
        assertTrue(longPress.onLongClick(webView));
        assertTrue(prefs.getBooleanFromSharedPrefernces("isDevelop", false));
        assertTrue(activity.isFinishing());
        Intent restart = nextStarted();
        assertEquals(Webview.class.getName(), restart.getComponent().getClassName());
        // Building the restarted activity from the captured intent shows that developer mode
        // switches the first load to watch-dev.lannodor.cn.
        WebView next = Robolectric.buildActivity(Webview.class, restart).setup().get().findViewById(R.id.webviewid);
        assertEquals("https://watch-dev.lannodor.cn", shadowOf(next).getLastLoadedUrl());
        // the restart is a later start, which checks for an update: let that end here, not in the next test
        waitFor(() -> shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() == 1);
    }

    @Test
    public void pingRegistersPushAndUnregistersAStaleId() {
        // The device id differs from the stored androidId, so Ping must unregister the stored id
        // before it registers the current one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        prefs.putStringIntoSharedPrefernces("androidId", "fedcba9876543210");
        start();
        List<String> scripts = evaluated(() -> page().Ping());
        assertEquals("unRegisterPushNotification('fedcba9876543210');", scripts.get(0));
        String register = scripts.get(1);
        // The register call takes the device id, the push token, hostKey "watch", a quoted string
        // opening with { and closing with }, and token type "tpns".
        assertTrue(register, register.startsWith("registerPushNotification('0123456789abcdef','" + pref(R.string.token) + "','watch','{"));
        assertTrue(register, register.endsWith("}','tpns');"));
        // The current id then replaces the stored one.
        assertEquals("0123456789abcdef", pref(R.string.androidId));
    }

    @Test
    public void userTagStartsAndStopsTheBeacon() {
        // The stored androidId is what the beacon start carries as its android_id extra.
        prefs.putStringIntoSharedPrefernces("androidId", "0123456789abcdef");
        start();
        page().setUserTag(true);
        Intent beacon = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), beacon.getComponent().getClassName());
        assertEquals("0123456789abcdef", beacon.getStringExtra("android_id"));
        // Turning the tag off stores userTag false and stops the same service.
        page().setUserTag(false);
        assertFalse(prefs.getBooleanFromSharedPrefernces("userTag", true));
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationAndClipboardAnswerThePage() {
        prefs.putStringIntoSharedPrefernces("tagLocation", "Room 12");
        start();
        // GetLocation answers with exactly one script carrying the stored tagLocation.
        assertEquals(List.of("SendLocation('Room 12');"), evaluated(() -> page().GetLocation()));
        page().copyToClipboard("4711");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // copyToClipboard puts the text into the first item of the primary clip.
        assertEquals("4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void signOutClearsThePushTokenAndRestarts() {
        start();
        // Signing in first makes a push token exist, so the null checks after sign-out prove that
        // it was removed.
        page().setLoggedIn(true);
        assertNotNull(pref(R.string.token));
        // Signing out removes token and token_type, finishes this instance and starts Webview
        // again.
        page().setLoggedIn(false);
        assertNull(pref(R.string.token));
        assertNull(pref(R.string.token_type));
        assertTrue(activity.isFinishing());
        assertEquals(Webview.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void blobReportIsSavedAndOpensFromItsNotification() throws Exception {
        start();
        // The listener answers a blob: URL by loading JavaScript that reads the blob in the page
        // and passes it back as base64 through Android.getBase64FromBlobData. The test then plays
        // the page's part.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://watch.lannodor.cn/5e1f", "", "", "text/csv", 0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("Android.getBase64FromBlobData(base64data)"));
        // The data URL carries a base64 text/csv body. Its decoded bytes must be written unchanged
        // to a single Report_ file in the app's Downloads folder.
        page().getBase64FromBlobData("data:text/csv;base64," + Base64.encodeToString("room,alert\n101,fall\n".getBytes(), Base64.NO_WRAP));
        File[] reports = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles((dir, name) -> name.startsWith("Report_"));
        assertEquals(1, reports.length);
        assertEquals("room,alert\n101,fall\n", new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8));
        // Notification 1 opens the saved file with ACTION_VIEW through the content authority
        // com.lannodor.watch_user.provider, under /downloads/.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("File downloaded", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.lannodor.watch_user.provider", open.getData().getAuthority());
        assertEquals("/downloads/" + reports[0].getName(), open.getData().getPath());
    }

    @Test
    public void pushRegistrationFailsWithoutNetworkAndRetries() {
        // With the network cut before start, push registration stores no token.
        setNetwork(false);
        start();
        assertNull(pref(R.string.token));
        setNetwork(true);
        // Advancing the main looper by 5 s after reconnecting runs the retry, so the retry is
        // posted on that looper with a delay of no more than 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("tpns", pref(R.string.token_type));
        assertNotNull(pref(R.string.token));
    }

    @Test
    public void bluetoothAndNetworkDialogsFollowTheirState() {
        // A stored id and userTag true make start-up show the Bluetooth dialog while the adapter
        // is not enabled.
        prefs.putStringIntoSharedPrefernces("androidId", "0123456789abcdef");
        prefs.putBooleanIntoSharedPrefernces("userTag", true);
        start();
        AlertDialog bluetooth = dialog();
        assertTrue(bluetooth.isShowing());
        bluetooth.findViewById(R.id.buttonGoToSettings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().getAction());
        // The adapter is enabled and the STATE_ON change is broadcast, then the looper is idled to
        // deliver it. The dialog must close and BeaconService must start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertFalse(bluetooth.isShowing());
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The network dialog follows the same pattern: no active network plus CONNECTIVITY_ACTION
        // shows it, its button opens wireless settings, and a connected network plus another
        // broadcast hides it.
        setNetwork(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog network = dialog();
        assertTrue(network.isShowing());
        network.findViewById(R.id.buttonGoToNetworkSettings).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(network.isShowing());
    }

    /** Play services' part: a text arrives, the consent intent is broadcast, and the user allows reading it. */
    private List<String> sms(String message) {
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // A successful SMS_RETRIEVED broadcast carrying a consent intent makes the activity start
        // that intent for a result. The user's consent is the RESULT_OK reply with the message
        // text.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        idle();
        Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(consent.getAction(), launched.getAction());
        // The reply is delivered inside evaluated so that the scripts it causes are collected.
        return evaluated(() -> shadowOf(activity).receiveResult(launched, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)));
    }

    @Test
    public void smsCodeFromTheConsentIsPutIntoThePage() {
        start();
        // A message without a code gives no script. One containing 482913 gives a script that sets
        // the OTP field to that code through nativeSetter.
        assertTrue(sms("Welcome, no code here").isEmpty());
        String script = sms("Your Lannodor code is 482913").get(0);
        assertTrue(script, script.contains("nativeSetter.call(otpField, '482913')"));
    }

    @Test
    public void laterStartDownloadsANewerVersionAndInstallsItOnceAllowed() throws Exception {
        start();
        // The update check belongs to a later start, so the activity is started, finished and
        // started again.
        activity.finish();
        start();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        // Once the download is completed, the activity asks whether to install. Accepting leads
        // through permission requests to the unknown-sources settings screen.
        completeDownloads(activity);
        AlertDialog ask = dialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent allow;
        do // past the permission requests
            allow = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(allow.getAction()));
        // Allowing unknown sources leads straight to an ACTION_VIEW of the downloaded APK through
        // the app's provider.
        shadowOf(activity).receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.lannodor.watch_user.provider/downloads/Lannodor_Watch.apk", install.getData().toString());
    }
}
