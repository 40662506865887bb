/*
 * Runs a full-screen activity that reads a book one chapter at a time. Each chapter is loaded as
 * HTML into an EPubWebView and controlled by calling the page's script through javascript: URLs.
 * Results come back on two registered JavaScript interfaces, "device" and "selection". onCreate
 * builds the state and views and then calls loadChapter, which reads the chapter off the UI
 * thread. When the page finishes, ChapterSetupClient sends the chapter's stored highlights to the
 * script, and the script's pageReady callback updates the labels, saves a bookmark and unlocks the
 * controls. The loadingChapter flag is set by lockControls and cleared by unlockControls, and it
 * holds back reloads, menus and selection results while a load is in flight.
 */
package com.mirivio.samsung.android.reading;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.model.AccessState;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.bookmark.BookmarkHelper;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.LowPriorityThreadFactory;
import com.mirivio.samsung.android.util.TextColorizer;
import com.mirivio.samsung.android.reading.phone.ReadingSettingsPage;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.share.facebook.FacebookManager;
import com.mirivio.samsung.android.ui.UIHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Device-specific parts come from DeviceUiConfig.instance: the layout, scrubber, reading
 * callbacks, page flip delegate and text selector class. This class wires those parts together.
 * Protected hooks such as createSelectionCallbacks, getReadingPath and initViews can be overridden
 * by subclasses.
 */
public abstract class EPubViewerBase extends KoboActivity {

    /**
     * Integer extra giving the chapter to open. When it is absent, resolveChapterIndex falls back
     * to the volume's bookmark and then to chapter 0. onNewIntent compares it, defaulting to 0,
     * with the current chapter.
     */
    public static final String CURRENT_CHAPTER_EXTRA = "CURRENT_CHAPTER_INTENT_PARAM";
    public static final String CHAPTER_PATH_EXTRA = "CHAPTER_PATH_INTENT_PARAM";
    /**
     * Double extra read in onCreate (only on a first launch from the info page) and in
     * onNewIntent. A value of -1.0 means no progress was given.
     */
    public static final String CHAPTER_PROGRESS_EXTRA = "CHAPTER_PROGRESS_INTENT_PARAM";
    public static final String REFRESH_HIGHLIGHTS_ON_RESUME_EXTRA = "REFRESH_HIGHLIGHTS_ON_RESUME_INTENT_PARAM";
    /**
     * Boolean extra read in onCreate and onNewIntent. When it is true, finish skips the transition
     * and isAnnotationsAllowed reports false.
     */
    public static final String FROM_INFO_PAGE_EXTRA = EPubViewerBase.class.getName() + ".fromInfoPage";
    public static final String FROM_INFO_PAGE_ACTION = EPubViewerBase.class.getName() + ".fromInfoPageAction";
    /**
     * Both filters are registered in onCreate against the single refreshReceiver. The one
     * unregisterReceiver call in onDestroy removes that receiver from both.
     */
    private static IntentFilter FROM_INFO_PAGE_FILTER = new IntentFilter(FROM_INFO_PAGE_ACTION);
    public static final String REFRESH_HIGHLIGHTS_ACTION = EPubViewerBase.class.getName() + ".refreshHighlightsOnResumeAction";
    private static IntentFilter REFRESH_HIGHLIGHTS_FILTER = new IntentFilter(REFRESH_HIGHLIGHTS_ACTION);
    /**
     * Name under which the selection callbacks are exposed to the page's script.
     */
    public static final String SELECTION_KEY = "selection";
    /**
     * Sentinel chapter index. It is also the cache index that setCachedChapter stores when nothing
     * is cached.
     */
    public static final int NO_CHAPTER = -1;
    /**
     * IDs for custom dialogs
     */
    public static final int DIALOG_NEEDS_PURCHASE = 1;
    public static final int DIALOG_NEEDS_DOWNLOAD = 2;
    public static final int DIALOG_CHAPTER_ERROR = 3;
    /**
     * Has the same value as DIALOG_NEEDS_PURCHASE, and onCreateDialog switches on this name. A
     * request for DIALOG_NEEDS_PURCHASE therefore builds the item options dialog.
     */
    private static final int DIALOG_CHAPTER_PURCHASE = 1;
    private static final String TAG = EPubViewerBase.class.getSimpleName();
    /**
     * goToPage and goToPreviousPage pass this as the page id, and buildPageReadyJs always passes
     * it as the third argument of v1_goPageCallPageReady.
     */
    private static final String UNDEFINED_VALUE = "kobo.undefined";
    /**
     * Name under which the reading callbacks, such as pageReady and reportError, are exposed to
     * the page's script.
     */
    private static final String DEVICE_INTERFACE = "device";
    /**
     * Set by lockControls and cleared by unlockControls. While it is true, loadChapter throws
     * instead of loading, the library button's background wait keeps polling, context and options
     * menus are not built, and a text selector result is held in pendingIntent. It is read from
     * background threads as well as the UI thread.
     */
    protected boolean loadingChapter = false;
    /**
     * Chapter index that cachedChapterHtml belongs to. NO_CHAPTER when nothing is cached. Always
     * set together with it through setCachedChapter.
     */
    private int cachedChapterIndex = NO_CHAPTER;
    /**
     * onRetainNonConfigurationInstance hands this to the retained configuration and then clears
     * it. A recreated activity can then reuse the HTML instead of reading the chapter file again.
     */
    private String cachedChapterHtml;
    /**
     * Set by showLoadError and carried across recreation. When a retained configuration reports it
     * as true, onCreate returns before building views, so a recreated instance does not retry a
     * load that failed.
     */
    private boolean configRestored;
    /**
     * Taken from the launch intent in onCreate and from each new intent in onNewIntent.
     */
    boolean fromInfoPage;
    /**
     * onResume clears this flag and re-syncs the page's highlights with the repository, but only
     * when no chapter is loading at that moment.
     */
    boolean needsHighlightRefresh;
    /**
     * Highlight waiting for its position on the page. applyHighlightResult sets it, saveHighlight
     * fills and saves it, and it is cleared after a save or by notifySaveError.
     */
    private Highlight pendingHighlight = null;
    /**
     * The volume to display.
     */
    protected VolumeInfo volume;
    /**
     * A reference to all chapters in the volume. For faster access when switching chapters.
     */
    protected ArrayList<EPubItem> chapters;
    protected RelativeLayout rootLayout;
    protected RelativeLayout overlayLayout;
    protected EPubWebView webView;
    /**
     * Loading overlay holding the progress spinners.
     */
    protected FrameLayout contentFrame;
    /**
     * Container the web view is added to.
     */
    protected RelativeLayout webContainer;
    protected DisplayMetrics displayMetrics;
    protected EPubScrubber scrubber;
    protected Tassel tassel;
    protected JavaScriptReadingCallbacks readingCallbacks;
    protected JavaScriptSelectionCallbacks selectionCallbacks;
    protected NoteMenu noteMenu;
    protected ReadingState readingState;
    protected EPubViewerInputListener inputListener;
    public PageFlipDelegate pageFlipDelegate;
    /**
     * Text selector result that arrived while a chapter was loading. pageReady applies it in place
     * of unlocking the controls. It is also kept across recreation through the retained
     * configuration.
     */
    protected Intent pendingIntent = null;
    private BroadcastReceiver refreshReceiver = new RefreshReceiver(this);
    /**
     * Last background color resource chosen by applyThemeColors from the night mode setting.
     */
    private int backgroundColorRes;
    private TextView titleView;
    private ImageButton tipCloseButton;
    /**
     * ProgressBar displayed when there is a white background.
     */
    private ProgressBar daySpinner;
    /**
     * ProgressBar displayed when there is a black background.
     */
    private ProgressBar nightSpinner;
    private View annotationButton;
    private View topBar;
    private View headerDivider;
    private TextView chapterLabel;
    private TextView pageLabel;
    /**
     * Orientation recorded at creation. Later checks compare it with the current orientation,
     * which tells a rotation apart from an ordinary pause or activity result.
     */
    private int orientation;
    /**
     * Single-thread executor used for saving bookmarks.
     */
    private ExecutorService executor;

    /**
     * True between onResume and onPause, and read through isViewerResumed.
     */
    private boolean resumed;

    /**
     * Empties the platform's private static cache of ViewConfiguration objects through reflection,
     * so their values are rebuilt from the current resources. If the field is absent or cannot be
     * read, the failure is only logged and creation goes on.
     */
    private void clearViewConfigurations() {
        try {
            Field field = ViewConfiguration.class.getDeclaredField("sConfigurations");
            field.setAccessible(true);
            SparseArray<?> configurations = (SparseArray<?>) field.get(null);
            configurations.clear();
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Cannot clear view configurations", ex);
        }
    }

