/*
 * Abstract library tab page that shows the user's books in a chosen sort order and switches
 * between signed-out, empty-library and library layouts according to the current user and the load
 * result. Loading runs on two paths: TabPage's populate task reads a page locally, and
 * startPopulate runs a SyncTask whose result arrives in onSourceChanged, which then starts
 * LoadVolumesTask to read the current page from ContentRepository into the adapter. needsRefresh
 * links the two paths: reloadFrom sets it for a remote request, and PopulateLibraryPageTask starts
 * the sync once the local page is shown. sortType is read from settings in onCreate, can be
 * replaced from saved state, and is written back to settings whenever it changes.
 */
package com.mirivio.samsung.android.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.LibraryLoadRequest;
import com.mirivio.samsung.android.data.LoadRequest;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.tasks.BaseTask;
import com.mirivio.samsung.android.tasks.SyncParams;
import com.mirivio.samsung.android.tasks.SyncResult;
import com.mirivio.samsung.android.tasks.SyncTask;
import com.mirivio.samsung.android.ui.UIHelper;

import java.util.List;

public abstract class LibraryBase extends TabPage {
    private static final String TAG = LibraryBase.class.getSimpleName();
    /**
     * Bundle key shared by onSaveInstanceState and onRestoreExtras for the current sort order.
     */
    private static final String SORT_TYPE_KEY = "SortType";
    protected LibrarySortOrder sortType;
    protected TextView sortLabel;
    /**
     * At most one sync is kept; it is null when none is pending, which getCurrentSource relies on.
     */
    protected SyncTask syncTask;
    /**
     * Set by reloadFrom for a remote request and cleared after each PopulateLibraryPageTask
     * finishes, so one request starts at most one follow-up sync.
     */
    protected boolean needsRefresh;
    /**
     * Null until onCreateOptionsMenu runs, which is why setLoading checks both menu items for
     * null.
     */
    private MenuItem sortItem;

    private MenuItem modeItem;

    private void updateSortLabel() {
        // The adapter header is always updated, but sortLabel exists only after showSingleTab has
        // found it in the library layout.
        String sortLabelText = sortType.getLabel();
        getAdapter().setHeaderText(sortLabelText);
        if (sortLabel != null)
            sortLabel.setText(sortLabelText);
    }

    private void loadLocalPage() {
        // Resets to page 1 and starts a sync with forceSync false.
        pageNumber = 1;
        LibraryLoadRequest params = (LibraryLoadRequest) createTaskParams(ContentSource.FROM_LOCAL);
        startPopulate(params, false);
    }

    private void applySortType(LibrarySortOrder type) {
        // The new order is persisted at once, so the next onCreate starts with it.
        sortType = type;
        updateSortLabel();
        SettingsImpl.getInstance().setLibrarySortType(sortType);
    }

    @Override
    protected void loadNextPage() {
        // Further pages are only ever read locally.
        ++pageNumber;
        startLoading(ContentSource.FROM_LOCAL);
    }

    public void reloadFromRemote() {
        // The request carries FROM_LOCAL and the current pageNumber; the only difference from
        // loadLocalPage is forceSync true and no reset to page 1.
        LibraryLoadRequest params = (LibraryLoadRequest) createTaskParams(ContentSource.FROM_LOCAL);
        startPopulate(params, true);
    }

    public void cancelPopulate() {
        if (syncTask != null) {
            // Passes false as the cancel flag; clearing the field makes getCurrentSource stop
            // treating the sync as running.
            syncTask.cancel(false);
            syncTask = null;
        }
    }

    public void showTabHost() {
        setFooterVisibility(View.GONE);
        getTabHost().setVisibility(View.VISIBLE);
    }

    public LibrarySortOrder getSortType() {
        return sortType;
    }

    @Override
    protected void onRestoreExtras(Bundle savedInstanceState) {
        super.onRestoreExtras(savedInstanceState);
        // A missing or null entry keeps the sort order read from settings in onCreate.
        LibrarySortOrder type = (LibrarySortOrder)savedInstanceState.getSerializable(SORT_TYPE_KEY);
        if (type != null)
            sortType = type;
    }

    @Override
    protected TabPage.PopulateTabPageTask createPopulateTask(LoadRequest params) {
        return new PopulateLibraryPageTask(params);
    }

