/*
 * Stand-in for the maker's analytics service, which can't be had: it logs each page instead of
 * reporting it.
 */
package com.lordavia.core.service.analytics;

import com.lordavia.core.util.Logger;

public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void trackPage(String page) {
        Logger.log("page: " + page);
    }
}
