/*
 * Runs a store search from a search intent and shows the results as a paged list. The query is
 * shown in a title with the query text in italics. Intents enter through onCreate or onNewIntent
 * and go to handleIntent, then search, which writes the title, resets the list and calls loadPage.
 * loadPage starts a PopulateSearchTabTask that calls repository.searchStore off the main thread.
 * loadNextPage moves to the next page. All of these read the shared searchQuery, which is saved to
 * the instance-state bundle and restored from it, so a recreated page keeps its query.
 */
package com.mirivio.samsung.android.screens.phone;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.RemoteContentItem;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.TabListAdapter;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.AppUtils;

import java.util.List;

public class SearchPage extends TabPage {
    /**
     * Bundle key under which onSaveInstanceState stores searchQuery and onRestoreExtras reads it
     * back.
     */
    private static final String DISPLAYED_QUERY_KEY = "Displayed Query";

    /**
     * The query currently shown and loaded. When it is null or empty, canLoadMore returns false
     * and reloadFrom hides the footer instead of searching.
     */
    private String searchQuery;

    private void handleIntent(Intent intent) {
        // A search action records a page view and then searches. Any other intent only opens the
        // search UI, and only when it carries EXTRA_FROM_FOOTER set to true.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            AnalyticsTracker.getInstance().trackPage(getTrackingUrl());
            search(intent.getStringExtra(SearchManager.QUERY));
        } else if (intent.getExtras().getBoolean(TabPage.EXTRA_FROM_FOOTER)) {
            onSearchRequested();
        }
    }

    /**
     * Builds the title as the gQ prefix, a space, the query in double quotes, and puts an italic
     * span over just the query. Example: a 5-character prefix gives 7 characters after the space
     * and quote, so length is 7. Adding "cat" makes 10 characters, so length becomes 3. The
     * closing quote makes 11, so the span runs from 11-3-1=7 to 10, which covers exactly "cat".
     */
    private void deleteItem(final String query) {
        TextView txtQueryTitle = (TextView) findViewById(R.id.fC);

        String founds = getResources().getString(R.string.gQ);
        founds += " \"";
        int length = founds.length();

        founds += query;
        // Here length becomes the query's own length, because the string length before the query
        // is subtracted.
        length = founds.length() - length;

        founds += "\"";
        // BufferType.SPANNABLE is what lets the text read back from getText be cast to Spannable
        // for setSpan.
        txtQueryTitle.setText(founds, TextView.BufferType.SPANNABLE);
        ((Spannable) txtQueryTitle.getText()).setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),
                founds.length() - length - 1, founds.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    protected void loadNextPage() {
        // Skipped while a load is running, so pageNumber is not advanced twice for one page.
        if (!isLoading()) {
            ++pageNumber;
            loadPage();
        }
    }

    protected void loadPage() {
        // The request carries the current query, the current page number and the constant 24.
        RemoteContentItem requestItem = new RemoteContentItem(searchQuery, pageNumber,
                24);
        new PopulateSearchTabTask(requestItem).execute();
    }

    @Override
    protected void onRestoreExtras(Bundle savedInstanceState) {
        super.onRestoreExtras(savedInstanceState);
        String newSearchQuery = savedInstanceState.getString(DISPLAYED_QUERY_KEY);
        // A bundle without the key leaves the query that is already set.
        if (newSearchQuery != null) {
            searchQuery = newSearchQuery;
        }
    }

    protected void search(String newSearchQuery) {
        // The title is updated even when sync is off; in that case a toast is shown instead of any
        // loading.
        deleteItem(newSearchQuery);
        if (HttpServerApi.getInstance().isSyncEnabled()) {
            searchQuery = newSearchQuery;
            // A new query clears the old rows and restarts at page 1 with pageLoaded false, so
            // pages from different queries are not mixed.
            getAdapter().clear();
            setFooterVisibility(View.VISIBLE);
            pageNumber = 1;
            pageLoaded = false;
            loadPage();
        } else {
            UIHelper.INSTANCE.showToastResourceWithDuration(R.string.dx, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void reloadFrom(ContentSource newSource) {
        // newSource is ignored. The current query is searched again from page 1, or the footer is
        // hidden when there is no query.
        setLoadingState(false);
        if (searchQuery != null && searchQuery.length() > 0) {
            search(searchQuery);
        } else {
            setFooterVisibility(View.GONE);
        }
    }

    @Override
    protected boolean canLoadMore() {
        return super.canLoadMore() && !TextUtils.isEmpty(searchQuery);
    }

    public class PopulateSearchTabTask extends PopulateTabListTask<List<ContentItem2>> {
        public PopulateSearchTabTask(RemoteContentItem _requestItem) {
            super(_requestItem);
        }

        @Override
        protected List<ContentItem2> run(Void... _arg0) {
            // Runs in the background and passes the request stored as the task context to
            // searchStore.
            return repository.searchStore((RemoteContentItem) context);
        }

        @Override
        protected void onPostExecute(List<ContentItem2> _result) {
            // A null result skips the count update but is still passed to the superclass handler.
            if (_result != null) {
                onCountLoaded(_result.size());
            }
            super.onPostExecute(_result);
        }
    }

    @Override
    protected TabListAdapter getAdapter() {
        // The adapter is created on first use and reused after that.
        if (adapter == null) {
            adapter = new TabListAdapterStoreItems(this, hasColumnsSetting());
        }
        return adapter;
    }

    @Override
    protected String getPageTitle() {
        return getString(R.string.gO);
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.gO);
    }

    @Override
    protected String getTrackingUrl() {
        return "/Search";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupBottomNavigation((LinearLayout) findViewById(R.id.cy), this);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The query is written before the superclass saves its own state. A null query is stored
        // as null, and onRestoreExtras then ignores it.
        outState.putString(DISPLAYED_QUERY_KEY, searchQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void showEmptyState() {
        // Hides the fb view and shows a long, centred toast instead of an empty list.
        AppUtils.setVisibilityById(this, R.id.fb, View.GONE);
        Toast toast = Toast.makeText(SearchPage.this, R.string.dC, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.aR;
    }

    @Override
    protected void onAfterTabsSetup() {
        super.onAfterTabsSetup();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header is inflated with no parent and added above the results list.
        View headerView = inflater.inflate(R.layout.aC, null);
        ((ListView) listView).addHeaderView(headerView);
    }
}
