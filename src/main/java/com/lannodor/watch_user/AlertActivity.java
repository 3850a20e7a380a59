/*
 * Shows the residents who have open alerts and reads each alert aloud from a downloaded sound
 * file. Before the first lines run, the stored token must hold a region (whose JSON gives the
 * server url) and an access token. onStart sets the media folder, asks for the user's language,
 * then calls LoadView. LoadView fetches pictures and alerts on single-thread executors and hands
 * the answers back on the UI thread, where rows and alert items are built and one sound per alert
 * is queued in trackGroups. The MediaPlayer completion listener plays that queue in order. Socket
 * events add or remove items later, and currentLoad discards alert answers from an earlier load.
 */
package com.lannodor.watch_user;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.lannodor.watch_user.databinding.ActivityAlertBinding;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertActivity extends AppCompatActivity implements ISignalRService {

    private static final String TAG = "AlertActivity";
    /**
     * Each is appended to the storage URL and unzipped into unzipped_files, which gives
     * locales/<lang>/monitor.json and sounds/<lang>/<code>.mp3.
     */
    private static final List<String> ZIP_FILE_NAMES = Arrays.asList(
            "locales.zip",
            "sounds.zip"
    );

    /**
     * Built anew in each onStart and stopped in onStop; its events arrive through
     * onAlertEventReceived.
     */
    private SignalRService signalRService;
    /**
     * Root for locales/<lang> and sounds/<lang>; onStart sets it before LoadView, and AddAlert and
     * the unzip listener both read it.
     */
    private File mMultimediaDestinationDir;
    private LinearLayout linearLayout;
    /**
     * Holds the "token" JSON string whose region and accessToken every request uses.
     */
    private MySharedPreferences mSp;
    private DownloadUtility downloadUtility;
    private GestureDetector gestureDetector;
    private MediaPlayer mediaPlayer;
    /**
     * Play queue of one group per alert added since the last LoadView, each holding a single mp3
     * path.
     */
    private ArrayList<TrackGroup> trackGroups;
    private Random random = new Random();
    /**
     * Resident id to base64 picture, or to null when the server sent none; LoadView does not clear
     * it, so a later answer overwrites entries by id.
     */
    private Map<String, String> base64ImageMap = new HashMap<>();
    /**
     * Volatile because fetchLangData writes it on an executor thread while the UI thread reads it;
     * until that answer arrives, paths use "en".
     */
    private volatile String mUserLang = "en";

    /**
     * Position in the queue: the group, then the track within it.
     */
    private int currentGroupIndex = 0;
    private int currentTrackIndex = 0;
    /**
     * Raised by each LoadView; fetchAlertData compares against it to discard answers from an
     * earlier load.
     */
    private int currentLoad = 0;

    private static final int STORAGE_PERMISSION_CODE = 100;
    /**
     * Minimum horizontal travel in pixels, and minimum fling speed in pixels per second, for a
     * swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /**
     * Builds the views, the swipe detector and the player, then starts the zip download either now
     * or after the permission answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityAlertBinding.inflate(getLayoutInflater()).getRoot());
        mSp = new MySharedPreferences(this);

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        linearLayout = nestedScrollView.findViewById(R.id.linearLayout);
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());
        // Returning the detector's result lets the scroll view keep every touch the swipe listener
        // does not consume.
        nestedScrollView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        downloadUtility = new DownloadUtility(this);

        mediaPlayer = new MediaPlayer();
        // Each finished track advances the queue, so the alert sounds play back to back.
        mediaPlayer.setOnCompletionListener(mp -> playNextTrack());
        trackGroups = new ArrayList<>();

        // Check for storage permissions, which Android 10 and later no longer need for downloads
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request permissions if not granted
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        } else {
            // Initialize DownloadUtility if permissions are already granted
            try {
                initializeDownloadUtility();
            } catch (JSONException e) {
                // A token that does not parse ends the app here, unlike onStart, which only logs
                // it.
                throw new RuntimeException(e);
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Plays the track at currentGroupIndex and currentTrackIndex, and does nothing when either
     * index is past the end or a track is playing, which then goes on and is followed by the queue.
     * If the file is missing, the IOException is logged and the chain moves on to the next track.
     */
    private void playTrack() {
        // Once the queue has run out, currentGroupIndex equals the size, so a group appended later
        // is started by the next call.
        if (currentGroupIndex < trackGroups.size() && !mediaPlayer.isPlaying()) {
            TrackGroup currentGroup = trackGroups.get(currentGroupIndex);
            ArrayList<String> tracks = currentGroup.getTracks();
            if (currentTrackIndex < tracks.size()) {
                String trackPath = tracks.get(currentTrackIndex);
                try {
                    // The player may be in the completed state after the previous track, and
                    // setDataSource needs it idle again.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(this, Uri.fromFile(new File(trackPath)));
                    // prepare is synchronous and runs on the UI thread.
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                } catch (IOException e) {
                    e.printStackTrace();
                    playNextTrack();
                }
            }
        }
    }

    /**
     * Moves to the next track, or to track 0 of the next group when the group is done. Example:
     * with one track per group, (0,0) becomes index 1, which is not below size 1, so it becomes
     * (1,0). get needs currentGroupIndex in range, which holds when this follows a track that
     * playTrack started or failed.
     */
    private void playNextTrack() {
        currentTrackIndex++;
        if (currentTrackIndex >= trackGroups.get(currentGroupIndex).getTracks().size()) {
            currentTrackIndex = 0;
            currentGroupIndex++;
        }
        playTrack();
    }

    /**
     * Closes the screen on a right swipe; a left swipe is consumed but does nothing.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event can be null when the gesture began outside this detector.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Example: diffX 150, diffY 40 and velocityX 500 pass every test and, being positive,
            // finish the activity; diffX 150 with diffY 200 is a vertical scroll and is left
            // alone.
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight();
                }
                return true;
            }
            return false;
        }
    }

    private void onSwipeRight() {
        finish();
    }


    /**
     * region is itself a JSON string; its url is joined directly to the paths below, so it must
     * end with a slash to give <url>api/v1/...
     */
    public String GetDomain(String region) throws JSONException {
        JSONObject jsonObject = new JSONObject(region);
        return jsonObject.getString("url");
    }
    public String GetAlertUrl(String region) throws JSONException {
        return GetDomain(region) + "api/v1/residents?include=Alerts&include=devices";
    }

    public String GetPictureUrl(String region) throws JSONException {
        return GetDomain(region) + "api/v1/residents/picture";
    }
    public String GetUserlangUrl(String region) throws JSONException {
        return GetDomain(region) + "api/v1/users/profile?include=role";
    }
    public String GetStorageUrl(String region) throws JSONException {
        return GetDomain(region) + "multimedia/";
    }

    /**
     * Clears the rows and the play queue, then requests pictures and alerts for the stored region.
     */
    private void LoadView(){
        linearLayout.removeAllViews();
        // The rebuilt list queues its alerts' sounds anew, and the answer to an earlier load is
        // dropped, so no resident is listed twice.
        currentLoad++;
        // Stops any current sound. The queue and both indexes are cleared because the rebuilt rows
        // queue their groups again from zero.
        mediaPlayer.reset();
        trackGroups.clear();
        currentGroupIndex = 0;
        currentTrackIndex = 0;
        String json = mSp.getStringFromSharedPrefernces("token", null);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String baseUrlPicture = GetPictureUrl(jsonObject.getString("region"));
            // Pictures and alerts come back on separate threads in no set order. A row built
            // before the picture answer is stored shows initials instead.
            fetchPictureData(baseUrlPicture, jsonObject.getString("accessToken"));

            String baseUrlAlert = GetAlertUrl(jsonObject.getString("region"));
            fetchAlertData(baseUrlAlert, jsonObject.getString("accessToken"));

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Must be set before LoadView, since building alert items reads it.
            mMultimediaDestinationDir = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "unzipped_files");
            String json = mSp.getStringFromSharedPrefernces("token", null);
            JSONObject jsonObject = new JSONObject(json);

            // Runs at the same time as LoadView, so the first rows may still read the previous or
            // default language.
            fetchLangData(GetUserlangUrl(jsonObject.getString("region")), jsonObject.getString("accessToken"));
            LoadView();

            // Setup SignalRService
            signalRService = new SignalRService(GetDomain(jsonObject.getString("region")), jsonObject.getString("accessToken"), this);
            // The connection is started before the alert subscription; the event handler posts its
            // view work to the UI thread itself.
            signalRService.startConnection();
            signalRService.subscribeToAlertEvent();
        } catch (JSONException exception) {
            // A malformed token is logged here rather than rethrown.
            Log.d(TAG, exception.toString());

        }
    }

    /**
     * Downloads both zips, unzips each one that arrived, then rebuilds the list so alerts read the
     * fresh locale and sound files.
     */
    private void initializeDownloadUtility() throws JSONException {
        String json = mSp.getStringFromSharedPrefernces("token", null);
        JSONObject jsonObject = new JSONObject(json);
        // Replaces the instance made in onCreate; the listener below belongs to this one.
        downloadUtility = new DownloadUtility(this);
        downloadUtility.downloadFiles(GetStorageUrl(jsonObject.getString("region")), ZIP_FILE_NAMES, false);

        downloadUtility.setMultiDownloadCompleteListener(new DownloadUtility.MultiDownloadCompleteListener() {
            @Override
            public void onAllDownloadsComplete(List<File> downloadedFiles, List<String> fileNames) {
                for (File file : downloadedFiles) {
                    try {
                        // A zip that fails to unzip is logged, the rest are still unzipped, and
                        // LoadView still runs.
                        ZipUtility.unzip(file, mMultimediaDestinationDir, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                LoadView();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // Only the first result, the write permission, is checked; on denial nothing is
            // downloaded, while onStart still loads the list from files already present.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    initializeDownloadUtility();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Stores each item's self id with its picture text. A JSONException stops the loop but keeps
     * the entries already stored.
     */
    private void populateBase64Images(JSONObject jsonResponse) {
        try {
            JSONArray jsonArray = jsonResponse.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject pictureObject = jsonArray.getJSONObject(i);
                String id = pictureObject.getJSONObject("self").getString("id");
                String base64Text = pictureObject.getString("picture");
                // JSON null reads back through getString as the text "null", so it is treated like
                // an empty picture.
                if(base64Text.equals("") || base64Text.equals("null"))
                    base64Text = null;
                base64ImageMap.put(id,base64Text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchPictureData(String baseUrl, String accessToken) {
        // A new executor is created for every call, and shut down once its task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HttpUtils httpUtils = new HttpUtils();
            String jsonResponse = httpUtils.get(baseUrl, accessToken, null);
            try {
                JSONObject jsonResponseObject = new JSONObject(jsonResponse);
                // Parsing runs on the worker; the map is written only on the UI thread, where rows
                // read it.
                runOnUiThread(() -> populateBase64Images(jsonResponseObject));
            } catch (Exception e) {
                // A failed request (null) or a body that is not JSON leaves the initials shown.
                Log.e(TAG, e.toString());
            }
        });
        executor.shutdown();
    }

    private void fetchLangData(String baseUrl, String accessToken) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HttpUtils httpUtils = new HttpUtils();
            String jsonResponse = httpUtils.get(baseUrl, accessToken, null);
            try {
                // Parse JSON response
                JSONObject jsonObject = new JSONObject(jsonResponse);
                // A missing "language" key or a failed request leaves the previous language in
                // place; no view is rebuilt when it changes.
                mUserLang = jsonObject.getString("language");
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        });
        executor.shutdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native player; it must not be used after this.
        mediaPlayer.release();
    }

    private void fetchAlertData(String baseUrl, String accessToken) {
        // Taken on the UI thread at request time. Example: two LoadView calls give loads 1 and 2,
        // and an answer for load 1 that arrives after currentLoad is 2 is dropped.
        int load = currentLoad;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HttpUtils httpUtils = new HttpUtils();
            String jsonResponse = httpUtils.get(baseUrl, accessToken, null);
            runOnUiThread(() -> {
                // A null answer from a failed request still reaches parseJsonResponse, which logs
                // the parse error.
                if (load == currentLoad)
                    parseJsonResponse(jsonResponse);
            });
        });
        executor.shutdown();
    }

    @Override
    protected void onStop() {
        super.onStop();
        signalRService.stopConnection();
        // Rows are dropped here and rebuilt by LoadView in the next onStart.
        linearLayout.removeAllViews();
    }

    /**
     * Returns null when the text is not valid base64 (decode throws IllegalArgumentException) or
     * the bytes are not an image BitmapFactory can read.
     */
    public Bitmap base64ToBitmap(String base64) {

        try {
            String base64Image = base64;
            // Removes a data URI prefix by keeping the text after the first comma:
            // "prefix,payload" becomes "payload".
            if (base64.contains(",")) {
                String[] parts = base64.split(",");
                base64Image = parts[1];
            }

            byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    private View SetResidentView(ResidentDto dto){
        View residentView = getLayoutInflater().inflate(R.layout.resident_item, linearLayout, false);

        // The resident id tag is how removeResidentByIdAndAlert and addAlertsByResident find this
        // row again.
        residentView.setTag(dto.residentId);

        ImageView resident_image = residentView.findViewById(R.id.resident_image);
        // Each row gets a new random background colour every time it is built.
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);

        // Create the color using Color.rgb() method
        int color = Color.rgb(red, green, blue);
        resident_image.setBackgroundColor(color);

        // Set patient image
        String base64 = base64ImageMap.get(dto.residentId);
        // A picture that does not decode leaves the image empty and also sets no initials.
        if(base64 != null){
            Bitmap patient_image_bitmap = base64ToBitmap(base64);
            if(patient_image_bitmap != null)
                resident_image.setImageBitmap(patient_image_bitmap);
        }else {
            TextView resident_image_name = residentView.findViewById(R.id.resident_image_name);
            // First letter of the first name in upper case plus first letter of the last name in
            // lower case: "Jane Smith" gives "Js".
            resident_image_name.setText(String.format("%s%s", dto.first.substring(0,1).toUpperCase(), dto.last.substring(0,1).toLowerCase()));
        }
        // Set resident name; tapping it toggles the alert list
        TextView residentName = residentView.findViewById(R.id.resident_name);
        residentName.setText(dto.name);
        LinearLayout residentAlertLayout = residentView.findViewById(R.id.resident_alert);
        residentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (residentAlertLayout.getVisibility() == View.VISIBLE) {
                    residentAlertLayout.setVisibility(View.GONE);
                } else {
                    residentAlertLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        return residentView;
    }
    /**
     * Adds a row for each resident with at least one alert that is neither done nor canceled. A
     * JSONException skips only that resident.
     */
    private void addResidents(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject itemObject = jsonArray.getJSONObject(i);

                //Add resident
                JSONArray alertObjects = itemObject.getJSONArray("alerts");
                if (alertObjects.length() != 0) {
                    ResidentDto dto = new ResidentDto();
                    dto.first = itemObject.getString("firstName");
                    dto.last = itemObject.getString("lastName");
                    dto.name = String.format("%s %s", dto.first,dto.last);
                    dto.residentId = itemObject.getJSONObject("self").getString("id");
                    dto.Room = null;
                    dto.Bed = null;

                    // Set resident position
                    JSONArray devicesArray = itemObject.getJSONArray("devices");
                    if(devicesArray.length() > 0){
                        // Room and bed come from the first device only; with no devices both stay
                        // null.
                        dto.Room = devicesArray.getJSONObject(0).getString("room");
                        dto.Bed = devicesArray.getJSONObject(0).getString("bed");
                    }

                    View residentView = SetResidentView(dto);

                    //Add alerts
                    LinearLayout alertLayout = residentView.findViewById(R.id.resident_alert);
                    addAlerts(itemObject.getJSONArray("alerts"), residentView, dto);

                    // When every alert was done, canceled or failed to load, the row is never
                    // attached.
                    if(alertLayout.getChildCount() > 0){
                        linearLayout.addView(residentView);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares each alert's status with the text values "canceled" and "done"; the self id becomes
     * the code used as the locale key and the mp3 name.
     */
    private void addAlerts(JSONArray jsonArray, View residentView, ResidentDto dto) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject alertObject = null;
            try {
                alertObject = jsonArray.getJSONObject(i);

                //Add Alerts
                if(alertObject.getString("status").equals(AlertSocket.AlertStatusSocket.CANCELED.toString()) || alertObject.getString("status").equals(AlertSocket.AlertStatusSocket.DONE.toString())){}
                else {
                    String code = alertObject.getJSONObject("self").getString("id");
                    AddAlert(code, residentView, dto);
                }
            } catch (JSONException e) {
                // A failing alert, such as a code missing from monitor.json, is logged, and the
                // next alerts are still tried.
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues one group only and does not start playback. Example: language "en" and code "X" give
     * unzipped_files/sounds/en/X.mp3; dto is not read.
     */
    private void setupTrackGroups(String alertCode, ResidentDto dto) {
        File soundDir = new File(mMultimediaDestinationDir, String.format("sounds/%s", mUserLang));
        ArrayList<String> tracks = new ArrayList<>();
        tracks.add(soundDir + "/" + alertCode + ".mp3");
        trackGroups.add(new TrackGroup(alertCode, tracks));
    }
    /**
     * Acts on the first row whose tag equals the id; with no match nothing changes.
     */
    public void removeResidentByIdAndAlert(String patientId, String alert_code) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View residentView = linearLayout.getChildAt(i);
            String residentId = (String) residentView.getTag();
            if (residentId != null && residentId.equals(patientId)) {
                // Resident found, remove the matching alert
                LinearLayout alertLayout = residentView.findViewById(R.id.resident_alert);
                removeAlert(alertLayout, residentView, alert_code);
                break; // Alert removed, exit loop
            }
        }
    }
    /**
     * Posted to the UI thread, so it can be called from any thread. Only the first item whose
     * alert_name tag equals the code is removed, and an emptied row is removed too. The queued
     * sound is left in trackGroups.
     */
    private void removeAlert(LinearLayout alertLayout, View residentView, String code) {
        runOnUiThread(() -> {
            for (int i = 0; i < alertLayout.getChildCount(); i++) {
                View alertView = alertLayout.getChildAt(i);
                TextView alertCode = alertView.findViewById(R.id.alert_name);
                try{
                    // An item without a tag throws here; the exception is logged and the loop goes
                    // on.
                    if (alertCode.getTag().toString().equals(code)) {
                        alertLayout.removeView(alertView);
                        break;
                    }
                }catch (Exception e){
                    Log.e(TAG, e.toString());
                }

            }
            if (alertLayout.getChildCount() == 0) {
                linearLayout.removeView(residentView);
            }
        });
    }


    /**
     * Expects totalCount and items. Rows are built first so that playTrack starts the queue
     * LoadView reset to zero; a null or malformed body is only logged.
     */
    private void parseJsonResponse(String jsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            String totalCount = jsonObject.getString("totalCount");
            Log.d(TAG, "totalCount: " + totalCount);
            JSONArray arrayObject = jsonObject.getJSONArray("items");
            addResidents(arrayObject);
            playTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAlertEventReceived(AlertSocket alertSocket) {
        Log.d(TAG, "Event received: "+ alertSocket);
        // Socket statuses are compared with the digit codes of AlertStatus, not the words used for
        // the list: done or canceled removes, open adds, replaces plays again.
        if(Objects.equals(alertSocket.status, AlertSocket.AlertStatus.DONE.toString()) || Objects.equals(alertSocket.status, AlertSocket.AlertStatus.CANCELED.toString())){
            runOnUiThread(() -> removeResidentByIdAndAlert(alertSocket.patientId, alertSocket.alertToken));
        } else if (Objects.equals(alertSocket.status, AlertSocket.AlertStatus.OPEN.toString())) {
            runOnUiThread(() -> {
                addAlertsByResident(alertSocket);
            });
        }
        else if(Objects.equals(alertSocket.status, AlertSocket.AlertStatus.REPLACES.toString())){
            runOnUiThread(() -> {
                // Queues the alert's sound again without touching any row; passing null is
                // harmless since setupTrackGroups does not read dto.
                setupTrackGroups(alertSocket.alertToken, null);
                playTrack();
            });
        } else{ Log.d(TAG, "Event received: "+ alertSocket); }

    }

    /**
     * Reads monitor.json on every call. getString throws JSONException for a code with no entry
     * before anything is inflated or queued, so a failed code leaves no item and no sound.
     */
    void AddAlert(String code, View residentView, ResidentDto dto) throws JSONException {
        File localesDir = new File(mMultimediaDestinationDir, String.format("locales/%s", mUserLang));
        LinearLayout alertLayout = residentView.findViewById(R.id.resident_alert);

        //Add text alert
        String json = JsonFileHandler.readJsonFromFile(new File(localesDir, "monitor.json"));
        JSONObject jsonObject = new JSONObject(json);
        JSONObject alertsObject = jsonObject.getJSONObject("alerts");
        String retrievedValue = alertsObject.getString(code);

        View alertView = getLayoutInflater().inflate(R.layout.alert_item, alertLayout, false);
        TextView alertCode = alertView.findViewById(R.id.alert_name);
        alertCode.setText(retrievedValue);
        // removeAlert matches items on this tag.
        alertCode.setTag(code);
        Button alertButton = alertView.findViewById(R.id.alert_button);
        // The button removes only the item from the screen; its queued sound stays in the queue.
        alertButton.setOnClickListener(v -> removeAlert(alertLayout, residentView, code));

        // The sound is queued before the item is attached; the caller decides when playback
        // starts.
        setupTrackGroups(code, dto);

        alertLayout.addView(alertView);
    }

    /**
     * Reuses the row whose tag matches the patient id, or builds a new one from the event's names,
     * room and bed.
     */
    private void addAlertsByResident(AlertSocket alertSocket) {
        //Add resident
        ResidentDto dto = new ResidentDto();
        dto.first = alertSocket.firstName;
        dto.last = alertSocket.lastName;
        dto.name = String.format("%s %s", dto.first,dto.last);
        dto.residentId = alertSocket.patientId;
        dto.Room = alertSocket.room;
        dto.Bed = alertSocket.bed;

        View residentView = null;
        boolean addResidentFlag = false;
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View childView = linearLayout.getChildAt(i);
            String residentId = (String) childView.getTag();
            if (residentId != null && residentId.equals(alertSocket.patientId)) {
                // if resident found, exit this cycle
                residentView = childView;
                break;
            }
        }if(residentView == null) {
            residentView = SetResidentView(dto);
            addResidentFlag = true;
        }

        //Add alert
        try {
            AddAlert(alertSocket.alertToken, residentView, dto);
            // Starts the queue only when nothing is playing; otherwise the new sound waits its
            // turn.
            playTrack();
            // A new row is attached only after AddAlert succeeds, so a failed code leaves no empty
            // row; the JSONException is logged, as for alerts from the list.
            if(addResidentFlag)
                linearLayout.addView(residentView);
            linearLayout.refreshDrawableState();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