    @Override
    protected void setupLayout(int layout) {
        super.setupLayout(layout);
        // Layout ids are compared in order, so if two device layouts share one id, the signed-out
        // branch wins.
        if (layout == getSignedOutLayoutId() )
            showSignedOutLayout();
        else if (layout == getEmptyLibraryLayoutId())
            showEmptyLibraryLayout();
        else if (layout == getLibraryLayoutId())
            showSingleTab();
    }

    @Override
    protected void populateContextMenu(ContextMenu menu, String item) {
        VolumeInfo info;
        // On any exception the menu is emptied and no extras are added, so the user sees no
        // context actions for that item.
        try {
            info = ContentRepository.getInstance().fetchVolume(item);
            // offline, or for a side-loaded book, the server has no answer: the stored entry serves
            if (info == null)
                info = repository.getEntry(item);
        } catch (Exception e) {
            Log.e(TAG, "error getting volume for menu", e);
            UIHelper.INSTANCE.showGenericError();
            menu.clear();
            return;
        }
        UIHelper.INSTANCE.updateMenuWithExtras(menu, info);
    }

    public void addEntry(ContentItem2 volumeInfo, boolean grouped) {
        // Grouped entries go through addOrUpdateItem, which the adapter uses to merge them;
        // otherwise the item is appended.
        if (grouped)
            getAdapter().addOrUpdateItem(volumeInfo);
        else
            getAdapter().addItem((Identifiable) volumeInfo);
    }

    public void changeSortType(LibrarySortOrder type) {
        // The new order is saved and shown first, then the page reloads from local storage.
        applySortType(type);
        resetAndLoad(ContentSource.FROM_LOCAL);
    }

    protected void startPopulate(LibraryLoadRequest params, boolean forceSync) {
        // Loading state is turned on before the previous sync is cancelled, so menus stay disabled
        // across the handover.
        setLoadingState(true);
        setLoading(true);
        // Any earlier sync is cancelled first, so at most one syncTask is kept.
        cancelPopulate();
        SyncParams syncParams = new SyncParams(params, this, forceSync);
        syncTask = new SyncTask(syncParams);
        syncTask.execute(new Void[0]);
    }

    /**
     * A null, CANCELLED or FAILED result hides the footer and ends loading. A successful result,
     * when isNotSignedIn() is false, cancels any local populate task and loads the current page
     * through LoadVolumesTask.
     */
    public void onSourceChanged(SyncResult result) {
        setLoading(false);
        if (result == SyncResult.CANCELLED || result == SyncResult.FAILED || result == null) {
            setFooterVisibility(View.GONE);
            setLoadingState(false);
        } else if (!ContentRepository.getInstance().isNotSignedIn()) {
            cancelPopulateTask();
            new LoadVolumesTask(result).execute(new Void[0]);
        }
    }

    public void selectTab(boolean selectFirst) {
        // true selects tab 0, which isListTabSelected treats as the list tab; false selects tab 1.
        int tab = selectFirst ? 0 : 1;
        getTabHost().setCurrentTab(tab);
    }

    @Override
    protected Class<?> getBookActivityClass(boolean preferViewer) {
        // preferViewer chooses between the device's viewer screen and its info page.
        return preferViewer ? DeviceUiConfig.instance.getViewerClass() : DeviceUiConfig.instance.getInfoPageClass();
    }

    /**
     * Does nothing when isNotSignedIn() is true. A remote request that starts a sync switches to
     * recently-read order and reloads page 1. Otherwise the page reloads locally, and a remote
     * request sets needsRefresh so PopulateLibraryPageTask syncs afterwards.
     */
    @Override
    protected void reloadFrom(ContentSource source) {
        if (!repository.isNotSignedIn()) {
            // Both flags are reset before branching, so a needsRefresh left by an earlier remote
            // request never carries into a local reload.
            pageLoaded = false;
            needsRefresh = false;
            if (source == ContentSource.FROM_REMOTE && repository.isLibraryEmpty(true)) {
                if (source == ContentSource.FROM_REMOTE && sortType != LibrarySortOrder.BY_RECENTLY_READ)
                    applySortType(LibrarySortOrder.BY_RECENTLY_READ);
                loadLocalPage();
            } else {
                if (source == ContentSource.FROM_REMOTE)
                    needsRefresh = true;
                super.reloadFrom(ContentSource.FROM_LOCAL);
            }
        }
    }

    protected abstract void onSignedOutLayoutReady();

    public boolean isListTabSelected() {
        return getTabHost().getCurrentTab() == 0;
    }

