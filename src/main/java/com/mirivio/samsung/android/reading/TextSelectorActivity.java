/*
 * Hosts a TextSelectorWebView for one chapter fragment. onCreate reads a serialized
 * TextSelectorContext from the intent, loads the book entry and sorted chapters, builds the views
 * and loads the fragment HTML with the loading layout showing. When the page finishes, a script
 * starts preprocessing in the page, which calls back through the "selection" JavaScript interface
 * to supply span rects, scroll, and reveal the content. Buttons and a context menu ask the web
 * view to report selection offsets tagged with an action code. The matching callback then returns
 * a highlight result, opens the note editor or posts the text. Subclasses supply the layout and
 * theme backgrounds.
 */
package com.mirivio.samsung.android.reading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.share.facebook.FacebookManager;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.EpubCacheManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The abstract activity for the specialized WebView selection screen.
 */
public abstract class TextSelectorActivity extends KoboActivity {

    /**
     * Intent extra holding the TextSelectorContext; if it is missing, onCreate hits an exception
     * inside its try, logs it and finishes.
     */
    public static final String TEXT_SELECTOR_CONTEXT_PARAM = "TEXT_SELECTOR_CONTEXT_INTENT_PARAM";
    /**
     * Result extras: the snippet extra carries the context JSON with innerHTML, selector and pixel
     * offset removed, while the highlight wraps the JSON sent back from the page.
     */
    public static final String START_OFFSET_PARAM = "START_CHAR_OFFSET_RESULT_INTENT_PARAM";
    public static final String SELECTION_LENGTH_PARAM = "SELECTION_LENGTH_RESULT_INTENT_PARAM";
    public static final String SNIPPET_JSON_PARAM = "SNIPPET_JSON_RESULT_INTENT_PARAM";
    public static final String HIGHLIGHT_PARAM = "HIGHLIGHT_INTENT_PARAM";

    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int SPAN_LIMIT = 8;

    private static final String TAG = TextSelectorActivity.class.getSimpleName();

    /**
     * Passed as the last argument of the page's preprocessing call.
     */
    private static final int PREPROCESS_PADDING = 10;

    private TextSelectorWebView webView;

    private TextSelectorContext context;
    private VolumeInfo book;
    private ArrayList<EPubItem> chapters;

    private RelativeLayout webContainer;
    protected RelativeLayout loadingLayout;
    protected LinearLayout toolbar;
    protected View headerView;
    protected boolean nightMode;

    /**
     * Action codes travel through webView.reportSelectionOffsets and come back in
     * reportSelectionOffsetsAndReturn to choose what happens to the selection.
     */
    private final int ACTION_HIGHLIGHT = 1;
    private final int ACTION_ADD_NOTE = 2;
    private final int ACTION_POST_TO_WALL = 3;
    private final int ACTION_POST_STATUS = 4;