    /**
     * True when the activity is in one orientation while the setting forces the other. For
     * example, ORIENTATION_PORTRAIT with a LANDSCAPE setting gives true. Any other setting value
     * never counts as a mismatch. onCreate and onActivityResult stop right after
     * setRequestedOrientation when this returns true.
     */
    private boolean isOrientationMismatched() {
        int settingOrientation = settings.getOrientationType();
        return ((orientation == Configuration.ORIENTATION_PORTRAIT) && (settingOrientation == OrientationType.LANDSCAPE.getValue())) ||
                ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (settingOrientation == OrientationType.PORTRAIT.getValue()));

    }

    /**
     * Show the reading tip overlay if tips are enabled, otherwise hide it.
     */
    private void updateReadingTipOverlay() {
        // While the first-time flag is off, the tip stays in the layout but is hidden. When the
        // flag is on, the tip is styled, made to swallow touches and brought to the front. The
        // close button clears the flag and removes the tip view, so later calls find null and do
        // nothing.
        final RelativeLayout tipLayout = (RelativeLayout) rootLayout.findViewById(R.id.ck);
        if (tipLayout != null) {
            if (!settings.isFirstTimeReading()) {
                tipLayout.setVisibility(View.GONE);
            } else {
                final TextView t1 = (TextView) tipLayout.findViewById(R.id.cE);
                final TextView t2 = (TextView) tipLayout.findViewById(R.id.cD);
                final TextView t3 = (TextView) tipLayout.findViewById(R.id.cF);


                styleText(t1);
                styleText(t2);
                styleText(t3);

                // Consumes every touch, so taps on the tip never reach the reader underneath.
                tipLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                tipCloseButton = (ImageButton) tipLayout.findViewById(R.id.cj);

                tipCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settings.setFirstTimeReading(false);
                        // The removal is posted, so it runs on a later pass of the UI loop after
                        // this click has finished dispatching.
                        rootLayout.post(new Runnable() {

                            @Override
                            public void run() {
                                rootLayout.removeView(tipLayout);
                            }
                        });
                    }
                });


                tipLayout.bringToFront();
                tipLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Set up the web view
     */
    private void setupWebView() {
        // JavaScript is enabled and both interfaces are added before any chapter is loaded,
        // because the chapter script calls back through "device" and "selection". Registering the
        // view for a context menu is what lets openHighlightMenu open the menu that
        // onCreateContextMenu builds.
        webView = new EPubWebView(this, volume);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(readingCallbacks, DEVICE_INTERFACE);
        webView.addJavascriptInterface(selectionCallbacks, SELECTION_KEY);
        webView.setWebViewClient(new ChapterSetupClient());
        webContainer = (RelativeLayout) rootLayout.findViewById(R.id.bJ);
        webContainer.addView(webView);
        registerForContextMenu(webView);
    }

    /**
     * Collects the current chapter's highlights that are not marked deleted. The result is a set
     * so onResume can subtract it from the state's annotations.
     */
    private Set<Highlight> getLocalHighlights() {
        List<Highlight> highlights = repository.getHighlights(volume.getId(),
                readingState.getChapter());
        Set<Highlight> localHighlights = new HashSet<Highlight>();
        for (Highlight highlight : highlights) {
            if (!highlight.isDeleted()) {
                localHighlights.add(highlight);
            }
        }
        return localHighlights;
    }

    private void attachScrubber() {
        FrameLayout frame = (FrameLayout) rootLayout.findViewById(R.id.bw);
        frame.addView(scrubber);
        scrubber.setVisibility(View.GONE);
    }

    /**
     * Shows the loading overlay and asks the page for a snippet of the selection, passing an
     * integer resource and 5000. The page answers through startTextSelection or
     * handleNoTextToSelect, and both take down or replace the overlay.
     */
    private void requestSnippet() {
        contentFrame.setVisibility(View.VISIBLE);
        webView.loadUrl("javascript:getSnippetForSelection(" + getResources().getInteger(R.integer.i) + ",5000)");
    }

    /**
     * Retrieve the chapter index from the intent, or reconstruct it from the bookmark.
     *
     * @return - the index of the current chapter.
     */
    private int resolveChapterIndex(ReadingState configState) {
        // Checks sources in this order: the given state's chapter, then the intent extra, then the
        // bookmark's anchor, then 0. For example, with no state and no extra, a bookmark whose
        // anchor is found in the third chapter's item gives 2. With no state, no extra and no
        // valid bookmark, the result is 0.
        int ret;
        if (configState == null || configState.getChapter() == NO_CHAPTER) {
            ret = getIntent().getIntExtra(CURRENT_CHAPTER_EXTRA, NO_CHAPTER);
            if (ret == NO_CHAPTER && volume.hasValidPosition()) {
                Bookmark bookmark = volume.getPosition();
                String path = bookmark.getAnchor();
                ret = AppUtils.indexOfItemContaining(path, chapters);
                if (Application.debugMode) {
                    Log.d(TAG + " onCreate", "path: " + path + " chapter: " + ret);
                }
            } else if (ret == NO_CHAPTER) {
                ret = 0;
            }
        } else {
            ret = configState.getChapter();
        }
        return ret;
    }

    protected String getReadingPath() {
        return "/Reading";
    }

    @Override
    public void refreshView() {
        // Re-registers this viewer with the shared ActivitiesManager each time the view is
        // refreshed.
        ActivitiesManager.instance.registerViewer(this);
    }

    /**
     * Log the error and show the error dialog.
     *
     * @param exception Exception
     */
    public void showError(Exception exception) {
        Log.e(TAG, String.format("%s for volume %s", getString(R.string.I), getVolumeId()), exception);
        showLoadError();

    }

    /**
     * Apply colored string resources to a text view.
     *
     * @param view
     */
    private void styleText(TextView view) {
        int[] resIds = new int[]{R.string.bV, R.string.bW};
        TextColorizer.INSTANCE.setColoredStringResources(view, resIds, R.color.p);
    }

    /**
     * The background uses the theme color. At night the text uses R.color.Z, which is the day
     * background color, and by day it uses R.color.d.
     */
    private void setTextColorsForTheme(TextView view, boolean nightMode) {
        view.setBackgroundColor(getResources().getColor(themeColorRes(nightMode)));
        if (nightMode) {
            view.setTextColor(getResources().getColor(R.color.Z));
        } else {
            view.setTextColor(getResources().getColor(R.color.d));
        }
    }

    /**
     * The overlay starts invisible and swallows every touch. Its library button first saves state
     * through the scrubber. It then waits off the UI thread until no chapter is loading, and
     * finally either shows the tassel or returns to the main screen.
     */
    protected void setupReadingOverlay(String volumeTitle) {
        // consume touches so they don't reach the views underneath the overlay
        overlayLayout = (RelativeLayout) rootLayout.findViewById(R.id.fx);
        overlayLayout.setVisibility(View.INVISIBLE);
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
        ImageView library = (ImageView) overlayLayout.findViewById(R.id.fr);
        library.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while input is locked, for example during a chapter load or while the
                // annotation button has asked for notes.
                if (!inputListener.isInputLocked()) {
                    // Once the state is marked dirty, startTextSelector refuses to launch, and an
                    // instance recreated with this retained state finishes itself in onCreate.
                    readingState.markDirty();
                    scrubber.triggerAction(readingState);
                    new AsyncAction() {

                        @Override
                        protected void runInBackground() {
                            // A timed poll that checks the flag every 100 ms. An interrupt ends
                            // the wait early, and the post-execute step still runs after it.
                            while (loadingChapter) {
                                synchronized (this) {
                                    try {
                                        this.wait(100);
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // isAnnotationsEnabled is true exactly when the volume is in progress,
                            // whichever way the reader was opened.
                            if (isAnnotationsEnabled()) {
                                // show the tassel
                                tassel.displayTassel(true);
                            } else {
                                // return to the main screen
                                Navigator.instance.finishToMain(EPubViewerBase.this);
                            }
                        }

                    };
                }
            }

        });
        ImageView settings = (ImageView) overlayLayout.findViewById(R.id.fs);
        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }

    /**
     * True only on a first launch, meaning no retained configuration, when annotations are also
     * allowed. Only in that case does the tassel start visible.
     */
    private boolean isFreshStart(EPubViewerRetainedConfiguration config) {
        return (config == null && isAnnotationsAllowed());
    }

    /**
     * Whether the current position should be saved as a bookmark.
     */
    private boolean shouldSaveSelection(ReadingState state, String pageTag, double chapterProgress) {
        // Saves only when all three hold: the state is navigable, the page gave a tag or a
        // progress of 0 or more, and the chapter file is neither locked nor missing in the cache.
        // The state's chapter must be a valid index into chapters.
        return state.isNavigable()
                && hasSnippetOrProgress(pageTag, chapterProgress)
                && !EpubCacheManager.getInstance().isLockedOrMissing(
                chapters.get(state.getChapter()).getFullPath());
    }

    private boolean hasSnippetOrProgress(String pageTag, double chapterProgress) {
        // For example, a tag "" with progress -1.0 gives false, a tag "" with progress 0.0 gives
        // true, and any non-empty tag gives true whatever the progress.
        return (pageTag != null && pageTag.length() > 0) || chapterProgress >= 0;
    }

    /**
     * Collects ids into a set, so highlights that share an id are sent to the page only once.
     */
    private Collection<String> toHighlightIds(Collection<Highlight> applyHighlights) {
        HashSet<String> result = new HashSet<String>();
        for (Highlight highlight : applyHighlights) {
            result.add(highlight.getId());
        }
        return result;
    }

    /**
     * The tassel is built on every full creation. Only a fresh start also makes it visible.
     */
    private void setupTassel(EPubViewerRetainedConfiguration config) {
        tassel = new Tassel((ImageView) rootLayout.findViewById(R.id.bE), this, inputListener, readingState);
        if (isFreshStart(config)) {
            // tassel enters
            tassel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For example, page 0 of 3 is valid and page 3 of 3 is not. Any page with a count of 0 fails.
     */
    private boolean isValidIndex(int indexPage, int pageCount) {
        return 0 <= indexPage && indexPage < pageCount;
    }

    /**
     * A null volume always gives false. Otherwise an in-progress volume qualifies, except that a
     * check made off the page fails when the reader was opened from the info page. As a result,
     * isAnnotationsEnabled ignores fromInfoPage and isAnnotationsAllowed honors it.
     */
    private boolean canShowAnnotations(boolean isOnPage) {
        if (volume != null) {
            boolean ret = volume.isInProgress();
            if (ret && !isOnPage && fromInfoPage) {
                ret = false;
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * A null or empty collection sends nothing to the page. Otherwise the ids go to
     * addAnnotatedStyle as one JSON array, for example ["a","b"].
     */
    private void addAnnotatedStyles(Collection<Highlight> applyHighlights) {
        if (applyHighlights != null && applyHighlights.size() > 0) {

            JSONArray arr = new JSONArray(toHighlightIds(applyHighlights));

            webView.loadUrl("javascript:addAnnotatedStyle(" + arr.toString() + ")");
        }
    }

    /**
     * Wraps a single highlight in a set so it takes the same path as a batch.
     */
    private void addAnnotatedStyle(Highlight highlight) {
        Set<Highlight> applyHighlights = new HashSet<Highlight>();
        applyHighlights.add(highlight);
        addAnnotatedStyles(applyHighlights);
    }

    /**
     * Can be called from the JavaScript bridge thread, so all of its work is posted to the UI
     * thread. It drops the pending highlight and shows the error. When flipPage is true it also
     * runs reloadCurrentChapter, which completes the chapter-ready step that unlocks the controls.
     */
    private void notifySaveError(final boolean flipPage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                pendingHighlight = null;
                UIHelper.INSTANCE.showErrorMessage(EPubViewerBase.this, R.string.cc);
                if (flipPage) {
                    reloadCurrentChapter();
                }
            }
        });
    }

    /**
     * Replaces everything between the first androidstylehacks style tag and the first
     * "</style></head>" with repository.getReaderCss(). For example, "<style
     * id=...>OLD</style></head>" becomes "<style id=...>NEW</style></head>". The contents are
     * replaced, not appended, so calling this twice gives the same result as calling it once.
     * Precondition: both markers are present. If either is missing, indexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private String injectStyleHacks(String chapter) {
        int styleStart = chapter.indexOf("<style id=\"androidstylehacks\" type=\"text/css\">");
        String chStart = chapter.substring(0, styleStart);
        String chEnd = chapter.substring(chapter.indexOf("</style></head>"));
        StringBuffer ret = new StringBuffer(chStart);
        ret.append("<style id=\"androidstylehacks\" type=\"text/css\">").append(repository.getReaderCss()).append(chEnd);
        return ret.toString();
    }

    /**
     * Uses the state's own position unless that position is blank, meaning an empty location and
     * progress -1.0, and the volume's bookmark is in the same chapter. For example, a fresh state
     * for chapter 4 with a bookmark in chapter 4 resumes at the bookmark's source and progress.
     * With the bookmark in chapter 2, the load starts with progress -1.0 and an empty location.
     */
    private void loadCurrentChapter(ReadingState state, boolean fromConfigChange) {
        String location = state.getLocation();
        double chapterProgress = state.getProgress();
        if (location.equals("") && chapterProgress == -1.0 && volume.isAtPosition(state.getChapter())) {
            // no position in the state yet, use the volume's bookmark
            location = volume.getPosition().getEpubSource();
            chapterProgress = volume.getPosition().getChapterProgress();
        }
        loadChapter(state.getChapter(), chapterProgress, location, fromConfigChange);
    }

    /**
     * The page and the views are switched only when a web view exists. The setting is saved in
     * every case.
     */
    public void setNightMode(boolean nightMode) {
        applyNightMode(nightMode);
        settings.setNightMode(nightMode);
    }

    @Override
    protected boolean shouldPassTrackball() {
        return true;
    }

    public void setTassellVisible(boolean visible) {
        tassel.displayTassel(visible);
    }

    @Override
    protected boolean usesWakeLock() {
        return true;
    }

    @Override
    protected boolean usesLocalReceiver() {
        return true;
    }

    /**
     * Read from the current intent on every call. The value is not cached.
     */
    protected String getVolumeId() {
        return getIntent().getStringExtra(VolumeInfo.VOLUME_ID_EXTRA);
    }

    /**
     * Tapping the button does nothing while the state is interrupted. Otherwise it locks input and
     * asks the page for every annotation on the page. getAllAnnotationsDone then either opens the
     * note menu or re-enables input.
     */
    protected void setupAnnotationButton() {
        annotationButton = rootLayout.findViewById(R.id.B);
        annotationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!readingState.isInterrupted()) {
                    setInputEnabled(false);
                    webView.loadUrl("javascript:getAllAnnotationsOnThePage("
                            + settings.getReadingSettings().getEffectiveLandscapeLayout() + ")");
                }
            }
        });
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) annotationButton.getLayoutParams();
        // The alignment rule comes from the device configuration and is added to the layout params
        // already in the layout.
        params.addRule(DeviceUiConfig.instance.getAnnotationButtonAlignment());

        noteMenu = (NoteMenu) rootLayout.findViewById(R.id.ei);
        noteMenu.setViewer(this);
    }

    /**
     * With an active highlight, the page is asked whether annotations are on this page and the
     * answer sets the button. Without one, the button is hidden straight away.
     */
    protected void restoreAnnotations() {
        if (readingState.hasActiveHighlight()) {
            checkAnnotationsOnPage();
        } else {
            setAnnotationButtonVisible(false);
        }
    }

    /**
     * The answer comes back asynchronously through currentPageHasAnnotations. Without a web view
     * the call does nothing.
     */
    public void checkAnnotationsOnPage() {
        if (webView != null) {
            webView.loadUrl("javascript:anyAnnotationsOnThePage()");
        }
    }

    public boolean isAnnotationsEnabled() {
        return canShowAnnotations(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // An OK result from this request closes the reader back to the main screen. Any other
        // result is ignored.
        if (requestCode == 457893) {
            if (resultCode == RESULT_OK) {
                Navigator.instance.finishToMain(this);
            }
        } else if (requestCode == ReadingSettingsPage.SETTINGS_REQUEST_CODE) {
            // Settings results are applied only when the result is OK with data and the
            // orientation still matches the one recorded at creation.
            if (UIHelper.INSTANCE.getOrientation() == orientation && resultCode == RESULT_OK && resultIntent != null) {
                // Set the Orientation type
                if (resultIntent.getBooleanExtra("SET_ORIENTATION_TYPE_INTENT_PARAM", false)) {
                    setRequestedOrientation(settings.getOrientationType());
                    // When the new orientation setting contradicts the current orientation,
                    // nothing further from this result is applied.
                    if (isOrientationMismatched()) {
                        return;
                    }
                }
                // Reload current chapter
                if (resultIntent.getBooleanExtra("RELOAD_CHAPTER_INTENT_PARAM", false)) {
                    // A reload request only sets the delegate's blocked flag from the page flip
                    // setting. Night mode and brightness are handled only in the other branch.
                    pageFlipDelegate.setBlocked(settings.isPageFlipEnabled());
                } else {
                    // Set the night mode
                    if (resultIntent.getBooleanExtra("SET_NIGHT_MODE_INTENT_PARAM", false)) {
                        // With page flipping on, the overlay is shown before the switch. The
                        // page-flip variant of turnOnNightModeDone hides it again when the
                        // delegate cannot flip.
                        if (settings.isPageFlipEnabled()) {
                            contentFrame.setVisibility(View.VISIBLE);
                        }
                        applyNightMode(settings.isNightMode());
                    }
                    DeviceUiConfig.instance.applyBrightness(this);
                }
            }
        } else if (requestCode == 8) {


            // Result of the text selector started by startTextSelector under request code 8.
            if (resultCode == RESULT_OK) {
                if (isLoadingChapter()) {
                    // hold onto this intent until loading finishes.
                    pendingIntent = resultIntent;
                } else {
                    // Marks a load in progress, so no chapter load starts while the highlight is
                    // applied. The controls are unlocked again through onChapterReady, directly or
                    // by way of notifySaveError.
                    lockControls();
                    applyHighlightResult(resultIntent);
                }
            } else if (!isLoadingChapter()) {
                contentFrame.setVisibility(View.INVISIBLE);
            }

        } else if (requestCode == AddNoteActivity.REQUEST_ADD_NOTE) {
            if (resultCode == RESULT_OK) {
                // Indexes the new note in the state and styles it on the page at once, without a
                // reload.
                Highlight result = (Highlight) resultIntent.getSerializableExtra("HIGHLIGHT_INTENT_PARAM");
                readingState.tryIndexAnnotation(result);
                addAnnotatedStyle(result);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    /**
     * Needs a highlight, an offset of 0 or more, a length above 0 and a non-empty snippet. For
     * example, offset 12 with length 0 fails and is reported through notifySaveError(true), which
     * also finishes the chapter-ready step. On success, pendingHighlight stays set for
     * saveHighlight to complete.
     */
    protected void applyHighlightResult(Intent resultIntent) {
        String snippet = resultIntent.getStringExtra("SNIPPET_JSON_RESULT_INTENT_PARAM");
        int startOffset = resultIntent.getIntExtra("START_CHAR_OFFSET_RESULT_INTENT_PARAM", -1);
        int selectionLength = resultIntent.getIntExtra("SELECTION_LENGTH_RESULT_INTENT_PARAM", -1);
        pendingHighlight = (Highlight) resultIntent.getSerializableExtra("HIGHLIGHT_INTENT_PARAM");
        if (pendingHighlight == null || startOffset < 0 || selectionLength <= 0 || TextUtils.isEmpty(snippet)) {
            Log.e(TAG, "Don't have enough data to highlight the selection");
            notifySaveError(true);
        } else {
            // The snippet is spliced into the script as-is, so it must already be a valid script
            // value. The highlight id is wrapped in double quotes.
            String js = "javascript:highlightSelectionFromSnippet(" + snippet + "," + startOffset + ","
                    + selectionLength + "," + pendingHighlight.isAnnotation() + ",\"" + pendingHighlight.getId()
                    + "\"," + settings.getReadingSettings().getEffectiveLandscapeLayout() + ")";

            webView.loadUrl(js);
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Launches only when the state is not dirty and the activity is not finishing. Request code 8
     * routes the result back into onActivityResult.
     */
    protected void startTextSelector(TextSelectorActivity.TextSelectorContext context) {
        Intent intent = new Intent(this, DeviceUiConfig.instance.getTextSelectorClass());
        intent.putExtra("TEXT_SELECTOR_CONTEXT_INTENT_PARAM", context);
        if (!readingState.isDirty() && !isFinishing()) {
            startActivityForResult(intent, 8);
            UIHelper.INSTANCE.skipTransition(this);
        }
    }

    /**
     * Hook that subclasses can override to supply their own selection callbacks. It is called once
     * in onCreate, before setupWebView registers the result.
     */
    protected JavaScriptSelectionCallbacks createSelectionCallbacks() {
        return new JavaScriptSelectionCallbacks();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // Runs before super.onCreate, so view configuration values are rebuilt before any view of
        // this instance is made.
        clearViewConfigurations();
        super.onCreate(savedInstance);
        orientation = UIHelper.INSTANCE.getOrientation();
        setRequestedOrientation(settings.getOrientationType());
        if (isOrientationMismatched()) {
            // On this early return, no receivers are registered and no views, web view or executor
            // exist. onDestroy null-checks each of these, and it tolerates unregistering a
            // receiver that was never registered. Without the note menu no options menu is built.
            return;
        }

        localBroadcastManager.registerReceiver(refreshReceiver, FROM_INFO_PAGE_FILTER);
        localBroadcastManager.registerReceiver(refreshReceiver, REFRESH_HIGHLIGHTS_FILTER);

        // Non-null only when the activity is recreated after a configuration change. It carries
        // the reading state, cached chapter HTML, the restored flag, whether the orientation
        // changed, and a pending intent.
        EPubViewerRetainedConfiguration configState = (EPubViewerRetainedConfiguration) getLastNonConfigurationInstance();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (configState != null) {
            readingState = configState.getReadingState();
        }
        // A retained state that was marked dirty closes the activity. finish only schedules
        // closing, so the setup below still runs.
        if (readingState != null && readingState.isDirty()) {
            finish();
        }
        configRestored = false;
        if (configState != null) {
            configRestored = configState.isRestored();
        }
        // After a load error, the recreated instance stops here, so views, the web view and the
        // executor stay unset.
        if (configRestored) {
            return;
        }
        fromInfoPage = getIntent().getBooleanExtra(FROM_INFO_PAGE_EXTRA, false);
        String volumeId = getVolumeId();
        try {
            // A single low-priority worker thread, so bookmark saves run one at a time in the
            // order they were submitted.
            executor = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());
            AppUtils.setVisibilityById(this, R.id.cG, View.GONE);
            volume = repository.findEntryById(volumeId);
            chapters = volume.getKeys().getSortedKeys();
            // Marks the volume's cached script and stylesheet as outdated when their stored
            // versions differ from the application's.
            volume.setJsOutdated(EpubCacheManager.getInstance().isVersionOutdated(volume, EpubCacheManager.JS_PATH, Application.getJsVersion()));

            volume.setCssOutdated(EpubCacheManager.getInstance().isVersionOutdated(volume, EpubCacheManager.CSS_PATH, Application.getCssVersion()));
            int chapterIndex = resolveChapterIndex(readingState);
            // Reuses the retained HTML only when the retained state is on the same chapter that
            // was just resolved. The reader CSS is injected again before the HTML is cached.
            if (configState != null && configState.getChapterHtml() != null && readingState != null
                    && readingState.getChapter() == chapterIndex) {
                setCachedChapter(injectStyleHacks(configState.getChapterHtml()), configState.getChapterIndex());
            }
            if (configState != null && configState.getIntent() != null) {
                pendingIntent = configState.getIntent();
            }
            // Reported only on a first launch, not when the activity is recreated.
            if (configState == null) {
                AnalyticsTracker.getInstance().reportExplicitBookmark(volume);
            }

            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // initViews must run first, because it sets the content view that the lookups below
            // search.
            initViews();
            rootLayout = (RelativeLayout) findViewById(R.id.bq);
            contentFrame = (FrameLayout) rootLayout.findViewById(R.id.am);
            contentFrame.setVisibility(View.INVISIBLE);

            daySpinner = (ProgressBar) contentFrame.findViewById(R.id.an);
            nightSpinner = (ProgressBar) contentFrame.findViewById(R.id.ao);

            // Both callback objects must exist before setupWebView, which registers them with the
            // web view.
            readingCallbacks = DeviceUiConfig.instance.createReadingCallbacks(this);
            selectionCallbacks = createSelectionCallbacks();
            if (readingState == null) {
                readingState = new ReadingStateImpl(chapterIndex);
            }

            // Applies only on a first launch from the info page. A progress of -1.0 means none was
            // given and leaves the state unchanged.
            if (fromInfoPage && configState == null) {
                double progress = getIntent().getDoubleExtra(CHAPTER_PROGRESS_EXTRA, -1.0);
                if (progress != -1.0) {
                    readingState.setProgress(progress);
                }
                String highlightID = getIntent().getStringExtra("HighlightID");
                // The highlight id from the intent reaches the page as the third argument of
                // v1_setupChapter.
                readingState.setHighlightId(highlightID);
            }
            // Order matters from here on. setupInputListeners uses the scrubber, overlay, web view
            // and page flip delegate created before it, and applyThemeColors needs the views found
            // above.
            scrubber = DeviceUiConfig.instance.createScrubber(this);
            attachScrubber();

            setupReadingOverlay(volume.getTitle());

            setupWebView();

            pageFlipDelegate = DeviceUiConfig.instance.createPageFlipDelegate(this);

            setupInputListeners();

            setupTassel(configState);

            applyThemeColors();

            setupAnnotationButton();

            getWindow().setFormat(PixelFormat.RGB_565);

            UIHelper.INSTANCE.removeAndShowLibrary(volume);

            // whether this instance was recreated after an orientation change
            boolean fromConfigChange = configState == null ? false : configState.isOrientationChanged();
            if (configState != null) {
                // Clears the restored flag on the retained object.
                configState.setRestored(false);
            }
            loadCurrentChapter(readingState, fromConfigChange);
        } catch (Exception ex) {
            // Any exception during setup shows the volume error dialog instead of crashing.
            showError(ex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu is built while a chapter is loading.
        if (loadingChapter) {
            return;
        }
        super.onCreateContextMenu(menu, v, menuInfo);

        // Handles the web view, or a note item while the note menu is open. The highlight id comes
        // from a tag that openHighlightMenu or the note item sets.
        if (v == webView || (v instanceof NoteMenuItem && noteMenu.isOpen())) {
            final String highlightId = (String) v.getTag(R.id.cK);
            final Highlight highlight;
            if (!TextUtils.isEmpty(highlightId)
                    && ((highlight = repository.getHighlightById(highlightId)) != null)) {
                // The share item sets this Boolean tag to true and reopens the menu. It is reset
                // here, so the next opening shows the highlight menu again.
                Boolean flag = (Boolean) v.getTag(R.id.fM);
                if (flag != null && flag) {
                    v.setTag(R.id.fM, false);
                    getMenuInflater().inflate(R.menu.g, menu);
                    UIHelper.INSTANCE.setupShareMenu(menu, EPubViewerBase.this, volume, highlight);
                    return;
                }
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.c, menu);

                // The same delete item has a different title for notes and plain highlights.
                MenuItem delete = menu.findItem(R.id.bc);
                if (highlight.isAnnotation()) {
                    delete.setTitle(R.string.aG);
                } else {
                    delete.setTitle(R.string.aF);
                }
                delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        // Deleting marks the highlight in the repository, drops it from the state,
                        // removes its markers on the page, and prunes the note menu, hiding the
                        // menu once it is empty. It then notifies the library information page.
                        repository.markHighlightDeleted(highlightId);
                        readingState.getAnnotations().remove(highlight);
                        deleteHighlight(highlightId);
                        if (noteMenu.isOpen()) {
                            noteMenu.removeNote(highlightId);
                            if (noteMenu.isEmpty()) {
                                noteMenu.hide();
                            }
                        }
                        ActivitiesManager.instance.notifyActivities(LibraryInformationPage.class, ContentSource.FROM_LOCAL);
                        return true;
                    }
                });
                MenuItem goTo = menu.findItem(R.id.p);
                if (highlight.isAnnotation()) {
                    goTo.setTitle(R.string.bo);
                }
                goTo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        Navigator.instance.openHighlight(EPubViewerBase.this, highlight, true);
                        if (noteMenu.isOpen()) {
                            noteMenu.hide();
                        }
                        return true;
                    }
                });
                MenuItem share = menu.findItem(R.id.fL);
                share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The reopening is posted to the view's queue, so it runs after this click
                        // handler returns.
                        v.post(new Runnable() {
                            public void run() {
                                v.setTag(R.id.fM, true);
                                openContextMenu(v);
                            }
                        });
                        return true;
                    }
                });
            }
        }
        // For the web view, both blocks can run, so one menu can hold the highlight items and the
        // snippet item together.
        if (v == webView || (v instanceof NoteMenuItem && !noteMenu.isOpen())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.e, menu);


            MenuItem snippet = menu.findItem(R.id.fE);
            snippet.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    requestSnippet();
                    return true;
                }
            });

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids fall through to the base class.
        Dialog dialog = null;
        switch (id) {
            // This case also catches DIALOG_NEEDS_PURCHASE, because both constants are 1.
            case DIALOG_CHAPTER_PURCHASE:
                AlertDialog.Builder builder = UIHelper.INSTANCE.buildItemOptionsDialog(
                        this, volume, scrubber, readingState, getReadingPath());
                dialog = builder.create();
                break;
            case DIALOG_NEEDS_DOWNLOAD:
                dialog = UIHelper.INSTANCE.buildReadingOptionsDialog(this, volume, scrubber,
                        readingState).create();
                break;
            case DIALOG_CHAPTER_ERROR:
                dialog = UIHelper.INSTANCE.buildVolumeErrorDialog(this, getVolumeId()).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        // Returning false shows no menu. That happens while loading, before the note menu exists,
        // or while the note menu is on screen.
        if (!loadingChapter && noteMenu != null && !noteMenu.isShown()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.b, menu);
            // The item that opens showTitledMessage is removed for volumes whose content origin
            // fails this source check.
            if (!volume.getContentOrigin().isKoboSource()) {
                menu.removeItem(R.id.ah);
            }
            menu.findItem(R.id.cl).setTitle(
                    FontFamily.SANS_SERIF.getDisplayName());
            ret = super.onCreateOptionsMenu(menu);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        // Locks input first, so no listener acts on views that are being torn down.
        if (inputListener != null) {
            inputListener.setInputLocked(true);
        }
        if (webView != null) {
            // The web view is set to null after destroy. The null checks in callbacks and
            // background tasks rely on that.
            webView.destroy();
            webView = null;
        }
        if(executor != null) {
            // shutdown lets bookmark saves that are already queued run to completion, but accepts
            // no new ones.
            executor.shutdown();
        }
        // Drops any cached chapter HTML.
        setCachedChapter(null, NO_CHAPTER);
        try {
            localBroadcastManager.unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {
            // catches when unregisterReceiver gets called on a receiver that is not registered.
            Log.d(TAG, "Error unregistering receiver", e);
        }
        if (pageFlipDelegate != null) {
            // Resets the delegate, which may hold references set up in setupInputListeners.
            pageFlipDelegate.reset();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // For example, if the reader is on chapter 3 and the new intent has no chapter extra, the
        // default of 0 differs from 3 and the activity restarts. A launch from the info page that
        // carries a progress above -1.0 always restarts it.
        fromInfoPage = intent.getBooleanExtra(FROM_INFO_PAGE_EXTRA, false);
        double chapterProgress = intent.getDoubleExtra(EPubViewerBase.CHAPTER_PROGRESS_EXTRA, -1.0);
        if (intent.getIntExtra(CURRENT_CHAPTER_EXTRA, 0) != readingState.getChapter()
                || (fromInfoPage && chapterProgress > -1.0)) {
            // With reorder-to-front cleared, startActivity cannot be satisfied by bringing this
            // instance forward, and this instance then finishes.
            intent.setFlags(intent.getFlags()
                    & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            super.onNewIntent(intent);
            finish();
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Font items only choose a new size or family. Both are saved and the chapter is reloaded
        // only when either value differs from before. For example, picking the current size
        // changes nothing, and picking serif while sans-serif is set triggers a reload. Every item
        // is marked checked and the method always returns true.
        int previousFontSize = settings.getFontSize();
        FontFamily previousFontFamily = settings.getFontFamily();
        item.setChecked(true);
        int fontSize = previousFontSize;
        FontFamily fontfamily = previousFontFamily;
        switch (item.getItemId()) {
            case R.id.fH :
                FacebookManager.INSTANCE.postBookToWall(this, volume);
                break;
            case R.id.fE:
                requestSnippet();
                break;
            case R.id.cq:
                // Change the font size
                fontSize = DeviceInfo.instance.getFontSizeXLarge();
                break;
            case R.id.cr:
                // Change the font size
                fontSize = DeviceInfo.instance.getFontSizeHuge();
                break;
            case R.id.cs:
                // Change the font size
                fontSize = DeviceInfo.instance.getFontSizeLarge();
                break;
            case R.id.ct:
                // Change the font size
                fontSize = DeviceInfo.instance.getFontSizeMedium();
                break;
            case R.id.cu:
                // Change the font size
                fontSize = DeviceInfo.instance.getFontSizeSmall();
                settings.setFontSize(fontSize);
                break;
            case R.id.fj:
                // Open the reading settings
                openSettings();
                break;

            case R.id.ah:
                UIHelper.INSTANCE.showTitledMessage(this, volume.getId(), getReadingPath());
                break;
            case R.id.cl:
                // Change the font family
                fontfamily = FontFamily.SANS_SERIF;
                break;
            case R.id.cn:
                // Change the font family
                fontfamily = FontFamily.SERIF;
                break;
        }
        // if font size or family changed, reload chapter
        if (fontSize != previousFontSize
                || !fontfamily.equals(previousFontFamily)) {
            settings.setFontSize(fontSize);
            settings.setFontFamily(fontfamily);
            // Reloads only when no chapter is loading and the current chapter is unlocked.
            reloadChapterIfUnlocked();
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Download update notifications are allowed again while the reader is paused, and onResume
        // pauses them again.
        super.onPause();
        resumed = false;
        if (scrubber != null) {
            scrubber.cancelHint();
        }
        // The library is refreshed only when the orientation still matches the one recorded at
        // creation, so a rotation does not trigger it.
        if (UIHelper.INSTANCE.getOrientation() == orientation) {
            BookmarkHelper.instance.refreshLibrary();
        }
        DownloadNotifier.getInstance().setUpdatesPaused(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = false;
        // Returning false leaves the menu unchanged. That happens while a chapter is loading.
        if (!loadingChapter) {
            // During first-time reading, or while the scrubber is visible, one item is shown and
            // the reading items are hidden. Otherwise it is the other way round. The looked-up
            // item may be absent because onCreateOptionsMenu can remove it.
            boolean visible = settings.isFirstTimeReading()
                    || scrubber.getVisibility() == View.VISIBLE;
            menu.findItem(R.id.bS).setVisible(visible);
            menu.findItem(R.id.cp).setVisible(!visible);
            menu.findItem(R.id.cm).setVisible(!visible);
            menu.findItem(R.id.fj).setVisible(!visible);
            menu.findItem(R.id.fE).setVisible(!visible);
            menu.findItem(R.id.fH).setVisible(!visible);
            MenuItem aboutItem = menu.findItem(R.id.ah);
            if (aboutItem != null) {
                aboutItem.setVisible(!visible);
            }
            // Checks the entry that matches the current size. A size that matches no device size,
            // for example an older saved value, checks the large entry. An unknown family checks
            // sans-serif.
            int fontSize = settings.getFontSize();
            if (fontSize == DeviceInfo.instance.getFontSizeSmall()) {
                menu.findItem(R.id.cu).setChecked(true);
            } else if (fontSize == DeviceInfo.instance.getFontSizeMedium()) {
                menu.findItem(R.id.ct).setChecked(true);
            } else if (fontSize == DeviceInfo.instance.getFontSizeLarge()) {
                menu.findItem(R.id.cs).setChecked(true);
            } else if (fontSize == DeviceInfo.instance.getFontSizeXLarge()) {
                menu.findItem(R.id.cq).setChecked(true);
            } else if (fontSize == DeviceInfo.instance.getFontSizeHuge()) {
                menu.findItem(R.id.cr).setChecked(true);
            } else {
                menu.findItem(R.id.cs).setChecked(true);
            }
            FontFamily fontFamily = settings.getFontFamily();
            switch (fontFamily) {
                case SANS_SERIF :
                    menu.findItem(R.id.cl).setChecked(true);
                    break;
                case SERIF :
                    menu.findItem(R.id.cn).setChecked(true);
                    break;
                default:
                    menu.findItem(R.id.cl).setChecked(true);
                    break;
            }
            ret = super.onPrepareOptionsMenu(menu);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        DownloadNotifier.getInstance().setUpdatesPaused(true);
        // Skipped while loading, in which case the flag stays set for a later resume.
        if (!loadingChapter && needsHighlightRefresh) {
            needsHighlightRefresh = false;
            // removeAll is applied to the set that getAnnotations returns. What remains are the
            // annotations no longer active in the repository, and those are removed from the page
            // and from the state. For example, with state {a,b} and repository {b,c}, a is
            // removed. The state then takes the repository set, and only the entries that
            // indexNewAnnotations returns are styled on the page.
            Set<Highlight> oldAnnos = readingState.getAnnotations();
            Set<Highlight> localHighlights = getLocalHighlights();
            oldAnnos.removeAll(localHighlights);
            removeHighlights(oldAnnos);
            readingState.removeAnnotations(oldAnnos);
            readingState.setAnnotations(localHighlights);
            addAnnotatedStyles(readingState.indexNewAnnotations(localHighlights));
        }
        // Null when onCreate stopped early.
        if (pageFlipDelegate != null) {
            pageFlipDelegate.onAttached();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // True when the configuration's orientation differs from the one at creation. The next
        // instance's loadChapter then skips the purchase and download dialogs.
        boolean orientationChanged = (getResources().getConfiguration().orientation != orientation);
        EPubViewerRetainedConfiguration state = new EPubViewerRetainedConfiguration(
                readingState, cachedChapterHtml, cachedChapterIndex, configRestored, orientationChanged,
                pendingIntent);
        // The HTML now belongs to the retained object, so this instance drops its own reference.
        setCachedChapter(null, NO_CHAPTER);
        return state;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false turns off the search key for the reader.
        return false;
    }

    public boolean isAnnotationsAllowed() {
        return canShowAnnotations(false);
    }

    protected void initViews() {
        // Sets the device-specific layout. The header views found here are used later by
        // applyThemeColors, updateHeader and setTextColorsForTheme.
        super.setContentView(DeviceUiConfig.instance.getViewerLayout());

        topBar = findViewById(R.id.gV);
        titleView = (TextView) findViewById(R.id.R);
        headerDivider = findViewById(R.id.ak);
        chapterLabel = (TextView) findViewById(R.id.ar);
        pageLabel = (TextView) findViewById(R.id.aq);
    }

    /**
     * Shows the volume error dialog.
     */
    protected void showLoadError() {
        // The flag rides along in the retained configuration, so a recreated instance stops early
        // in onCreate.
        configRestored = true;
        UIHelper.INSTANCE.showDialogById(this, DIALOG_CHAPTER_ERROR);
    }

    protected void setupInputListeners() {
        // The same listener handles touches and keys on the root layout and the web view, and it
        // is also given to the scrubber and the page flip delegate.
        inputListener = new EPubViewerInputListener(this, scrubber, overlayLayout, displayMetrics, tassel, volume,
                readingState);
        rootLayout.setOnTouchListener(inputListener);
        rootLayout.setOnKeyListener(inputListener);
        webView.setOnTouchListener(inputListener);
        webView.setOnKeyListener(inputListener);
        scrubber.setInputListener(inputListener);
        pageFlipDelegate.attach(this, inputListener);
    }

    /**
     * Javascript interface for text selection and highlights.
     */
    protected class JavaScriptSelectionCallbacks {

        @JavascriptInterface
        public void startTextSelection(final String selectedText) {
            // A JSONException while building the context is treated the same as having no text to
            // select.
            final TextSelectorActivity.TextSelectorContext context;
            try {
                context = new TextSelectorActivity.TextSelectorContext(
                        volume.getId(), readingState.getChapter(), selectedText);
            } catch (JSONException ex) {
                handleNoTextToSelect();
                return;
            }

            runOnUiThread(new Runnable() {

                public void run() {
                    startTextSelector(context);
                }
            });
        }


        @JavascriptInterface
        public void handleNoTextToSelect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contentFrame.setVisibility(View.INVISIBLE);
                    UIHelper.INSTANCE.showErrorMessage(EPubViewerBase.this, R.string.hR);
                }
            });
        }

        @JavascriptInterface
        public void getAllAnnotationsDone(String annoIdsString) {
            // The ids arrive separated by spaces. For example, "a1 b2" gives two repository
            // lookups and opens the note menu with both. A null or empty string re-enables the
            // input that the annotation button locked.
            if (annoIdsString != null && annoIdsString.length() != 0) {
                final String[] annotationIds = annoIdsString.split(" ");
                final ArrayList<Highlight> note = new ArrayList<Highlight>(annotationIds.length);
                for (String id : annotationIds) {
                    note.add(ContentRepository.getInstance().getHighlightById(id));
                }
                runOnUiThread(new Runnable() {

                    public void run() {
                        noteMenu.setNotes(volume, note);
                        noteMenu.show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {

                    public void run() {
                        setInputEnabled(true);
                    }
                });
            }
        }

        @JavascriptInterface
        public void saveHighlight(String highlightPiece) {
            try {
                // Fills the pending highlight from the page's JSON, stamps its creation time,
                // saves it and adds it to the state. Notes are also indexed. Any exception,
                // including a missing pending highlight, goes to notifySaveError(false), which
                // does not run the chapter-ready step.
                pendingHighlight.readJson(highlightPiece);
                pendingHighlight.setDateCreated(AppUtils.currentUtcMillis());
                repository.saveHighlight(pendingHighlight);
                readingState.getAnnotations().add(pendingHighlight);
                if (pendingHighlight.isAnnotation()) {
                    readingState.tryIndexAnnotation(pendingHighlight);
                }
                ActivitiesManager.instance.notifyActivities(LibraryInformationPage.class, ContentSource.FROM_LOCAL);
                if(pendingHighlight.isAnnotation()) {
                    AnalyticsTracker.getInstance().reportAnnotateBook();
                } else {
                    AnalyticsTracker.getInstance().reportHighlightBook();
                }
                pendingHighlight = null;
            } catch (Exception ex) {
                Log.e(TAG, "Error saving the highlight", ex);
                notifySaveError(false);
            }
        }

        @JavascriptInterface
        public void showContextMenu(final String highlightId) {
            // Posted because opening a context menu must happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openHighlightMenu(highlightId);
                }
            });
        }

        @JavascriptInterface
        public void saveHighlightError(boolean flipPages) {
            // flipPages chooses whether notifySaveError also runs the chapter-ready step.
            notifySaveError(flipPages);
        }

        /**
         * Called from JavaScript with whether the current page has annotations.
         */
        @JavascriptInterface
        public void currentPageHasAnnotations(final boolean returnedValue) {
            runOnUiThread(new Runnable() {

                public void run() {
                    setAnnotationButtonVisible(returnedValue);
                }
            });
        }

        @JavascriptInterface
        public void finishedApplyingHighlight(boolean goToLastPage) {
            // Called from the script thread. onChapterReady posts its own UI work.
            onChapterReady(goToLastPage);
        }

    }

    /**
     * Sets up the chapter's highlights once the page has loaded.
     */
    private class ChapterSetupClient extends WebViewClient {
        /**
         * Reads the chapter's highlights on a background AsyncAction. The JSON sent to the page
         * includes deleted highlights, while the state receives only the active ones.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            new AsyncAction() {
                @Override
                protected void runInBackground() {
                    try {
                        List<Highlight> localHighlights = ContentRepository.getInstance().getHighlights(
                                volume.getId(), readingState.getChapter());
                        Set<Highlight> activeHighlights = new HashSet<Highlight>();

                        JSONArray arr = new JSONArray();
                        for (Highlight highlight : localHighlights) {
                            arr.put(highlight.toJson());
                            // skip deleted highlights
                            if (!highlight.isDeleted()) {
                                activeHighlights.add(highlight);
                            }
                        }
                        readingState.setAnnotations(activeHighlights);
                        // onDestroy can set the web view to null while this task runs.
                        if (webView != null) {
                            // Progress, highlight id and location are passed as quoted strings, so
                            // a null highlight id reaches the page as the text null. Layout, night
                            // mode and the view's current size follow as plain values.
                            String js = "javascript:v1_setupChapter(" + arr.toString() + ",\"" + readingState.getProgress()
                                    + "\",\"" + readingState.getHighlightId() + "\",\"" + readingState.getLocation()
                                    + "\"," + settings.getReadingSettings().getEffectiveLandscapeLayout() + "," + settings.isNightMode() + ","
                                    + webView.getWidth() + "," + webView.getHeight() + ")";
                            webView.loadUrl(js);
                        }
                    } catch (Exception ex) {
                        // Any failure, including from the repository, shows the volume error
                        // dialog.
                        Log.e(TAG, "error setting up chapter", ex);
                        showLoadError();
                    }
                }
            };
        }
    }

    /**
     * Javascript interface for reading events.
     */
    public class JavaScriptReadingCallbacks {

        @JavascriptInterface
        public void turnOnNightModeDone(boolean nightMode) {
            // Posted to the container, so the theme views are recolored on the UI thread.
            webContainer.post(new Runnable() {

                @Override
                public void run() {
                    applyThemeColors();
                    if (webView != null) {
                        webView.invalidate();
                    }
                }
            });
        }

        @JavascriptInterface
        public void print(String text) {
            // Logs in pieces of 100 characters. For example, 250 characters are logged as 0–100,
            // 100–200 and 200–250.
            for (int i = 0; i < text.length(); i += 100) {
                Log.e("Webview",
                        text.substring(
                                i,
                                i + 100 > text.length() ? text.length()
                                        : i + 100));
            }
        }

        @JavascriptInterface
        public void pageReady(final int index, final String anchor, final int pageCount) {
            try {
                // On the UI thread, this updates the labels, saves the bookmark, prepares the
                // scrubber and hides the tassel. It then either applies a pending highlight,
                // leaving the controls locked, or unlocks them and hides the overlay.
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshPage(readingState.getChapter(), pageCount, index);
                        finishedUpdateBookmark(index, anchor, pageCount);
                        scrubber.prepareScrub(readingState, inputListener);
                        tassel.hide();
                        if (pendingIntent != null) {
                            // a highlight is being added. Don't unlock controls until
                            // it's finished.
                            applyHighlightResult(pendingIntent);
                            pendingIntent = null;
                        } else {
                            unlockControls();
                            restoreAnnotations();
                            contentFrame.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } catch (Exception ex) {
                showError(ex);
            }
        }

        @JavascriptInterface
        public void finishedUpdateBookmark(int chapterIndex, String path, int pageCount) {
            // Runs on whichever thread calls it. From the script, that is the JavaScript thread.
            saveBookmark(chapterIndex, path, pageCount);
        }

        @JavascriptInterface
        public void reportError() {
            Log.e(TAG, "javascript error");
            // Any script error shows the volume error dialog and marks configRestored.
            showLoadError();
        }
    }

    /**
     * Reading callbacks that hand pages to the page flip delegate when page flipping is enabled.
     */
    public class JavaScriptReadingCallbacksSamsungTablet extends JavaScriptReadingCallbacks {

        @JavascriptInterface
        @Override
        public void pageReady(int index, String anchorValue, int pageCount) {
            // With page flipping on, the page information goes only to the delegate, and none of
            // the parent's steps run: no labels, no bookmark and no unlocking.
            if (!settings.isPageFlipEnabled()) {
                super.pageReady(index, anchorValue, pageCount);
            } else {
                pageFlipDelegate.setPageInfo(index, anchorValue, pageCount);
            }
        }

        @JavascriptInterface
        @Override
        public void turnOnNightModeDone(boolean nightMode) {
            super.turnOnNightModeDone(nightMode);
            // Hides the overlay shown before a night mode switch when the delegate has no flip to
            // show.
            if (!pageFlipDelegate.canFlip()) {
                contentFrame.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void applyThemeColors() {
        // Needs the views from initViews and onCreate. The spinner that matches the mode is shown,
        // and the backgrounds and header colors follow the same choice.
        boolean nightMode = settings.isNightMode();
        if (nightMode) {
            nightSpinner.setVisibility(View.VISIBLE);
            daySpinner.setVisibility(View.INVISIBLE);
        } else {
            daySpinner.setVisibility(View.VISIBLE);
            nightSpinner.setVisibility(View.INVISIBLE);
        }
        backgroundColorRes = themeColorRes(nightMode);
        webContainer.setBackgroundResource(backgroundColorRes);
        contentFrame.setBackgroundResource(backgroundColorRes);
        topBar.setBackgroundColor(getResources().getColor(themeColorRes(nightMode)));
        findViewById(R.id.S).setBackgroundColor(getResources().getColor(themeColorRes(nightMode)));
        setTextColorsForTheme(titleView, nightMode);
        headerDivider.setBackgroundColor(getResources().getColor(themeColorRes(nightMode)));
        findViewById(R.id.al).setBackgroundColor(getResources().getColor(themeColorRes(nightMode)));
        setTextColorsForTheme(chapterLabel, nightMode);
        setTextColorsForTheme(pageLabel, nightMode);
    }

    private int themeColorRes(boolean nightMode) {
        // R.color.aa at night and R.color.Z by day.
        return nightMode ? R.color.aa : R.color.Z;
    }

    private void applyNightMode(boolean nightMode) {
        // Does nothing without a web view. Otherwise the page switches through setNightMode with a
        // second argument of true, and the native views are recolored at once.
        if (webView != null) {
            webView.loadUrl("javascript:setNightMode(" + nightMode + ", true)");
            applyThemeColors();
        }
    }

    protected void reloadChapterIfUnlocked() {
        // Skipped while loading or when the current chapter is not unlocked. A font change made
        // then only shows at the next chapter load.
        if (!isLoadingChapter()
                && (volume.getAvailability(readingState.getChapter()) == AccessState.unlocked)) {
            loadCurrentChapter(readingState, false);
        }
    }

    public void restoreScrubber() {
        // Refreshes the labels from the state's page index and page count. Invalid values leave
        // the labels as they are.
        if (scrubber != null) {
            updateProgressLabels(readingState.getChapter(),
                    readingState.getPageIndex(), readingState.getPageCount());
        }
    }

    public void updateBookmark() {
        if (webView != null) {
            // Passes the effective landscape layout value to v1_updateBookmark.
            String js = "javascript:v1_updateBookmark(" +
                    settings.getReadingSettings().getEffectiveLandscapeLayout() + ")";
            webView.loadUrl(js);
        }
    }

    protected void reloadCurrentChapter() {
        // Does not load anything. It only runs the chapter-ready step, which unlocks the controls
        // or completes a flip.
        onChapterReady(false);
    }

    public void setShouldUpdateBookmark(boolean shouldUpdate) {
        if (this.webView != null) {
            // The boolean is passed as 1 or 0.
            this.webView.loadUrl("javascript:v1_setShouldUpdateBookmark(" + (shouldUpdate ? 1 : 0) + ")");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Skips the closing transition only when the reader was opened from the info page.
        if (fromInfoPage) {
            UIHelper.INSTANCE.skipTransition(this);
        }
    }

    private void goToLastPage(int chapterIndex) {
        // Progress 1.0 together with the location marker "GO_TO_LAST_PAGE" tells the chapter setup
        // to open the final page.
        loadChapter(chapterIndex, 1.0, "GO_TO_LAST_PAGE", false);
    }

    protected void setupHeaderLayout() {
        // With layout value 0, one view is hidden, the chapter label takes the spare width and the
        // page label keeps its natural width. Any other value shows that view and gives both
        // labels equal shares.
        if (settings.getReadingSettings().getEffectiveLandscapeLayout() == 0) {
            findViewById(R.id.T).setVisibility(View.GONE);
            findViewById(R.id.ar).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1.0f));
            findViewById(R.id.aq).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0.0f));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            findViewById(R.id.al).setLayoutParams(params);
        } else {
            findViewById(R.id.T).setVisibility(View.VISIBLE);
            findViewById(R.id.ar).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1.0f));
            findViewById(R.id.aq).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1.0f));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            findViewById(R.id.al).setLayoutParams(params);
        }
    }

    protected void loadChapterByIndex(int chapterIndex) {
        // Only updates the header with the chapter's title and an empty page label. No chapter is
        // loaded.
        if (hasChapter(chapterIndex)) {
            String chapterTitle = chapters.get(chapterIndex).getTitle();
            updateHeader(volume.getTitle(), chapterTitle, "");
        }
    }

    private boolean hasChapter(int chapterIndex) {
        // For example, with 5 chapters, index 4 is accepted and index 5 is not.
        return chapters != null && chapters.size() > chapterIndex && chapters.get(chapterIndex) != null;
    }

    /**
     * Text is upper-cased. With layout 1 both labels are centered. Otherwise the chapter label is
     * aligned right and the page label left.
     */
    private void updateHeader(String title, String chapterTitle, String pageLabel) {
        setTextColorsForTheme(titleView, settings.isNightMode());
        titleView.setText(title.toUpperCase());

        setTextColorsForTheme(chapterLabel, settings.isNightMode());
        chapterLabel.setText(chapterTitle.toUpperCase());
        if (settings.getReadingSettings().getEffectiveLandscapeLayout() == 1) {
            chapterLabel.setGravity(Gravity.CENTER);
            this.pageLabel.setGravity(Gravity.CENTER);
        } else {
            chapterLabel.setGravity(Gravity.RIGHT);
            this.pageLabel.setGravity(Gravity.LEFT);
        }
        setTextColorsForTheme(this.pageLabel, settings.isNightMode());
        this.pageLabel.setText(pageLabel.toUpperCase());
    }

    /**
     * Ids that are not found under the parent are skipped.
     */
    private void setViewsEnabled(boolean enabled, View parent, int... ids) {
        for (int id : ids) {
            View view = parent.findViewById(id);
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    protected void lockControls() {
        // Disables the overlay's buttons and marks a load in progress. unlockControls reverses
        // both.
        setViewsEnabled(false, overlayLayout, R.id.fx, R.id.fr);
        setViewsEnabled(false, overlayLayout, R.id.fx, R.id.fs);
        loadingChapter = true;
    }

    protected void setInputEnabled(boolean enabled) {
        // Locks the listener's input and disables the annotation button together, or unlocks and
        // enables them together.
        inputListener.setInputLocked(!enabled);
        annotationButton.setEnabled(enabled);
    }

    protected void unlockControls() {
        setViewsEnabled(true, overlayLayout, R.id.fx, R.id.fr);
        setViewsEnabled(true, overlayLayout, R.id.fx, R.id.fs);
        loadingChapter = false;
    }

    protected void setAnnotationButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        annotationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void onChapterReady(boolean goToLastPage) {
        // Without page flipping, or when jumping to a last page, the controls are unlocked and the
        // overlay is hidden on the UI thread, since callers may be on the script thread. Otherwise
        // the delegate completes the flip.
        if (!settings.isPageFlipEnabled() || goToLastPage) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    checkAnnotationsOnPage();
                    unlockControls();
                    contentFrame.setVisibility(View.INVISIBLE);
                }
            });

        } else {
            pageFlipDelegate.onFlipComplete();
        }
    }

    /**
     * Synchronized on the activity. A call while loading throws ReadingException, which the catch
     * below shows as an error. For purchase or download states, a dialog is shown unless this call
     * comes from a configuration change. In that case, for example a rotation onto a chapter that
     * needs purchase, nothing is loaded.
     */
    synchronized void loadChapter(final int chapterIndex, final double chapterProgress, final String location,
                               final boolean fromConfigChange) {
        try {

            updateReadingTipOverlay();

            if (scrubber != null) {
                scrubber.cancelHint();
            }
            AccessState availability = volume.getAvailability(chapterIndex);
            if (availability == AccessState.needsPurhcase && !fromConfigChange) {
                UIHelper.INSTANCE.showDialogById(this, DIALOG_NEEDS_PURCHASE);

            } else if (availability == AccessState.freeButNeedsDownload && !fromConfigChange) {
                UIHelper.INSTANCE.showDialogById(this, DIALOG_NEEDS_DOWNLOAD);
            } else if (availability == AccessState.unlocked) {
                // Locks input before checking the loading flag, so input is locked on both
                // branches.
                inputListener.setInputLocked(true);

                if (!loadingChapter) {
                    if (readingState.isInterrupted()) {
                        scrubber.dismissScrubber(readingState);
                    }

                    // The steps below prepare for the load before the background task starts. The
                    // state's new position is what ChapterSetupClient later sends to the page.
                    contentFrame.setVisibility(View.VISIBLE);

                    pageFlipDelegate.release();

                    lockControls();

                    applyThemeColors();

                    setupHeaderLayout();

                    // record the position to load in the reading state
                    readingState.setChapter(chapterIndex, true);
                    readingState.setProgress(chapterProgress);
                    readingState.setLocation(location);

                    setAnnotationButtonVisible(false);

                    /**
                     * Load the chapter, asynchronously
                     */
                    new AsyncAction() {

                        @Override
                        protected void runInBackground() {
                            // onDestroy may have set the web view to null before this task ran.
                            if (webView != null) {
                                try {
                                    // reuse the cached chapter content if it belongs to this chapter
                                    if (cachedChapterHtml != null) {
                                        if (cachedChapterIndex == chapterIndex) { // cachedChapterIndex is up to
                                            // date
                                            cachedChapterHtml = injectStyleHacks(cachedChapterHtml);
                                            if (webView != null) {
                                                webView.loadBaseData(chapters.get(chapterIndex).getFullPath(),
                                                        cachedChapterHtml);
                                            }
                                            // Returns without writing the cache, which already
                                            // holds this chapter.
                                            return;
                                        }
                                    }
                                    String chapterPath = chapters.get(chapterIndex).getFullPath();
                                    String html = webView.loadHtml(chapterPath);
                                    // Caches the returned HTML with its index, so
                                    // onRetainNonConfigurationInstance can pass it to a recreated
                                    // instance.
                                    setCachedChapter(html, chapterIndex);
                                } catch (Exception e) {
                                    // Reports any failure, from reading the file or from the web
                                    // view, through the error dialog.
                                    showError(e);
                                }

                            }
                        }

                    };

                } else {
                    // don't double load chapters
                    throw new ReadingException(
                            "loadChapter called before current chapter finished loading.");
                }
            }
        } catch (Exception ex) {
            showError(ex);
        }
    }

    private void setCachedChapter(String html, int chapterIndex) {
        // The HTML and its index are always written together through this method, so they stay
        // paired.
        cachedChapterHtml = html;
        cachedChapterIndex = chapterIndex;
    }

    public void findContextMenuItems(int x, int y) {
        if (webView != null) {
            // Both coordinates are scaled by the web view before they are handed to the page
            // script.
            int scaledX = webView.scaleDown(x);
            int scaledY = webView.scaleDown(y);
            String js = "javascript:findContextMenuItemsUnderPoint(" + scaledX + "," + scaledY + ")";
            webView.loadUrl(js);
        }
    }

    private String buildGoToPageJs(int pageIndex) {
        // For example, page 3 with layout 1 gives javascript:v1_goPage(3,1).
        return "javascript:v1_goPage(" + pageIndex + ","
                + settings.getReadingSettings().getEffectiveLandscapeLayout() + ")";
    }

    void scrollToPage(int chapterIndex, int pageIndex, int pageCount) {
        // Without a web view, both the page change and the label update are skipped.
        if (webView != null) {
            String js = buildGoToPageJs(pageIndex);
            webView.loadUrl(js);
            updateProgressLabels(chapterIndex, pageIndex, pageCount);
        }
    }

    public void saveBookmark(int pageIndex, String setClassValue, int pageCount) {
        // Updates the state from the page first. The checks and values below then read the updated
        // state.
        readingState.loadPage(volume, pageIndex, pageCount, setClassValue);
        if (shouldSaveSelection(readingState, setClassValue, readingState.getProgress())) {
            final int chapterIndex = readingState.getChapter();
            // Clamps negative values, so -1.0 is saved as 0.0.
            final double progress =
                    Math.max(readingState.getSpanProgress(chapterIndex + pageCount), 0.0);
            final String chapterPath = chapters.get(chapterIndex).getFullPath();
            // The bookmark stores the chapter path relative to the cache, not the full path.
            final String cachePath = EpubCacheManager.getInstance().getRelativePath(chapterPath, volume);
            readingState.setLocation(setClassValue);
            final long saveTime = AppUtils.currentUtcMillis();
            final String saveDate = AppUtils.formatUtcMillis(saveTime);
            final Bookmark bookmark = new Bookmark(volume.getId(), cachePath, setClassValue, progress,
                    readingState.getProgress(), chapterIndex, saveDate);

            // The save runs on the single-thread executor, so bookmarks are written in the order
            // they were made.
            BookmarkHelper.instance.updateLocalBookmark(executor, volume, bookmark, saveTime);
        }
    }

    public void goToPage(int pageIndex) {
        setAnnotationButtonVisible(false);
        // For example, with 10 pages in chapter 2 of 5, index 9 turns the page and index 10 opens
        // chapter 3 at the start. Past the last page of the last chapter, nothing happens.
        if (pageIndex < readingState.getPageCount()) {
            if (webView != null) {
                webView.loadUrl(buildPageReadyJs(pageIndex, UNDEFINED_VALUE));
            }
        } else {
            int currentChapter = readingState.getChapter();
            int nextChapter = currentChapter + 1;
            if (nextChapter < chapters.size()) {
                loadChapter(nextChapter, 0.0, "", false);
            }
        }
    }

    public void goToPreviousPage(int pageIndex) {
        setAnnotationButtonVisible(false);
        // For example, index -1 does nothing in chapter 0 and opens the last page of chapter 2
        // when in chapter 3.
        if (pageIndex >= 0) {
            if (webView != null) {
                webView.loadUrl(buildPageReadyJs(pageIndex, UNDEFINED_VALUE));
            }
        } else if (readingState.getChapter() > 0) {
            goToLastPage(readingState.getChapter() - 1);
        }
    }

    protected String buildPageReadyJs(int pageIndex, String pageId) {
        // For example, page 2 with layout 0 produces v1_goPageCallPageReady(2, 'kobo.undefined',
        // 'kobo.undefined',0) when the placeholder is used as the page id.
        return "javascript:v1_goPageCallPageReady(" + pageIndex + ", '" + pageId + "', '" + UNDEFINED_VALUE + "',"
                + settings.getReadingSettings().getEffectiveLandscapeLayout() + ")";
    }

    protected void updateProgressLabels(int chapterIndex, int indexPage, int pageCount) {
        // An invalid chapter or page index leaves the labels as they are.
        if (hasChapter(chapterIndex) && isValidIndex(indexPage, pageCount)) {
            String chapterTitle = chapters.get(chapterIndex).getTitle();
            String pageText;
            // Layout 1 fills one format with the 1-based page and the count. Other layouts use a
            // second format with a leading space argument. For example, index 4 of 12 is shown as
            // 5 and 12.
            if (settings.getReadingSettings().getEffectiveLandscapeLayout() == 1) {
                pageText = String.format(getString(R.string.fm), indexPage + 1, pageCount);
            } else {
                pageText = String.format(getString(R.string.fl), " ", indexPage + 1, pageCount);
            }
            // The first page of a chapter blanks the volume title.
            if (indexPage == 0) {
                updateHeader("", chapterTitle, pageText);
            } else {
                updateHeader(volume.getTitle(), chapterTitle, pageText);
            }
        }
    }

    void refreshPage(int chapterIndex, int indexPage, int pageCount) {
        // Invalidates the web view after the labels change.
        updateProgressLabels(chapterIndex, indexPage, pageCount);
        if (webView != null) {
            webView.invalidate();
        }
    }

    public boolean isLoadingChapter() {
        return loadingChapter;
    }

    public boolean isViewerResumed() {
        return resumed;
    }

    public void openHighlightMenu(final String highlightId) {
        // Sets the id tag and clears the share flag before opening, because onCreateContextMenu
        // reads both.
        if (webView != null) {
            webView.setTag(R.id.cK, highlightId);
            // Open the highlight menu rather than the share submenu
            webView.setTag(R.id.fM, false);

            openContextMenu(webView);
        }
    }

    protected void openSettings() {
        Intent settingsIntent = new Intent(EPubViewerBase.this,ReadingSettingsPage.class);
        // The result comes back to onActivityResult under SETTINGS_REQUEST_CODE.
        startActivityForResult(settingsIntent, ReadingSettingsPage.SETTINGS_REQUEST_CODE);
    }

    /**
     * Remove the highlight from the state before deleting the markers.
     */
    public void deleteHighlight(final String highlightId) {
        readingState.removeAnnotation(highlightId);
        // Sends the id as a single-element array to the same page function that removeHighlights
        // uses.
        webView.loadUrl("javascript:deleteHighlights([\"" + highlightId + "\"])");
    }

    public void removeHighlights(Collection<Highlight> oldAnnos) {

        // Unlike addAnnotatedStyles, an empty collection still sends deleteHighlights([]) to the
        // page.
        JSONArray arr = new JSONArray(toHighlightIds(oldAnnos));
        webView.loadUrl("javascript:deleteHighlights(" + arr.toString() + ")");
    }
}
