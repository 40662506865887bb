/*
 * Phone library screen for books being read, built on LibraryBase. When a sync reports FAILED it
 * shows a dialog offering to clear the remote content source; the signed-out layout wires one
 * button to the login screen and another to login with the register page link; the empty-library
 * layout sets a coloured message and links to Discover, Browse and SearchPage.
 */
package com.mirivio.samsung.android.screens.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.screens.LibraryBase;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.tasks.SyncResult;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.TextColorizer;

public class ImReading extends LibraryBase {
	
	/**
	 * Builds, but does not show, the sync-failure dialog: the positive button clears the remote
	 * source, the negative button only dismisses, and key presses go to UIHelper's menu key
	 * listener.
	 */
	private AlertDialog.Builder updateSortLabel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(getString(R.string.cQ))
		.setPositiveButton(R.string.cO, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				clearSource(ContentSource.FROM_REMOTE);
			}
		})
		.setIcon(R.drawable.aR)
		.setTitle(R.string.bt)
		.setNegativeButton(R.string.dP, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setOnKeyListener(UIHelper.INSTANCE.createMenuKeyListener())
		;
		return builder;		
	}
	
	@Override
	public void onSourceChanged(SyncResult result) {
		// Only a FAILED result shows the dialog; other results get the base handling alone.
		super.onSourceChanged(result);
		if (result == SyncResult.FAILED) {
			UIHelper.INSTANCE.showBuilderDialog(this, updateSortLabel());
		}
		
	}
	
	@Override
	protected void onSignedOutLayoutReady()
	{		
		((Button)findViewById(R.id.gv)).setOnClickListener(AppUtils.createNavigationListener(this, Login.class));
		((Button)findViewById(R.id.aK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signIn = new Intent(ImReading.this, Login.class);
                signIn.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Unlike the other button, this sign-in intent carries the register page as the
                // link to launch and the calling activity class, and REORDER_TO_FRONT reuses an
                // existing login activity.
                signIn.putExtra("LINK_TO_LAUNCH", WebStoreNavigator.PAGE_REGISTER);
                signIn.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, ImReading.this.getClass());
                startActivity(signIn);
            }    
        });
		// Pending download notifications are cleared once the signed-out layout is ready.
		DownloadNotifier.getInstance().cancelAll();
	}
	
	@Override
	protected void onEmptyLibraryLayoutReady()
	{
		TextColorizer.INSTANCE.setColoredText(this, R.id.dl,
				R.string.fh, R.color.ad,
				getResources().getString(
						R.string.bn));		
		
		findViewById(R.id.dj).setOnClickListener(AppUtils.createNavigationListener(this, Discover.class));
		findViewById(R.id.dg).setOnClickListener(AppUtils.createNavigationListener(this, Browse.class));
		findViewById(R.id.dn).setOnClickListener(AppUtils.createNavigationListener(this, SearchPage.class));
				
	}
	
	@Override
	protected void onAfterTabsSetup()
	{

	}

}
