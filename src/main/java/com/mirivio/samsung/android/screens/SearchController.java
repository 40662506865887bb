/*
 * Activity with no UI that turns a search intent into the device's own search intent and starts
 * it. The launching intent and any later intent delivered to a running instance both take this
 * path.
 */
package com.mirivio.samsung.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mirivio.samsung.android.device.DeviceInfo;

public class SearchController extends Activity
{
  private void handleIntent(Intent intent)
  {
    String action = intent.getAction();

    if ("android.intent.action.SEARCH".equals(action)) {
      Intent searchIntent = DeviceInfo.instance.toSearchIntent(intent, getApplicationContext());
      startActivity(searchIntent);
    }

    // Every intent ends here, so the activity closes even when the action is not a search.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    handleIntent(intent);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    handleIntent(intent);
  }
}
