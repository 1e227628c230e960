/*
 * Holds the screen type last passed to setCurrentScreen; null until the first call.
 */
package com.appyet.context;

import app.feed.core.FeedEnums;

/** Keeps which screen is showing. */
public class ScreenTracker {
    private FeedEnums.ScreenType currentScreen;

    public void setCurrentScreen(FeedEnums.ScreenType screen) {
        currentScreen = screen;
    }

    public FeedEnums.ScreenType getCurrentScreen() {
        return currentScreen;
    }
}
