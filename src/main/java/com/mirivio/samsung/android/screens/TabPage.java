/*
 * Base screen that shows a paged list of content items in a tab host with two views, a list and a
 * grid, both fed by one shared adapter. Loading runs through startLoading, which builds a
 * LoadRequest for the current pageNumber and replaces any running populate task. The task streams
 * BrowseTab and ContentItem2 values through onProgressUpdate into the adapter, and its count check
 * sets pageLoaded once a short page arrives. A pendingLoads counter and the footer view together
 * decide whether the separate busy indicator shows. Context menu items route to opening, deleting
 * or sharing a book, and the adapter's items and view type survive configuration changes and saved
 * state.
 */
package com.mirivio.samsung.android.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.bookmark.BookmarkHelper;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.LoadRequest;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadListener;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.tasks.BaseTask;
import com.mirivio.samsung.android.tasks.ProgressTask;
import com.mirivio.samsung.android.reading.InformationPage;
import com.mirivio.samsung.android.screens.phone.TabListAdapterStoreTabs;
import com.mirivio.samsung.android.share.facebook.FacebookManager;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.views.ViewTagObject;

import java.util.List;

public abstract class TabPage extends KoboTabActivity {

	private static final String TAG = TabPage.class.getSimpleName();

	/**
	 * Extra keys are prefixed with the fully qualified class name; neither is read in this class.
	 */
	public static final String EXTRA_PREVIOUS_PAGE = TabPage.class.getName() + ".previousPage";

	public static final String EXTRA_FROM_FOOTER = TabPage.class.getName() + ".fromFooter";

	/**
	 * Tags for the two tabs added in setupTabs; tab 0 is the list view and tab 1 the grid view.
	 */
	public static final String LIST_VIEW_TAG = "listview";

	public static final String SHELF_VIEW_TAG = "shelfview";
	
	/**
	 * Bundle key under which onSaveInstanceState stores the adapter's view type as a TabViewType
	 * index.
	 */
	private static final String VIEW_TYPE_KEY = "View Type";
	
    protected static final int COLUMNS_LIST = 0;
    
    protected static final int COLUMNS_GRID = 1;	

	/**
	 * 1-based page index sent as the start of each LoadRequest; setupLayout and reloadFrom reset
	 * it to 1, loadNextPage increments it, and it steps back when a page after the first comes
	 * back empty.
	 */
	public int pageNumber;

	/**
	 * Set once a page returns fewer items than requested; canLoadMore then reports false.
	 */
	protected boolean pageLoaded = false;

	/**
	 * True from the populate task's onPreExecute until it finishes or is cancelled;
	 * onRetainNonConfigurationInstance keeps no item list while it is true.
	 */
	private boolean isLoading;

	protected Bundle extras;

	/**
	 * The single current load task; startLoading cancels it before replacing it, and onCancelled
	 * clears isLoading only when the cancelled task is still this one.
	 */
	protected PopulateTabPageTask populateTask;

	protected TabListAdapter adapter;

	protected AbsListView listView;

	protected AbsListView gridView;

	protected View footerView;

	/**
	 * Loads in progress, kept by setLoadingState and held at zero or above; a non-zero count with
	 * no visible footer shows the separate busy indicator.
	 */
	private int pendingLoads = 0;

	protected android.widget.TabHost.OnTabChangeListener tabChangeListener = new TabSwitchListener(this);

	protected AbsListView.OnScrollListener scrollListener = new LoadMoreScrollListener(this);

	private DownloadListener libraryListener = new TabPageUpdateListener(this);

	/**
	 * Loads a whole BrowseTab from the repository in the background and, on completion, passes its
	 * content count to the last-page check before the shared post-execute handling.
	 */
	public class PopulateTabPageTask extends PopulateTabListTask<BrowseTab> {

		public PopulateTabPageTask(LoadRequest params) {
			super(params);
		}

		@Override
		protected BrowseTab run(Void... params) {
			return ContentRepository.getInstance().loadTab((LoadRequest) context);
		}

