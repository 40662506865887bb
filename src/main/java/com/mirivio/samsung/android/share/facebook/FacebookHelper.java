/*
 * A singleton that gathers the user-facing Facebook error handling. It shows message resources
 * through UIHelper, chooses the login prompt by sync state, broadcasts ACTION_ERROR_DIALOG for
 * listeners elsewhere, and finishes text-selector activities. The class-name set is filled once in
 * a static block.
 */
package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.reading.phone.TextSelectorActivityPhone;
import com.mirivio.samsung.android.reading.tablet.TextSelectorActivityTablet;
import com.mirivio.samsung.android.ui.UIHelper;

import java.util.HashSet;
import java.util.Set;

public class FacebookHelper {
    private static final String TAG = FacebookHelper.class.getSimpleName();
    public static FacebookHelper INSTANCE = new FacebookHelper();
    /**
     * Holds exact class names, so subclasses of the two text-selector activities don't match.
     */
    private static final Set<String> interactiveActivityNames = new HashSet<String>();

    static {
        interactiveActivityNames.add(TextSelectorActivityPhone.class.getName());
        interactiveActivityNames.add(TextSelectorActivityTablet.class.getName());
    }

    private FacebookHelper() {}

    public void showGenericError(Activity activity) {
        UIHelper.INSTANCE.showMessageResource(activity, R.string.bs);
    }

    public void showErrorMessage(Activity activity, int messageResId) {
        // The log text is fixed and is written for every messageResId passed in.
        Log.e(TAG, "Facebook interaction needs the device to be online");
        UIHelper.INSTANCE.showMessageResource(activity, messageResId);
    }

    public void showError(Activity activity, Throwable error) {
        Log.e(TAG, "Facebook Error", error);
        showGenericError(activity);
    }

    /**
     * The intent carries no extras; the Throwable is only logged, not sent.
     */
    public void broadcastError(Throwable error) {
        Intent intent = new Intent(FacebookManager.ACTION_ERROR_DIALOG);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
        Log.e(TAG, "Facebook Error", error);
    }

    public void showLoginPrompt(Activity activity) {
        // When sync is disabled the prompt uses R.string.dN; otherwise it uses R.string.bw.
        if (!HttpServerApi.getInstance().isSyncEnabled()) {
            UIHelper.INSTANCE.showMessageResource(activity, R.string.dN);
        } else {
            UIHelper.INSTANCE.showMessageResource(activity, R.string.bw);
        }
    }

    public void showLoginFailure(Activity activity, Throwable error) {
        Log.e(TAG, "Facebook Login Error", error);
        showLoginPrompt(activity);
    }


    /**
     * Finishes the activity if it is one of the text selector screens.
     */
    public void finishIfInteractive(Activity activity) {
        // The match is on the runtime class name, so only the two registered activity classes are
        // finished.
        if (interactiveActivityNames.contains(activity.getClass().getName())) {
            activity.finish();
        }
    }
}
