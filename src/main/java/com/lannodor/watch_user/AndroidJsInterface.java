/*
 * Bridges a WebView page and the app: methods marked @JavascriptInterface are called from page
 * script, read or write values in MySharedPreferences, and answer by posting JavaScript back
 * through EvalueteJsFromString onto the WebView's thread. Ping drives push registration. It
 * reconciles the stored device ids, asks the page to unregister a stale id, then registers with
 * the token, the JSON device metadata from MetadataGet and the token type. The script built by
 * getBase64StringFromBlobUrl calls back into getBase64FromBlobData, which writes the decoded CSV
 * to app storage and posts a notification that opens it. setUserTag and setLoggedIn cast the
 * context to Webview, so the bridge must be built with that activity.
 */
package com.lannodor.watch_user;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJsInterface implements JsInterface {
    private static final String TAG = "AndroidJsInterface";
    private final Context mContext;
    private final WebView mWebView;
    private final MySharedPreferences mSp;
    private final MyNotification mN;
    /**
     * Notification channel id for report-download notifications; the channel is created just
     * before each such notification is posted.
     */
    String CHANNEL_ID = "DownloadReports";

    /**
     * The context is kept both as a plain Context and as the Webview activity that later calls
     * cast it to; the preference and notification helpers are built once per bridge.
     */
    AndroidJsInterface(Context context, WebView webView){
        mContext = context;
        mWebView = webView;
        mSp = new MySharedPreferences(context);
        mN = new MyNotification(context);
    }

    @Override
    @JavascriptInterface
    public void setUserTag(boolean enable){
        Log.d(TAG, "setUserTag:"+enable);
        mSp.putBooleanIntoSharedPrefernces(mContext.getResources().getString(R.string.user_tag),enable);
        ((Webview)mContext).EnableTag(enable);
    }
    /**
     * Maps the SIM's operator code (MCC+MNC from getSimOperator) to a carrier name; a null manager
     * or a null code yields the literal text "Null". Codes outside the switch return the code
     * joined to the network operator name, e.g. code "12345" with network name "Net" gives
     * "12345:Net".
     */
    public String getSimOperatorByMnc(TelephonyManager manager) {
        String operator = null;
        if (manager != null) {
            operator = manager.getSimOperator();
        }
        if (operator == null) {
            return  "Null";
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                Log.i(TAG, "China Mobile");
                return  "China Mobile";
            case "46001":
            case "46006":
            case "46009":
                Log.i(TAG, "China Unicom");
                return "China Unicom";
            case "46003":
            case "46005":
            case "46011":
                Log.i(TAG, "China Telecom");
                return "China Telecom";
            case "46020":
                Log.i(TAG, "China Tietong");
                return "China Tietong";
            default:
                // manager is non-null here, because a null manager leaves operator null and the
                // method returns earlier.
                Log.i(TAG, manager.getNetworkOperatorName());
                return operator + ":" + manager.getNetworkOperatorName();
        }
    }
    /**
     * Builds a JSON object of Build fields, the app version name, the stored web client version
     * and the carrier, and returns its string. A JSONException only stops further keys, so the
     * page receives whatever was added before it.
     */
    private String MetadataGet(){
        JSONObject jMetadata = new JSONObject();
        try{
            jMetadata.put("board", Build.BOARD);
            jMetadata.put("bootloader", Build.BOOTLOADER);
            jMetadata.put("brand", Build.BRAND);
            jMetadata.put("device", Build.DEVICE);
            jMetadata.put("display", Build.DISPLAY);
            jMetadata.put("hardware", Build.HARDWARE);
            jMetadata.put("manufacturer", Build.MANUFACTURER);
            jMetadata.put("model", Build.MODEL);
            jMetadata.put("product", Build.PRODUCT);
            jMetadata.put("id", Build.ID);
            jMetadata.put("type", Build.TYPE);
            jMetadata.put("user", Build.USER);
            jMetadata.put("host", Build.HOST);
            jMetadata.put("radioVersion", Build.getRadioVersion());
            jMetadata.put("tags", Build.TAGS);
            jMetadata.put("versionRelease", Build.VERSION.RELEASE);
            jMetadata.put("buildVersion", Build.VERSION.SDK_INT);
            jMetadata.put("incremental", Build.VERSION.INCREMENTAL);
            jMetadata.put("codeName", Build.VERSION.CODENAME);
            jMetadata.put("base", Build.VERSION_CODES.BASE);
            // The partition fields exist only from API 29 (Q), so older devices send JSON without
            // these two keys.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                jMetadata.put("partition", Build.Partition.PARTITION_NAME_SYSTEM);
                jMetadata.put("FingerprintedPartitions", Build.getFingerprintedPartitions());
            }
            jMetadata.put("baseOs", Build.VERSION.BASE_OS);
            jMetadata.put("previewSdk", Build.VERSION.PREVIEW_SDK_INT);
            // A missing package entry only drops AndroidAppVersion; the later keys are still
            // added.
            try {
                PackageInfo pInfo = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
                jMetadata.put("AndroidAppVersion", pInfo.versionName);
            }catch  ( PackageManager.NameNotFoundException e){
                Log.e(TAG,"Ping:versionName:"+e.getMessage());
            }
            jMetadata.put("AndoroidWebCleintVersion",mSp.getStringFromSharedPrefernces(
                    mContext.
                            getResources().getString(R.string.webClientVersion),""));
            // Any runtime failure in the carrier lookup is swallowed, so the metadata still
            // returns, just without SimOperatorByMnc.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                jMetadata.put("SimOperatorByMnc", getSimOperatorByMnc(telephonyManager));
            }catch (Exception e)
            {
                Log.d(TAG, "MetadataGet: error");
            }

        }
        catch (JSONException e){
            Log.e(TAG,"Ping:jMetadata:"+e.getMessage());
        }
        return jMetadata.toString();
    }

    @Override
    @JavascriptInterface
    public void copyToClipboard(String codeToCopy) {
        // Replaces the primary clip with the given text as plain text labelled "demo".
        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("demo",codeToCopy);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    @JavascriptInterface
    public void GetLocation(){
        // Passes the stored location string to the page's SendLocation; when nothing is stored,
        // String.format renders the null as the text "null".
        EvalueteJsFromString(String.format("SendLocation('%s');",
                mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.tagLocation), null)));
    }

    @Override
    @JavascriptInterface
    public void Ping() {
        Log.d(TAG, "Ping");

        String token = mSp.getStringFromSharedPrefernces(
                mContext.getResources().getString(R.string.token), null);
        if(token !=null){
            Log.d(TAG, "Ping New Token");
            String androidId = mSp.getStringFromSharedPrefernces(
                    mContext.getResources().getString(R.string.androidImei), null);

            String oldAndroidId = mSp.getStringFromSharedPrefernces(
                    mContext.getResources().getString(R.string.androidId), null);
            // No androidImei value: ANDROID_ID becomes the id. If it differs from the saved
            // androidId it is saved, and a different earlier id is unregistered; on a first run
            // the saved value is null, so nothing is unregistered.
            if(androidId ==null){
                androidId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if(!androidId.equals(oldAndroidId)){
                    mSp.putStringIntoSharedPrefernces(mContext.getResources().
                            getString(R.string.androidId), androidId);
                    if(oldAndroidId != null) {
                        /**Send Un RegisterPush notification with the oldId***/
                        EvalueteJsFromString(String.format(
                                "unRegisterPushNotification('%s');", oldAndroidId));
                    }
                }
            }
            else{
                // An androidImei value takes precedence, so a saved ANDROID_ID is cleared and
                // unregistered on the page.
                if(oldAndroidId != null) {
                    mSp.putStringIntoSharedPrefernces(mContext.getResources().getString(R.string.androidId), null);
                    /** Ask the web page to unregister the stale id */
                    EvalueteJsFromString(String.format(
                            "unRegisterPushNotification('%s');", oldAndroidId));
                }
            }
            // When no token type has been stored, the firebase token type string is used.
            String tokenType = mSp.getStringFromSharedPrefernces(
                    mContext.getResources().getString(R.string.token_type),
                    mContext.getResources().getString(R.string.token_type_firebase));
            // Each argument is placed inside single quotes, including the metadata JSON, and this
            // script is posted after any unregister script above.
            EvalueteJsFromString(String.format(
                    "registerPushNotification('%s','%s','watch','%s','%s');",
                    androidId, token, MetadataGet(),tokenType));
            Log.d(TAG, "Ping New Token Send");

            // Reapplies the stored user tag, false when never set.
            setUserTag(mSp.getBooleanFromSharedPrefernces(
                    mContext.getResources().
                            getString(R.string.user_tag),false));
        }

    }
    @Override
    @JavascriptInterface
    public void setDebug(boolean enable) {
        try {
            mWebView.post(() -> {
                WebView.setWebContentsDebuggingEnabled(enable);
            });
        }
        catch(Exception e){
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }
    @Override
    @JavascriptInterface
    public void setLoggedIn(boolean loggedIn) {
        Log.d(TAG, "loggedIn:"+loggedIn);
        mSp.putBooleanIntoSharedPrefernces(mContext.getResources().getString(R.string.loggedIn),loggedIn);
        if(!loggedIn) {
            ((Webview) mContext).ClearToken();
            String oldHost =mSp.getStringFromSharedPrefernces(
                    mContext.getResources().getString(R.string.hostKey), "");
            WebStorage.getInstance().deleteAllData();
            // The host defaults to "", so with no stored host the activity is not restarted.
            if(oldHost.length() >0){

                ((Webview) mContext).finish();
                Intent intent = new Intent(mContext, Webview.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Not annotated as a JavaScript interface, so page script cannot call it directly. It queues
     * the script on the WebView's thread, where evaluateJavascript must run, and logs the value
     * the script returns.
     */
    @Override
    public void EvalueteJsFromString(String script){
        // The script may carry the push token, so only its size is logged
        Log.d(TAG, "EvalueteJsFromString:"+script.length()+" chars");
        try {
            mWebView.post(() -> {
                mWebView.evaluateJavascript(script, s -> Log.d(TAG, s));
            });
        }
        catch(Exception e){
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }
    /**
     * True only if some running process is named exactly as the package and has
     * IMPORTANCE_FOREGROUND; a null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) Objects.requireNonNull(context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Posts through MyNotification only while the app is not in the foreground, so no notification
     * appears while the user is in the app.
     */
    private void SendNitify(String message){
        if(!isAppOnForeground(mContext)) {
            String app_name = mContext.getResources().getString(R.string.app_name);
            mN.SendNotification(app_name, message);
        }
    }


    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        convertBase64StringToCsvAndStoreIt(base64Data);
    }

    /**
     * Returns a javascript: URL. For a blob URL it fetches the blob, reads it as a data URL and
     * hands that to Android.getBase64FromBlobData, so it reaches this object only when exposed to
     * the page as Android. Any other URL just logs to the console. The URL is inserted between
     * single quotes unchanged.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        if(blobUrl.startsWith("blob")){
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ blobUrl +"', true);" +
                    "xhr.setRequestHeader('Content-type','text/csv');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobPdf = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobPdf);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }
    /**
     * The file goes to the Downloads folder under the app's external files directory, named from
     * the local time to the second, e.g. Report_yyyy-MM-dd hh-mm-ss_.csv; a file with the same
     * name is overwritten, since append is false.
     */
    private void convertBase64StringToCsvAndStoreIt(String base64Csv) throws IOException {
        String currentDateTime = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss", Locale.getDefault()).format(new Date());
        // Fixed id, so each new report notification replaces the previous one, and
        // cancelDownloadNotification cancels this same id.
        final int notificationId=1;
        File reportFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"Report_"+currentDateTime+"_.csv");
        // The data-URL prefix is removed only when it is exactly the text/csv base64 form; any
        // other prefix stays in the string passed to Base64.decode.
        byte[] csvBytes = Base64.decode(base64Csv.replaceFirst("^data:text/csv;base64,", ""), Base64.DEFAULT);
        FileOutputStream os = new FileOutputStream(reportFile, false);
        os.write(csvBytes);
        os.flush();
        os.close();
        if (reportFile.exists()) {
            // Open downloaded file on File Manager click
            Intent downloadableintent = new Intent();
            downloadableintent.setAction(Intent.ACTION_VIEW);
            // getUriForFile throws IllegalArgumentException if no FileProvider is registered under
            // the package name plus ".provider".
            Uri fileUri = FileProvider.getUriForFile(
                    mContext,
                    mContext.getApplicationContext()
                            .getPackageName() + ".provider", reportFile);

            downloadableintent.setDataAndType(
                    fileUri,
                    MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension("csv"));

            // Lets the app that handles ACTION_VIEW read the content URI without storage
            // permission.
            downloadableintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PendingIntent downloadPendingIntent = PendingIntent.getActivity(mContext, 1,
                    downloadableintent,
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager
                    = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel whose id already exists does not reset the user's settings, so it
            // is safe to repeat this on every download.
            NotificationChannel notificationChannel
                    = new NotificationChannel(CHANNEL_ID, "name",
                    NotificationManager.IMPORTANCE_LOW);

            Notification notif = new Notification.Builder(mContext, CHANNEL_ID)
                    .setContentTitle("File downloaded")
                    .setContentIntent(downloadPendingIntent)
                    .setChannelId(CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .build();

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(notificationId, notif);
            }

        }
    }
    /**
     * Cancels notification id 1, the id used for the report-download notification.
     */
    private static void cancelDownloadNotification(NotificationManager notificationManager) {
        notificationManager.cancel(1);
    }
}