		@Override
		protected void onPostExecute(BrowseTab result) {
			// A null result skips the page-count check, so pageLoaded stays as it was.
			if (result != null) {
				onCountLoaded(result.getContents().size());
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Shared lifecycle for tab load tasks: raises the loading state around the run, streams
	 * progress values into the adapter, and cancels itself while signed out when the page stops
	 * wanting results.
	 */
	public abstract class PopulateTabListTask<Result> extends BaseTask<LoadRequest, Void, Object, Result> implements
			ProgressTask<Object> {

		protected boolean started = false;

		public PopulateTabListTask(LoadRequest params) {
			super(params);
			// Stores the task on the request as its future, so the request can reach the task
			// serving it.
			if (params != null) {
				params.future = this;
			} else {
				new LoadRequest();
			}
		}

		/**
		 * Runs once, on the first progress batch; a request for page 1 clears the old items first
		 * so a reload replaces them, while later pages append.
		 */
		protected void onPrepareLoad() {
			if (context.start == 1) {
				getAdapter().clear();
			}
			setFooterVisibility(View.GONE);
			getTabHost().setVisibility(View.VISIBLE);
		}

		// A page with fewer items than requested is the last one
		protected void onCountLoaded(int count) {
			// Because && binds before ||, a null context always counts as final. Example: 24 items
			// requested for page 3 and 10 returned marks the list fully loaded; 0 returned also
			// moves pageNumber back to 2, the last page with items. A response for a start that no
			// longer equals pageNumber changes nothing.
			if (context == null || pageNumber == context.start && count < context.count) {
				if (count == 0 && pageNumber > 1) {
					--pageNumber;
				}
				pageLoaded = true;
			}
		}

		protected void onLoadedBook(ContentItem2 item) {
			getAdapter().addItem(item);
		}

		protected void onResultReady(BrowseTab tab) {
		}

		protected ContentSource getSourceType() {
			return context.source;
		}

		@Override
		protected void onCancelled() {
			setLoadingState(false);
			if (populateTask == this) {
				setLoading(false);
			}
			getAdapter().clear();
		}

		@Override
		protected void onPostExecute(Result result) {
			// Decrements pendingLoads and clears isLoading; an adapter still empty after the load
			// leads to showEmptyState.
			setLoadingState(false);
			setLoading(false);
			if (isListEmpty()) {
				showEmptyState();
			}
		}

		@Override
		protected void onPreExecute() {
			setLoadingState(true);
			setLoading(true);
		}

		@Override
		protected final void onProgressUpdate(Object... values) {
			if (isCancelled()) {
				return;
			}
			// Only while signed out does shouldKeepLoading stop the task. Signed in, results keep
			// coming in.
			if (!shouldKeepLoading() && repository.isNotSignedIn() ) {
				cancel(false);
				return;
			}
			// The started flag defers onPrepareLoad to the first batch, so old items stay on
			// screen until new data actually arrives.
			if (!started) {
				started = true;
				onPrepareLoad();
			}
			for (Object value : values) {
				if (value instanceof BrowseTab) {
					onResultReady((BrowseTab) value);
				} else {
					if (value instanceof ContentItem2) {
						onLoadedBook((ContentItem2) value);
					}
				}
			}
		}
	}

	/**
	 * Carried across configuration changes by onRetainNonConfigurationInstance; a null books list
	 * makes onCreate reload from the stored source instead of reusing items.
	 */
	private class RetainedState {

		private ContentSource source;

		private List<? extends Identifiable> books;

		private RetainedState(ContentSource source, List<? extends Identifiable> books) {
			this.source = source;
			this.books = books;
		}

		private ContentSource getSource() {
			return source;
		}

		private List<? extends Identifiable> getBooks() {
			return books;
		}
	}

	public boolean isListEmpty() {
		return getAdapter().getItemCount() == 0;
	}

	/**
	 * The starting tab follows the adapter's view type and the tab widget itself is hidden; any
	 * previously found views are detached from the adapter before the lookups, so a repeated call
	 * leaves no old view bound to it.
	 */
	protected void setupTabs() {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(LIST_VIEW_TAG).setIndicator("").setContent(R.id.dI));
		tabHost.addTab(tabHost.newTabSpec(SHELF_VIEW_TAG).setIndicator("").setContent(R.id.fW));
		if (getAdapter().getViewType() == TabViewType.ListView) {
			tabHost.setCurrentTab(0);
		} else {
			tabHost.setCurrentTab(1);
		}
		tabHost.getTabWidget().setVisibility(View.GONE);
		tabHost.getTabContentView().setPadding(0,0,0,0);
		tabHost.setOnTabChangedListener(tabChangeListener);
		if (listView != null) {
			listView.setAdapter(null);
		}
		if (gridView != null) {
			gridView.setAdapter(null);
		}
		listView = (AbsListView) findViewById(R.id.dI);
		gridView = (AbsListView) findViewById(R.id.fW);
		// Column counts reach the views and adapter before the adapter is attached, with the
		// onAfterTabsSetup hook running in between.
		updateColumns();
		onAfterTabsSetup();
		listView.setAdapter(getAdapter());
		gridView.setAdapter(getAdapter());
		listView.setOnScrollListener(scrollListener);
		gridView.setOnScrollListener(scrollListener);
		gridView.setBackgroundResource(DeviceUiConfig.instance.getHeaderBackgroundRes());
	}

	protected void onAfterTabsSetup() {
	    
	}

	protected void updateTitle() {
		TextView text = (TextView) findViewById(R.id.cI);
		if (text != null) {
			text.setText(getPageTitle());
		}
	}

	protected void updateFooter() {
		LinearLayout bottomLayout = ((LinearLayout) findViewById(R.id.cy));
		if (bottomLayout != null) {
			AppUtils.setupBottomNavigation(bottomLayout, this);
		}
	}

	protected int getLayoutId() {
		return R.layout.aR;
	}
	
	protected int getMenuId() {
		return R.menu.j;
	}

	public AbsListView getGridView() {
		return gridView;
	}

	/**
	 * cancel(false) does not interrupt a running background step; clearing the field makes the
	 * task's onCancelled see a different populateTask and leave isLoading alone.
	 */
	public void cancelPopulateTask() {
		if (populateTask != null) {
			populateTask.cancel(false);
			populateTask = null;
		}
	}

	protected void setLoading(boolean loading) {
		this.isLoading = loading;
	}

	/**
	 * Requests 24 items starting at pageNumber, with a filter tab named after this screen.
	 */
	protected LoadRequest createTaskParams(ContentSource source) {
		return new LoadRequest(createResultFilter(), pageNumber, 24, source, false);
	}	

    protected PopulateTabPageTask createPopulateTask(LoadRequest params) {
        return new PopulateTabPageTask(params);
    }	

	/**
	 * Advances one page and loads it from the remote source, replacing any running task.
	 */
	protected void loadNextPage() {
		pageNumber++;
		startLoading(ContentSource.FROM_REMOTE);		
	}

	/**
	 * Resets paging to page 1 before building the view tree; footerView is looked up after the
	 * layout is set and stays null if the layout lacks it.
	 */
	protected void setupLayout(int layoutId) {
		pageNumber = 1;
		pageLoaded = false;
		setContentView(layoutId);
		setupTabs();
		updateTitle();
		updateFooter();
		footerView = findViewById(R.id.fb);
	}	

	protected void onRestoreExtras(Bundle param) {
	}

	/**
	 * A book missing from the adapter clears the menu so nothing is offered, and a generic error
	 * is shown.
	 */
	protected void populateContextMenu(ContextMenu menu, final String bookId) {
		VolumeInfo book = (VolumeInfo) getAdapter().findItemByKey(bookId);
		if (book == null) {
			Log.e(TAG,"error getting volume for menu");
			UIHelper.INSTANCE.showGenericError();
			menu.clear();
			return;
		}
		UIHelper.INSTANCE.updateExtraMenu(menu, book);
	}

	protected void saveViewType(TabViewType type) {
		settings.setViewType(TabViewType.toIndex(type));
	}

	/**
	 * The intent starts only when the adapter holds the book, because the image id comes from it;
	 * otherwise nothing happens.
	 */
	public void openBook(String bookId, boolean toReader) {
		Intent intent = new Intent(this, BookLoadingPage.class);
		intent.putExtra("TrackingURL", getTrackingUrl());
		intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, bookId);
		intent.putExtra(BookLoadingPage.EXTRA_WHERE_TO_GO, getBookActivityClass(toReader));
		VolumeInfo volume = (VolumeInfo) getAdapter().findItemByKey(bookId);
		if (volume != null) {
			intent.putExtra(VolumeInfo.IMAGE_ID_EXTRA, volume.getImageId());
			startActivity(intent);
		}
	}

