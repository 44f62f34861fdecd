package com.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.activity.ViewPagerActivity;
import com.callback.BrowserCallback;
import com.model.BrowserType;
import com.model.MediaItem;
import com.model.PhotoStateEvent;
import com.model.User;
import com.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bridge between the app and the pages: it runs the page script (assets/script.js) in a
 * WebView, holds the parameters that the script reads back, and turns what the script reports
 * into BrowserCallback events. Pages call it under AppConstants.JS_INTERFACE_NAME.
 */
public class PhotoLoader {
    /**
     * The id of the account the pages last reported.
     */
    public static final String KEY_USER = "c_user";

    public ViewPagerActivity pagerActivity;
    /**
     * The image of the last photo opened from a long press: a photo page's resized copy.
     */
    public String previewImage;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, String> fullPaths = new HashMap<>();
    private BrowserCallback callback;
    private MediaItem pendingPhoto;
    private ViewPagerActivity pendingViewer;
    private String script;

    public PhotoLoader(Context context) {
        this.context = context;
    }

    public void setCallback(BrowserCallback callback) {
        this.callback = callback;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void clearParameter(String key) {
        parameters.remove(key);
    }

    @JavascriptInterface
    public String getParameter(String key) {
        return parameters.get(key);
    }

    @JavascriptInterface
    public boolean isDark() {
        return AppController.getInstance().isDark();
    }

    /**
     * Runs the page script on a page that got its title: 0 on the main page, 100 on the others,
     * 14 when the main page changed without a new load. A page action waiting for the first page
     * is run then.
     */
    public void injectScript(WebView view, int type) {
        evaluate(view, "inject(" + type + ")");
        if (type == 0 && parameters.containsKey(AppConstants.KEY_PENDING_ACTION)) {
            setParameter(AppConstants.KEY_ACTION, parameters.remove(AppConstants.KEY_PENDING_ACTION));
            runAction(view, 1);
        }
    }

    /**
     * Runs one action of the page script: 1 opens the page action under KEY_ACTION, 3 applies or
     * removes the dark look.
     */
    public void runAction(WebView view, int action) {
        evaluate(view, "run(" + action + ")");
    }

    private void evaluate(WebView view, String call) {
        if (script == null) {
            script = AppUtils.readAsset(context, AppConstants.SCRIPT_ASSET);
        }
        view.evaluateJavascript(script + "\n" + call + ";", null);
    }

    /**
     * Brings back an account: its cookies replace the session's and the home page
     * is loaded again.
     */
    public void login(User user) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookie();
        if (user.getCookie() != null) {
            for (String cookie : user.getCookie().split(";")) {
                cookies.setCookie(AppConstants.URL_HOME, cookie.trim() + "; domain=.facebook.com; path=/");
            }
        }
        clearParameter(KEY_USER);
        callback.onLoadingStarted();
        callback.getWebView(BrowserType.MOBILE).loadUrl(AppConstants.URL_HOME);
    }

    /**
     * Forgets the session: the cookies go and the login page opens.
     */
    public void logout() {
        CookieManager.getInstance().removeAllCookie();
        clearParameter(KEY_USER);
        callback.onLoggedOut();
        callback.getWebView(BrowserType.MOBILE).loadUrl(AppConstants.URL_LOGIN);
    }

    /**
     * The script reports each page it ran on, with the name of the signed-in account. The
     * account's id comes from the c_user cookie; a change of account is reported once.
     */
    @JavascriptInterface
    public void onPageReported(final String name) {
        final String id = AppUtils.getCookie(AppConstants.URL_HOME, KEY_USER);
        final String cookie = CookieManager.getInstance().getCookie(AppConstants.URL_HOME);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadingFinished();
                if (id == null) {
                    if (parameters.remove(KEY_USER) != null) {
                        callback.onLoggedOut();
                    }
                } else if (!id.equals(parameters.get(KEY_USER))) {
                    setParameter(KEY_USER, id);
                    callback.onUserDetected(id);
                    User user = new User();
                    user.setId(id);
                    user.setName(name);
                    user.setCookie(cookie);
                    callback.onUserChanged(user);
                }
            }
        });
    }

    /**
     * The script reports the counters of the page: they go to the notification.
     */
    @JavascriptInterface
    public void onCountersReported(String feed, String friends, String messages, String notifications) {
        Intent intent = new Intent("cmd");
        intent.putExtra("type_cmd", 0);
        intent.putExtra("data", new String[]{feed, friends, messages, notifications});
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A menu for the link or photo under the finger.
     */
    public void handleLongPress(WebView view, BrowserType type, int x, int y, final String url) {
        WebView.HitTestResult hit = view.getHitTestResult();
        final String image = (hit.getType() == WebView.HitTestResult.IMAGE_TYPE
                || hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) ? hit.getExtra() : null;
        final String link = url != null ? url : image;
        if (link == null) {
            return;
        }
        final List<String> items = new ArrayList<>();
        items.add("Open link");
        items.add("Copy link");
        items.add("Download");
        if (image != null) {
            items.add("View photo");
        }
        new AlertDialog.Builder(context, isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(link)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            callback.openLink(link);
                        } else if (which == 1) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
                        } else if (which == 2) {
                            String file = image != null ? image : link;
                            callback.onDownload(file, AppUtils.isMediaUrl(file));
                        } else {
                            // A photo linked to its page is opened by its key, so that its full
                            // size can be fetched; the pressed image is its resized copy.
                            previewImage = image;
                            callback.onPreview(AppUtils.getPhotoKey(url) != null ? url : image);
                        }
                    }
                })
                .show();
    }

    public String findFullPath(String key) {
        return fullPaths.get(key);
    }

    /**
     * Opens the photo's page on the basic site, where the script finds its full size.
     */
    public void loadFullSize(MediaItem item) {
        pendingPhoto = item;
        pendingViewer = pagerActivity;
        callback.getWebView(BrowserType.MBASIC).loadUrl(AppConstants.URL_MBASIC + "photo.php?fbid=" + Uri.encode(item.key));
    }

    /**
     * The script reports the full-size photo of a photo page, or "" when the page has none.
     */
    @JavascriptInterface
    public void onFullSizeReported(final String path) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaItem item = pendingPhoto;
                if (item == null) {
                    return;
                }
                pendingPhoto = null;
                boolean failed = path == null || path.isEmpty();
                if (!failed) {
                    item.fullPath = path;
                    fullPaths.put(item.key, path);
                }
                if (pagerActivity != null && pagerActivity == pendingViewer) {
                    pagerActivity.onPhotoStateChanged(new PhotoStateEvent(item, failed));
                }
            }
        });
    }
}
