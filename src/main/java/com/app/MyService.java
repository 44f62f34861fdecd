/*
 * Keeps the app's foreground notification: a custom view with four shortcut buttons that open
 * MainActivity on a given tab, a badge count over each button and the signed-in user's avatar.
 * onStartCommand builds the views, builder and notification. Later, local "cmd" broadcasts carry
 * counter text into updateNotification, which redraws from a copy of those first views and reposts
 * under id 1234. The last counts are kept in counters between updates.
 */
package com.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.activity.MainActivity;
import com.common.AvatarTransform;
import com.util.AppUtils;
import com.plus.fb.R;
import com.squareup.picasso.Picasso;

public class MyService extends Service {
    Handler handler = new Handler(Looper.getMainLooper());
    AppController appController = AppController.getInstance();

    private RemoteViews remoteViews;
    /**
     * The views as createNotification made them. Each update starts from a copy, so the counters'
     * actions don't pile up in one RemoteViews, and "no-change" takes the counter's last text.
     */
    private RemoteViews baseViews;
    /**
     * Last text shown per badge, in the order news feed, friend requests, messages, notifications;
     * "no-change" means no update has set that badge yet.
     */
    private String[] counters = {"no-change", "no-change", "no-change", "no-change"};
    private NotificationCompat.Builder builder;
    private Notification notification;
    private NotificationManager notificationManager;