    @Override
    protected void clearSource(ContentSource source) {
        UserAccount user = repository.getCurrentUser();
        // No user, an anonymous one, or an unauthenticated one gets the signed-out layout;
        // everyone else gets the library layout.
        if (user == null || user.isAnonymous() || !user.isAuthenticated())
            setupLayout(getSignedOutLayoutId());
        else
            setupLayout(getLibraryLayoutId());
        super.clearSource(source);
    }

    @Override
    protected void setLoading(boolean loading) {
        super.setLoading(loading);
        if (sortItem != null)
            sortItem.setEnabled(!loading);
        if (modeItem != null) {
            modeItem.setEnabled(!loading);
            modeItem.setVisible(isListEmpty() ? false : true);
        }
    }

    @Override
    protected LoadRequest createTaskParams(ContentSource source) {
        // The request combines the result filter, the current pageNumber, the given source and the
        // current sortType, so a sort or page change must happen before this call.
        return new LibraryLoadRequest(createResultFilter(), pageNumber, source, sortType);
    }

    @Override
    protected TabListAdapter getAdapter() {
        // Created lazily with hasColumnsSetting(), which is true here, so every caller shares one
        // adapter.
        if (adapter == null) {
            adapter = DeviceUiConfig.instance.createTabAdapter((TabPage) this, hasColumnsSetting());
        }
        return adapter;
    }

    protected abstract void onEmptyLibraryLayoutReady();

    @Override
    protected String getPageTitle() {
        return getString(R.string.ce);
    }

    @Override
    protected String getScreenName() {
        return "abcdefff-ffff-ffff-ffff-fffffffffffd";
    }

    @Override
    protected String getTrackingUrl() {
        return "/Library";
    }

    protected void toggleListAndGrid() {
        // Flips between tab 0 and tab 1 through selectTab.
        selectTab(!isListTabSelected());
    }

    protected int getSignedOutLayoutId() {
        return DeviceUiConfig.instance.getLoginLayout();
    }

    protected int getEmptyLibraryLayoutId() {
        return DeviceUiConfig.instance.getEmptyLibraryLayout();
    }

