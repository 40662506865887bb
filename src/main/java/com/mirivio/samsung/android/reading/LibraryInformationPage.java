/*
 * Library detail screen for one book, built on InformationPage's tabbed page, that adds Chapters,
 * Highlights and Annotations tabs when the book has chapters. TabHost calls createTabContent only
 * when a tab is first needed, and that call creates the tab's adapter, so each refresh method
 * skips an adapter that is still null. Highlights and annotations are read from ContentDatabase;
 * deleting one or adding a note updates the lists and sends a local broadcast so the reader
 * refreshes too. On highlight rows a context menu offers delete, open and share, and share reopens
 * the same menu in share mode through a view tag.
 */
package com.mirivio.samsung.android.reading;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.AccessState;
import com.mirivio.samsung.android.model.ChapterId;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.data.ContentDatabase;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.BaseListAdapter;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.share.facebook.FacebookManager;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;

import java.util.List;

public abstract class LibraryInformationPage extends InformationPage {

	public static final String NOT_SELECTED_TAB_TAG = "NOT_EXPLICITLY_SELECTED";
    public static final String SELECTED_TAB_INDEX_KEY = "SELECTED_TAB_INDEX";
    /**
     * Tab tags are localized strings read once when the class loads, so the application context
     * must already exist then, and each tag is also the tab's visible indicator label.
     */
    public static final String CHAPTERS_TAB_ID = Application.getAppContext().getString(R.string.co);
    public static final String HIGHLIGHTS_TAB_ID = Application.getAppContext().getString(R.string.cq);
    public static final String ANNOTATIONS_TAB_ID = Application.getAppContext().getString(R.string.cr);
    /**
     * Boolean extra read in setupTabs and again in onNewIntent; when true, finish notifies the
     * reader and skips the exit transition.
     */
    public static final String FROM_READING_EXTRA = LibraryInformationPage.class.getName() + ".fromReading";
    private ChapterListAdapter chapterAdapter;
    private HighlightListAdapter highlightAdapter;
    private HighlightListAdapter annotationAdapter;
    protected ImageView backButton;
    private boolean fromReading;

    /**
     * Installed only after the initial tab has been selected in setupTabs.
     */
    TabHost.OnTabChangeListener tabChangeListener = new LibraryTabListener(this);

