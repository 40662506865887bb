/*
 * Tablet version of the library information page. It adds an all-notes tab that lists the book's
 * highlights and drives tab switching through image buttons. onBeforeSetup and onPostInit look up
 * these buttons and attach their listeners; updateTabIndicators marks the buttons selected for the
 * current tab and shows the indicator group only for list tabs. selectedTabTag remembers the last
 * list tab chosen, so the annotations button and an intent asking for annotationsTabTag return to
 * that tab; the value is kept across saved instance state. The all-notes adapter is created when
 * its tab is built, refilled whenever the highlight lists refresh, and loses an item when a
 * highlight is deleted.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.data.ContentDatabase;
import com.mirivio.samsung.android.data.ContentDatabase.HighlightFilter;
import com.mirivio.samsung.android.reading.AllNotesHighlightsListAdapter;
import com.mirivio.samsung.android.reading.LibraryInformationPage;
import com.mirivio.samsung.android.screens.BaseListAdapter;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.TextColorizer;
import com.mirivio.samsung.android.util.TextFormatter;

import java.util.List;

public class LibraryInformationPageTablet extends LibraryInformationPage {
    /**
     * Serves both as the intent extra value that asks for the last list tab and as the key for
     * selectedTabTag in saved instance state.
     */
    public static final String annotationsTabTag = "CURRENT_ANNOTATIONS_TAB_TAG";
    /**
     * Read from resources when the class is initialised. It is both the tag and the indicator
     * label of the all-notes tab.
     */
    public static final String allNotesTabLabel = Application.getAppContext().getString(R.string.cn);
    /**
     * Passed as the middle-label id to createTabGroup; setTabLabel hides any label whose id is not
     * one of its two known strings.
     */
    private static final int unselectedColor = 0xffafb860;
    private ImageView bookmarksTabButton;
    private ImageView highlightsTabButton;
    private ImageView annotationsTabButton;
    private ViewGroup tabIndicatorGroup;
    private ImageView allNotesTabButton;

    private ImageView summaryTabButton;
    private ImageView chaptersTabButton;
    protected AllNotesHighlightsListAdapter allNotesAdapter;
    /**
     * Starts as the all-notes tab, so the annotations button opens all notes until another list
     * tab is chosen.
     */
    private String selectedTabTag = allNotesTabLabel;


    /**
     * Builds a list tab from the R.layout.u template with a cover image, a title and two labels.
     * The adapter then switches the tab itself: it calls showListOrEmptyState with true when the
     * list becomes empty and with false when the first item arrives.
     */
    private ViewGroup createTabGroup(final BaseListAdapter adapter, final int idString, final int idCover, final int idLeftLabel, final int idRightLabel,
                                     final int idMiddleLabel) {

        final ViewGroup tab = createListTabWithLayout(adapter, idString, R.layout.u);

        final ImageView cover = (ImageView) tab.findViewById(R.id.du);
        AppUtils.setImageResource(cover, idCover);
        TextView volumeTitle = (TextView) tab.findViewById(R.id.eg);
        volumeTitle.setText(idLeftLabel);
        TextView bookmarkLabel = (TextView) tab.findViewById(R.id.hf);
        setTabLabel(bookmarkLabel, idRightLabel);
        TextView highlightLabel = (TextView) tab.findViewById(R.id.ab);
        setTabLabel(highlightLabel, idMiddleLabel);

        adapter.setEmptyListener(new Runnable() {
            @Override
            public void run() {
                showListOrEmptyState(tab, true);
            }
        });

        adapter.setFirstItemListener(new Runnable() {
            @Override
            public void run() {
                showListOrEmptyState(tab, false);
            }
        });

        return tab;
    }

    /**
     * Only two string ids give the label text. R.string.ds is coloured from R.array.i. R.string.dw
     * is coloured from R.array.k and then styled with spans from R.array.j. Any other id leaves
     * the label invisible.
     */
    private void setTabLabel(final TextView label, final int idString) {
        if (idString == R.string.ds) {
            label.setText(idString);
            TextColorizer.INSTANCE.setColoredStringResource(label, R.array.i, R.color.N);
        } else if (idString == R.string.dw) {
            label.setText(idString);
            TextColorizer instance = TextColorizer.INSTANCE;
            TextView readTimeLabel = label;
            int colorIdArray = R.array.k;
            int colorId = R.color.N;
            instance.setColoredStringResource(readTimeLabel, colorIdArray, colorId);
            String[] strings = getResources().getStringArray(R.array.j);
            TextFormatter.INSTANCE.applyStyleSpans((Spannable) label.getText(), strings, 2);
        } else {
            label.setVisibility(View.INVISIBLE);
        }
    }

    private ViewGroup createAllNotesGroup(final BaseListAdapter adapter) {
        return createTabGroup(adapter, R.string.r, R.drawable.aY, R.string.dt, R.string.dw, R.string.ds);
    }

    /**
     * Does nothing until the all-notes tab has been built. After that, it reloads the book's
     * highlights with NO_CHAPTER_NUMBER and HighlightFilter.ALL and replaces the adapter's items.
     */
    private void refreshAllNotes() {
        if (allNotesAdapter != null) {
            List<Highlight> highlights = ContentDatabase.getInstance(this).getHighlights(bookId, ContentDatabase.NO_CHAPTER_NUMBER, false, HighlightFilter.ALL);
            allNotesAdapter.setItems(highlights);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.T;
    }

    @Override
    protected ViewGroup createContentView(final BaseListAdapter adapter) {
        return createTabGroup(adapter, R.string.cd, R.drawable.aZ, R.string.du, R.string.dw, unselectedColor);
    }

    @Override
    protected ImageView addCoverView(final ViewGroup root) {
        final View cover = inflater.inflate(R.layout.k, root, true);
        return (ImageView) cover.findViewById(R.id.aH);
    }

    @Override
    protected void addTabs(final TabHost tabHost) {
        super.addTabs(tabHost);
        // The all-notes tab is added after the base tabs and uses this activity as its content
        // factory, so createTabContent builds it.
        tabHost.addTab(tabHost.newTabSpec(allNotesTabLabel).setIndicator(allNotesTabLabel).setContent(this));
    }

    @Override
    protected void deleteHighlight(Highlight highlight) {
        // The all-notes list drops the item by its key instead of reloading from the database.
        super.deleteHighlight(highlight);
        if (allNotesAdapter != null) {
            allNotesAdapter.removeItemByKey(highlight.getId());
        }
    }

    @Override
    protected void updateTabIndicators(final String tabTag) {
        AppUtils.setImageResource(backButton, R.drawable.dP);
        AppUtils.setImageResource(bookmarksTabButton, R.drawable.eh);
        AppUtils.setImageResource(highlightsTabButton, R.drawable.ec);
        AppUtils.setImageResource(annotationsTabButton, R.drawable.dK);
        // Several buttons can be selected together. For the all-notes tab, both
        // annotationsTabButton and allNotesTabButton are selected, because isListTab includes that
        // tag.
        highlightsTabButton.setSelected(tabTag.equals(tocTabTag) || tabTag.equals(coverTabTag));
        bookmarksTabButton.setSelected(tabTag.equals(CHAPTERS_TAB_ID));
        annotationsTabButton.setSelected(isListTab(tabTag));
        allNotesTabButton.setSelected(tabTag.equals(allNotesTabLabel));
        summaryTabButton.setSelected(tabTag.equals(HIGHLIGHTS_TAB_ID));
        chaptersTabButton.setSelected(tabTag.equals(ANNOTATIONS_TAB_ID));
        tabIndicatorGroup.setVisibility(isListTab(tabTag) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected ViewGroup createAnnotationContent(final BaseListAdapter baseListAdapter) {
        return createTabGroup(baseListAdapter, R.string.dI, R.drawable.ba, R.string.dv, R.string.ds, unselectedColor);
    }

    @Override
    protected void onBeforeSetup() {
        super.onBeforeSetup();

        // The buttons here are looked up inside the R.id.fx group; the tabIndicatorGroup field is
        // assigned separately in onPostInit.
        final RelativeLayout tabIndicatorGroup = (RelativeLayout) findViewById(R.id.fx);
        ImageView backButton = (ImageView) tabIndicatorGroup.findViewById(R.id.fr);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Navigator.instance.finishToMain(LibraryInformationPageTablet.this);
            }
        });
        bookmarksTabButton = (ImageView) tabIndicatorGroup.findViewById(R.id.fw);
        bookmarksTabButton.setOnClickListener(createTabClickListener(CHAPTERS_TAB_ID));
        highlightsTabButton = (ImageView) tabIndicatorGroup.findViewById(R.id.ft);
        highlightsTabButton.setOnClickListener(createTabClickListener(tocTabTag));
        annotationsTabButton = (ImageView) tabIndicatorGroup.findViewById(R.id.fn);
        // Reopens whichever list tab was selected last rather than a fixed tab.
        annotationsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onTabSelected(selectedTabTag);
            }
        });
        ImageView searchButton = (ImageView) tabIndicatorGroup.findViewById(R.id.fs);
        searchButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onTabSelected(final String tabId) {
        super.onTabSelected(tabId);
        // Only list tabs are remembered, so moving to a non-list tab keeps the last list tab for
        // the annotations button.
        if (isListTab(tabId)) {
            selectedTabTag = tabId;
        }
    }

    @Override
    protected String selectTab(String defaultTabTag) {
        // When the intent's SELECTED_TAB_INDEX extra equals annotationsTabTag, the remembered list
        // tab is returned; a missing or different extra falls back to the base choice.
        String selectedTabIndex = getIntent().getStringExtra("SELECTED_TAB_INDEX");
        if(selectedTabIndex != null && selectedTabIndex.equals(annotationsTabTag)) {
            return selectedTabTag;
        } else {
            return super.selectTab(defaultTabTag);
        }
    }

    @Override
    public View createTabContent(final String tabId) {
        final View view;
        // The all-notes adapter is created and filled here, so refreshAllNotes does nothing until
        // this tab has been built.
        if (tabId.equals(allNotesTabLabel)) {
            allNotesAdapter = new AllNotesHighlightsListAdapter(this);
            view = createAllNotesGroup(allNotesAdapter);
            refreshAllNotes();
        } else {
            view = super.createTabContent(tabId);
        }
        return view;
    }

    @Override
    protected void onPostInit() {
        // updateTabIndicators relies on this field and on the three buttons assigned below.
        tabIndicatorGroup = (ViewGroup) findViewById(R.id.dz);

        allNotesTabButton = (ImageView) findViewById(R.id.w);
        allNotesTabButton.setOnClickListener(createTabClickListener(allNotesTabLabel));

        summaryTabButton = (ImageView) findViewById(R.id.cX);
        summaryTabButton.setOnClickListener(createTabClickListener(HIGHLIGHTS_TAB_ID));

        chaptersTabButton = (ImageView) findViewById(R.id.em);
        chaptersTabButton.setOnClickListener(createTabClickListener(ANNOTATIONS_TAB_ID));
    }

    @Override
    protected boolean isListTab(final String tabId) {
        return super.isListTab(tabId) || tabId.equals(allNotesTabLabel);
    }


    @Override
    protected void refreshHighlightLists() {
        super.refreshHighlightLists();
        refreshAllNotes();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);

        // A new intent runs tab selection again, with the chapters tab as the default, and
        // switches to the chosen tab.
        String tabTag = selectTab(CHAPTERS_TAB_ID);
        getTabHost().setCurrentTabByTag(tabTag);
    }

    @Override protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // The remembered tab is restored before the base class runs. A saved value replaces the
        // default all-notes tag; a missing value keeps the current one.
        if (savedInstanceState != null) {

            final String selectedTabTag = savedInstanceState.getString(annotationsTabTag);
            if (selectedTabTag != null) {
                this.selectedTabTag = selectedTabTag;
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under annotationsTabTag, the key that onRestoreInstanceState reads back.
        if (outState != null) {
            outState.putString(annotationsTabTag, selectedTabTag);
        }
        super.onSaveInstanceState(outState);
    }
}