    // Shows either the loading layout or the web container and toolbar
    private void setLoadingState(boolean isLoading) {
        // INVISIBLE rather than GONE keeps the web container laid out while loading, so its width
        // and height stay available.
        if (isLoading) {
            webContainer.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.INVISIBLE);
            webContainer.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After the wrapped fragment loads, calls the page's preprocessing function with the element
     * selector, pixel offset, theme label texts, night mode, the view's width and height, and the
     * padding.
     */
    private class PageFinishedClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (webView != null) {
                // JSONObject.quote wraps the selector in quotes and escapes it, making it a valid
                // script string literal.
                String script = "javascript:delayUntilWindowInformationIsUpdatedThenPreprocessBody("
                        + JSONObject.quote(context.elementSelector) + "," + context.screenPixelOffset + ",\""
                        + DeviceUiConfig.instance.getSecondaryLabelText(nightMode) + "\",\""
                        + DeviceUiConfig.instance.getLabelText(nightMode) + "\"," + nightMode
                        + "," + webView.getWidth() + "," + webView.getHeight() + "," + PREPROCESS_PADDING + ")";
                webView.loadUrl(script);
            }
        }
    }

    /**
     * Registered under the name "selection". Annotated methods run on a WebView background thread,
     * so those that touch views post their work to runOnUiThread.
     */
    protected class SelectorJSCallbacks {
        /**
         * Reveals the WebView once the body has been preprocessed.
         */
        @JavascriptInterface
        public void finishedPreprocessingBody() {
            // Scrolls to the selection before the content is made visible, so the first frame
            // shown is already positioned.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.scrollToSelection();
                    }

                    setLoadingState(false);
                }
            });
        }

        /**
         * Opens the note editor with the same extras as finishWithResult plus the request code;
         * onActivityResult passes on its OK result as this screen's result.
         */
        public void handleAddNote(int start, int length, String json) {
            Highlight note = new Highlight(context.bookId, context.chapterIndex, json);

            Intent addIntent = new Intent(TextSelectorActivity.this, DeviceUiConfig.instance.getAddNoteActivityClass());
            addIntent.putExtra(START_OFFSET_PARAM, start);
            addIntent.putExtra(SELECTION_LENGTH_PARAM, length);
            addIntent.putExtra(SNIPPET_JSON_PARAM, context.json);
            addIntent.putExtra(HIGHLIGHT_PARAM, note);
            addIntent.putExtra(KoboActivity.EXTRA_REQUEST_CODE, AddNoteActivity.REQUEST_EDIT_NOTE);

            startActivityForResult(addIntent, AddNoteActivity.REQUEST_EDIT_NOTE);
            UIHelper.INSTANCE.skipTransition(TextSelectorActivity.this);
        }

        /**
         * Called when the user chooses a span.
         *
         * @param start
         *             - The offset into the chapter where our selection starts
         * @param length
         *              - The length of the selection
         * @param json
         *             - The selection data
         * @param action
         *              - Used for differentiating which button was used
         */
        @JavascriptInterface
        public void reportSelectionOffsetsAndReturn(int start, int length, String json, int action) {
            // The action comes back from reportSelectionOffsets; values outside
            // ACTION_HIGHLIGHT..ACTION_POST_STATUS are ignored.
            switch(action) {
            // highlight snippet
            case ACTION_HIGHLIGHT:
                // Ends this screen with the selection as its result.
                finishWithResult(start, length, json);
                break;
            // add note
            case ACTION_ADD_NOTE:
                handleAddNote(start, length, json);
                break;
            case ACTION_POST_TO_WALL:
                FacebookManager.INSTANCE.postToWallWithText(TextSelectorActivity.this, book, json);
                break;
            case ACTION_POST_STATUS:
                FacebookManager.INSTANCE.postStatusWithErrors(TextSelectorActivity.this, json, true);
                break;
            }
        }

        /**
         * Builds spans from two JSON arrays of rect objects, start array first, numbering them in
         * that order so each index is its list position: 3 start and 2 end objects give indexes
         * 0–2, then 3–4. Any parse error is logged and closes the screen.
         */
        @JavascriptInterface
        public void reportSpanRects(final String startRects, final String endRects) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Span> spans;

                    try {
                        if (webView != null) {
                            JSONArray preStart = new JSONArray(startRects);
                            JSONArray postEnd = new JSONArray(endRects);

                            int spanCount = preStart.length() + postEnd.length();

                            spans = new ArrayList<Span>(spanCount);
                            int preLength = preStart.length();

                            for (int i = 0; i < preLength + postEnd.length(); i++) {
                                JSONObject obj;
                                if (i < preLength) {
                                    obj = preStart.getJSONObject(i);
                                } else {
                                    obj = postEnd.getJSONObject(i - preLength);
                                }

                                spans.add(new Span(obj, i, webView));
                            }

                            webView.setSpans(spans);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error setting span rectangles for selection!", e);
                        finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public void scrollTo(final int from, final int to) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        // Runs on the UI thread because it moves the web view.
                        webView.scrollToOffsets(from, to);
                    }
                }
            });
        }

        @JavascriptInterface
        public void print(String s) {
            final int partitionSize = 100;
            // log the string in chunks of partitionSize characters
            int len = s.length();
            for (int i = 0; i < len; i += partitionSize) {
                // With 250 characters, the chunks are 0–99, 100–199 and 200–249; the last chunk is
                // cut at the string's length.
                Log.e(TAG, s.substring(i, (i + partitionSize > len ? len : i + partitionSize)));
            }
        }
    }

    /**
     * @return The layout resource used as this screen's content view.
     */
    protected abstract int getLayoutId();

    /**
     * Finishes with the selection as the result, to store the highlight.
     * 
     * @param start  - The offset into the chapter where the selection starts.
     * @param length - The length of the selection.
     * @param json   - The selection data.
     */
    protected void finishWithResult(int start, int length, String json) {
        Highlight resultHighlight = new Highlight(context.bookId, context.chapterIndex, json);
        Intent intent = new Intent();
        intent.putExtra(START_OFFSET_PARAM, start);
        intent.putExtra(SELECTION_LENGTH_PARAM, length);
        // The snippet extra is the stripped context JSON, not the json argument, which goes into
        // the highlight.
        intent.putExtra(SNIPPET_JSON_PARAM, context.json);
        intent.putExtra(HIGHLIGHT_PARAM, resultHighlight);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected abstract void applyThemeBackgrounds();

    /**
     * Configure our click listener pass-throughs that route back to the webView.
     */
    protected void bindActionButtons() {
        // Each button only asks the web view for offsets; the result arrives later in
        // reportSelectionOffsetsAndReturn with the matching action code.
        findViewById(R.id.cV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reportSelectionOffsets(ACTION_HIGHLIGHT);
                }
            }
        });

        findViewById(R.id.cS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reportSelectionOffsets(ACTION_ADD_NOTE);
                }
            }
        });

        // This view opens a context menu instead of acting directly; its items are handled in
        // onContextItemSelected.
        View facebook = findViewById(R.id.cW);
        registerForContextMenu(facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
    }

    protected void updateProgressBarVisibility() {
        // Exactly one of the two progress views is visible, chosen by night mode.
        loadingLayout.findViewById(R.id.gF).setVisibility(nightMode ? View.GONE : View.VISIBLE);
        loadingLayout.findViewById(R.id.gG).setVisibility(nightMode ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        // Views are looked up right after the content view is set, so applyThemeBackgrounds and
        // updateProgressBarVisibility can use loadingLayout, toolbar and headerView.
        super.setContentView(getLayoutId());
        headerView = findViewById(R.id.gZ);
        loadingLayout = (RelativeLayout) findViewById(R.id.ha);
        toolbar = (LinearLayout) findViewById(R.id.gX);
        webContainer = (RelativeLayout) findViewById(R.id.hb);

        applyThemeBackgrounds();
        updateProgressBarVisibility();
    }
    
    private void initWebView() {
        // Must run after initViews, because the new view is added to webContainer.
        webView = new TextSelectorWebView(this, book);
        webView.setWebViewClient(new PageFinishedClient());

        // Convey results back to the calling activity
        webView.addJavascriptInterface(new SelectorJSCallbacks(), "selection");
        webContainer.addView(webView);
    }
    
    private void loadChapterContent() {
        String startPath = chapters.get(context.chapterIndex).getFullPath();

        if (webView != null) {
            // The fragment's inner HTML is wrapped in a minimal document and loaded with the
            // chapter's full path.
            webView.loadContent(startPath, "<html><head></head><body>" + context.innerHtml + "</body></html>");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including result and error paths, skips the closing transition.
        UIHelper.INSTANCE.skipTransition(this);
    }

    @Override
    protected boolean usesWakeLock() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled note edit leaves this screen open; an OK result is passed on unchanged and
        // closes it.
        if (requestCode == AddNoteActivity.REQUEST_EDIT_NOTE) {
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.fJ:
            handled = true;
            // Facebook items ask the web view for offsets; the post happens when the action code
            // returns.
            webView.reportSelectionOffsets(ACTION_POST_TO_WALL);
            break;

        case R.id.fK:
            handled = true;
            webView.reportSelectionOffsets(ACTION_POST_STATUS);
            break;

        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: book and chapters load before the web view, views before the buttons and
        // web view, and the loading state before content loads so the page stays hidden until
        // finishedPreprocessingBody. Any failure is logged and closes the screen.
        super.onCreate(savedInstanceState);
        context = (TextSelectorContext) getIntent().getSerializableExtra(TEXT_SELECTOR_CONTEXT_PARAM);
        try {
            book = repository.getEntry(context.bookId);
            chapters = book.getKeys().getSortedKeys();
            
            // epub stuff
            book.setJsOutdated(EpubCacheManager.getInstance().isVersionOutdated(book, EpubCacheManager.JS_PATH, Application.getJsVersion()));
            // Marks whether the book's cached JS and CSS are older than the versions the app
            // reports.
            book.setCssOutdated(EpubCacheManager.getInstance().isVersionOutdated(
                    book, EpubCacheManager.CSS_PATH, Application.getCssVersion()));

            nightMode = settings.isNightMode();
            initViews();
            bindActionButtons();
            initWebView();
            
            webView.restoreSelectionState(savedInstanceState);

            setLoadingState(true);
            loadChapterContent();
        } catch (Exception e) {
            Log.e(TAG, "Text selection error", e);
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.g, menu);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Nulling the field makes callbacks that arrive later see null and skip their work.
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            webView.saveSelectionState(outState);
        }
    }

    /**
     * Splits a snippet JSON into the inner HTML, selector and pixel offset and keeps the rest as
     * json: {"innerHTML":"…","elementSelector":"…","screenPixelOffset":12,"x":1} leaves {"x":1}. A
     * missing key makes the constructor throw JSONException.
     */
    public static class TextSelectorContext implements Serializable {
        private static final long serialVersionUID = 1576641611701923855L;

        // keys for our JSON snippet
        private static final String PIXEL_OFFSET_KEY = "screenPixelOffset";
        private static final String SELECTOR_KEY = "elementSelector";
        private static final String INNER_HTML_KEY = "innerHTML";

        private String bookId, elementSelector, innerHtml;
        private int chapterIndex, screenPixelOffset;
        private String json;

        public TextSelectorContext(String bookId, int chapterIndex, String json) throws JSONException {
            this.bookId = bookId;
            this.chapterIndex = chapterIndex;

            JSONObject obj = new JSONObject(json);
            innerHtml = obj.getString(INNER_HTML_KEY);
            elementSelector = obj.getString(SELECTOR_KEY);
            screenPixelOffset = obj.getInt(PIXEL_OFFSET_KEY);

            // Keys are removed only after all three reads succeed, so the stored json never
            // repeats the extracted fields.
            obj.remove(INNER_HTML_KEY);
            obj.remove(SELECTOR_KEY);
            obj.remove(PIXEL_OFFSET_KEY);
            this.json = obj.toString();
        }
    }
}
