/*
 * Shared constants for paging, buffer sizes, delays and web content, including ready-made HTML
 * that pulls script and style files from the app's assets. The byte limits derive from BUFFER_KB:
 * a page holds up to 8,192 bytes and a block up to 16,384.
 */
package com.mirivio.samsung.android.util;

public class WebResources {
    public static final int DEFAULT_RETRY_COUNT = 10;
    public static final int DEFAULT_PAGE_LIMIT = 100;
    public static final int BUFFER_KB = 1024;
    public static final int MAX_PAGE_BYTES = 8 * BUFFER_KB;
    public static final int MAX_BLOCK_BYTES = 16 * BUFFER_KB;
    public static final long ACTION_DELAY_MILLIS = 2000;

    public static final String GO_TO_LAST_PAGE = "GO_TO_LAST_PAGE";
    public static final String DEFAULT_TEXT = "";
    public static final String PLACEHOLDER_TEXT = "";
    public static final double DEFAULT_SCALE = 1.0;
    /**
     * Sentinels of -1 for a missing scale or value, distinct from DEFAULT_SCALE.
     */
    public static final double NO_SCALE = -1.0;
    public static final int NO_VALUE = -1;

    public static final String KOBO_CSS_FILE = "kobo-android.css";
    public static final String HIGHLIGHT_CSS_FILE = "kobo-highlight.css";

    public static final String KOBO_JS_FILE = "kobo.js";
    public static final String JQUERY_JS_FILE = "jquery-1.4.3.js";
    public static final String UTIL_JS_FILE = "util.js";
    public static final String SELECTION_JS_FILE = "selection.js";
    public static final String JSON2_JS_FILE = "json2.js";

    /**
     * 86,400,000 ms, which still fits in an int.
     */
    public static final int ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    public static final String SCRIPT_TAGS_HTML = "<script language=\"javascript\" src=\"file:///android_asset/" + JSON2_JS_FILE + "\"></script>"
            + "<script language=\"javascript\" src=\"file:///android_asset/" + JQUERY_JS_FILE + "\"></script>"
            + "<script language=\"javascript\" src=\"file:///android_asset/" + UTIL_JS_FILE + "\"></script>"
            + "<script language=\"javascript\" src=\"file:///android_asset/" + KOBO_JS_FILE + "\"></script>"
            + "<script language=\"javascript\" src=\"file:///android_asset/" + SELECTION_JS_FILE + "\"></script>";

    /**
     * The highlight stylesheet comes last, so its rules win over equally specific rules in the
     * first.
     */
    public static final String STYLE_LINKS_HTML = "<link rel=\"stylesheet\" href=\"file:///android_asset/" + KOBO_CSS_FILE + "\" type=\"text/css\" />"
            + "<link rel=\"stylesheet\" href=\"file:///android_asset/" + HIGHLIGHT_CSS_FILE + "\" type=\"text/css\" />";

}
