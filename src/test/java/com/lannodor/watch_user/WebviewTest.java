package com.lannodor.watch_user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    @Test
    public void launcherLoadsTheChinaHost() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(Webview.class.getName(), launcher.activityInfo.name);

        Webview activity = Robolectric.buildActivity(Webview.class, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webviewid);
        assertEquals("https://watch.lannodor.cn", shadowOf(webView).getLastLoadedUrl());
    }
}
