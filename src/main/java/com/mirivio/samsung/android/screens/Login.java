package com.mirivio.samsung.android.screens;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.BackgroundTask;
import com.mirivio.samsung.android.web.UrlAction;

import java.io.Serializable;

/**
 * Web screen that opens the store page picked by the LINK_TO_LAUNCH extra. Its result stays
 * RESULT_OK unless loading the page fails.
 */
public class Login extends WebActivity
{
  private static final String TAG = Login.class.getSimpleName();

  private Class<?> contentClass;

  private int linkId;

  private View loadingView;

  /**
   * Gives ids 1 to 3 a localized title and any other id an empty one. On any exception the result
   * becomes RESULT_CANCELED, this screen closes and ContentUnavailablePage opens with the original content
   * class.
   */
  private void createReloadAction()
  {
    try
    {
      String url = WebStoreNavigator.instance.getPageUrl(linkId);
      String title = "";
      if (linkId == WebStoreNavigator.PAGE_LOGIN)
        title = getString(R.string.hq);
      else if (linkId == WebStoreNavigator.PAGE_REGISTER)
        title = getString(R.string.aC);
      else if (linkId == WebStoreNavigator.PAGE_FORGOT_PASSWORD) title = getString(R.string.eH);

      webView.loadUrlWithTitle(url, title);
      // Only links 1 and 2 record the KOBO content origin.
      if ((linkId == WebStoreNavigator.PAGE_LOGIN) || (linkId == WebStoreNavigator.PAGE_REGISTER))
      {
        new BackgroundTask()
        {
          @Override
          public void run() {
            Login.this.repository.clearContent(ContentOriginFilter.KOBO);
          }
        };
      }
    }
    catch (Exception e) {
      Log.e(TAG, "", e);
      setResult(RESULT_CANCELED);
      Intent intent = new Intent(this, ContentUnavailablePage.class);
      intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, contentClass);
      finish();
      startActivity(intent);
    }
  }

  private void createRetryAction()
  {
    // Called on create and on every configuration change, so the loading view follows rotation. It
    // is shown only in portrait and is otherwise gone.
    if (UIHelper.INSTANCE.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
      this.loadingView.setVisibility(View.VISIBLE);
    else
      this.loadingView.setVisibility(View.GONE); 
  }

  @Override
  protected void onWebEvent(UrlAction urlAction)
  {
    // A deferred action closes this screen. A null action is ignored.
    if ((urlAction != null) && (urlAction.isDeferred()))
    {
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The screen closes only when a non-anonymous account exists once the child
    // returns.
    if (resultCode == RESULT_OK)
    {
      UserAccount account = this.repository.getCurrentUser();
      if ((account != null) && (!account.isAnonymous()))
      {
        ActivitiesManager.instance.notifyRemoteContent();
        finish();
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    createRetryAction();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.loadingView = findViewById(R.id.dO);

    createRetryAction();

    Intent intent = getIntent();
    if (intent != null)
    {
      // The default result is OK with the launching intent echoed back. Only the failure path in
      // createReloadAction overrides it.
      setResult(RESULT_OK, intent);

      Bundle bundle = intent.getExtras();
      if (bundle != null)
      {
        this.linkId = bundle.getInt("LINK_TO_LAUNCH");

        Serializable obj = bundle.getSerializable(KoboActivity.EXTRA_CALLING_ACTIVITY);
        this.contentClass = ((Class)obj);
      }

      // A missing, zero or negative LINK_TO_LAUNCH falls back to link 1.
      if (this.linkId <= 0)
        this.linkId = WebStoreNavigator.PAGE_LOGIN;
    }
    else
    {
      setResult(RESULT_OK);
    }

    createReloadAction();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The web view gets the first chance to consume the back key, and the activity gets
    // it only if the web view declines.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null))
    {
      if (!this.webView.handleBackKey(keyCode, event))
        return super.onKeyDown(keyCode, event);
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    View progressContainer = findViewById(R.id.eZ);
    if (progressContainer != null)
    {
      ProgressBar progress = (ProgressBar)progressContainer;
      // The progress bar is hidden on every resume.
      progress.setVisibility(View.GONE);
    }
  }
}
