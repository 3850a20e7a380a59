/*
 * Hosts one WebView that loads the watch web client and surrounds it with device services:
 * Bluetooth and network dialogs, a beacon foreground service, push token registration, SMS code
 * autofill and self-updates. onCreate wires these up in a fixed order. It records version state,
 * registers the download receiver, builds the permission list and rewrites the host preferences
 * through SetDomain, and only then builds the start URL from those preferences and loads it. The
 * shared preferences in mSp are the state that nearly every method reads or writes: host key and
 * link, china and developer flags, login flag, push token and the pending download id.
 */
package com.lannodor.watch_user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for Bluetooth and connectivity changes through the two receivers created in onCreate.
 * Each callback toggles a blocking full-screen dialog, and the Bluetooth callbacks also start or
 * stop the beacon service.
 */
public class Webview extends AppCompatActivity implements NetworkChangeReceiver.NetworkStateListener, BluetoothStateReceiver.BluetoothStateListener {
    private static final String TAG = "Webview";
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
    private static final int IN_APP_UPDATE_REQUEST_CODE = 102;
    private WebView mWebView;
    private MySharedPreferences mSp;
    /**
     * Filled in onCreate before startBle reads it, so the order of those calls matters; entries
     * depend on the API level of the device.
     */
    ArrayList<String> mPermmisions = new ArrayList<>();
    /**
     * Base URL of the web client. shouldOverrideUrlLoading treats any URL that doesn't start with
     * it as foreign, and RedirectClient may replace it while the page navigates.
     */
    private String mHostAddress = "";
    /**
     * Domain suffix appended after the host key. It is read from preferences after SetDomain has
     * rewritten them.
     */
    String mHostAddressLink = "";
    /**
     * Count and start time of the current series of long presses used by the developer-mode toggle
     * in onCreate.
     */
    private int longPress = 0;
    private long lastPress = 0;
    /**
     * Set by the first back press on the root page and cleared by resetBackFlag 2000 ms later, so
     * exiting needs two presses inside that window.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private Handler backHandler = new Handler();
    private Runnable resetBackFlag = () -> doubleBackToExitPressedOnce = false;
    private NetworkChangeReceiver networkChangeReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    private AlertDialog bluetoothOffDialog;
    private AppUpdateManager appUpdateManager;
    private AlertDialog noInternetDialog;
    /**
     * Receives the result of the system SMS consent screen; the message text arrives in
     * EXTRA_SMS_MESSAGE and its first 4 to 6 digit run is passed to the page.
     */
    private final ActivityResultLauncher<Intent> smsConsentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (message != null) {
                        String otp = extractOtp(message);
                        injectOtpIntoWebView(otp);
                    }
                } else {
                    Log.e(TAG, "Failed to retrieve SMS or user declined.");
                }
            }
    );

    ActivityResultLauncher<Intent> bleActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        switch (result.getResultCode()) {
            case RESULT_OK:
                Log.i(TAG, "REQUEST_ENABLE_BT :RESULT_OK");
                break;
            case RESULT_CANCELED:
                Log.e(TAG, "REQUEST_ENABLE_BT :RESULT_CANCELED");
                break;
        }
    });
    /**
     * Result of the unknown-sources settings screen opened by onComplete. An OK result retries the
     * install; any other result only shows a failure toast.
     */
    ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK)
                    installUpdate(Webview.this);
                else
                    Toast.makeText(getApplicationContext(), R.string.version_update_fails, Toast.LENGTH_SHORT).show();
            }
    );

    /**
     * Runs for every finished system download, so it first drops any id that differs from the one
     * Update saved. Only the app's own update download reaches the install path.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if ((int) id != mSp.getIntFromSharedPrefernces("DownloadIDS", 0))
                return;
            // Installing an APK needs the unknown-apps permission. Without it the user is asked
            // first and sent to settings through someActivityResultLauncher, which calls
            // installUpdate on return.
            if (!getPackageManager().canRequestPackageInstalls()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.lannodor_application_update);
                builder.setMessage(R.string.in_order_to_update_please_allow_lannodor_to_install_unknown_apps);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.allow, (dialog, which) -> {
                    Log.d("AlertDialog", "Positive");
                    someActivityResultLauncher.launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                });
                builder.setNegativeButton(R.string.dialog_action_negative, (dialog, which) -> {
                    Log.d("AlertDialog", "Negative");
                    Toast.makeText(getApplicationContext(), R.string.version_update_fails, Toast.LENGTH_SHORT).show();
                });
                builder.show();
            } else {
                installUpdate(context);
            }
        }
    };

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_webview);
        mSp = new MySharedPreferences(this);
        // Sets the china flag before anything reads it. SetDomain below therefore picks the China
        // domain suffix, and RedirectClient may later change the flag from the top-level label of
        // a visited host.
        mSp.putBooleanIntoSharedPrefernces(getString(R.string.china), true);
        // Runs before SetDomain. Its first-run writes to hostKey and hostLink are replaced a few
        // lines later, but its version record and store flag persist.
        FirstRunProccess();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must say whether it is exported. The
            // download-complete broadcast comes from the system download service, so this receiver
            // is registered as exported.
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        } else {
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        CheckInAppUpdate();
        // SCAN and ADVERTISE exist only from API 31 and POST_NOTIFICATIONS only from API 33. Below
        // 33 notifications need no runtime grant, so checkNotifications prompts instead until the
        // user has answered no once.
        mPermmisions.add(Manifest.permission.BLUETOOTH);
        mPermmisions.add(Manifest.permission.BLUETOOTH_ADMIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermmisions.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermmisions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mPermmisions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else//no need permission to show notification
            if (!mSp.getBooleanFromSharedPrefernces(getResources().getString(R.string.Nottification_settings), false)) {
                checkNotifications();
            }
        setContentView(R.layout.activity_webview);
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Passes the telephony service so setScreen can go full screen on devices without a phone
        // radio.
        setScreen(telephonyManager);
        // Rewrites hostKey and hostLink, which are read back on the next lines. For example,
        // develop on with a false china flag gives key "watch-dev" and the international suffix.
        SetDomain();
        mWebView = findViewById(R.id.webviewid);
        // Hidden developer toggle, ignored once logged in. The 20 s window is measured from the
        // first press of a series, because lastPress is set only when it is 0. Presses at 0, 5,
        // 10, 15 and 19 s flip the flag on the fifth press. A fifth press at 21 s instead resets
        // the counter and counts as press one. Returning false leaves the long press to the
        // WebView's default handling.
        mWebView.setOnLongClickListener(view -> {
            if (mSp.getBooleanFromSharedPrefernces(getString(R.string.loggedIn), false))
                return false;
            long l = System.currentTimeMillis();
            if (lastPress == 0)
                lastPress = l;
            if (l - lastPress > 20000) {
                longPress = 0;
                lastPress = 0;
            }
            longPress++;
            if (longPress < 5)
                return false;
            boolean isDevelop = mSp.getBooleanFromSharedPrefernces(getString(R.string.isDevelop), false);
            Toast.makeText(getApplicationContext(), "Developer Mode: " + !isDevelop, Toast.LENGTH_SHORT).show();
            mSp.putBooleanIntoSharedPrefernces(getString(R.string.isDevelop), !isDevelop);
            // Restarts the activity so SetDomain runs again and the page reloads with or without
            // the "-dev" host key.
            this.finish();
            Intent mStartActivity = new Intent(this, Webview.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(mStartActivity);
            return true;
        });
        // The bridge object receives both this activity and the WebView; pages call it under the
        // name from the JavaScriptInterface string resource.
        mWebView.addJavascriptInterface(new AndroidJsInterface(this, mWebView), getResources().getString(R.string.JavaScriptInterface));
        // Every download URL is handed to the bridge helper, and the string it returns is loaded
        // into the page instead of a system download.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> mWebView.loadUrl(AndroidJsInterface.getBase64StringFromBlobUrl(url)));
        mHostAddress = mSp.getStringFromSharedPrefernces(getResources().getString(R.string.hostKey), "");
        mHostAddressLink = mSp.getStringFromSharedPrefernces(getString(R.string.hostLink), ".watch.example");
        if (mHostAddress.length() > 0)
            mHostAddress = "https://" + mHostAddress.trim() + mHostAddressLink;
        else
            mHostAddress = getResources().getString(R.string.HostUrl);
        mWebView.loadUrl(mHostAddress);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);  // enable local storage
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);
        // Remote inspection of this WebView through developer tools stays off.
        WebView.setWebContentsDebuggingEnabled(false);
        // Back first walks the WebView history. On the root page the first press arms the flag and
        // shows a toast, and a second press within 2 s disables this callback and re-dispatches,
        // so the default back handling closes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    if (doubleBackToExitPressedOnce) {
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    } else {
                        doubleBackToExitPressedOnce = true;
                        Toast.makeText(Webview.this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                        backHandler.postDelayed(resetBackFlag, 2000);
                    }
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The web client reports its version by logging a message with a known prefix. The
                // text after the first colon and before any second one is stored, so "prefix:2.3"
                // stores "2.3" and "prefix:2:3" stores "2". A message with no colon throws, is
                // caught and logged, and stores nothing.
                if (consoleMessage.message().startsWith(getString(R.string.webClientCurrentVersion))) {
                    try {
                        String[] parts = consoleMessage.message().split(":");
                        mSp.putStringIntoSharedPrefernces(getResources().getString(R.string.webClientVersion), parts[1]);
                    } catch (Exception ex) {
                        Log.e(TAG, "onConsoleMessage:Parse version" + ex.getMessage());
                    }
                }
                Log.d(TAG, consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // RedirectClient runs for every foreign URL, even when the URL then opens outside,
                // so the stored host can follow a redirect to another subdomain of the client.
                Uri uri = request.getUrl();
                if (!uri.toString().startsWith(mHostAddress)) {
                    RedirectClient(uri);
                    // Other sites open outside the app, away from the JavaScript bridge; the web
                    // client's own hosts and its sign-in pages stay here.
                    String host = "." + uri.getHost();
                    // The leading dot added above makes the suffix checks match whole labels, and
                    // a bare domain equal to the suffix matches too. Non-network schemes fall
                    // through to the default handling.
                    if (URLUtil.isNetworkUrl(uri.toString()) && !host.endsWith(getString(R.string.domain_name_china))
                            && !host.endsWith(getString(R.string.domain_name_int)) && !host.endsWith(".auth0.com") && !host.contains("accounts")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, e.toString());
                        }
                        return true;
                    }
                }
                // The default returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            void ErrorHandle(int errorCode) {
                if (errorCode != ERROR_HOST_LOOKUP)
                    return;
                if (mSp.getBooleanFromSharedPrefernces(getString(R.string.loggedIn), false))
                    return;
                try {
                    new AlertDialog.Builder(Webview.this)
                            .setTitle(getResources().getString(R.string.domain_error_title))
                            .setMessage(getResources().getString(R.string.domain_error_msg))
                            .setIcon(R.drawable.ic_stat_name)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    (dialog, which) -> {
                                        Webview.this.finish();
                                        Intent intent = new Intent(Webview.this, Webview.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        Webview.this.startActivity(intent);
                                    }).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Rewrites the stored host from a redirect target. Sign-in URLs and hosts without the
            // expected literal are left alone, and a two-label host such as "a.b" stops early.
            void RedirectClient(Uri uri) {
                String url = uri.toString();
                Log.w(TAG, "WebViewClient:RedirectClient:" + url);
                String hostKey;
                String storedHostKey = mSp.getStringFromSharedPrefernces(getString(R.string.hostKey), "");
                if (url.contains("auth0")
                        || String.valueOf(uri.getAuthority()).contains("accounts")
                        || !String.valueOf(uri.getHost()).contains("lannodor"))
                    return;
                if (storedHostKey.length() > 0) {
                    hostKey = url.split("/")[2];
                    String[] tokens = hostKey.split("\\.");
                    if (tokens.length == 2)
                        return;
                    hostKey = "." + tokens[tokens.length - 2] + "." + tokens[tokens.length - 1];
                    mSp.putBooleanIntoSharedPrefernces(getString(R.string.china), tokens[tokens.length - 1].equals("cn"));
                    mSp.putStringIntoSharedPrefernces(getString(R.string.hostKey), tokens[0]);
                    mSp.putStringIntoSharedPrefernces(getString(R.string.hostLink), hostKey);
                    mHostAddress = "https://" + tokens[0].trim() + hostKey;
                } else
                    mHostAddress = url;
            }
        });
        // Only checks or requests Bluetooth permissions and logs whether BLE is on; the beacon
        // service is started by onBluetoothAvailable, not here.
        startBle();
        if (mSp.getBooleanFromSharedPrefernces(getString(R.string.china), false))
            TpnsInit();
        else
            TpnsInit();
        // The listener is set before listening starts so that a consent intent delivered by
        // SmsBroadcastReceiver reaches onConsentIntentReceived.
        SmsBroadcastReceiver.setSmsConsentListener(this::onConsentIntentReceived);
        startSmsConsent();
        bluetoothStateReceiver = new BluetoothStateReceiver(this);
        networkChangeReceiver = new NetworkChangeReceiver(this);
        // Connectivity and Bluetooth changes arrive through these receivers. The listeners are
        // attached right after registering so their callbacks can reach this activity.
        IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, btFilter);
        bluetoothStateReceiver.setBluetoothListener(this);
        Log.d(TAG, "bluetoothStateReceiver registered.");
        IntentFilter connFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, connFilter);
        Log.d(TAG, "NetworkChangeReceiver registered.");
        networkChangeReceiver.setNetworkStateListener(this);
        // The receivers report only changes, so the current state is checked once here to show the
        // offline or Bluetooth dialog at startup.
        checkInitialBluetoothState();
        checkInitialNetworkState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Clears the app's notifications whenever the activity comes to the front.
        MyNotification.ClearNotification(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(onComplete);
            unregisterReceiver(networkChangeReceiver);
            Log.d(TAG, "NetworkChangeReceiver unregistered.");
            unregisterReceiver(bluetoothStateReceiver);
            Log.d(TAG, "BluetoothStateReceiver unregistered.");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver already unregistered or never registered.", e);
        }
        // Showing dialogs are dismissed with the activity so their windows don't outlive it.
        dismissBluetoothOffDialog();
        dismissNoInternetDialog();
    }

    @Override
    public void onNetworkAvailable() {
        Log.i(TAG, "Network available callback received.");
        // runOnUiThread puts dialog work on the main thread; if the call is already on it, the
        // action runs at once.
        runOnUiThread(() -> dismissNoInternetDialog());
    }

    @Override
    public void onNetworkUnavailable() {
        Log.i(TAG, "Network unavailable callback received.");
        runOnUiThread(() -> showNoInternetDialog());
    }

    /**
     * A device with no Bluetooth adapter gets no dialog. An enabled adapter changes nothing here,
     * so the beacon service starts only when the receiver reports Bluetooth on.
     */
    private void checkInitialBluetoothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            onBluetoothUnavailable();
        }
    }

    /**
     * A missing ConnectivityManager or a null active network counts as offline; connecting counts
     * as online.
     */
    private void checkInitialNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                onNetworkAvailable();
            } else {
                onNetworkUnavailable();
            }
        } else {
            onNetworkUnavailable();
        }
    }

    private void showNoInternetDialog() {
        // The check reads as (dialog showing) or finishing, so a second dialog is never stacked
        // and none opens on a closing activity.
        if (noInternetDialog != null && noInternetDialog.isShowing() || isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_network_off, null);
        builder.setView(dialogView);
        ImageButton goToSettingsButton = dialogView.findViewById(R.id.buttonGoToNetworkSettings);
        // The settings button leaves the dialog up. It is not cancelable and closes only when
        // onNetworkAvailable dismisses it.
        goToSettingsButton.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
        });
        builder.setCancelable(false);
        noInternetDialog = builder.create();
        if (noInternetDialog.getWindow() != null) {
            noInternetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        noInternetDialog.show();
    }

    private void dismissNoInternetDialog() {
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
            // Clearing the reference makes the next showNoInternetDialog build a fresh dialog.
            noInternetDialog = null;
            Log.d(TAG, "No Internet dialog dismissed.");
        }
    }

    private void startSmsConsent() {
        // A null sender lets a message from any sender trigger the consent prompt; success and
        // failure are only logged.
        SmsRetriever.getClient(this).startSmsUserConsent(null)
            .addOnSuccessListener(unused -> Log.d(TAG, "Started listening for SMS"))
            .addOnFailureListener(e -> Log.e(TAG, "Failed to start SMS Retriever", e));
    }

    /**
     * Same pattern as the offline dialog: blocking, full screen, with a shortcut to the Bluetooth
     * settings and closed only by dismissBluetoothOffDialog.
     */
    private void showBluetoothOffDialog() {
        if (bluetoothOffDialog != null && bluetoothOffDialog.isShowing() || isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_bluetooth_off, null);
        builder.setView(dialogView);
        ImageButton goToSettingsButton = dialogView.findViewById(R.id.buttonGoToSettings);
        goToSettingsButton.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        });
        builder.setCancelable(false);
        bluetoothOffDialog = builder.create();
        if (bluetoothOffDialog.getWindow() != null) {
            bluetoothOffDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        bluetoothOffDialog.show();
    }

    /**
     * Starting needs both a stored Android id and the user_tag flag, and if either is missing
     * nothing happens. Stopping is unconditional, and stopService on a service that isn't running
     * has no effect.
     */
    public void EnableTag(boolean enable) {
        if (enable) {
            String android_id = new MySharedPreferences(this).getStringFromSharedPrefernces(getResources().getString(R.string.androidId), null);
            if (android_id != null)
                if (new MySharedPreferences(this).getBooleanFromSharedPrefernces(getResources().getString(R.string.user_tag), false)) {
                    Intent intent = new Intent(this, BeaconService.class);
                    intent.putExtra("android_id", android_id);//pass android id to BeaconService
                    startForegroundService(intent);
                }
        } else {
            Intent intent = new Intent(this, BeaconService.class);
            stopService(intent);
        }
    }

    private void dismissBluetoothOffDialog() {
        if (bluetoothOffDialog != null && bluetoothOffDialog.isShowing()) {
            bluetoothOffDialog.dismiss();
            bluetoothOffDialog = null;
        }
    }

    @Override
    public void onBluetoothAvailable() {
        dismissBluetoothOffDialog();
        // The dialog is dismissed before the beacon service is started again.
        EnableTag(true);
    }

    @Override
    public void onBluetoothUnavailable() {
        EnableTag(false);
        showBluetoothOffDialog();
    }

    /**
     * Launches the system consent screen; the user's answer comes back to smsConsentLauncher.
     */
    private void onConsentIntentReceived(Intent intent) {
        if (intent != null) {
            smsConsentLauncher.launch(intent);
        } else {
            Log.e(TAG, "Consent Intent is null.");
        }
    }

    private String extractOtp(String message) {
        // The first run of 4 to 6 digits wins and the match is greedy: "Your code is 482913" gives
        // "482913", and "ref 1234567" gives "123456". No digits give an empty string, which
        // injectOtpIntoWebView rejects.
        Pattern pattern = Pattern.compile("\\d{4,6}");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    private void injectOtpIntoWebView(String otp) {
        // Only 4 to 6 digits pass, so nothing but digits is spliced into the script text below.
        if (otp == null || !otp.matches("\\d{4,6}"))
            return;

        runOnUiThread(() -> {
            // The native value setter plus the input and change events make framework-bound inputs
            // register the value. The script then clicks the first submit control it finds and
            // returns 'success' or 'not found'.
            String jsCode =
            "javascript:(function() { "
            + " var otpField = document.querySelector('input[name=\"passwordCode\"]'); "
            + " var submitButton = document.querySelector('button[type=\"submit\"], input[type=\"submit\"]'); "
            + " if (otpField) { "
            + "     var nativeSetter = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set; "
            + "     nativeSetter.call(otpField, '" + otp + "'); "
            + "    otpField.dispatchEvent(new Event('input', { bubbles: true })); "
            + "    otpField.dispatchEvent(new Event('change', { bubbles: true })); "
            + "    if (submitButton) { submitButton.click(); } "
            + "    return 'success'; "
            + " } else { return 'not found'; }"
            + "})();";

            // evaluateJavascript must run on the UI thread, which is why the call sits inside
            // runOnUiThread.
            mWebView.evaluateJavascript(jsCode, value -> {Log.d("WebView", "OTP Injection Result: " + value);});
        });
    }

    public void Update(String url) {
        try {
            // The APK always goes to the same file name in the app's external downloads folder, so
            // an earlier copy is deleted first.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Lannodor_Watch.apk");
            if (file.exists()) {
                if (file.delete()) {
                    Log.i(TAG, "Same file exists and deleted ");
                }
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("Download Update");
            request.setTitle(getString(R.string.app_name));
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationUri(Uri.fromFile(file));
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = dm.enqueue(request);
            // The id is stored so onComplete can recognise this download and installUpdate can
            // query it.
            mSp.putIbtIntToSharedPrefernces("DownloadIDS", (int) downloadId);
        } catch (Exception ex) {
            Log.e(TAG, "Download fail:" + ex.getMessage());
        }
    }

    public void checkExternalUpdate(int version) {
        String url = "https://android.updates.example/watch/output-metadata.json";
        boolean china = mSp.getBooleanFromSharedPrefernces(getString(R.string.china), false);
        boolean store = mSp.getBooleanFromSharedPrefernces(getString(R.string.isFromStore), true);
        // Skips the check only when the china flag is false and the app came from an installer;
        // store installs outside China update through CheckInAppUpdate instead.
        if (!china && store)
            return;
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest rq = new StringRequest(Request.Method.GET, url,
                (s) -> {
                    Log.i(TAG, "" + s);
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        JSONArray elements = jsonObject.getJSONArray("elements");
                        // Only the first entry of "elements" is read. A versionCode of 43 against
                        // a running 42 starts the download, and an equal or lower code does
                        // nothing.
                        JSONObject element = elements.getJSONObject(0);
                        if (element.getInt("versionCode") > version)
                            Update("https://android.updates.example/watch/Watch.apk");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                    }
                },
                error -> {
                    Log.i(TAG, String.valueOf(error));
                }
        );
        requestQueue.add(rq);
    }

    /**
     * Any non-empty installer package name counts as a store install. A sideloaded APK usually has
     * none, and any exception also gives false.
     */
    public static boolean isStoreVersion(Context context) {
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return !TextUtils.isEmpty(installer);
        } catch (Throwable e) {
            return false;
        }
    }

    public void FirstRunProccess() {
        try {
            // A stored version of -1 means the app has never run. The same version only triggers
            // the external update check, and a lower running version just overwrites the stored
            // one.
            int lastVersion = mSp.getIntFromSharedPrefernces(getString(R.string.version), -1);
            if (BuildConfig.VERSION_CODE == lastVersion) {
                Log.i(TAG, "FirstRunProccess:same version");
                checkExternalUpdate(BuildConfig.VERSION_CODE);
                return;
            }
            // On first install the store flag is recorded, host, login and notification state are
            // reset, and all web storage is cleared.
            if (lastVersion == -1) {
                mSp.putBooleanIntoSharedPrefernces(getString(R.string.isFromStore), isStoreVersion(this));
                mSp.putStringIntoSharedPrefernces(getString(R.string.hostKey), "");
                mSp.putStringIntoSharedPrefernces(getString(R.string.hostLink), getString(R.string.domain_name_int));
                mSp.putBooleanIntoSharedPrefernces(getResources().getString(R.string.loggedIn), false);
                mSp.putBooleanIntoSharedPrefernces(getResources().getString(R.string.Nottification_settings), false);
                WebStorage.getInstance().deleteAllData();
                Log.i(TAG, "FirstRunProccess:first time");
            } else if (BuildConfig.VERSION_CODE > lastVersion) {
                Log.i(TAG, "FirstRunProccess:upgrade");
                mSp.putBooleanIntoSharedPrefernces(getString(R.string.isDevelop), false);      //disable develop mode
            }
            mSp.putIbtIntToSharedPrefernces(getString(R.string.version), BuildConfig.VERSION_CODE);
        } catch (Exception ex) {
            Log.e(TAG, "FirstRunProccess:" + ex.getMessage());
        }
    }

    void FirebaseInit() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        ClearToken();
                        if (Objects.requireNonNull(Objects.requireNonNull(task.getException()).getMessage()).contains("SERVICE_NOT_AVAILABLE")) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> TpnsInit(), 5000);
                        }
                        return;
                    }
                    // The token and its type are stored together so the same preference keys can
                    // hold a token from either push service.
                    String token = Objects.requireNonNull(task.getResult());
                    Log.d(TAG, "Token:" + token);
                    mSp.putStringIntoSharedPrefernces(getString(R.string.token), token);
                    mSp.putStringIntoSharedPrefernces(getString(R.string.token_type), getString(R.string.token_type_firebase));
                }
        );
    }

    /**
     * Registers with the push service. Success stores the token and type; failure clears both and
     * retries on the main thread every 5 s until a registration succeeds.
     */
    void TpnsInit() {
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                String token = Objects.requireNonNull(data.toString());
                Log.d(TAG, "The registration is successful, the device token is: " + token);
                mSp.putStringIntoSharedPrefernces(getString(R.string.token), token);
                mSp.putStringIntoSharedPrefernces(getString(R.string.token_type), getString(R.string.token_type_tpns));
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d(TAG, "The registration failed, error code: " + errCode
                        + ", error message: " + msg);
                ClearToken();
                new Handler(Looper.getMainLooper()).postDelayed(() -> TpnsInit(), 5000);
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showDialogOK(DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage("Permissions required for this app:\n" + "\n" + "1. Click Settings" + "\n" + "2. Click Permisions" + "\n" + "3. Allow all permissions:\n").setPositiveButton("Settings", okListener).setNegativeButton("Cancel", okListener).setCancelable(false).create().show();
    }

    private void permissionSettingScreen() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * For each missing permission that needs a rationale, a label is collected; the HashSet merges
     * the three Bluetooth ones into one "Nearby devices". Otherwise the whole list is requested.
     * True means no rationale was pending, not that every permission is granted, since a
     * first-time request returns true while the system prompt is still open.
     */
    Boolean isValidPermissions(final Activity activity, final ArrayList<String> aryPermissions, final int nRequestCode) {
        HashSet<String> permissionsNeeded = new HashSet<>();
        for (String permission : aryPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    Log.i(TAG, permission);
                    switch (permission) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            permissionsNeeded.add("\t*Location");
                            break;
                        case Manifest.permission.POST_NOTIFICATIONS:
                            permissionsNeeded.add("\t*Notifications");
                            break;
                        case Manifest.permission.BLUETOOTH_SCAN:
                        case Manifest.permission.BLUETOOTH_ADVERTISE:
                        case Manifest.permission.BLUETOOTH_CONNECT:
                            permissionsNeeded.add("\t*Nearby devices");
                            break;
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, aryPermissions.toArray(new String[0]), nRequestCode);
                }
            }
        }
        if (permissionsNeeded.isEmpty())
            return true;
        else {
            runOnUiThread(() -> showDialogOK((dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                permissionSettingScreen();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
            ));
            return false;
        }
    }

    /**
     * False when the device lacks BLE, has no adapter or has Bluetooth off; true only for an
     * enabled adapter.
     */
    Boolean isBleEnabled() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "BLE not supports");
            return false;
        }
        BluetoothAdapter mBtAdapter = null;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null)
            mBtAdapter = bluetoothManager.getAdapter();
        if (mBtAdapter != null) {
            if (!mBtAdapter.isEnabled()) {
                Log.e(TAG, "BLE not enabled");
                return false;
            }
            if (mBtAdapter.isEnabled()) {
                Log.i(TAG, "BLE  enabled");
                return true;
            }
        } else
            Log.e(TAG, "BLE adapter is null");
        return false;
    }

    void startBle() {
        if (isValidPermissions(this, mPermmisions, MY_PERMISSIONS_REQUEST_BLUETOOTH)) {
            Log.i(TAG, "startBle permissions already granted");
            if (!isBleEnabled())
                Log.e(TAG, "Ble is off ");
        } else
            Log.e(TAG, "startBle permissions not granted");
    }

    /**
     * The key is "watch", or "watch-dev" in developer mode, and the link is the international or
     * China suffix chosen by the china flag.
     */
    void SetDomain() {
        boolean china = mSp.getBooleanFromSharedPrefernces(getString(R.string.china), false);
        boolean develop = mSp.getBooleanFromSharedPrefernces(getString(R.string.isDevelop), false);
        String hostKey = "watch";
        if (develop)
            hostKey += "-dev";
        if (!china) {
            mSp.putBooleanIntoSharedPrefernces(getString(R.string.china), false);
            mSp.putStringIntoSharedPrefernces(getString(R.string.hostLink), getString(R.string.domain_name_int));
        } else {
            mSp.putBooleanIntoSharedPrefernces(getString(R.string.china), true);
            mSp.putStringIntoSharedPrefernces(getString(R.string.hostLink), getString(R.string.domain_name_china));
        }
        mSp.putStringIntoSharedPrefernces(getString(R.string.hostKey), hostKey);
    }

    void ClearToken() {
        // Both keys are written as null so no stale token from either push service remains.
        mSp.putStringIntoSharedPrefernces(getString(R.string.token), null);
        mSp.putStringIntoSharedPrefernces(getString(R.string.token_type), null);
    }

    void setScreen(TelephonyManager telephonyManager) {
        // Devices with no phone radio hide the status bar, using the insets controller from API 30
        // and the fullscreen flag below it. The screen is kept on for every device.
        if (Objects.requireNonNull(telephonyManager).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController ctrl = getWindow().getInsetsController();
                if (ctrl != null)
                    ctrl.hide(WindowInsets.Type.statusBars());
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void checkNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notificationPermitted = notificationManager.areNotificationsEnabled();
        if (!notificationPermitted) {
            // "No" stores the flag so onCreate stops asking on pre-33 devices. "Yes" only opens
            // settings, so the prompt returns on the next launch while notifications stay off.
            new AlertDialog.Builder(this).setTitle(getString(R.string.notification_title)).setMessage(getString(R.string.notification_message)).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
            ).setNegativeButton(android.R.string.no,
                    (dialog, which) -> mSp.putBooleanIntoSharedPrefernces(getString(R.string.Nottification_settings), true)
            ).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Only IMMEDIATE updates are started, which block the app until the store flow ends. Flexible
     * updates are never requested.
     */
    private void CheckInAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Request the update.
                if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                info,
                                Webview.this,
                                // The current activity making the update request.
                                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).
                                        setAllowAssetPackDeletion(true). //delete assets that not needed
                                        build(),
                                IN_APP_UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * The query filters on the stored download id. Without a row the loop body never runs, and
     * every path ends in break, so the body runs at most once.
     */
    void installUpdate(Context context) {
        DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long prevDlId = mSp.getIntFromSharedPrefernces("DownloadIDS", 0);
        DownloadManager.Query dlQuery = new DownloadManager.Query();
        dlQuery.setFilterById(prevDlId);
        Cursor dlQueryCursor = dlManager.query(dlQuery);
        while (dlQueryCursor.moveToFirst()) {
            @SuppressLint("Range") int dlState = dlQueryCursor.getInt(dlQueryCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            @SuppressLint("Range") String dlLocalUri = dlQueryCursor.getString(dlQueryCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            @SuppressLint("Range") String dlMimeType = dlQueryCursor.getString(dlQueryCursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if (dlState == DownloadManager.STATUS_SUCCESSFUL) {
                if (dlLocalUri == null)
                    break;
                File file = new File(Uri.parse(dlLocalUri).getPath());
                Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setDataAndType(fileUri, dlMimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            break;
        }
        dlQueryCursor.close();
    }
}
