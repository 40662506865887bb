/*
 * Shows a content item's purchase page in the web view and handles completion. A deferred web
 * action marks the item purchased, queues it for download at level 3 and returns to the main
 * screen. On back, an item cached below level 3 is checked in the background, queued if the
 * repository reports it purchased, and the page then closes.
 */
package com.mirivio.samsung.android.screens.phone;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.model.MonetizationState;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.WebActivity;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.web.UrlAction;

public class PurchasePage extends WebActivity {

	private static final String TAG = PurchasePage.class.getSimpleName();
	private String contentId;

	
	@Override
	protected boolean isBackEnabled()
	{
		return false;
	}

	/**
	 * Skips ids already queued. A known entry is set to Purchased and added to the library before
	 * local-content listeners are notified and viewers finished; an unknown entry is still queued,
	 * with an empty image id.
	 */
	private void purchaseIfNeeded(String entryId)
	{
		DownloadManager manager = DownloadManager.getInstance();
		
		if (!manager.isQueued(entryId))
		{
			VolumeInfo info = repository.getEntry(entryId);
			String imageId = "";
			if (info != null)
			{
				info.setMonetization(MonetizationState.Purchased.toCode());
				repository.addToLibrary(info);
				ActivitiesManager.instance.notifyLocalContent();
				ActivitiesManager.instance.finishViewers();
				imageId = info.getImageId();
	
			}
			manager.enqueueWithLevel(entryId, imageId, 3);
		}	
	}
	
	@Override
	protected void onWebEvent(UrlAction action)
	{
		// A null or non-deferred action leaves the page open.
		if (action != null && action.isDeferred())
		{
			purchaseIfNeeded(contentId);
			Navigator.instance.finishToMain(this);
		}
	}

	@Override
	public void onCreate(Bundle state) {
		if (Application.hasDemoUser())
		{
			finish();
		}
		// Set before super.onCreate so the theme is in place before views are inflated.
		if (!DeviceUiConfig.instance.isNotPartnerAffiliate()) {
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		super.onCreate(state);
		contentId = (String)getIntent().getSerializableExtra("ContentID");
		String purchaseUrl = "";
		// Any exception building or loading the URL is caught and logged only in debug mode.
		try
		{
			purchaseUrl = WebStoreNavigator.instance.getPurchaseUrl(contentId);
			webView.loadUrlWithTitle(purchaseUrl, getString(R.string.eS));
		} catch (Exception e)
		{
			if (Application.debugMode)
				Log.e(TAG, "Can't load purchaseURL: " + purchaseUrl, e);
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			final String id = (String)getIntent().getSerializableExtra("ContentID");
            int currentCache = EpubCacheManager.getInstance().getCacheLevelForId(id);
            // Below level 3 the key is consumed and the background task decides; at 3 or above the
            // base class handles back.
            if (currentCache < 3)
            {
                new AsyncAction()
                {
                    @Override
                    protected void runInBackground()
                    {
                        try
                        {
                            // Only a purchased entry is queued; if the lookup throws, ImReading is
                            // notified with the remote source and viewers close, and finish runs
                            // either way.
                            VolumeInfo info = repository.findEntryById(id);
                            if (info != null && info.isPurchased())
                            {
                                purchaseIfNeeded(id);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Could not get the volume", e);
                            ActivitiesManager.instance.notifyActivities(ImReading.class, ContentSource.FROM_REMOTE);
                            ActivitiesManager.instance.finishViewers();
                        }
                        finish();
                    }
                };
                return true;		
            }
		}
		return super.onKeyDown(keyCode, event);
	}
}
