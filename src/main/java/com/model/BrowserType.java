package com.model;

/**
 * The WebViews of the main screen: the mobile site, the basic site used for full-size photos, the
 * desktop site, and the side panel.
 */
public enum BrowserType {
    MOBILE, MBASIC, DESKTOP, RIGHT_SIDE
}