	public void onBookSelected(String volumeId) {
	}

	protected Class<?> getBookActivityClass(boolean readerMode) {
		return readerMode ? DeviceUiConfig.instance.getViewerClass() : InformationPage.class;
	}

	/**
	 * Each footer change re-evaluates updateBusyIndicator, since the indicator depends on footer
	 * visibility.
	 */
	protected void setFooterVisibility(int visibleState) {
		if (footerView != null) {
			footerView.setVisibility(visibleState);
		}
		updateBusyIndicator();
	}

	/**
	 * Passes 3 or 2 to openVolumeWithoutHandler depending on the item; ids not listed do nothing.
	 */
	private void handleMenuAction(int itemId, VolumeInfo volume) {
		switch (itemId) {
			case R.id.U: {
				BookmarkHelper.instance.openVolumeWithoutHandler(this, volume, 3);
				break;
			}
			case R.id.W: {
				BookmarkHelper.instance.openVolumeWithoutHandler(this, volume, 2);
				break;
			}
			case R.id.ah: {
				UIHelper.INSTANCE.showBookOptionsFor(this, volume, getTrackingUrl());
				break;
			}
		}
	}

	/**
	 * A known volume that needs download is handled at once; otherwise a sync dialog is shown and
	 * an AsyncAction's runInBackground looks the volume up again with findEntryByKey, showing an
	 * error dialog if it still does not qualify.
	 */
	private void runMenuActionForBook(final int actionId, final String bookId) {
		VolumeInfo volume = repository.getEntry(bookId);
		if (volume != null && volume.needsDownload()) {
			handleMenuAction(actionId, volume);

		} else {
			final ProgressDialog progressDialog = UIHelper.INSTANCE.createSyncDialog(this);
			UIHelper.INSTANCE.showDialog(this, progressDialog);
			new AsyncAction() {
				@Override
				protected void runInBackground() {
					VolumeInfo volume = repository.findEntryByKey(bookId);
					progressDialog.dismiss();
					if (volume != null && volume.needsDownload()) {
						handleMenuAction(actionId, volume);
					} else {
						UIHelper.INSTANCE.showErrorDialog(TabPage.this);
					}
				}
			};
		}
	}

