package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's tracker, which cannot be had here: it records what it is
 * told and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> recorded = new ArrayList<String>();
    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void setProductVersion(String product, String version) {
        recorded.add("version " + product + " " + version);
    }

    public synchronized void start(String accountId, int dispatchPeriodSeconds, Context context) {
        this.accountId = accountId;
        recorded.add("start " + accountId);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        recorded.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void trackPageView(String page) {
        recorded.add("page " + page);
    }

    public synchronized void stop() {
        recorded.add("stop " + accountId);
        accountId = null;
    }

    /** What the tracker was told, oldest first. */
    public synchronized List<String> getRecorded() {
        return new ArrayList<String>(recorded);
    }
}
