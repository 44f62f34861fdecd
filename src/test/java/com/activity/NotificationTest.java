/*
 * Robolectric tests of the notification that MyService posts under id 1234, read by inflating its
 * RemoteViews content view. service(intent) builds, creates and starts the service and keeps the
 * controller in a field, which stopService destroys after every test. Every test therefore has to
 * call service at least once, or the field is null when stopService runs. Counters reach the
 * service as local broadcasts with action "cmd", a type_cmd of 0 and a data array of four strings.
 */
package com.activity;

import static com.activity.MainActivityTest.lastScript;
import static com.activity.MainActivityTest.select;
import static com.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.AppConstants;
import com.app.AppController;
import com.app.MyService;
import com.common.AvatarTransform;
import com.plus.fb.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Set by service(intent) and read by stopService. Each call replaces the previous controller.
     */
    ServiceController<MyService> service;

    ServiceController<MyService> service(Intent intent) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1. A null intent is
        // allowed and is used when a test only needs the service running.
        return service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    static Notification notification() {
        Context app = AppController.getInstance();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
    }

    static View notificationView() {
        // apply with a null parent inflates the remote views into a real view tree that
        // findViewById can search.
        return notification().contentView.apply(AppController.getInstance(), null);
    }

    @Test
    public void switchStartsTheServiceWhichPostsItsNotification() {
        MainActivity main = start(null);
        select(main, R.id.enable_notification);
        // Robolectric only records the start request, so the test starts the service itself from
        // the recorded intent.
        Intent service = shadowOf(AppController.getInstance()).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        service(service);
        // layout_pro is hidden for an account that is not pro.
        assertEquals(View.GONE, notificationView().findViewById(R.id.layout_pro).getVisibility());
        // Selecting the switch a second time turns notifications off, which stops the service.
        select(main, R.id.enable_notification);
        assertEquals(MyService.class.getName(), shadowOf(AppController.getInstance()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void countersAreShownAndCleared() {
        service(null);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(AppController.getInstance());
        // Empty and "undefined" entries are expected to leave their badges hidden, while numbers
        // are shown.
        broadcasts.sendBroadcast(new Intent("cmd").putExtra("type_cmd", 0).putExtra("data", new String[]{"5", "", "7", "undefined"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", ((TextView) notificationView().findViewById(R.id.count_news_feed)).getText().toString());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.count_messages).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.count_notifications).getVisibility());
        // A "cmd" broadcast without extras clears every counter badge.
        broadcasts.sendBroadcast(new Intent("cmd"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, notificationView().findViewById(R.id.count_news_feed).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.count_messages).getVisibility());
    }

    /**
     * Serializing the RemoteViews measures how much it carries. Because RemoteViews records each
     * setter as an action, a view object that was reused across updates would keep growing.
     */
    static int notificationSize() {
        Parcel parcel = Parcel.obtain();
        notification().contentView.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void countersKeepTheNotificationOneSizeUntilTheServiceStops() throws Exception {
        // The avatar is cached, as after the first page, so every update shows it at once.
        boolean[] cached = {false};
        // Fetching the transformed default avatar fills Picasso's cache, so every update can show
        // it at once.
        Picasso.with(AppController.getInstance()).load(R.drawable.ic_default_avatar).transform(new AvatarTransform()).fetch(new Callback.EmptyCallback() {
            @Override
            public void onSuccess() {
                cached[0] = true;
            }
        });
        assertTrue(MediaTest.await(() -> cached[0]));
        service(null);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(AppController.getInstance());
        Intent counters = new Intent("cmd").putExtra("type_cmd", 0).putExtra("data", new String[]{"5", "1", "", "2"});
        broadcasts.sendBroadcast(counters);
        shadowOf(Looper.getMainLooper()).idle();
        int size = notificationSize();
        // Twenty more identical updates must leave the size unchanged, which shows each update
        // rebuilds the view rather than appending to it.
        for (int i = 0; i < 20; i++) {
            broadcasts.sendBroadcast(counters);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size, notificationSize());
        // After the service is destroyed and its notification cancelled, a further counter
        // broadcast must not post it again.
        service.destroy();
        ((NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        broadcasts.sendBroadcast(counters);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification());
    }

    @Test
    public void shortcutOpensTheMainScreenOnItsPage() {
        service(null);
        // The messages shortcut's click starts the main screen, and Robolectric records that
        // start.
        notificationView().findViewById(R.id.btn_messages).performClick();
        Intent shortcut = shadowOf(AppController.getInstance()).getNextStartedActivity();
        MainActivity main = start(shortcut);
        // The shortcut still loads the home page first.
        assertEquals(AppConstants.URL_HOME, main.mainWebView.getUrl());
        for (WebView web : new WebView[]{main.extraWebView, main.mainWebView}) {
            // The action runs only after titles arrive, so titles are delivered to the extra view
            // and then to the main view.
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Facebook");
        }
        // The messages shortcut is expected to set action "2" and run it with run(1);.
        assertEquals("2", main.webBridge.getParameter(AppConstants.KEY_ACTION));
        assertTrue(lastScript(main).endsWith("run(1);"));
    }

    @Test
    public void removedTaskHandsItsActionToTheRunningMainScreen() {
        MainActivity main = start(null);
        // onTaskRemoved is called with a null intent, and the MainActivity already running
        // receives action "400".
        service(null).get().onTaskRemoved(null);
        assertEquals("400", main.webBridge.getParameter(AppConstants.KEY_ACTION));
        assertTrue(lastScript(main).endsWith("run(1);"));
    }
}
