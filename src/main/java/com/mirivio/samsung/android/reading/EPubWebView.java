/*
 * A full-size WebView without scrollbars that loads one EPUB page at a time. loadHtml reads the
 * page from the EPUB cache, taking the decrypting path when the volume has a TOC title for it,
 * while loadContent starts from HTML already in hand. Both insert script, CSS, viewport and
 * reader-style fixes before the closing head tag and decrypt any key items the HTML references.
 * They then load the result with the page's folder as the base URL. Its onTouchEvent consumes
 * every touch without calling the WebView's own handler.
 */
package com.mirivio.samsung.android.reading;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.FileUtils;
import com.mirivio.samsung.android.util.WebResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EPubWebView extends WebView
{
    private static final String TAG = EPubWebView.class.getSimpleName();
    private VolumeInfo volume;

    private String label;
    private boolean destroyed;

    /**
     * Extended WebView that reads in and displays content.
     *
     * @param context context - Activity Context for this application
     */
    public EPubWebView(Context context, VolumeInfo volume)
    {
        super(context);
        this.volume = volume;
        android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        getSettings().setNeedInitialFocus(false);
    }


    /**
     * The size hint passed to FileUtils.readBytes: the raw byte count, plus the length of
     * everything injectFixes may add, plus 1024 spare. For 40,000 bytes with 600 characters of
     * fixes this gives 41,624.
     */
    private int estimateHtmlLength(byte[] htmlByteArray)
    {
        return htmlByteArray.length + getScriptFix().length() + getCssFix().length() +
                STYLE_OPEN_TAG.length() + getStyleHacks().length() + ContentRepository.getInstance().getReaderCss().length() + 1024;
    }

    /**
     * Returns an empty string unless the volume reports its CSS as outdated, in which case the
     * stylesheet link tags are injected.
     */
    private String getCssFix()
    {
        String fix = "";
        if (volume.isCssOutdated())
        {
            fix = WebResources.STYLE_LINKS_HTML;
            Log.d(TAG, "wrong css version, injecting css");
        }
        return fix;
    }

    /**
     * Matches the closing head tag in any letter case and allows whitespace before the '>', so
     * "</HEAD >" is found too.
     */
    private static final Pattern HEAD_CLOSE_PATTERN = Pattern.compile("</head\\s*>", Pattern.CASE_INSENSITIVE);

    /**
     * Inserts the script fix, the CSS links, the viewport meta tag and a style element holding the
     * reader CSS just before the first closing head tag, so they end up last in the head. Null,
     * empty or head-less HTML comes back untouched. The builder is changed in place and also
     * returned.
     */
    private StringBuilder injectFixes(StringBuilder html)
    {
        if (html != null && html.length() > 0)
        {
            Matcher matcher = HEAD_CLOSE_PATTERN.matcher(html);
            if (matcher.find())
            {
                String fixes = getScriptFix();
                String cssLinks = getCssFix();
                String additionalStyle = getStyleHacks();
                String styleVersion = ContentRepository.getInstance().getReaderCss();
                StringBuilder injection = new StringBuilder();
                injection.append(fixes).append(cssLinks);

                injection.append(" ").append(additionalStyle);
                injection.append(" ").append(STYLE_OPEN_TAG);
                injection.append(styleVersion).append("</style>");
                html.insert(matcher.start(), injection.toString());
            }
        }

        return html;
    }

    private String getStyleHacks()
    {
        return DeviceInfo.instance.getViewportMetaTag();
    }

    public static final String STYLE_OPEN_TAG = "<style id=\"androidstylehacks\" type=\"text/css\">";

    /**
     * Like getCssFix, this returns an empty string unless the volume's script version is outdated.
     */
    private String getScriptFix()
    {
        String result = "";
        if (volume.isJsOutdated())
        {
            result = WebResources.SCRIPT_TAGS_HTML;
            Log.d(TAG, "wrong javascript version, injecting javascript");
        }
        return result;
    }

    /**
     * A locked or missing page leaves the builder empty, and so does a read failure, which is only
     * logged. That empty result then makes loadBaseData throw. A page with a TOC title goes
     * through the decrypting read; any other page is read as plain bytes.
     */
    private StringBuilder readPageHtml(String page)
    {
        StringBuilder raw = new StringBuilder();

        if (!EpubCacheManager.getInstance().isLockedOrMissing(page))
        {
            byte[] htmlByteArray;
            String tocItem = volume.getTocTitle(page);
            if (tocItem == null)
            {
                htmlByteArray = EpubCacheManager.getInstance().readFileBytes(page);
            }
            else
            {
                htmlByteArray = EpubCacheManager.getInstance().readDecryptedFile(page, tocItem);
            }
            int htmlLength = estimateHtmlLength(htmlByteArray);

            try
            {
                raw = FileUtils.INSTANCE.readBytes(htmlByteArray, htmlLength);
            }
            catch (FileNotFoundException e)
            {
                Log.e(TAG, "", e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "", e);
            }
        }

        raw = injectFixes(raw);
        return raw;
    }

    /**
     * Returns exactly the HTML that was handed to the WebView, with all fixes included.
     */
    String loadHtml(String page)
    {
        String html = readPageHtml(page).toString();
        // Referenced key items are decrypted before the HTML is handed to the WebView.
        decryptReferencedItems(html);
        loadBaseData(page, html);
        return html;
    }

    void loadBaseData(String page, String html)
    {
        if (html == null || html.length() <= 0)
        {
            throw new EPubParsingException(Application.getAppContext().getResources().getString(R.string.fk));
        }

        String basePath = "file://" + new File(page).getParent() + "/";

        try
        {
            String mimeType;
            String trimmed = html.trim();
            // An XML prolog in the first five characters, in any letter case, selects XHTML. Text
            // shorter than five characters is compared as it is and gets text/html.
            String init = trimmed.substring(0, Math.min(5, trimmed.length()));
            init = init.toLowerCase();
            if (init.equals("<?xml"))
            {
                mimeType = "application/xhtml+xml";
            }
            else
            {
                // just plain html
                mimeType = "text/html";
            }

            loadDataWithBaseURL(basePath, html, mimeType, "UTF-8", null);
        }
        catch (NullPointerException e)
        {
            // only tolerated once the view has been destroyed
            if (!destroyed)
            {
                throw e;
            }
        }
    }

    /**
     * Converts using the WebView's current scale; at scale 2.0, 15 becomes 30.
     */
    public int scaleUp(int num)
    {
        return Math.round(num * getScale());
    }

    /**
     * Runs the same steps as loadHtml but starts from the given content. Null or empty content
     * yields empty HTML, so loadBaseData throws its parsing exception.
     */
    String loadContent(String page, String pageContent)
    {
        String html = buildFixedHtml(pageContent).toString();
        decryptReferencedItems(html);
        loadBaseData(page, html);
        return html;

    }

    protected StringBuilder buildFixedHtml(String raw)
    {
        StringBuilder html = new StringBuilder();

        if (!TextUtils.isEmpty(raw))
        {
            html.append(raw);

            html = injectFixes(html);
        }
        return html;
    }

    public boolean consumeTouch(MotionEvent event)
    {
        return true;
    }

    /**
     * The inverse of scaleUp, rounded half up: at scale 2.0, 15 becomes 8 (7.5 rounded).
     */
    public int scaleDown(int num)
    {
        return Math.round((float) num / getScale());
    }

    /**
     * Decrypts every key item that the HTML references. Nothing happens for empty HTML or when there
     * are no keys.
     */
    protected void decryptReferencedItems(String html)
    {
        if (html != null && html.length() > 0 && volume.getKeys() != null)
        {
            for (EPubItem item : volume.getKeys().getActiveKeys())
            {
                if (EpubCacheManager.getInstance().shouldDecrypt(html, item))
                {
                    EpubCacheManager.getInstance().decryptItem(item);
                }
            }
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
       // Consumes every touch without calling super, so the WebView never scrolls or selects in
       // response to touch by itself.
       return true;
    }

    @Override
    public void destroy()
    {
        // Set before super.destroy(), so a NullPointerException from any later load is swallowed
        // instead of thrown.
        destroyed = true;
        super.destroy();
    }

    @Override
    public String toString()
    {
        // Returns the label, which stays null until setLabel is called.
        return label;
    }

}

// kate: indent-width 4;replace-tabs true;
