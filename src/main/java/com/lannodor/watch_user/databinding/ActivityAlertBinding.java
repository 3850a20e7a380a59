/*
 * Inflates activity_alert without attaching it to a parent and keeps its root view, which getRoot
 * returns.
 */
package com.lannodor.watch_user.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.lannodor.watch_user.R;

/** View binding of layout activity_alert. */
public final class ActivityAlertBinding {
    private final View rootView;

    private ActivityAlertBinding(View rootView) {
        this.rootView = rootView;
    }

    public static ActivityAlertBinding inflate(LayoutInflater inflater) {
        return new ActivityAlertBinding(inflater.inflate(R.layout.activity_alert, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
