/*
 * Provides the base class for Facebook actions that run after a login dialog. When the dialog
 * completes, onComplete queries the Graph "me" path, and GraphRequestListener stores the user's
 * name through credentials.e. On every outcome, success or error, it then calls
 * finishSaveCredentials. That method saves the session through FacebookManager and, on success,
 * broadcasts ACTION_LOGIN_SUCCESSFUL and calls the subclass's perform(). On failure it shows the
 * login prompt. Dialog errors go to FacebookHelper.showLoginFailure; a cancel is only logged.
 */
package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookAuthenticatedAction implements Facebook.DialogListener, FacebookAction {
    protected static final String PARAM_MESSAGE = "message";
    protected static final String PARAM_PICTURE = "picture";
    protected static final String PARAM_NAME = "name";
    protected static final String PARAM_CAPTION = "caption";
    protected static final String PARAM_DESCRIPTION = "description";
    protected static final String PARAM_LINK = "link";
    protected static final String PARAM_ACTIONS = "actions";

    protected static final String GRAPH_ME_PATH = "me";
    protected static final String PARAM_USER_NAME = "name";

    protected static final String UTM_SUFFIX = "?utm_source=facebook&utm_medium=readinglife&utm_campaign=share&utm_content=";
    protected static final String QUOTE = "\"";
    protected static final String FEED_PATH = "me/feed";

    protected static final String SHARE_IMAGE_URL = "http://ecimages.readmore.example/Merchandising.ashx?Resource=fb_share_generic_bookcover.jpg";
    protected static final String PUBLISH_PERMISSION = "stream.publish";
    protected static final String HTTP_METHOD_POST = "POST";
    private static final String TAG = FacebookAuthenticatedAction.class.getSimpleName();
    /**
     * Computed once when the class loads. If the current config has no website URL, the built-in
     * default site is used.
     */
    protected static final String SITE_URL = ContentRepository.getInstance().getCurrentConfig().getWebsiteUrl() == null ? "http://www.readmore.example" : ContentRepository.getInstance().getCurrentConfig().getWebsiteUrl();
    /**
     * The referral link used in the "actions" parameter built by addTryKoboParams.
     */
    protected static final String READING_LIFE_URL = SITE_URL + "/readinglife?utm_source=facebook&utm_medium=readinglife&utm_campaign=referral";

    protected Activity activity;
    protected Facebook credentials;

    FacebookAuthenticatedAction(Activity activity, Facebook credentials) {
        this.activity = activity;
        this.credentials = credentials;
    }

    /**
     * Sent through LocalBroadcastManager with the application context, so only receivers inside
     * this app get it.
     */
    private void broadcastLoginChanged() {
        Intent intent = new Intent(FacebookManager.ACTION_LOGIN_SUCCESSFUL);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
    }

    /**
     * If saving fails, perform() is never called and the login prompt is shown instead.
     */
    private void finishSaveCredentials() {
        if (FacebookManager.INSTANCE.saveSession(credentials)) {
            broadcastLoginChanged();
            perform();
        } else {
            Log.e(TAG, "Facebook: Unable to save credentials");
            showLoginError();
        }
    }

    public abstract int getActionId();

    /**
     * Writes a JSON object with "name" (string R.string.hS) and "link" (READING_LIFE_URL) as a
     * string under the "actions" key. If JSON building throws, the key is left unset and the error
     * is only logged.
     */
    protected void addTryKoboParams(Bundle params) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("name", Application.getAppContext().getString(R.string.hS));
            jo.put("link", READING_LIFE_URL);
            String value = jo.toString();
            params.putString("actions", value);
        } catch (JSONException e) {
            Log.e(TAG, "Error adding Try Readmore params", e);
        }

    }

    @Override
    public void onError(DialogError dialogError) {
        Log.e(TAG, "Facebook Dialog Error", dialogError);
        reportError(dialogError);
    }

    @Override
    public void onFacebookError(FacebookError error) {
        Log.e(TAG, "Facebook Error", error);
        reportError(error);
    }

    public void reportError(Throwable error) {
        FacebookHelper.INSTANCE.showLoginFailure(activity, error);
    }

    /**
     * The bundle carries only the action id, so the receiver can tell which subclass to rebuild.
     */
    public Bundle createArguments() {
        Bundle result = new Bundle();
        result.putInt("FACEBOOK_ACTION_KEY", getActionId());
        return result;
    }

    @Override
    public void onComplete(Bundle values) {
        Log.d(TAG, "Facebook: Login complete");
        AsyncFacebookRunner graph = new AsyncFacebookRunner(credentials);
        // The request runs asynchronously, so perform() happens later on the listener's callback
        // rather than inside this call.
        graph.request(GRAPH_ME_PATH, new GraphRequestListener());
    }

    @Override
    public void perform() {

    }

    public void showLoginError() {
        FacebookHelper.INSTANCE.showLoginPrompt(activity);
    }

    @Override
    public void onCancel() {
        Log.e(TAG, "Facebook Action Cancelled");
    }

    /**
     * The default title; ExplicitLoginAction returns R.string.dN instead.
     */
    public int getTitleResource() {
        return R.string.dO;
    }

    /**
     * Every callback, errors included, ends in finishSaveCredentials, so a failed name lookup
     * never blocks the login itself.
     */
    private class GraphRequestListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onIOException(IOException error, Object state) {
            Log.d(TAG, "Facebook IOException", error);
            finishSaveCredentials();
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException error, Object state) {
            Log.d(TAG, "Facebook FileNotFoundException", error);
            finishSaveCredentials();
        }

        @Override
        public void onMalformedURLException(MalformedURLException error, Object state) {
            Log.d(TAG, "Facebook MalformedURLException", error);
            finishSaveCredentials();
        }

        @Override
        public void onFacebookError(FacebookError error, Object state) {
            Log.d(TAG, "Facebook Error", error);
            finishSaveCredentials();
        }

        @Override
        public void onComplete(String response, Object state) {
            if (Application.debugMode) {
                Log.d(TAG, "Facebook: Request complete: " + response);
            }
            // name stays empty if parsing fails or the "name" field is missing, and the save still
            // goes ahead.
            String name = "";
            try {
                JSONObject jsonResponse = Util.parseJson(response);
                name = jsonResponse.getString(PARAM_USER_NAME);
            } catch (JSONException e) {
                Log.d(TAG, "Error requesting user name", e);
            } catch (FacebookError e) {
                Log.d(TAG, "Error requesting user name", e);
            }
            credentials.e(name);
            finishSaveCredentials();
        }
    }


}
