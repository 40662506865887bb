package com.mirivio.samsung.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.mirivio.samsung.android.data.ContentRepository;

/**
 * WebView that shows a short text in the reader's font family and size. Without colours set it
 * takes the reader's own day or night colours; the colours are hex values without '#', as
 * DeviceUiConfig gives them: setTextColor for the colour behind the text, setSecondaryTextColor for
 * the letters.
 */
public class StyledTextWebView extends WebView {
    private String textColor;
    private String secondaryTextColor;

    public StyledTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextColor(String hex) {
        textColor = hex;
    }

    public void setSecondaryTextColor(String hex) {
        secondaryTextColor = hex;
    }

    public void loadText(String text) {
        loadHtml(TextUtils.htmlEncode(text));
    }

    public void loadHtml(String html) {
        String css = ContentRepository.getInstance().buildReaderCss(
                secondaryTextColor == null ? null : "#" + secondaryTextColor,
                textColor == null ? null : "#" + textColor);
        loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">" + css + "</style></head><body>"
                + html + "</body></html>", "text/html", "UTF-8", null);
    }
}