    /**
     * Type 0 carries the four counts in the "data" array. Any other type, including a missing
     * extra read as -1, sets all four to the empty string, which hides every badge. The method is
     * synchronized on the receiver, so updates from it run one at a time.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type_cmd", -1);
            if(type == 0) {
                String[]info = intent.getStringArrayExtra("data");
                updateNotification(info);
            }
            else {
                updateNotification(new String[]{"","","",""});
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered with the local broadcast manager, so only senders in this app's process reach
        // it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("cmd"));
        AppUtils.log("service onCreate");
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: binding returns no interface.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task. The controller is handed a null request, and
        // if it still reports busy, action "400" is stored under the page-action key before
        // command 1 is sent.
        appController.handleRequest(null);
        if(appController.getBusy()) {
            appController.setParameter(AppConstants.KEY_ACTION, "400");
            appController.sendCommand(1);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotification();
        // Each start rebuilds the views and notification but keeps counters. START_STICKY asks the
        // system to restart the service after killing it.
        return START_STICKY;
    }

    private void createNotification() {
        notificationManager=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and hands it the
        // intent, rather than stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is for a tap on the notification body. The four buttons below use codes 1
        // to 4 because PendingIntents that differ only in extras count as the same one, and
        // FLAG_UPDATE_CURRENT would then give every button the last tab number.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Both fields point at the same views here. updateNotification later replaces remoteViews
        // with clones of baseViews, so the pro visibility and click intents set below carry into
        // every update.
        baseViews = remoteViews = new RemoteViews(getPackageName(),R.layout.custom_notification);
        if(appController.isPro())
        {
            remoteViews.setViewVisibility(R.id.layout_pro,View.VISIBLE);
        }
        else
        {
            remoteViews.setViewVisibility(R.id.layout_pro,View.GONE);
        }
        Intent feed=new Intent(this, MainActivity.class);
        feed.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tab numbers 0 to 3 follow the button order: news feed, friends, messages, notifications.
        feed.putExtra(AppConstants.KEY_ACTION,0);

        PendingIntent feedIntent = PendingIntent.getActivity(this, 1,
                feed, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent  friends=new Intent(this, MainActivity.class);
        friends.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        friends.putExtra(AppConstants.KEY_ACTION,1);

        PendingIntent  friendIntent = PendingIntent.getActivity(this, 2,
                friends, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent messages=new Intent(this, MainActivity.class);
        messages.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        messages.putExtra(AppConstants.KEY_ACTION,2);


        PendingIntent  messageIntent = PendingIntent.getActivity(this, 3,
                messages, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notifications=new Intent(this, MainActivity.class);
        notifications.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifications.putExtra(AppConstants.KEY_ACTION,3);


        PendingIntent  notificationsIntent = PendingIntent.getActivity(this, 4,
                notifications, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.btn_news_feed, feedIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_friends_request, friendIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_messages, messageIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_notifications, notificationsIntent);

        builder = new NotificationCompat.Builder(this);

        // Before Honeycomb the notification is filled field by field; later versions use the
        // builder. Both paths post under id 1234, the id that updateNotification and the avatar
        // load also use, so each post replaces this one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification(R.drawable.ic_notification, "", System.currentTimeMillis());
            notification.contentView = remoteViews;
            notification.contentIntent = pendingIntent;
            notification.priority = Notification.PRIORITY_MIN;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            startForeground(1234, notification);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {


            builder.setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContent(remoteViews)
                    .setTicker("");
            notification = builder.build();
            startForeground(1234, builder.build());



        }

    }

    /**
     * Expects createNotification to have run and info to hold at least four entries; the array is
     * changed in place and then kept as counters. Example: counters {"3","0","no-change","1"} with
     * info {"no-change","5","no-change","no-change"} merges to {"3","5","no-change","1"}. The feed
     * shows 3, friend requests 5, notifications 1, and the messages badge keeps its look from
     * baseViews.
     */
    private  void updateNotification(String[]info) {
        AppUtils.log("updateNotification:"+info[0]+":"+info[1]+":"+info[2]+":"+info[3]);
        int sdkVersion=Build.VERSION.SDK_INT;
        // A fresh copy per update keeps actions from earlier updates from piling up. Both the
        // builder and the pre-Honeycomb notification get this copy, so either path posts these
        // views.
        remoteViews = baseViews.clone();
        builder.setContent(remoteViews);
        notification.contentView = remoteViews;
        for (int i = 0; i < 4; i++) {
            if (info[i].equals("no-change")) info[i] = counters[i];
        }
        counters = info;


        if(!info[0].equals("no-change")) {
            // Empty, "0" and "undefined" all hide the badge; any other text is shown as it stands.
            if (info[0].isEmpty() || info[0].equals("0") || info[0].equals("undefined")) {

                remoteViews.setViewVisibility(R.id.count_news_feed, View.GONE);


            } else {
                remoteViews.setViewVisibility(R.id.count_news_feed, View.VISIBLE);
                remoteViews.setTextViewText(R.id.count_news_feed, info[0]);

            }
        }
        if(!info[1].equals("no-change")) {
            if (info[1].isEmpty() || info[1].equals("0") || info[1].equals("undefined")) {

                remoteViews.setViewVisibility(R.id.count_friends_request, View.GONE);


            } else {
                remoteViews.setViewVisibility(R.id.count_friends_request, View.VISIBLE);
                remoteViews.setTextViewText(R.id.count_friends_request, info[1]);
            }

        }
        if(!info[2].equals("no-change")) {
            if (info[2].isEmpty() || info[2].equals("0") || info[2].equals("undefined")) {

                remoteViews.setViewVisibility(R.id.count_messages, View.GONE);


            } else {
                remoteViews.setViewVisibility(R.id.count_messages, View.VISIBLE);
                remoteViews.setTextViewText(R.id.count_messages, info[2]);

            }

        }
        if(!info[3].equals("no-change")) {
            if (info[3].isEmpty() || info[3].equals("0") || info[3].equals("undefined")) {

                remoteViews.setViewVisibility(R.id.count_notifications, View.GONE);


            } else {
                remoteViews.setViewVisibility(R.id.count_notifications, View.VISIBLE);
                remoteViews.setTextViewText(R.id.count_notifications, info[3]);

            }

        }
        // The user id comes from a cookie on the desktop origin; without it the default avatar is
        // drawn.
        String userId = AppUtils.getCookie(AppConstants.BASE_URL, PhotoLoader.KEY_USER);


        if(userId!=null) {
            String avatar = String.format(AppConstants.AVATAR_URL_FORMAT, userId);

            // Picasso loads in the background and, when done, posts the given notification under
            // id 1234 itself, so the avatar appears after the counts posted below.
            Picasso.with(getApplicationContext())
                    .load(avatar)
                    .transform(new AvatarTransform())
                    .into(remoteViews, R.id.avatar_notification, 1234, notification);
        }
        else
        {

            Picasso.with(getApplicationContext())
                    .load(R.drawable.ic_default_avatar)
                    .transform(new AvatarTransform())
                    .into(remoteViews, R.id.avatar_notification, 1234, notification);
        }

        // Posts the counts at once; on Honeycomb and later a new notification is built from the
        // builder, which now holds the cloned views.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            notificationManager.notify(1234, notification);
        } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            notificationManager.notify(1234, builder.build());
        }
    }
}