    protected int getLibraryLayoutId() {
        return DeviceUiConfig.instance.getLibraryLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAdapter().onConfigChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // sortType is set before super.onCreate, so it is already available to any layout or load
        // that call triggers.
        sortType = LibrarySortOrder.fromIndex(SettingsImpl.getInstance().getLibrarySortType());
        super.onCreate(savedInstanceState);
        UIHelper.INSTANCE.showRatingIfDue(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Caches the two items so that setLoading can enable, disable or hide them later.
        sortItem = menu.findItem(R.id.fy);
        modeItem = menu.findItem(R.id.gz);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running sync once the page is destroyed.
        cancelPopulate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The device handler is tried first; only an item it does not handle goes to the platform.
        if (!DeviceUiConfig.instance.createOptionsMenuHandler().handleItemSelected(this, item))
            return super.onOptionsItemSelected(item);
        else
            return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The device handler adjusts the items before super prepares the menu.
        DeviceUiConfig.instance.createOptionsMenuHandler().prepareMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Nothing is retained across a configuration change when isNotSignedIn() is true.
        return repository.isNotSignedIn() ? null : super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with onRestoreExtras, so the order survives re-creation even before it reaches
        // settings.
        outState.putSerializable(SORT_TYPE_KEY, sortType);
    }

    protected final void showSignedOutLayout() {
        // pageLoaded is set before the subclass hook runs, so the hook already sees the page as
        // loaded.
        pageLoaded = true;
        onSignedOutLayoutReady();
    }

    protected final void showEmptyLibraryLayout() {
        pageLoaded = true;
        onEmptyLibraryLayoutReady();
    }

    protected void showSingleTab() {
        setFooterVisibility(View.VISIBLE);
        // Hides the tab widget and removes the content padding, so only the current tab's content
        // is shown; sortLabel is then looked up in the new layout and filled.
        getTabWidget().setVisibility(View.GONE);
        getTabHost().getTabContentView().setPadding(0, 0, 0, 0);
        sortLabel = (TextView) findViewById(R.id.dA);
        updateSortLabel();
    }

    @Override
    protected void showEmptyState() {
        // When isNotSignedIn() is true, the current layout is kept rather than switching to the
        // empty-library layout.
        if (!repository.isNotSignedIn())
            setupLayout(getEmptyLibraryLayoutId());
    }

    @Override
    protected boolean hasColumnsSetting() {
        return true; // used by adapter
    }

    @Override
    protected int getLayoutId() {
        UserAccount user = repository.getCurrentUser();
        // Only an authenticated, non-anonymous user gets the library layout; everyone else gets
        // the signed-out layout.
        return user != null && user.isAuthenticated() && !user.isAnonymous() ? getLibraryLayoutId() : getSignedOutLayoutId();
    }

    public ContentSource getCurrentSource() {
        // Reports which load was running and cancels it: a loading populate task gives its own
        // source, a running sync gives FROM_REMOTE, and with neither the result is FROM_LOCAL and
        // nothing is cancelled.
        ContentSource result = ContentSource.FROM_LOCAL;
        if (populateTask != null && isLoading()) {
            result = populateTask.getSourceType();
            cancelPopulateTask();
        } else if (syncTask != null && syncTask.isRunning()) {
            result = ContentSource.FROM_REMOTE;
            cancelPopulate();
        }
        return result;
    }

    @Override
    protected boolean hasLocalOnly() {
        return true;
    }

    @Override
    protected int getMenuId() {
        return DeviceUiConfig.instance.getOptionsMenuRes();
    }

    @Override
    protected boolean shouldKeepLoading() {
        return false;
    }

    @Override
    protected void onAfterTabsSetup() {
        // The adapter's footer view is attached as a header of listView, and its header view is
        // added only when gridView is a ListView.
        final View footerView = getAdapter().createFooterView(listView);
        if (footerView != null && listView instanceof ListView) {
            ((ListView) listView).addHeaderView(footerView);
        }
        final View headerView = getAdapter().createHeaderView(gridView);
        if (headerView != null && gridView instanceof ListView) {
            ((ListView) gridView).addHeaderView(headerView);
        }
    }

    /**
     * Local page task that, once it finishes, starts the sync requested by reloadFrom.
     */
    public class PopulateLibraryPageTask extends TabPage.PopulateTabPageTask {
        public PopulateLibraryPageTask(LoadRequest params) {
            super(params);
        }

        private boolean shouldReload(LibraryLoadRequest task) {
            // A sync follows only when one was requested, this load was not itself remote, and
            // HttpServerApi reports sync as enabled.
            return needsRefresh && task.source != ContentSource.FROM_REMOTE && HttpServerApi.getInstance().isSyncEnabled();
        }

        @Override
        protected void onPostExecute(BrowseTab result) {
            super.onPostExecute(result);
            // context holds the load request given to the constructor, which createTaskParams
            // always builds as a LibraryLoadRequest.
            LibraryLoadRequest libraryParams = (LibraryLoadRequest) context;
            if (shouldReload(libraryParams)) {
                // forceSync is true exactly when isLibraryEmpty(false) returns false.
                startPopulate(libraryParams, !ContentRepository.getInstance().isLibraryEmpty(false));
            }
            // Cleared whether or not a sync started, so the request is used at most once.
            needsRefresh = false;
        }

    }

    /**
     * Runs after a successful sync and reads the current page from ContentRepository in the
     * background.
     */
    private final class LoadVolumesTask extends BaseTask<SyncResult, Void, Void, List<? extends Identifiable>> {


        public LoadVolumesTask(SyncResult context) {
            super(context);
        }

        @Override
        protected List<? extends Identifiable> run(Void... unused) {
            // pageNumber and sortType are read when the task runs, not when it is created.
            LibraryLoadRequest params = new LibraryLoadRequest(pageNumber, sortType);
            List<? extends Identifiable> result = ContentRepository.getInstance().getBooksFromSource(params);
            return result;
        }

        @Override
        protected void onPostExecute(List<? extends Identifiable> result) {
            // A null result skips the adapter update and only ends the loading state.
            if (result != null) {
                if (result.size() == 0) {
                    showEmptyState();
                } else if (isListEmpty()) {
                    setupLayout(getLibraryLayoutId());
                    setFooterVisibility(View.GONE);
                }
                // The page counts as fully loaded when the item count equals the sync result's
                // count: 20 of 20 gives true, 15 of 20 gives false.
                pageLoaded = (result.size() == ((SyncResult) context).count);
                getAdapter().setItems(result);
                // The background work removes from DownloadManager every download id that the
                // repository reports as stale.
                new AsyncAction() {
                    @Override
                    protected void runInBackground() {
                        List<String> ids = ContentRepository.getInstance().getStaleDownloadIds();
                        DownloadManager.getInstance().removeAll(ids);
                    }
                };
            }
            setLoadingState(false);
        }
    }
}
