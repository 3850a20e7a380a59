/*
 * Runs the app under Robolectric as one JUnit method: the androidx start-up provider is set up
 * first, then the launcher activity is resolved from the manifest and built through its lifecycle,
 * and the main looper is idled for five seconds so start-up work posted to it runs. Afterwards it
 * prints the activity's class name, the WebView's last loaded URL, each dialog still showing and
 * every stored preference sorted by key. The window, with the showing dialogs drawn over it, is
 * written to target/start.png.
 */
package com.lannodor.watch_user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, not a test: starts the app under Robolectric as the system would (the
 * manifest's start-up provider, then the launcher activity), lets its start-up run, prints what it
 * shows and writes a screenshot to target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set up before the activity is built so that start-up initializers have run by the time
        // it is created.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher activity found; if the manifest declares none, the list is
        // empty and get(0) throws.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Naming the class makes the intent explicit, so it is the same intent the activity is
        // built with below.
        launch.setClassName(app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // idleFor advances the looper's clock by five seconds, running messages posted with delays
        // up to that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("== Started " + activity.getClass().getSimpleName());
        WebView webView = activity.findViewById(R.id.webviewid);
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                System.out.println("Dialog open: " + describe(dialog));
        System.out.println("Settings stored:");
        // Copying into a TreeMap orders the entries by key, so the printout is the same on each
        // run.
        for (Map.Entry<String, ?> e : new java.util.TreeMap<>(app.getSharedPreferences("watch_user", 0).getAll()).entrySet())
            System.out.println("  " + e.getKey() + " = " + e.getValue());
        File png = new File("target/start.png");
        screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Recognizes the app's two dialogs by a button only that layout has; any other dialog is
     * described by its standard message view, or by toString when it has none.
     */
    private static String describe(Dialog dialog) {
        if (dialog.findViewById(R.id.buttonGoToSettings) != null)
            return "Bluetooth is off (dialog_bluetooth_off)";
        if (dialog.findViewById(R.id.buttonGoToNetworkSettings) != null)
            return "No internet (dialog_network_off)";
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? dialog.toString() : message.getText().toString();
    }

    /** The activity's window with the dialogs that are showing drawn over it. */
    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            View decor = dialog.getWindow().getDecorView();
            // save and restore undo each translation, so offsets don't add up from one dialog to
            // the next.
            canvas.save();
            // Centers the dialog over the window, e.g. a 600-wide dialog on a 1080-wide window is
            // shifted right by 240.
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // Creates the target folder if it is absent, since FileOutputStream does not.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