	/**
	 * Returns true when the item was consumed; the share case breaks out and returns false, and
	 * any exception is logged, shown as a generic error and counted as handled.
	 */
	private boolean handleContextItem(MenuItem item, String bookId, String imageId) {
		try {
			int itemId = item.getItemId();
			switch (itemId) {
				case R.id.U:
				case R.id.W:
				case R.id.ah: {
					runMenuActionForBook(itemId, bookId);
					return true;
				}
				case R.id.bd: {
					deleteItem(bookId);
					return true;
				}
				case R.id.ai:
				case R.id.X: {
					UIHelper.INSTANCE.showErrorDialog(TabPage.this);
					return true;
				}
				case R.id.fH: {
					FacebookManager.INSTANCE.postBookToWall(this, repository.getEntry(bookId));
					break;
				}
				case R.id.ff:
				case R.id.fg: {
					openBook(bookId, true);
					return true;
				}
				case R.id.gS: {
					openBook(bookId, false);
					return true;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "can't select context menu item", ex);
			UIHelper.INSTANCE.showGenericError();
			return true;
		}
		return false;
	}

	/**
	 * Example: one pending load with the footer GONE or absent shows the indicator; with the
	 * footer visible or zero loads it is hidden, so the indicator never shows alongside a visible
	 * footer.
	 */
	private void updateBusyIndicator() {
		if (pendingLoads > 0 && (footerView == null || footerView.getVisibility() == View.GONE)) {
			AppUtils.setVisibilityById(this, R.id.eZ, View.VISIBLE);
		} else {
			AppUtils.setVisibilityById(this, R.id.eZ, View.GONE);
		}
	}

	/**
	 * Each true call must be paired with one false call; the floor at zero stops an extra false
	 * from driving the count negative.
	 */
	protected void setLoadingState(boolean loading) {
		if (loading) {
			++pendingLoads;
		} else {
			if (pendingLoads > 0) {
				--pendingLoads;
			}
		}
		updateBusyIndicator();
	}

	/**
	 * With sync disabled only locally held ids can be deleted and others get a message; otherwise
	 * deletion waits for the user's confirmation, which receives the unstarted task.
	 */
	private void deleteItem(final String volumeId) {
		if (!HttpServerApi.getInstance().isSyncEnabled() && !EpubCacheManager.getInstance().isLocalId(volumeId)) {
			UIHelper.INSTANCE.showMessageResource(this, R.string.cK);
			return;
		}
		TabItemDeleteTask deleteTask = new TabItemDeleteTask();
		UIHelper.INSTANCE.showDeleteConfirm(this, volumeId, deleteTask);
	}

	public void onItemRemoved(String volumeId) {
	}

	/**
	 * Removes one book in the background, with params[0] as its volume id; for the demo user
	 * onPreExecute cancels it before any dialog is created, so onPostExecute does not run.
	 */
	public final class TabItemDeleteTask extends AsyncTask<String, Void, Boolean> {

		private String itemId;

		private ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			itemId = params[0];
			try {
				// Any exception from the repository becomes a false result instead of leaving the
				// background thread.
				return repository.removeBook(itemId);
			} catch (Exception exception) {
				Log.e(TAG, String.format("Can't remove book %s", itemId));
				return Boolean.FALSE;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			progressDialog.dismiss();
			// On success the item leaves the adapter and an emptied list leads to showEmptyState;
			// on failure a message shows when sync is off, otherwise an info dialog.
			if (success) {
				getAdapter().removeItemByKey(itemId);
				if (isListEmpty()) {
					showEmptyState();
				}
				UIHelper.INSTANCE.showToastResource(R.string.cM);
			} else {
				if (!HttpServerApi.getInstance().isSyncEnabled()) {
					UIHelper.INSTANCE.showMessageResource(TabPage.this, R.string.cK);
				} else {
					UIHelper.INSTANCE.showInfoDialog(TabPage.this);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (Application.hasDemoUser()) {
				cancel(true);
			} else {
				progressDialog = UIHelper.INSTANCE.createLoadingDialog(TabPage.this);
				UIHelper.INSTANCE.showDialog(TabPage.this, progressDialog);
			}
		}
	}

	/**
	 * Pushes the download manager's current status for the volume into the adapter; COMPLETE also
	 * calls the onItemRemoved hook.
	 */
	void refreshDownloadState(String volumeId) {
		DownloadStatus status = DownloadManager.getInstance().getState(volumeId);
		getAdapter().onStatusChanged(volumeId, status);
		if (status == DownloadStatus.COMPLETE) {
			onItemRemoved(volumeId);
		}
	}

	protected BrowseTab createResultFilter() {
		BrowseTab result = new BrowseTab();
		result.setName(getScreenName());
		return result;
	}

	protected abstract String getPageTitle();

	protected abstract String getScreenName();

	protected abstract String getTrackingUrl();

	protected boolean shouldKeepLoading() {
		return true;
	}

	/**
	 * More pages load only until a short page is seen, and only when the screen has local-only
	 * content or sync is enabled.
	 */
	protected boolean canLoadMore() {
		return !pageLoaded && (hasLocalOnly() || HttpServerApi.getInstance().isSyncEnabled());
	}

	@Override
	protected void clearSource(ContentSource source) {
		// Clears the adapter and reloads from the given source before passing the call on to the
		// superclass.
		resetAndLoad(source);
		super.clearSource(source);
	}

	protected boolean hasLocalOnly() {
		return false;
	}

	protected boolean hasColumnsSetting() {
		return false;
	}

	/**
	 * Grid columns and visible row count are applied only for screens with a columns setting; the
	 * list view gets the device's max lines as its column count when it is a GridView, and the
	 * adapter always gets that value as its list rows.
	 */
	private void updateColumns() {
		if (hasColumnsSetting() && gridView != null) {
			int columns = DeviceUiConfig.instance.getGridColumns();
			if (gridView instanceof GridView) {
				((GridView) gridView).setNumColumns(columns);
			}
			getAdapter().setGridColumns(columns);
			getAdapter().setColumnCount(DeviceUiConfig.instance.getVisibleRowCount());
		}
		if (listView != null) {
			int columns = DeviceUiConfig.instance.getMaxLines();
			if (listView instanceof GridView) {
				((GridView) listView).setNumColumns(columns);
			}
			getAdapter().setListRows(columns);
		}
	}	

	/**
	 * Created lazily on first use, so calls made during onCreate, such as from setupTabs, all get
	 * the same instance.
	 */
	protected TabListAdapter getAdapter() {
		if (adapter == null) {
			adapter = new TabListAdapterStoreTabs(this, hasColumnsSetting());
		}
		return adapter;
	}

	protected void onPageSelected() {
	}

	protected boolean isLoading() {
		return isLoading;
	}

	protected void resetAndLoad(ContentSource source) {
		// The footer is made visible first, so updateBusyIndicator hides the separate indicator during
		// the reload.
		setFooterVisibility(View.VISIBLE);
		getAdapter().clear();
		reloadFrom(source);
	}

	protected void reloadFrom(ContentSource source) {
		pageNumber = 1;
		startLoading(source);
	}

	/**
	 * The request is built before the old task is cancelled; that task's onCancelled then sees the
	 * new populateTask and leaves isLoading to it.
	 */
	protected void startLoading(ContentSource source) {
		LoadRequest params = createTaskParams(source);
		cancelPopulateTask();
		populateTask = createPopulateTask(params);
		populateTask.execute();
	}

	protected void showEmptyState() {
		Navigator.instance.openUnavailable(this);
	}

	/**
	 * Codes 900, 902 and 901 act only on RESULT_OK with a signed-in, non-anonymous account; every
	 * other combination goes to the superclass. hasErrors stays true, showing a generic error in
	 * finally, when a matching code finds no volume or an exception is thrown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		String volumeId = data.getStringExtra(VolumeInfo.VOLUME_ID_EXTRA);
		boolean hasErrors = true;
		try {
			UserAccount account = repository.getCurrentUser();
			boolean loggedIn = resultCode == Activity.RESULT_OK
					&& (account != null && !account.isAnonymous());
			if (loggedIn && requestCode == 900) {
				VolumeInfo volume = repository.findEntryByKey(volumeId);
				if (volume != null) {
					// A volume that cannot be purchased shows a message instead of starting a
					// purchase, and still counts as handled.
					if (!volume.isPurchasable()) {
						UIHelper.INSTANCE.showMessageResource(this, R.string.ig);
					} else {
						DeviceUiConfig.instance.startPurchase(this, volume.getId(), getTrackingUrl());
					}
					hasErrors = false;
				}
			} else {
				if (loggedIn && requestCode == 902) {
					VolumeInfo volume = repository.findEntryByKey(volumeId);
					if (volume != null) {
						BookmarkHelper.instance.openVolume(this, volume, 3);
						hasErrors = false;
					}
				} else {
					if (loggedIn && requestCode == 901) {
						VolumeInfo volume = repository.findEntryByKey(volumeId);
						if (volume != null) {
							BookmarkHelper.instance.openVolume(this, volume, 2);
							hasErrors = false;
						}
					} else {
						super.onActivityResult(requestCode, resultCode, data);
						hasErrors = false;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "error handling activity result", ex);
		} finally {
			if (hasErrors) {
				UIHelper.INSTANCE.showGenericError();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateColumns();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fallback user is restored before any load starts, and setupLayout builds the views
		// before the saved view type is applied to the adapter.
		super.onCreate(savedInstanceState);
		UserAccount account = repository.getCurrentUser();
		if (account == null || !account.isAuthenticated()) {
			repository.restoreFallbackUser();
		}
		extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		setupLayout(getLayoutId());
		if (savedInstanceState != null) {
			int ordinal = savedInstanceState.getInt(VIEW_TYPE_KEY, TabViewType.toIndex(TabViewType.GridView));
			getAdapter().setViewType(TabViewType.fromIndex(ordinal));
		}
		final RetainedState state = (RetainedState) getLastNonConfigurationInstance();
		// Retained items are reused only when the previous instance had finished loading;
		// otherwise the load uses the retained source, FROM_LOCAL after a configuration change, or
		// FROM_REMOTE on a fresh start.
		if (state != null && state.getBooks() != null) {
			getAdapter().setItems(state.getBooks());
			setFooterVisibility(View.GONE);
		} else {
			ContentSource contentSource = ContentSource.FROM_REMOTE;
			if (state != null && state.getSource() != null) {
				contentSource = state.getSource();
			}
			if (savedInstanceState != null) {
				onRestoreExtras(savedInstanceState);
			}
			reloadFrom(contentSource);
		}
		// Registered here and removed in onDestroy, so download updates reach this screen for its
		// whole lifetime.
		DownloadNotifier.getInstance().addListener(libraryListener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ViewTagObject tag = (ViewTagObject) v.getTag();
		if (tag != null) {
			final String volumeId = tag.volumeId;
			final String imageId = tag.imageId;
			getMenuInflater().inflate(R.menu.i, menu);
			populateContextMenu(menu, volumeId);
			for (int pos = 0; pos < menu.size(); pos++) {
				menu.getItem(pos).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return handleContextItem(item, volumeId, imageId);
					}
				});
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(getMenuId(), menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		DownloadNotifier.getInstance().removeListener(libraryListener);
		// Cancelling the populate task on destroy stops its callbacks from updating this screen's
		// adapter.
		cancelPopulateTask();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return !isLoading()
				? new RetainedState(ContentSource.FROM_LOCAL, getAdapter().getItems())
				: new RetainedState(ContentSource.FROM_LOCAL, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(VIEW_TYPE_KEY, TabViewType.toIndex(getAdapter().getViewType()));
		super.onSaveInstanceState(outState);
	}

}
