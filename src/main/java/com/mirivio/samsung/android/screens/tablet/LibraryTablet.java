/*
 * Tablet library page shown inside a TabletMainPage. The signed-out and empty-library screens are
 * built on the library layout, and the page wires a sort panel with three sort orders plus a
 * list/grid toggle. An ongoing notification is shown while remoteLoadCount is positive. The count
 * goes up in startPopulate and when a remote task starts, and goes down in onSourceChanged and
 * when a remote task finishes or is cancelled. Back closes an open sort panel before keys go to
 * the parent. The sort order is read from settings on each resume.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.LibraryLoadRequest;
import com.mirivio.samsung.android.data.LoadRequest;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.LibraryBase;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.screens.TabViewType;
import com.mirivio.samsung.android.tasks.SyncResult;
import com.mirivio.samsung.android.util.AppUtils;

public class LibraryTablet extends LibraryBase {
    private ViewGroup sortPanel;
    private ImageView sortToggle;
    private ImageView viewToggle;
    /**
     * Built in onCreate, then posted or cancelled under id 100 by updateSyncNotification.
     */
    private Notification ongoingNotification;
    private TabletMainPage mainPage;
    /**
     * Number of remote loads counted as in progress; it never drops below zero.
     */
    private int remoteLoadCount = 0;

    /**
     * Used when no library header is shown: the toggle is hidden and nothing else is wired.
     */
    private void initSortToggle() {
        sortToggle = (ImageView) findViewById(R.id.gu);
        sortToggle.setVisibility(View.GONE);
    }

    private void setupSortPanel() {
        sortPanel = (ViewGroup) findViewById(R.id.gt);
        // The empty listener makes the panel clickable, so taps on its blank area are consumed by
        // the panel.
        sortPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        View signInHere = sortPanel.findViewById(R.id.g);
        TextView buttonText = (TextView) signInHere.findViewById(R.id.h);

        UserAccount account = ContentRepository.getInstance().getCurrentUser();
        // In debug mode, or with a current account that is not anonymous or not authenticated, the
        // button reads i and opens main tab 2. Otherwise, including when there is no account, it
        // reads h and starts the login flow.
        if(Application.debugMode || (account != null && (!account.isAnonymous() || !account.isAuthenticated()))) {
            buttonText.setText(getResources().getText(R.string.i));
            signInHere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainPage.selectTab(2);
                }
            });
        } else {
            buttonText.setText(getResources().getText(R.string.h));
        	signInHere.setOnClickListener(WebStoreNavigator.instance.createLoginListener(this));
        }
       

        sortToggle = (ImageView) findViewById(R.id.gu);
        sortToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel. The fe icon marks it closed and ff marks it open.
                if (sortPanel.getVisibility() == View.VISIBLE) {
                    sortPanel.setVisibility(View.GONE);
                    sortToggle.setImageResource(R.drawable.fe);
                } else {
                    sortPanel.setVisibility(View.VISIBLE);
                    sortToggle.setImageResource(R.drawable.ff);
                }
            }
        });
        viewToggle = (ImageView) findViewById(R.id.hj);
        viewToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleListAndGrid();
            }
        });
        // Brings the list/grid icon in line with the adapter's current view type once the toggle
        // exists.
        onPageSelected();
        findViewById(R.id.af).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sort option changes the order and then closes the panel.
                changeSortType(LibrarySortOrder.BY_TITLE);
                hideSortPanel();
            }
        });
        findViewById(R.id.ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSortType(LibrarySortOrder.BY_AUTHOR);
                hideSortPanel();
            }
        });
        findViewById(R.id.ae).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSortType(LibrarySortOrder.BY_RECENTLY_READ);
                hideSortPanel();
            }
        });
    }

    private boolean isSortPanelVisible() {
        return sortPanel != null && sortPanel.getVisibility() == View.VISIBLE;
    }

    private void hideSortPanel() {
        try {
            // Blocks the calling thread for 200 ms before hiding. If interrupted, the stack trace
            // is printed and the panel is still hidden.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AppUtils.setVisibility(sortPanel, View.GONE);
        if (sortToggle != null) {
            sortToggle.setImageResource(R.drawable.fe);
        }
    }

    protected void updateSortLabel() {
        // Resets the content views, shows the J view and the version label, and hides the main
        // page's navigation.
        resetContentViews();
        findViewById(R.id.J).setVisibility(View.VISIBLE);
        TextView versionView = (TextView)findViewById(R.id.dF);
        versionView.setText(AppUtils.getVersionLabel());
        versionView.setVisibility(View.VISIBLE);
        // mainPage is still null if this runs before onCreate has assigned it.
        if (mainPage != null)
            mainPage.setNavigationVisible(false);
    }

    protected void loadLocalPage() {
        UserAccount account = repository.getCurrentUser();
        // Uses the same account test as setupSortPanel, without the debug override. A matching
        // account gets the bO panel; any other case, including no account, falls back to
        // updateSortLabel.
        if(account != null && (!account.isAnonymous() || !account.isAuthenticated())) {
            resetContentViews();
            if (mainPage != null)
                mainPage.setNavigationVisible(false);
            findViewById(R.id.bO).setVisibility(View.VISIBLE);
        } else {
        	updateSortLabel();
        }
    }

    @Override
    protected void onPageSelected() {
        // The list view gets the cT icon and any other view type gets cS. Nothing changes before
        // the toggle is found.
        if (getAdapter().getViewType() == TabViewType.ListView && viewToggle != null) {
            viewToggle.setImageResource(R.drawable.cT);
        } else if (viewToggle != null) {
            viewToggle.setImageResource(R.drawable.cS);
        }
    }

    protected void resetContentViews() {
        this.setLoadingState(false);
        this.setFooterVisibility(View.GONE);
        // Makes sure the tab host is visible after other layouts may have changed the content.
        AppUtils.setVisibilityById(LibraryTablet.this, android.R.id.tabhost, View.VISIBLE);
    }

    @Override
    protected TabPage.PopulateTabPageTask createPopulateTask(LoadRequest item) {
        return new PopulateLibraryTabletPageTask(item);
    }

    @Override
    protected void setupLayout(int layout) {
        // The signed-out and empty-library layouts reuse the library layout and then show their own
        // content. The library layout is set up as is, and other layouts do nothing.
        if (layout == getSignedOutLayoutId()) {
            super.setupLayout(getLibraryLayoutId());
            showSignedOutLayout();
            updateSortLabel();
        } else if (layout == getEmptyLibraryLayoutId()) {
            super.setupLayout(getLibraryLayoutId());
            showEmptyLibraryLayout();
            loadLocalPage();
        } else if (layout == getLibraryLayoutId()) {
            super.setupLayout(layout);
        }
    }

    @Override
    protected void startPopulate(LibraryLoadRequest request, boolean isFirstRemoteLoad) {
        // Each started populate adds one to the remote-load count and so keeps the notification
        // posted.
        super.startPopulate(request, isFirstRemoteLoad);
        updateSyncNotification(true);
    }

    @Override
    public void onSourceChanged(SyncResult result) {
        // One is taken off before the main page's navigation is refreshed and the superclass
        // handles the result.
        updateSyncNotification(false);
        mainPage.updateNavigation();
        super.onSourceChanged(result);
    }

    @Override
    public void onBookSelected(String text) {
        super.onBookSelected(text);
        mainPage.updateNavigation();
    }

    @Override
    protected void setFooterVisibility(int visibility) {
        super.setFooterVisibility(visibility);
        // The sort label is shown and hidden together with the footer.
        AppUtils.setVisibility(sortLabel, visibility);
    }

    @Override
    public void onItemRemoved(String shelfLabel) {
        super.onItemRemoved(shelfLabel);

        // The entry for the removed label is looked up and handed to the main page as its pending
        // command.
        VolumeInfo shelf = ContentRepository.getInstance().getEntry(shelfLabel);
        mainPage.setPendingCommand(shelf);
    }

    /**
     * true adds one and false takes one off, with zero as the floor. Example: two remote loads
     * make 2, and the notification stays; one finishing makes 1, and it is still posted; the
     * second makes 0 and cancels it. Posting id 100 again replaces the earlier notification rather
     * than adding one.
     */
    protected void updateSyncNotification(boolean isLoadingIncreased) {
        if (isLoadingIncreased) {
            remoteLoadCount++;
        } else if (remoteLoadCount > 0) {
            remoteLoadCount--;
        }
        if (remoteLoadCount > 0) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(100, ongoingNotification);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(100);
        }
    }

    @Override
    public void onContentSourceChanged(ContentSource newSource) {
        super.onContentSourceChanged(newSource);
        // Navigation and labels are reset only when no user is signed in.
        if(repository.isNotSignedIn()) {
	        mainPage.resetNavigation();
	        updateSortLabel();
        }
    }

    @Override
    protected void onSignedOutLayoutReady() {
        ((Button) findViewById(R.id.K)).setOnClickListener(
                WebStoreNavigator.instance.createLoginListener(this));
        
        // The L view opens account creation, while the K button starts login.
        findViewById(R.id.L).setOnClickListener(WebStoreNavigator.instance.createAccountListener(this));
        ((TextView) findViewById(R.id.M)).setText(DeviceUiConfig.instance.getHelpTextRes());

        // Clears every pending download notification once the signed-out layout is ready.
        DownloadNotifier.getInstance().cancelAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The notification is ready before super.onCreate runs. Its pending intent opens the
        // device's home class with request code 0 and no flags.
        Intent intent = new Intent(Application.getAppContext(), DeviceUiConfig.instance.getHomeClass());
        ongoingNotification = new Notification();
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so it stays until cancelled.
        ongoingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        ongoingNotification.icon = R.drawable.fy;
        ongoingNotification.tickerText = getString(R.string.dh);
        ongoingNotification.setLatestEventInfo(Application.getAppContext(), getString(R.string.dg),
                "", PendingIntent.getActivity(Application.getAppContext(), 0, intent, 0));
        super.onCreate(savedInstanceState);
        mainPage = (TabletMainPage) getParent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        boolean res;
        // Back with the sort panel open only closes the panel and consumes the key. Every other
        // key goes to the parent activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSortPanelVisible()) {
            hideSortPanel();
            res = true;
        } else {
            res = getParent().onKeyDown(keyCode, e);
        }
        return res;
    }

    @Override
    protected void onPause() {
        // An open sort panel is closed whenever the page is paused.
        hideSortPanel();
        super.onPause();
    }

    private void restoreSortSettings() {
        // The stored sort index is turned back into a LibrarySortOrder.
        sortType = LibrarySortOrder.fromIndex(SettingsImpl.getInstance().getLibrarySortType());
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreSortSettings();
        // The label is set only when both the order and the label view exist.
        if (sortType != null && sortLabel != null) {
            sortLabel.setText(sortType.getLabel());
        }
    }

    protected class PopulateLibraryTabletPageTask extends PopulateLibraryPageTask {
        public PopulateLibraryTabletPageTask(LoadRequest value) {
            super(value);
        }

        private void finishRemoteLoad() {
            // Only remote requests change the count, which matches the increment in onPreExecute.
            if (((LoadRequest) this.context).source == ContentSource.FROM_REMOTE) {
                updateSyncNotification(false);
            }
        }

        @Override
        protected void onPostExecute(BrowseTab _result) {
            super.onPostExecute(_result);
            // Both normal completion and cancellation release the count, so a cancelled remote
            // load does not leave the notification posted.
            finishRemoteLoad();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishRemoteLoad();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (((LoadRequest) this.context).source == ContentSource.FROM_REMOTE) {
                updateSyncNotification(true);
            }
        }
    }

    @Override
    protected void onEmptyLibraryLayoutReady() {
        // The back and login buttons are always wired. When sync is off the method returns and
        // leaves the layout's default visibility. When sync is on, only the bP button stays
        // visible, and it hides bO and switches to the remote source.
        View backButton = findViewById(R.id.bL);
        backButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.bO).setVisibility(View.GONE);
			}
		});
        
        View loginButton = findViewById(R.id.bR);
    	loginButton.setOnClickListener(WebStoreNavigator.instance.createAccountListener(this));
    	
    	if(!HttpServerApi.getInstance().isSyncEnabled()) {
    		return;
    	}

        View react = findViewById(R.id.bP);
        react.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.bO).setVisibility(View.GONE);
                onContentSourceChanged(ContentSource.FROM_REMOTE);
            }
        });

        View sorry = findViewById(R.id.bM);
        TextView sorryNos = (TextView) findViewById(R.id.bQ);
        TextView sorryMsg = (TextView) findViewById(R.id.bN);
        // The sorry text views get cR and cQ, although their container is hidden just below.
        sorryNos.setText(getString(R.string.cR));
        sorryMsg.setText(getString(R.string.cQ));


        loginButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        sorry.setVisibility(View.GONE);
        react.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showSingleTab() {
        super.showSingleTab();
        // The device setting decides whether the full sort panel is wired or the sort toggle is
        // only hidden.
        if (DeviceUiConfig.instance.shouldShowLibraryHeader()) {
            setupSortPanel();
        } else {
            initSortToggle();
        }
    }
}