    /**
     * The share button appears only when the book allows sharing and the R.id.et view in
     * infoView is not visible.
     */
    private void setupFacebookButton(View infoView) {
        // Books whose origin is sideloaded or archive never get the share button, whatever the et
        // view shows.
        if (!book.getContentOrigin().isSideLoadedOrArchive() &&
            infoView.findViewById(R.id.et).getVisibility() != View.VISIBLE) {
            infoView.findViewById(R.id.eF).setVisibility(View.VISIBLE);
            Button share = (Button)infoView.findViewById(R.id.eE);
            share.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Posts the whole book, not a single highlight.
					FacebookManager.INSTANCE.postBookToWall(LibraryInformationPage.this, book);
				}
			});
        }

    }

    private void setHeaderText(View header, int textId) {

        TextView headerView = (TextView) header.findViewById(R.id.bW);
        headerView.setText(textId);

    }

    /**
     * Adds one ChapterId per chapter in reading order, with the chapter's position as its index;
     * for example, three chapters give indices 0, 1 and 2.
     */
    private void populateChapterList() {
        for(int i=0; i<chapters.size(); i++){
         chapterAdapter.addItem(new ChapterId(bookId, i, chapters.get(i).getTitle()));
        }
    }

    private void refreshHighlights() {
        // highlightAdapter stays null until the Highlights tab's content is created, so a call
        // before that does nothing.
        if (highlightAdapter!= null) {
            // NO_CHAPTER_NUMBER is passed in place of a chapter index and HIGHLIGHTS_ONLY leaves
            // out annotations; the result replaces the adapter's items rather than being appended.
            List<Highlight> highlights = ContentDatabase.getInstance(this).getHighlights(bookId, ContentDatabase.NO_CHAPTER_NUMBER, false, ContentDatabase.HighlightFilter.HIGHLIGHTS_ONLY);
            highlightAdapter.setItems(highlights);
        }
    }

    private void refreshAnnotations() {
        // Same pattern as refreshHighlights for the Annotations tab, using the ANNOTATIONS_ONLY
        // filter.
        if (annotationAdapter != null) {
            List<Highlight> annotations = ContentDatabase.getInstance(this).getHighlights(bookId, ContentDatabase.NO_CHAPTER_NUMBER, false, ContentDatabase.HighlightFilter.ANNOTATIONS_ONLY);
            annotationAdapter.setItems(annotations);
        }
    }

    private void refreshChapterList() {
        if (chapterAdapter != null) {
            // Only redraws the existing rows; the chapter entries themselves are added once, in
            // populateChapterList.
            chapterAdapter.notifyDataSetChanged();
        }
    }

    private void sendRefreshHighlightsBroadcast() {
        // Local broadcast to the reader, flagged so that it refreshes its highlights when it
        // resumes.
        Intent refreshIntent = new Intent(EPubViewerBase.REFRESH_HIGHLIGHTS_ACTION);
        refreshIntent.putExtra("REFRESH_HIGHLIGHTS_ON_RESUME_INTENT_PARAM", true);
        localBroadcastManager.sendBroadcast(refreshIntent);
    }

    protected ViewGroup createListTab(ListAdapter adapter, int emptyStateMessageId) {
        return createListTabWithLayout(adapter, emptyStateMessageId, R.layout.t);
    }

    /**
     * Builds a tab from layout s holding list dI. The same text resource goes to the list's header
     * row and to the bU view, which showListOrEmptyState toggles against the list.
     */
    protected ViewGroup createListTabWithLayout(ListAdapter adapter, int emptyStateMessageId, int headerLlayoutId) {
        ViewGroup tabContent = (ViewGroup) inflater.inflate(R.layout.s, null);

        ListView listView = (ListView) tabContent.findViewById(R.id.dI);

        // attachToRoot true adds the inflated header layout as a child of tabContent instead of
        // returning it separately.
        inflater.inflate(headerLlayoutId, tabContent, true);

        /*
         * Setup the header
         */
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.v, null);
        listView.addHeaderView(header);

        setHeaderText(header, emptyStateMessageId);
        setHeaderText(tabContent.findViewById(R.id.bU), emptyStateMessageId);
        listView.setAdapter(adapter);
        return tabContent;
    }

    protected abstract ViewGroup createContentView(BaseListAdapter listAdapter);

    /**
     * Overload that passes an empty highlight id, for jumps to a chapter position that do not
     * target a highlight.
     */
    protected ChapterClickListener createChapterListener(int chapterIndex, double progressToJumpedTo) { 
        return new ChapterClickListener(chapterIndex, progressToJumpedTo, "");
    }

    protected ChapterClickListener createChapterListener(int chapterIndex, double progressToJumpedTo, String highlightId) {
        return new ChapterClickListener(chapterIndex, progressToJumpedTo, highlightId);
    }

    /**
     * true shows bU and sets dI to GONE, and false does the reverse, so exactly one of the two is
     * visible at a time.
     */
    protected void showListOrEmptyState(View tabContent, boolean shouldShowEmptyState) {
        tabContent.findViewById(R.id.bU).setVisibility(shouldShowEmptyState ? View.VISIBLE : View.GONE);
        tabContent.findViewById(R.id.dI).setVisibility(shouldShowEmptyState ? View.GONE : View.VISIBLE);
    }

    protected  void addTabs(TabHost host) {
        // Each spec uses this activity as its content factory, so createTabContent builds the
        // content on demand; the order of these calls is the order of the tabs.
        host.addTab(host.newTabSpec(CHAPTERS_TAB_ID).setIndicator(CHAPTERS_TAB_ID).setContent(this));
        host.addTab(host.newTabSpec(HIGHLIGHTS_TAB_ID).setIndicator(HIGHLIGHTS_TAB_ID).setContent(this));
        host.addTab(host.newTabSpec(ANNOTATIONS_TAB_ID).setIndicator(ANNOTATIONS_TAB_ID).setContent(this));
    }

    /**
     * The database is marked first, then the highlight leaves the list that matches its kind. If
     * that list's adapter was never created, only the database changes. The reader broadcast is
     * sent in every case.
     */
    protected void deleteHighlight(Highlight highlight) {
        ContentDatabase.getInstance(this).markHighlightDeleted(highlight.getId());
        if (annotationAdapter != null && highlight.isAnnotation()) {
            annotationAdapter.removeItemByKey(highlight.getId());
        }
        else if (highlightAdapter != null && !highlight.isAnnotation()) {
            highlightAdapter.removeItemByKey(highlight.getId());
        }
        sendRefreshHighlightsBroadcast();
    }

    protected abstract void updateTabIndicators(String currentTabId);


    protected abstract ViewGroup createAnnotationContent(BaseListAdapter listAdapter);

    @Override
    protected void onBeforeSetup() {
        AppUtils.setVisibilityById(this,R.id.O,View.VISIBLE);

        // Tapping the back image opens the book through openBook rather than finishing this page.
        backButton = (ImageView) findViewById(R.id.fo);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBook();
            }
        });
    };

    /**
     * Returns the tag from the SELECTED_TAB_INDEX_KEY extra when it names one of the four known
     * tabs, otherwise defaultTab. For example, an extra equal to HIGHLIGHTS_TAB_ID wins over
     * CHAPTERS_TAB_ID, while a missing or unknown string falls back.
     */
    protected String selectTab(String defaultTab) {
        String selectedTag = getIntent().getStringExtra(SELECTED_TAB_INDEX_KEY);
        if (selectedTag != null &&
                (selectedTag.equals(tocTabTag) || selectedTag.equals(CHAPTERS_TAB_ID) || selectedTag.equals(HIGHLIGHTS_TAB_ID) || selectedTag.equals(ANNOTATIONS_TAB_ID))) {
            return selectedTag;
        }
        return defaultTab;
    }

    @Override
    protected void clearSource(ContentSource source) {
        // The lists are reloaded before the superclass clears the source.
        refreshHighlightLists();
        super.clearSource(source);
    }

    @Override
    public View createTabContent(String tabId) {
        View content = null;
        // Creating a tab the first time assigns its adapter field, which turns the matching
        // refresh method from a no-op into a reload; any other tag is passed to InformationPage.
        if(tabId.equals(CHAPTERS_TAB_ID)){
            chapterAdapter = new ChapterListAdapter(this);
            content = createListTab(chapterAdapter, R.string.aq);
            populateChapterList();
        }
        else if (tabId.equals(HIGHLIGHTS_TAB_ID)) {

            highlightAdapter = new HighlightListAdapter(this);
            content = createContentView(highlightAdapter);
            refreshHighlights();
        }
        else if (tabId.equals(ANNOTATIONS_TAB_ID)) {
            annotationAdapter = new HighlightListAdapter(this);
            content = createAnnotationContent(annotationAdapter);
            refreshAnnotations();
        }
        else {
            content=super.createTabContent(tabId);
        }
        return content;
    }

    /**
     * Only the Highlights and Annotations tabs qualify, so the context menu is never built for
     * Chapters or for inherited tabs.
     */
    protected boolean isListTab(String currentTab) {
        return currentTab.equals(HIGHLIGHTS_TAB_ID) || currentTab.equals(ANNOTATIONS_TAB_ID);
    }

    protected void refreshHighlightLists() {
        refreshHighlights();
        refreshAnnotations();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish and only for pages opened from the reader. The broadcast carries
        // FROM_INFO_PAGE_EXTRA set to false.
        if (fromReading) {
            Intent fromInfoIntent = new Intent(EPubViewerBase.FROM_INFO_PAGE_ACTION);
            fromInfoIntent.putExtra(EPubViewerBase.FROM_INFO_PAGE_EXTRA, false);
            localBroadcastManager.sendBroadcast(fromInfoIntent);
            UIHelper.INSTANCE.skipTransition(this);
        }
    }

    @Override
    protected void setupTabs() {
        super.setupTabs();
        // Read here and again in onNewIntent, because finish depends on it.
        fromReading = getIntent().getBooleanExtra(FROM_READING_EXTRA, false);
        TabHost tabHost = getTabHost();
        // The inherited table-of-contents tag stays the default when the book has no chapters,
        // because the three extra tabs are added only when chapters is non-empty.
        String defaultTab = tocTabTag;
        if (chapters.size() > 0) {
            addTabs(tabHost);
            defaultTab = CHAPTERS_TAB_ID;
        }
        defaultTab = selectTab(defaultTab);
        // The listener is installed only after the initial tab is set, so it is not called for
        // that choice; updateTabIndicators is called directly instead.
        tabHost.setCurrentTabByTag(defaultTab);
        tabHost.setOnTabChangedListener(tabChangeListener);
        updateTabIndicators(defaultTab);
    }

    @Override
    protected boolean showInfoButtons() {
        return book.getContentOrigin().isKoboOrArchive();
    }

    @Override
    protected View createInfoTab() {
        View infoView = super.createInfoTab();
        setupFacebookButton(infoView);
        return infoView;
    }

    @Override
    protected void updateReadButton() {
        // This page never shows the read action button.
        hideActionButton();
    }

    @Override
    protected void openBook() {
        super.openBookIfComplete(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For REQUEST_ADD_NOTE only RESULT_OK refreshes the lists and notifies the reader. Any other
        // result for that code is ignored.
        if (requestCode == AddNoteActivity.REQUEST_ADD_NOTE) {
            if (resultCode == Activity.RESULT_OK) {
                refreshHighlightLists();
                sendRefreshHighlightsBroadcast();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View view, ContextMenu.ContextMenuInfo menuInfo)   {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Tag cK holds the highlight id and tag fM the share flag; NoteMenuItem.bindNote sets both
        // on its rows.
        String highlightId = (String)view.getTag(R.id.cK);
        String currentTab = getCurrentTab();
        if (isListTab(currentTab) && !TextUtils.isEmpty(highlightId)) {
            // The id is looked up again in the database. If the highlight no longer exists the
            // lookup gives null and no items are added.
            final Highlight highlight = ContentDatabase.getInstance(LibraryInformationPage.this).getHighlight(highlightId);
            if (highlight != null) {
                Boolean shouldOpenShareMenu = (Boolean) view.getTag(R.id.fM);
                // A true share flag is reset to false before the share menu is built, so the next
                // time the menu opens it shows the normal actions.
                if (shouldOpenShareMenu != null && shouldOpenShareMenu) {
                    view.setTag(R.id.fM, false);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.g, menu);
                    UIHelper.INSTANCE.setupShareMenu(menu,this,book,highlight);
                } else {
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.c, menu);
                    MenuItem deleteNote = menu.findItem(R.id.bc);
                    deleteNote.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            deleteHighlight(highlight);
                            return true;
                        }
                    });
                    MenuItem openNote = menu.findItem(R.id.p);
                    // Annotations get a different label on the open item; the action it performs
                    // is the same.
                    if (highlight.isAnnotation()) {
                        openNote.setTitle(R.string.bo);
                    }
                    openNote.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Navigator.instance.openHighlight(LibraryInformationPage.this, highlight, false);
                            return true;
                        }
                    });

                    MenuItem share = menu.findItem(R.id.fL);
                    share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Reopening is posted to the view's queue, so it runs after this click
                            // handler returns. The flag set just before it sends the reopened menu
                            // into the share branch above.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setTag(R.id.fM, true);
                                    LibraryInformationPage.this.openContextMenu(view);
                                }
                            });
                            return true;
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the one in selectTab, see the new extras;
        // fromReading is updated before the superclass handles the intent.
        setIntent(intent);
        fromReading = intent.getBooleanExtra(FROM_READING_EXTRA, false);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume(){
        // On every resume the chapter rows are redrawn and the saved orientation is applied, both
        // before the superclass's onResume.
        refreshChapterList();
        setRequestedOrientation(settings.getOrientationType());
        super.onResume();
    }
    
    /**
     * Click handler bound to one chapter index, a progress within that chapter and a highlight id,
     * which is an empty string when there is none.
     */
    private class ChapterClickListener implements View.OnClickListener{
        
        private int chapterIndex;
        private double progress;
        private String highlightId;
        
        public ChapterClickListener (int chapterIndex, double progressToJumpedTo, String highlightId) {
            this.chapterIndex = chapterIndex;
            this.progress = progressToJumpedTo;
            this.highlightId = highlightId;
        }
        
        @Override
        public void onClick(View v) {
            // A chapter that needs purchase opens the book options with a tracking URL, one that
            // is free but needs download opens plain options, and an unlocked one opens the
            // viewer. Any other state does nothing.
            AccessState availability = book.getAvailability(chapterIndex);
            if(availability == AccessState.needsPurhcase) {
                UIHelper.INSTANCE.showBookOptionsFor(LibraryInformationPage.this, book, getTrackingUrl());
            }
            else if(availability == AccessState.freeButNeedsDownload) {
                UIHelper.INSTANCE.showBookOptions(LibraryInformationPage.this, book);
            }
            else if (availability == AccessState.unlocked){
                Intent intent = new Intent(LibraryInformationPage.this, DeviceUiConfig.instance.getViewerClass());
                intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, bookId);
                intent.putExtra("CURRENT_CHAPTER_INTENT_PARAM", chapterIndex);
                intent.putExtra(EPubViewerBase.FROM_INFO_PAGE_EXTRA, true);
                intent.putExtra("CHAPTER_PROGRESS_INTENT_PARAM", progress);
                intent.putExtra("HighlightID",highlightId);
                // REORDER_TO_FRONT brings an existing viewer activity in the task to the front
                // instead of starting a second one; the extras set above tell it which chapter,
                // progress and highlight to show.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
        
    }

    /**
     * Returns -1 when the book is not in progress; otherwise returns the index AppUtils finds in
     * chapters for the anchor of the current position.
     */
    protected int getReadingChapterIndex() {
        return  book.isInProgress() ? AppUtils.indexOfItemContaining(book.getPosition().getAnchor(), chapters) : -1;
    }

    public String getBookId() {
        return bookId;
    }


}
