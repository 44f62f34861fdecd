package com.app;

import static com.activity.MainActivityTest.lastScript;
import static com.activity.MainActivityTest.select;
import static com.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.activity.MainActivity;
import com.plus.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    static View notificationView() {
        Context app = AppController.getInstance();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        return notification.contentView.apply(app, null);
    }

    @Test
    public void switchStartsTheServiceWhichPostsItsNotification() {
        MainActivity main = start(null);
        select(main, R.id.enable_notification);
        Intent service = shadowOf(AppController.getInstance()).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        assertEquals(View.GONE, notificationView().findViewById(R.id.layout_pro).getVisibility());
        select(main, R.id.enable_notification);
        assertEquals(MyService.class.getName(), shadowOf(AppController.getInstance()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void countersAreShownAndCleared() {
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(AppController.getInstance());
        broadcasts.sendBroadcast(new Intent("cmd").putExtra("type_cmd", 0).putExtra("data", new String[]{"5", "", "7", "undefined"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", ((TextView) notificationView().findViewById(R.id.count_news_feed)).getText().toString());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.count_messages).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.count_notifications).getVisibility());
        broadcasts.sendBroadcast(new Intent("cmd"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, notificationView().findViewById(R.id.count_news_feed).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.count_messages).getVisibility());
    }

    @Test
    public void shortcutOpensTheMainScreenOnItsPage() {
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        notificationView().findViewById(R.id.btn_messages).performClick();
        Intent shortcut = shadowOf(AppController.getInstance()).getNextStartedActivity();
        MainActivity main = start(shortcut);
        assertEquals(AppConstants.URL_HOME, main.mainWebView.getUrl());
        WebView web = main.mainWebView;
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Facebook");
        assertEquals("2", main.webBridge.getParameter(AppConstants.KEY_ACTION));
        assertTrue(lastScript(main).endsWith("run(1);"));
    }
}
