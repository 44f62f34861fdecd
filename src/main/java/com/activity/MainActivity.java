/*
 * Runs the main browsing screen: a primary mobile WebView, a right-hand drawer WebView for opened
 * links, a navigation drawer of settings and actions, and a multi-account header where each
 * account can have its own passcode. The mainListener callback receives page events such as
 * progress, detected users, login changes, video links and downloads, and uses them to update the
 * header, the users list and the loading dialog. Accounts are kept in users and written out as
 * JSON by saveUsers after each change. currentUser tracks the account shown in the header, and
 * unlockedUser tracks the account that last passed the lock screen. Passcode checks start
 * LockScreenActivity with a type extra, and onCustomResult acts on the type that comes back to
 * save a passcode, switch accounts or add one.
 */
package com.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.AnimationProgressBarLib.AnimatedProgressBar;
import com.adapter.AccountAdapter;
import com.adapter.VideoListAdapter;
import com.app.AppConstants;
import com.app.AppHelper;
import com.app.PhotoLoader;
import com.app.TopPagesDialog;
import com.callback.BrowserCallback;
import com.permission.PermissionCallback;
import com.permission.PermissionManager;
import com.model.BrowserType;
import com.model.CircleTransform;
import com.model.User;
import com.util.AppUtils;
import com.plus.fb.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as its own listener for navigation-drawer item selection and for the view clicks routed
 * through onClick.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Storage key passed to AppUtils.getString and putString for the JSON array of saved accounts.
     */
    String userPrefKey = "key_user";
    /**
     * The most recent popup built by createAccountPopup, kept so the add-account path, item clicks
     * and removeUser can dismiss it. It is null until the header name is first tapped.
     */
    PopupWindow accountPopup;
    /**
     * Saved accounts in list order. Lookups use indexOf and remove, so matching depends on
     * User.equals.
     */
    ArrayList<User> users = new ArrayList<>();
    /**
     * Account shown in the drawer header. Only updateHeader assigns it, and it is null while
     * logged out.
     */
    User currentUser;
    TextView userNameView;
    ImageView headerKeyView;
    View navHeaderView;
    /**
     * Rebuilt on each showPasscodeDialog call: one entry when the account has no passcode, two
     * when it has one.
     */
    CharSequence[] passcodeOptions;
    AnimatedProgressBar mainProgressBar;
    AnimatedProgressBar rightProgressBar;
    WebView rightWebView;
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only SCREEN_OFF is acted on. SCREEN_ON is also registered in onCreate but is ignored
            // here. Clearing unlockedUser means onNewIntent and onUserDetected will ask for the
            // passcode again once the screen is back on.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                unlockedUser = null;
                if (currentUser != null && currentUser.getPasscode() != null) {
                    Intent lockIntent = new Intent(MainActivity.this, LockScreenActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses a lock screen that is already at
                    // the top of the task instead of stacking another copy.
                    lockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    lockIntent.putExtra("type", 2);
                    lockIntent.putExtra("user", AppUtils.toJson(currentUser));
                    startActivityForResult(lockIntent, REQUEST_LOCK);
                }
            }
        }
    };
    /**
     * Account that last passed the lock screen. It is set from every onCustomResult and cleared on
     * screen-off, so protected accounts must be unlocked again after that.
     */
    User unlockedUser;
    /**
     * Receives the WebView events set up through setBrowserCallback in onCreate and passes them on
     * to this activity's header, account list, dialogs and drawers.
     */
    BrowserCallback mainListener = new BrowserCallback() {
        @Override
        public void onShowFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            openFileChooser(callback, acceptType, capture);
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Progress from the right drawer WebView goes to its own bar. Every other WebView,
            // including the mbasic and desktop ones, drives the main bar.
            if (webView == rightWebView) {
                rightProgressBar.setProgress(progress);
            } else {
                mainProgressBar.setProgress(progress);
            }
        }

        @Override
        public void onUserChanged(User user) {
            // The header is refreshed even when user is null, which resets it to the default
            // avatar and name.
            updateHeader(user);
            if (user != null) {
                int index = users.indexOf(user);
                if (index > -1) {
                    // Merge step: fields missing from the incoming user are filled from the stored
                    // copy, and a stored passcode always wins. A page-side update therefore never
                    // drops a passcode that was set in this app.
                    if (user.getToken() == null && users.get(index).getToken() != null) {
                        user.setToken(users.get(index).getToken());
                    }
                    if (user.getCookie() == null && users.get(index).getCookie() != null) {
                        user.setCookie(users.get(index).getCookie());
                    }
                    if (users.get(index).getPasscode() != null) {
                        user.setPasscode(users.get(index).getPasscode());
                    }
                    // Removing the old entry and re-adding the user at the end keeps one entry per
                    // account and moves the latest updated account to the end.
                    users.remove(index);
                } else {
                    // An account that is not yet saved is accepted only when it carries a cookie.
                    // Otherwise the session is logged out and nothing is stored or broadcast.
                    if (user.getCookie() == null) {
                        webBridge.logout();
                        return;
                    }
                }
                users.add(user);
                saveUsers();
                /**
                 * Notify about the change
                 */
                Intent intent = new Intent(AppConstants.ACTION_USER_UPDATED);
                // Update type 2 is sent with ACTION_USER_UPDATED through LocalBroadcastManager, so
                // only receivers inside this app process see it.
                intent.putExtra(AppConstants.EXTRA_UPDATE_TYPE, 2);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        @Override
        public void onVideoFound(String url) {
            addVideoUrl(url);
        }

        @Override
        public WebView getWebView(BrowserType type) {
            // Maps each browser type to its WebView. Any other type, such as RIGHT_SIDE, returns
            // null.
            return type == BrowserType.MOBILE ? mainWebView : type == BrowserType.MBASIC ? extraWebView : (type == BrowserType.DESKTOP ? auxWebView : null);
        }

        @Override
        public void onLoadingStarted() {
            showLoading();
        }

        @Override
        public void onInterstitialRequested() {
            showInterstitialIfReady();
        }

        @Override
        public void onLoadingFinished() {
            hideLoading();
        }

        @Override
        public void onLoggedOut() {
            // Logging out only resets the header; the saved accounts stay in users.
            updateHeader(null);
        }

        @Override
        public void onUserDetected(String userId) {
            // A probe User holding only the id is built for indexOf, so whether it matches depends
            // on how User.equals compares.
            User user = new User();
            user.setId(userId);
            int index = users.indexOf(user);
            // The lock screen appears only for a saved account that has a passcode and is not the
            // one unlocked since the last screen-off. An unknown id or an account without a
            // passcode passes straight through.
            if (index != -1 && (users.get(index).getPasscode() != null & !user.equals(unlockedUser))) {
                /**
                 * Call passcode screen
                 */
                Intent intent = new Intent(MainActivity.this, LockScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("type", 2);
                intent.putExtra("user", AppUtils.toJson(users.get(index)));
                startActivityForResult(intent, REQUEST_LOCK);
            }
        }

        @Override
        public void openLink(String url) {
            // With the in-app browser on, the link opens in the right drawer. rightPanelOpen lets
            // onDrawerClosed keep that edge swipeable, and the bridge is exposed for the url
            // before it loads.
            if (settings.isBrowserEnabled()) {
                try {
                    rightPanelOpen = true;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                    webMenuItem.setVisible(true);
                    drawerLayout.openDrawer(GravityCompat.END);
                    exposeBridge(rightWebView, url);
                    rightWebView.loadUrl(url);
                } catch (Exception e) {
                    /**
                     * do nothing
                     */
                }
            } else {
                // Otherwise an external ACTION_VIEW intent is started. Any failure, such as no app
                // able to handle the URI, is swallowed, so the tap simply does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    /**
                     * do nothing
                     */
                }
            }
        }

        @Override
        public void onDownload(String message, boolean allow) {
            downloadFile(message, allow, null);
        }

        @Override
        public void onPreview(String url) {
            showPreview(url);
        }
    };
    /**
     * Video links found so far, newest first and without duplicates. VideoListAdapter shows this
     * list directly.
     */
    public ArrayList<String> videoUrls = new ArrayList<>();
    /**
     * Handler bound to the main looper, used to run view changes on the UI thread and to delay the
     * logo-dialog dismissal.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Whether the settings items below the advanced item are shown. toggleAdvancedMenu flips it
     * and updateAdvancedArrow reads it.
     */
    boolean advancedExpanded = false;
    public AlertDialog videoDialog;
    ProgressDialog loadingDialog;
    /**
     * True while a link is loaded in the right drawer. openLink sets it, close_web2 clears it, and
     * onDrawerClosed checks it to decide whether the right edge may be swiped open.
     */
    boolean rightPanelOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored theme flag is read and applied before super.onCreate, because setTheme has to
        // run before any view is inflated to take effect.
        boolean isDark = AppUtils.getBoolean(MainActivity.this,
                "theme", false);
        settings.setDark(isDark);
        if (isDark) {
            setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        settings.load();
        /**
         * remove current user information
         */
        webBridge.clearParameter(PhotoLoader.KEY_USER);

        // The logo dialog stays up until onResume dismisses it: at once for a deep link, otherwise
        // after one second.
        showLogoDialog();
        this.fileChooser = new AppHelper(this);
        setContentView(R.layout.activity_main);

        // The header is inflated with no parent and attached later by addHeaderView, so its child
        // views are looked up on this view rather than on the activity.
        navHeaderView = LayoutInflater.from(this).inflate(R.layout.nav_header_main, null);

        /**
         * retrieve users if any
         */
        if (!AppUtils.getString(context, userPrefKey, "").isEmpty()) {
            // Only a non-empty stored string is parsed; otherwise users keeps its empty list. The
            // parsed result is cast to ArrayList<User>.
            users = (ArrayList<User>) AppUtils.fromJson(AppUtils.getString(context, userPrefKey, ""), User[].class);
        }

        userNameView = navHeaderView.findViewById(R.id.header_user_name);
        headerKeyView = navHeaderView.findViewById(R.id.header_key);
        // Each tap on the name builds a new popup, replaces accountPopup with it, and shows it
        // just below the name, shifted 5 pixels left.
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                /**
                 * it is just creating an instance
                 */
                PopupWindow popWindow = createAccountPopup();
                popWindow.showAsDropDown(v, -5, 0);
            }
        });

        headerKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPasscodeDialog ignores the tap while no account is shown.
                showPasscodeDialog(currentUser);
            }
        });
        /**
         * init logout click listener
         */
        navHeaderView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header is cleared before the bridge is asked to log out, so the drawer shows
                // the default state straight away.
                drawerLayout.closeDrawer(GravityCompat.START);
                updateHeader(null);
                webBridge.logout();
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.setDrawerListener(toggle);

        // The right drawer starts locked closed. openLink opens it, and it can be swiped open only
        // after onDrawerClosed unlocks it while rightPanelOpen is set.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                GravityCompat.END);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the right panel is open it is locked open and the left drawer is locked
                // closed, so neither responds to swipes. The panel then closes only through
                // closeDrawer calls, such as the back key or its buttons.
                if (drawerView.getId() == R.id.right_layout) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.END);
                } else {
                    // Opening the left drawer locks the right one closed, so the two are never
                    // open together.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // On any close the left drawer becomes swipeable again. The right one does too,
                // but only while a page is still loaded in it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                if (rightPanelOpen) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.addHeaderView(navHeaderView);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        Menu menu = navigationView.getMenu();
        // Pro users never see the upgrade item. toggleAdvancedMenu hides it again after it changes
        // the visibility of the settings group.
        if (settings.isPro()) {
            MenuItem subMenuItem = menu.findItem(R.id.nav_pro);
            subMenuItem.setVisible(false);
        }

        /**
         * right side webView
         */
        rightWebView = findViewById(R.id.web2);
        // rightWebView has to be looked up before initWebViews calls setup on it.
        parentNavView = findViewById(R.id.cover_web);
        initWebViews();
        /**
         * set callback to webViews
         */
        setBrowserCallback(mainListener);
        setupAds();
        /**
         * set theme for views
         */
        applyTheme(isDark);
        // initDrawerViews assigns the two progress bars that mainListener.onProgressChanged writes
        // to.
        initDrawerViews();

        /**
         * Lock passcode-protected accounts when the screen turns off
         */
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver stays registered for the whole life of the activity and is unregistered in
        // onDestroy.
        registerReceiver(screenReceiver, screenStateFilter);
        if (isDark)
            updateDarkTheme();
    }

    @Override
    protected void onResume() {
        /**
         * check if a url was passed in
         */
        Intent intent = getIntent();
        // A VIEW intent carrying a facebook.com http or https URL takes priority over action
        // extras. getIntent can be null here because the previous onResume cleared it with
        // setIntent(null).
        if (intent != null && intent.getDataString() != null && isFacebookUrl(intent.getDataString())) {
            String url = intent.getDataString();
            url = url.replace("https://www.facebook.com", "https://m.facebook.com");
            url = url.replace("http://www.facebook.com", "https://m.facebook.com");
            url = url.replace("https://web.facebook.com", "https://m.facebook.com");
            url = url.replace("http://web.facebook.com", "https://m.facebook.com");
            /**
             * Mobile facebook link
             */
            url = url.replace("https://mobile.facebook.com", "https://m.facebook.com");
            url = url.replace("http://mobile.facebook.com", "https://m.facebook.com");
            /**
             * Mbasic facebook link
             */
            url = url.replace("https://mbasic.facebook.com", "https://m.facebook.com");
            url = url.replace("http://mbasic.facebook.com", "https://m.facebook.com");

            mainWebView.loadUrl(url);
            // The logo dialog closes here at once, without the one-second delay used by the other
            // branches.
            logoDialog.dismiss();
        } else {
            if (getIntent() != null && getIntent().hasExtra(AppConstants.KEY_ACTION)) {
                AppUtils.log("mobileWebView==>>" + "123" + mainWebView.getUrl());
                int position = getIntent().getIntExtra(AppConstants.KEY_ACTION, 0);
                // Before the first page load getUrl is null, so the home page is loaded and the
                // action is stored as pending, unless its code is 0. Once a page exists, the
                // action is set and run right away as action 1.
                if (mainWebView.getUrl() == null) {
                    mainWebView.loadUrl(AppConstants.URL_HOME);
                    if (position != 0) {
                        webBridge.setParameter(AppConstants.KEY_PENDING_ACTION, "" + position);
                    }
                } else {
                    webBridge.setParameter(AppConstants.KEY_ACTION, "" + position);
                    webBridge.runAction(mainWebView, 1);
                }

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (logoDialog != null) {
                            logoDialog.dismiss();
                        }
                    }
                }, 1000);
            } else {
                /**
                 * close logo dialog
                 */
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (logoDialog != null) {
                            logoDialog.dismiss();
                        }
                    }
                }, 1000);
                // Only the first resume loads the stored start URL, falling back to URL_HOME.
                // Later resumes keep the current page.
                if (!this.initialized) {
                    String recent = AppUtils.getString(context, AppConstants.PREF_START_URL, AppConstants.URL_HOME);
                    mainWebView.loadUrl(recent);
                }
            }
        }
        this.initialized = true;
        super.onResume();
        // Clearing the intent after use stops a later resume from reloading the same link or
        // repeating the same action.
        setIntent(null);
        if (adView != null)
            adView.resume();
    }

    private boolean isFacebookUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.US);
        host = host.toLowerCase(Locale.US);
        return (scheme.equals("http") || scheme.equals("https"))
                && (host.equals("facebook.com") || host.endsWith(".facebook.com"));
    }

    private void initDrawerViews() {
        mainProgressBar = findViewById(R.id.progress_view);
        // Both bars start at 100 so they show as finished before any page reports progress.
        mainProgressBar.setProgress(100);

        rightProgressBar = findViewById(R.id.progress_view2);
        rightProgressBar.setProgress(100);

        LinearLayout rightDrawer = findViewById(R.id.right_layout);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        // The right drawer is widened to the full screen width, so the panel covers the whole page
        // when open.
        params.width = AppUtils.getScreenWidth(this);
        rightDrawer.setLayoutParams(params);

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        browserMenuItem = menu.findItem(R.id.enable_browser);
        // Each toggle icon matches the loaded setting, and onNavigationItemSelected flips the same
        // icons later.
        if (settings.isBrowserEnabled()) {
            browserMenuItem.setIcon(R.drawable.checked);
        } else {
            browserMenuItem.setIcon(R.drawable.uncheck);
        }

        darkMenuItem = menu.findItem(R.id.enable_dark);
        if (settings.isDark()) {
            darkMenuItem.setIcon(R.drawable.checked);
        } else {
            darkMenuItem.setIcon(R.drawable.uncheck);
        }

        notificationMenuItem = menu.findItem(R.id.enable_notification);
        if (settings.isNotificationEnabled()) {
            notificationMenuItem.setIcon(R.drawable.checked);
        } else {
            notificationMenuItem.setIcon(R.drawable.uncheck);
        }
    }

    /**
     * Four WebViews are configured. Only mainWebView and rightWebView come from the layout; the
     * mbasic and desktop ones are created in code and are not added to any layout here. getWebView
     * in mainListener maps browser types back to these fields.
     */
    private void initWebViews() {
        /**
         * mobile webView
         */
        mainWebView = findViewById(R.id.mobile_web);
        setup(mainWebView, AppConstants.USER_AGENT_MOBILE, true, BrowserType.MOBILE);
        /**
         * mbasic webView
         */
        extraWebView = new WebView(this);
        setup(extraWebView, AppConstants.USER_AGENT_MBASIC, true, BrowserType.MBASIC);
        // The mbasic view starts loading its site immediately.
        extraWebView.loadUrl(AppConstants.URL_MBASIC);
        /**
         * desktop webView
         */
        auxWebView = new WebView(this);
        /**
         * init with a blank page
         */
        setup(auxWebView, AppConstants.USER_AGENT_DESKTOP, true, BrowserType.DESKTOP);
        // The desktop view starts on a blank HTML page under BASE_URL instead of loading from the
        // network.
        auxWebView.loadDataWithBaseURL(AppConstants.BASE_URL, AppConstants.BLANK_PAGE_HTML, AppConstants.MIME_TYPE, AppConstants.ENCODING, AppConstants.BASE_URL);

        /**
         * Right side webView
         */
        setup(rightWebView, AppConstants.USER_AGENT_MOBILE, true, BrowserType.RIGHT_SIDE);
    }

    /**
     * Builds a new dialog on every call over the shared videoUrls list, so it shows every link
     * found so far. videoDialog keeps the most recently created one.
     */
    public void showVideoListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, settings.isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(null);
        ListView popupContent = new ListView(this);

        VideoListAdapter videoListAdapter = new VideoListAdapter(this, videoUrls);
        popupContent.setAdapter(videoListAdapter);
        builder.setView(popupContent);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        videoDialog = builder.create();
        videoDialog.show();
    }

    public void addVideoUrl(final String url) {
        // URLs containing googlevideo.com, youtube.com or youtu.be are ignored. Others are
        // inserted at index 0 unless already present: adding a and then b gives [b, a], and adding
        // a again leaves the list unchanged.
        if (!(url.contains("googlevideo.com") || url.contains("youtube.com") || url.contains("youtu.be"))) {
            if (!videoUrls.contains(url)) {
                videoUrls.add(0, url);
            }
            // The download button is shown through mainHandler, so the view change runs on the UI
            // thread whichever thread calls this. It is posted even when the URL was a duplicate.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.btn_vd_download).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void applyTheme(boolean isDarkTheme) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            // Each title is wrapped in a SpannableString with a color span covering its full
            // length; a 7-character title gets a span from 0 to 7.
            SpannableString s = new SpannableString(mi.getTitle());
            if (isDarkTheme) {
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu_dark)), 0, s.length(), 0);
            } else {
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu)), 0, s.length(), 0);
            }

            mi.setTitle(s);
        }
        if (isDarkTheme) {
            navHeaderView.setBackgroundColor(getResources().getColor(R.color.color_toolbar_dark));
            navigationView.setBackgroundColor(getResources().getColor(R.color.color_listview_dark));
            findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.color_toolbar_dark));
            findViewById(R.id.app_bar_2).setBackgroundColor(getResources().getColor(R.color.color_toolbar_dark));
        } else {
            navHeaderView.setBackgroundColor(getResources().getColor(R.color.color_toolbar));
            navigationView.setBackgroundColor(getResources().getColor(R.color.color_listview));
            findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.color_toolbar));
            findViewById(R.id.app_bar_2).setBackgroundColor(getResources().getColor(R.color.color_toolbar));
        }
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.group_setting) {
                MenuItem mi = menu.getItem(i);
                SpannableString s = new SpannableString(mi.getTitle());
                if (isDarkTheme) {
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu_dark)), 0, s.length(), 0);
                } else {
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu)), 0, s.length(), 0);
                }

                mi.setTitle(s);
            }
        }
        // The advanced arrow icon also depends on the theme, so it is refreshed last.
        updateAdvancedArrow();
    }

    /**
     * Picks one of four arrow drawables: up when the group is expanded, down when collapsed, each
     * in a dark or light variant. The advanced item must have an action view that contains
     * arrow_setting.
     */
    private void updateAdvancedArrow() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem advItem = menu.findItem(R.id.advanced);
        ImageButton arrow = advItem.getActionView().findViewById(R.id.arrow_setting);
        if (advancedExpanded) {
            int id;
            if (settings.isDark()) {
                id = R.drawable.ic_arrow_dark_up;
            } else {
                id = R.drawable.ic_arrow_light_up;
            }
            arrow.setImageResource(id);
        } else {
            int id;
            if (settings.isDark()) {
                id = R.drawable.ic_arrow_dark_down;
            } else {
                id = R.drawable.ic_arrow_light_down;
            }
            arrow.setImageResource(id);
        }
    }

    private void toggleAdvancedMenu() {
        advancedExpanded = !advancedExpanded;
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        int count = 0;
        // Every group_setting item except the advanced item follows the new state. count ends up
        // as the number of such items, for example 5, whether they are now shown or hidden.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.group_setting) {
                if (menu.getItem(i).getItemId() != R.id.advanced) {
                    menu.getItem(i).setVisible(advancedExpanded);
                    ++count;
                }
            }
        }
        // Hides the upgrade item again for pro users in case the loop made it visible.
        if (settings.isPro()) {
            MenuItem subMenuItem = menu.findItem(R.id.nav_pro);
            subMenuItem.setVisible(false);
        }
        // The NavigationView's first child is cast to RecyclerView so it can be scrolled.
        // Scrolling to adapter position count, for example 5, puts that row at the top with zero
        // offset.
        RecyclerView recyclerView = (RecyclerView) navigationView.getChildAt(0);
        // get a reference to the layout manager
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // scroll to the desired position
        manager.scrollToPositionWithOffset(count, 0);
        updateAdvancedArrow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored so the following onResume reads its URL or action. A protected
        // current account that has not been unlocked since the last screen-off brings up the lock
        // screen first.
        setIntent(intent);
        if (currentUser != null && currentUser.getPasscode() != null && !currentUser.equals(unlockedUser)) {
            Intent lockIntent = new Intent(this, LockScreenActivity.class);
            lockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            lockIntent.putExtra("type", 2);
            lockIntent.putExtra("user", AppUtils.toJson(currentUser));
            startActivityForResult(lockIntent, REQUEST_LOCK);
        }
    }

    private void onAddAccountClicked() {
        // An account is added by logging out of the current session. The switch broadcast is sent
        // even without a network, in which case the rest is skipped and a toast is shown.
        broadcastUserChange();
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showToast(context, AppConstants.MSG_NO_INTERNET);
        } else {
            if (accountPopup != null) {
                accountPopup.dismiss();
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            webBridge.logout();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the left drawer first, then the right panel, then steps back in the main
        // WebView, and asks to exit only when none of these applies. The right panel's own history
        // is not walked here.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            confirmExit();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // An interstitial may be shown before the selected item is handled.
        showInterstitialIfReady();
        // The three toggles are matched by item id and every other item by its condensed title.
        // Any unmatched title is passed to the bridge as the action and run as action 1 on the
        // main WebView.
        String data = item.getTitleCondensed().toString();
        if (item.getItemId() == R.id.enable_browser) {
            // The flipped flag decides in openLink whether links open in the right panel or in an
            // external app.
            settings.setBrowserEnabled(!settings.isBrowserEnabled());
            if (settings.isBrowserEnabled()) {
                browserMenuItem.setIcon(R.drawable.checked);
            } else {
                browserMenuItem.setIcon(R.drawable.uncheck);
            }
        } else if (item.getItemId() == R.id.enable_dark) {
            // The new dark flag is saved under the same theme key that onCreate reads, the main
            // WebView background is set, and action 3 runs on both WebViews. updateDarkTheme runs
            // only when switching to dark. The activity theme itself is applied only in onCreate.
            settings.setDark(!settings.isDark());
            applyTheme(settings.isDark());
            if (settings.isDark()) {
                darkMenuItem.setIcon(R.drawable.checked);
            } else {
                darkMenuItem.setIcon(R.drawable.uncheck);
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            AppUtils.putBoolean(MainActivity.this, "theme", settings.isDark());
            mainWebView.setBackgroundColor(settings.isDark() ? Color.parseColor("#2f3739") : Color.WHITE);
            webBridge.runAction(mainWebView, 3);
            if (rightWebView != null) {
                webBridge.runAction(rightWebView, 3);
            }
            if (settings.isDark()) {
                updateDarkTheme();
            }
        } else if (item.getItemId() == R.id.enable_notification) {
            settings.setNotificationEnabled(!settings.isNotificationEnabled());
            if (settings.isNotificationEnabled()) {
                notificationMenuItem.setIcon(R.drawable.checked);
            } else {
                notificationMenuItem.setIcon(R.drawable.uncheck);
            }
        } else if (data.equals(AppConstants.MENU_DOWNLOADED)) {
            // Opening the downloads screen needs both storage permissions. On denial, the
            // explanation appears only when shouldShowRequestPermissionRationale is false, which
            // covers the case where the system will no longer prompt.
            final String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionManager.getInstance().requestPermissions(this, permissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    Intent i = new Intent(MainActivity.this, DownloadedActivity.class);
                    startActivity(i);
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                @Override
                public void onDenied() {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[0])) {
                        showPermissionDenied();
                    }
                }
            });

        } else if (data.equals("clear")) {
            // Asks for confirmation. Clear empties only the main WebView's cache, disk files
            // included, and Cancel just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, settings.isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
            builder.setMessage(R.string.message_clear_app_data).setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mainWebView != null) {
                        mainWebView.clearCache(true);
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (data.equals("pro")) {
            showProDialog();
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (data.equals("advanced")) {
            // The advanced item leaves the drawer open so the expanded list stays visible.
            toggleAdvancedMenu();
        } else {
            // Every remaining item closes the drawer before it is handled.
            drawerLayout.closeDrawer(GravityCompat.START);
            if (data.equals("font")) {
                showFontSizeDialog();
            } else if (data.equals("top_video")) {
                showTopVideos();
            } else if (data.equals("top_pages")) {
                final TopPagesDialog topPagesDialog = new TopPagesDialog(this);
                topPagesDialog.show();
            } else if (data.equals("more")) {
                showMoreMenu();
            } else {
                webBridge.setParameter(AppConstants.KEY_ACTION, data);
                webBridge.runAction(mainWebView, 1);
            }
        }
        return true;
    }

    private void broadcastUserChange() {
        // Tells receivers inside the app process that the account is about to change. It is sent
        // before both switching and adding an account.
        Intent intent = new Intent(AppConstants.ACTION_SWITCH_ACCOUNT);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Clears the header before logging in, so the header fills again only when
     * mainListener.onUserChanged reports the new user.
     */
    public void switchUser(User user) {
        broadcastUserChange();
        updateHeader(null);
        drawerLayout.closeDrawer(GravityCompat.START);
        webBridge.login(user);
    }

    /**
     * Does nothing while no account is shown. With no passcode, the single option opens the lock
     * screen as type 1 (create). With a passcode, option 1 opens it as type 0 (change), and option
     * 0 removes the passcode at once without any lock screen.
     */
    private void showPasscodeDialog(final User user) {
        if (currentUser != null) {
            if (user.getPasscode() == null) {
                passcodeOptions = new CharSequence[1];
                passcodeOptions[0] = "Create a Passcode";
            } else {
                passcodeOptions = new CharSequence[2];
                passcodeOptions[0] = "Remove Passcode";
                passcodeOptions[1] = "Change Passcode";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, !this.settings.isDark() ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(null).setItems(passcodeOptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MainActivity.this, LockScreenActivity.class);
                    if (user.getPasscode() == null) {
                        intent.putExtra("type", 1);
                    } else {
                        if (which == 1) {
                            intent.putExtra("type", 0);
                        } else {
                            /**
                             * remove
                             */
                            int position = users.indexOf(user);
                            if (position > -1) {
                                users.get(position).setPasscode(null);
                                saveUsers();
                            }
                            if (currentUser != null) {
                                currentUser.setPasscode(null);
                            }
                            return;
                        }
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("user", AppUtils.toJson(user));
                    startActivityForResult(intent, REQUEST_LOCK);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Does nothing until initWebViews has assigned mainWebView.
     */
    public void loadMobileUrl(String url) {
        if (mainWebView != null) {
            mainWebView.loadUrl(url);
        }
    }

    @Override
    public void onCustomResult(Intent data) {
        // Acts on the type in the lock-screen result: 0 or 1 store the returned passcode, 2 and 3
        // switch to the returned account unless it is already current, and 4 starts adding an
        // account. unlockedUser is set for every type, so that account is not asked for again
        // until the screen turns off.
        int state = data.getIntExtra("type", 0);
        String userJson = data.getStringExtra("user");
        User user = (User) AppUtils.fromJson(userJson, User.class);
        unlockedUser = (User) AppUtils.fromJson(userJson, User.class);
        if (state == 0 || state == 1) {
            if (currentUser != null && user.getId().equals(currentUser.getId())) {
                currentUser.setPasscode(user.getPasscode());
            }
            // Remove and then add replaces the stored entry equal to the returned user and moves
            // it to the end. If no entry matches, the user is simply appended.
            users.remove(user);
            users.add(user);
            saveUsers();
        }
        if (state == 4) {
            onAddAccountClicked();
        }
        // Type 2 is what re-lock requests send. When the returned account is already current,
        // nothing more happens.
        if (state == 2) {
            if (currentUser != null && user.getId().equals(currentUser.getId())) {
                return;
            } else {
                switchUser(user);
            }
        }
        // Type 3 is what a protected account picked in the popup sends. It switches when no
        // account is shown or when a different one is shown.
        if (state == 3) {
            if (currentUser == null || !user.getId().equals(currentUser.getId())) {
                switchUser(user);
            }
        }
    }

    private void saveUsers() {
        // Writes the whole list as JSON, replacing the previous value. It is called after each
        // change to users.
        AppUtils.putString(context, userPrefKey, AppUtils.toJson(users));
    }

    /**
     * The only place currentUser is assigned. Null shows the default avatar and name and hides
     * logout and the passcode key. Otherwise Picasso loads the avatar from AVATAR_URL_FORMAT
     * filled with the user id, cropped to a circle by CircleTransform.
     */
    private void updateHeader(User user) {
        currentUser = user;
        ImageView avatar = navHeaderView.findViewById(R.id.avatar_main);
        if (user == null) {
            avatar.setImageResource(R.drawable.ic_default_avatar);
            userNameView.setText(R.string.default_name);
            navHeaderView.findViewById(R.id.logout).setVisibility(View.GONE);
            headerKeyView.setVisibility(View.GONE);
        } else {
            String avatarUrl = String.format(AppConstants.AVATAR_URL_FORMAT, user.getId());
            Picasso.with(context).load(avatarUrl).transform(new CircleTransform()).into(avatar);
            userNameView.setText(user.getName());
            navHeaderView.findViewById(R.id.logout).setVisibility(View.VISIBLE);
            headerKeyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing the shown account also clears the header and logs out. The list is saved in every
     * case, even when the user was not in it.
     */
    public void removeUser(User user) {
        int position = users.indexOf(user);
        if (position > -1) {
            users.remove(user);
        }
        if (currentUser != null) {
            if (currentUser.getId().equals(user.getId())) {
                drawerLayout.closeDrawer(GravityCompat.START);
                updateHeader(null);
                webBridge.logout();
            }
        }
        if (accountPopup != null) {
            accountPopup.dismiss();
        }
        saveUsers();
    }

    /**
     * Builds a new popup over the shared users list on each call and stores it in accountPopup.
     * Its footer holds the add-account button.
     */
    public PopupWindow createAccountPopup() {
        accountPopup = new PopupWindow(this);
        ListView accountList = new ListView(this);
        accountList.setDivider(this.settings.isDark() ? new ColorDrawable(Color.parseColor("#20282e")) : new ColorDrawable(Color.parseColor("#d1d1d1")));
        accountList.setDividerHeight(2);
        accountList.setBackgroundResource(R.drawable.rtc_video_chat_head_shadow);
        View footerView = (((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, null, false));
        footerView.findViewById(R.id.add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAccountClicked();
            }
        });
        if (this.settings.isDark())
            footerView.setBackgroundColor(Color.parseColor("#1e272b"));
        accountList.setFooterDividersEnabled(true);
        accountList.addFooterView(footerView);

        accountList.setAdapter(new AccountAdapter(context, users, true));
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user;
                // Switching needs a network connection. A protected account goes through the lock
                // screen as type 3, answered in onCustomResult, and any other account switches
                // directly. The popup is dismissed in every case.
                if (AppUtils.isNetworkAvailable(context)) {
                    user = users.get(position);
                    if (user.getPasscode() != null) {
                        Intent intent = new Intent(MainActivity.this, LockScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("type", 3);
                        intent.putExtra("user", AppUtils.toJson(user));
                        startActivityForResult(intent, REQUEST_LOCK);
                    } else {
                        switchUser(user);
                    }
                } else {
                    AppUtils.showToast(context, AppConstants.MSG_NO_INTERNET);
                }
                accountPopup.dismiss();
            }
        });
        accountPopup.setFocusable(true);
        // Two thirds of the screen width; a 1080-pixel screen gives 720.
        int width = (AppUtils.getScreenWidth(this) * 2) / 3;
        accountPopup.setWidth(width);
        accountPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        accountPopup.setContentView(accountList);
        // A transparent background drawable is set so the list's own shadow background shows
        // through.
        ColorDrawable myBackground = new ColorDrawable(Color.TRANSPARENT);
        accountPopup.setBackgroundDrawable(myBackground);
        return accountPopup;
    }

    public void hideLoading() {
        // Does nothing until showLoading has created the dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading() {
        // The dialog is created once, using the theme current at that moment, and then reused. It
        // is not cancelable, so it stays up until hideLoading runs.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this,
                    settings.isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setTitle(null);
            loadingDialog.setMessage("Loading.........");
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // The arrow toggle returns before the drawer is closed, so the settings list stays
        // visible. Every other click closes the left drawer first.
        if (v.getId() == R.id.arrow_setting) {
            toggleAdvancedMenu();
            return;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (v.getId()) {
            case R.id.right_back_page: {
                if (rightWebView.canGoBack()) {
                    // Before going back, the bridge is exposed for the history entry just behind
                    // the current one; with the current index at 3, that is entry 2. canGoBack
                    // ensures the entry exists.
                    WebBackForwardList history = rightWebView.copyBackForwardList();
                    exposeBridge(rightWebView, history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
                    rightWebView.goBack();
                }
                break;
            }

            case R.id.btn_vd_download: {
                showVideoListDialog();
                break;
            }

            case R.id.right_next_page: {
                if (rightWebView.canGoForward()) {
                    WebBackForwardList history = rightWebView.copyBackForwardList();
                    // Forward works the same way, using the entry at the current index plus one.
                    exposeBridge(rightWebView, history.getItemAtIndex(history.getCurrentIndex() + 1).getUrl());
                    rightWebView.goForward();
                }
                break;
            }

            case R.id.refresh_right: {
                rightWebView.reload();
                break;
            }

            // Closing the panel hides its menu item and clears rightPanelOpen, so onDrawerClosed
            // keeps the right edge locked. The page is then replaced with URL_BLANK.
            case R.id.close_web2: {
                /**
                 * Hide from menu
                 */
                webMenuItem.setVisible(false);
                rightPanelOpen = false;
                drawerLayout.closeDrawer(Gravity.RIGHT);
                AppUtils.showToast(this, "Destroy");
                rightWebView.loadUrl(AppConstants.URL_BLANK);
                break;
            }
            // back_right only hides the panel. rightPanelOpen stays set, so the page is kept and
            // the right edge can be swiped to reopen it.
            case R.id.back_right:
                drawerLayout.closeDrawer(Gravity.RIGHT);
                break;
        }
    }
}
