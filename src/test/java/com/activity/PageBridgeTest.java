/*
 * Robolectric tests of how MainActivity's web views talk to the rest of the app. They call
 * webBridge methods directly, as the page's script would, and call the web view, chrome, download
 * and file-chooser callbacks that Robolectric's shadows captured. Most tests idle the main looper
 * after the call so work posted back to the UI thread has run before they assert. The outcomes are
 * checked in stored preferences, cookies, the notification, DownloadManager requests, started
 * intents and the side panel.
 */
package com.activity;

import static com.activity.MainActivityTest.lastScript;
import static com.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppConstants;
import com.app.AppController;
import com.app.MyService;
import com.model.BrowserType;
import com.model.MediaItem;
import com.model.User;
import com.plus.fb.R;
import com.util.AppUtils;
import com.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * Runs the tasks already due on the main looper without moving its clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titledPageGetsTheScriptAndIsRecorded() {
        MainActivity activity = start(null);
        WebView web = activity.mainWebView;
        web.loadUrl("https://m.facebook.com/groups/");
        // A page counts as loaded once its title arrives. It then gets a script ending in
        // inject(0); and becomes the first bookmark entry returned for true.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Groups");
        assertTrue(lastScript(activity).endsWith("inject(0);"));
        assertEquals("https://m.facebook.com/groups/", AppController.getInstance().getBookmarks(true).get(0).url);
    }

    @Test
    public void reportedAccountIsStoredAndShownInTheHeader() {
        MainActivity activity = start(null);
        // The account id is taken from the c_user cookie, so the cookie must be set before the
        // report.
        CookieManager.getInstance().setCookie(AppConstants.URL_HOME, "c_user=42");
        activity.webBridge.onPageReported("Jane Doe");
        idle();
        assertEquals("Jane Doe", activity.userNameView.getText().toString());
        // Accounts are saved as a JSON array under "key_user". The reported one is first, holding
        // the cookie's id and the full cookie string.
        User stored = (User) ((java.util.List<?>) AppUtils.fromJson(AppUtils.getString(activity, "key_user", ""), User[].class)).get(0);
        assertEquals("42", stored.getId());
        assertTrue(stored.getCookie().contains("c_user=42"));
    }

    @Test
    public void reportedCountersReachTheNotification() {
        Context app = AppController.getInstance();
        // The service is started before the report so there is a notification for the counters to
        // update.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        start(null).webBridge.onCountersReported("3", "0", "12", "no-change");
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        View view = notification.contentView.apply(app, null);
        assertEquals("3", ((TextView) view.findViewById(R.id.count_news_feed)).getText().toString());
        // A "0" count hides the friend-request badge, while "3" and "12" are shown.
        assertEquals(View.GONE, view.findViewById(R.id.count_friends_request).getVisibility());
        assertEquals("12", ((TextView) view.findViewById(R.id.count_messages)).getText().toString());
        service.destroy();
    }

    @Test
    public void loginRestoresTheAccountsCookiesAndLogoutClearsThem() {
        MainActivity activity = start(null);
        User user = new User();
        user.setId("7");
        user.setCookie("c_user=7; xs=abc");
        activity.webBridge.login(user);
        // login writes the account's cookie string into the cookie store and then loads the home
        // page.
        assertEquals("7", AppUtils.getCookie(AppConstants.URL_HOME, "c_user"));
        assertEquals(AppConstants.URL_HOME, activity.mainWebView.getUrl());
        activity.webBridge.logout();
        // logout removes the c_user cookie and sends the main view to the login page.
        assertNull(AppUtils.getCookie(AppConstants.URL_HOME, "c_user"));
        assertEquals(AppConstants.URL_LOGIN, activity.mainWebView.getUrl());
    }

    @Test
    public void videoFoundInThePageIsOfferedAndPlaysWhileMoreArrive() {
        MainActivity activity = start(null);
        String video = "https://video.xx.fbcdn.net/v/clip.mp4?efg=1";
        // An intercepted request for a video URL makes the video download button appear once the
        // posted work has run.
        shadowOf(activity.mainWebView).getWebViewClient().shouldInterceptRequest(activity.mainWebView, video);
        idle();
        View button = activity.findViewById(R.id.btn_vd_download);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        idle();
        // A second video URL is intercepted while the list dialog is open, and the down/up pair is
        // a tap on the list during that time.
        shadowOf(activity.mainWebView).getWebViewClient().shouldInterceptRequest(activity.mainWebView, video + "&next");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        idle();
        // The list still shows a single row. Its play button starts VideoActivity with the first
        // URL as hdUrl.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.play).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, ((MediaItem) AppUtils.fromJson(player.getStringExtra("data"), MediaItem.class)).hdUrl);
    }

    @Test
    public void downloadPromptQueuesTheFileIntoTheAppFolder() {
        MainActivity activity = start(null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String photo = "https://scontent.xx.fbcdn.net/v/photo_n.jpg?oh=1";
        // The listener gets an empty user agent and content disposition, image/jpeg as the MIME
        // type and a length of 10. Confirming the dialog queues the download.
        shadowOf(activity.mainWebView).getDownloadListener().onDownloadStart(photo, "", "", "image/jpeg", 10);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The destination is the same downloaded path that the media screens look up for this URL,
        // so the saved photo is listed there.
        assertEquals(Uri.fromFile(new java.io.File(CryptoUtils.getDownloadedPath(photo, false))),
                shadowOf(shadowOf(manager).getRequest(0)).getDestination());
    }

    @Test
    public void longPressMenuOpensTheLinkInTheSidePanel() {
        MainActivity activity = start(null);
        activity.webBridge.handleLongPress(activity.mainWebView, BrowserType.MOBILE, 10, 10, "https://example.com/page");
        // Item 0 of the long-press menu opens the pressed link in the web2 side panel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://example.com/page", ((WebView) activity.findViewById(R.id.web2)).getUrl());
    }

    @Test
    public void outsideLinksLeaveTheMainPageAndSiteLinksStay() {
        MainActivity activity = start(null);
        WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
        // Site links return false, so they keep loading in the main view.
        assertFalse(client.shouldOverrideUrlLoading(activity.mainWebView, "https://m.facebook.com/groups/"));
        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView,
                "https://lm.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fa&h=x"));
        WebView panel = (WebView) activity.findViewById(R.id.web2);
        assertEquals("https://example.com/a", panel.getUrl());
        // While the panel shows an outside page it has no script interface.
        assertNull(shadowOf(panel).getJavascriptInterface(AppConstants.JS_INTERFACE_NAME));
        assertFalse(shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "https://m.facebook.com/pages/"));
        panel.loadUrl("https://m.facebook.com/pages/");
        shadowOf(panel).pushEntryToHistory("https://example.com/a");
        shadowOf(panel).pushEntryToHistory("https://m.facebook.com/pages/");
        // Once the panel's current history entry is a site page, the same bridge object is
        // attached to it.
        assertEquals(activity.webBridge, shadowOf(panel).getJavascriptInterface(AppConstants.JS_INTERFACE_NAME));
        activity.findViewById(R.id.right_back_page).performClick();
        // The panel's back button returns it to the outside page, and the interface is removed
        // again.
        assertNull(shadowOf(panel).getJavascriptInterface(AppConstants.JS_INTERFACE_NAME));
        // With the built-in browser disabled, an outside link is handed to another app through an
        // intent carrying its URL.
        activity.settings.setBrowserEnabled(false);
        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, "https://notfacebook.com/b"));
        assertEquals("https://notfacebook.com/b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void chosenFileIsHandedBackToThePage() {
        MainActivity activity = start(null);
        // Uri.EMPTY marks that nothing has arrived yet, so a null delivery could still be told
        // apart from none.
        final Uri[] received = {Uri.EMPTY};
        activity.mainListener.onShowFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                received[0] = value;
            }
        }, "image/*", "filesystem");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request goes out as a chooser, and the URI from the returned result is handed to the
        // page's callback.
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Uri file = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, received[0]);
    }
}
