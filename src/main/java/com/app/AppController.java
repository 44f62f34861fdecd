package com.app;

import android.app.Application;
import android.content.Intent;

import com.activity.MainActivity;
import com.billing.BillingClient;
import com.model.Bookmark;
import com.util.AppUtils;

import java.util.ArrayList;

/**
 * The app: its settings, its history and bookmarks, and the way to the running main screen.
 */
public class AppController extends Application {
    private static final String KEY_BROWSER = "browser";
    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_PAGES = "page_data";
    private static AppController instance;

    /**
     * The main screen while it lives.
     */
    public MainActivity mainActivity;
    private boolean dark;
    private boolean browserEnabled = true;
    private boolean notificationEnabled;
    private ArrayList<Bookmark> history;
    private ArrayList<Bookmark> bookmarks;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Nothing fetches the top pages: the list the app ships is cached where the dialog reads.
        if (AppUtils.getString(this, KEY_PAGES, "").isEmpty()) {
            AppUtils.putString(this, KEY_PAGES, AppUtils.readAsset(this, "pages.json"));
        }
    }

    /**
     * Reads the saved switches, and starts the notification when it is on.
     */
    public void load() {
        browserEnabled = AppUtils.getBoolean(this, KEY_BROWSER, true);
        notificationEnabled = AppUtils.getBoolean(this, KEY_NOTIFICATION, false);
        if (notificationEnabled) {
            startService(new Intent(this, MyService.class));
        }
    }

    public boolean isDark() {
        return dark;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public boolean isBrowserEnabled() {
        return browserEnabled;
    }

    public void setBrowserEnabled(boolean enabled) {
        browserEnabled = enabled;
        AppUtils.putBoolean(this, KEY_BROWSER, enabled);
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        AppUtils.putBoolean(this, KEY_NOTIFICATION, enabled);
        Intent service = new Intent(this, MyService.class);
        if (enabled) {
            startService(service);
        } else {
            stopService(service);
        }
    }

    public boolean isPro() {
        return BillingClient.isPurchased(BillingClient.SKU_PRO);
    }

    /**
     * The history (newest first) or the bookmarks.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Bookmark> getBookmarks(boolean isHistory) {
        ArrayList<Bookmark> list = isHistory ? history : bookmarks;
        if (list == null) {
            String json = AppUtils.getString(this, key(isHistory), "");
            list = json.isEmpty() ? new ArrayList<Bookmark>() : (ArrayList<Bookmark>) AppUtils.fromJson(json, Bookmark[].class);
            if (isHistory) {
                history = list;
            } else {
                bookmarks = list;
            }
        }
        return list;
    }

    public void saveBookmarks(boolean isHistory) {
        AppUtils.putString(this, key(isHistory), AppUtils.toJson(getBookmarks(isHistory)));
    }

    private String key(boolean isHistory) {
        return isHistory ? "history" : "bookmarks";
    }

    public void addHistory(Bookmark bookmark) {
        add(true, bookmark);
    }

    public void addBookmark(Bookmark bookmark) {
        add(false, bookmark);
    }

    private void add(boolean isHistory, Bookmark bookmark) {
        ArrayList<Bookmark> list = getBookmarks(isHistory);
        list.remove(bookmark);
        list.add(0, bookmark);
        saveBookmarks(isHistory);
    }

    /**
     * Loads the URL in the main WebView.
     */
    public void navigate(String url) {
        if (mainActivity != null) {
            mainActivity.loadMobileUrl(url);
        }
    }

    public boolean getBusy() {
        return mainActivity != null;
    }

    public void setParameter(String key, String value) {
        if (mainActivity != null) {
            mainActivity.webBridge.setParameter(key, value);
        }
    }

    /**
     * Runs an action of the page script on the main page.
     */
    public void sendCommand(int action) {
        if (mainActivity != null) {
            mainActivity.webBridge.runAction(mainActivity.mainWebView, action);
        }
    }

    /**
     * Hands the main screen a page action to run when its next page loads; null drops the one
     * waiting.
     */
    public void handleRequest(String action) {
        if (action != null) {
            setParameter(AppConstants.KEY_PENDING_ACTION, action);
        } else if (mainActivity != null) {
            mainActivity.webBridge.clearParameter(AppConstants.KEY_PENDING_ACTION);
        }
    }
}
