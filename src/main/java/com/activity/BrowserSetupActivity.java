/*
 * Wires a WebView with chrome, page and download callbacks and its settings, so that page events
 * reach the BrowserCallback given to setBrowserCallback and the PhotoLoader bridge built in
 * onCreate. setup depends on both: onCreate must run first so webBridge exists, and
 * setBrowserCallback must come before pages load, because the callbacks in setup call
 * browserCallback with no null check. The BrowserType passed to setup picks the behaviour. MOBILE
 * saves the last URL, records history, sends off-site links to the callback and tags the view with
 * its title. RIGHT_SIDE records history and adds or removes the bridge for each link, while MBASIC
 * tracks load errors.
 */
package com.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.AppController;
import com.app.AppConstants;
import com.app.PhotoLoader;
import com.callback.BrowserCallback;
import com.permission.PermissionCallback;
import com.permission.PermissionManager;
import com.model.Bookmark;
import com.model.BrowserType;
import com.util.AppUtils;

public class BrowserSetupActivity extends AppCompatActivity {

    Context context;
    public PhotoLoader webBridge;
    /**
     * Set true when an MBASIC page reports a load error and cleared when the next MBASIC page
     * starts; every WebView passed to setup on this activity writes the same field.
     */
    boolean errorOccurred;
    public AppController appController = AppController.getInstance();
    private BrowserCallback browserCallback;
    /**
     * Created with the activity, so it is bound to the main thread; injectScriptLater clears it
     * and posts again, so only the last scheduled injection runs.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Built here because it needs the activity context; setup and setBrowserCallback both use
        // webBridge, so they must run after onCreate.
        webBridge = new PhotoLoader(context);
    }

    /**
     * Configures one WebView: userAgent becomes its user-agent string, and browserType picks the
     * per-mode branches in the callbacks below.
     */
    public void setup(final WebView web, String userAgent, final boolean mbasic, final BrowserType browserType) {
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                browserCallback.onProgressChanged(view, newProgress);
            }

            // These overloads carry no @Override because WebChromeClient's public API does not
            // declare them; each fills in a default and forwards to the three-argument version,
            // which hands the single-Uri callback to browserCallback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, "filesystem");
            }
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)  {
                browserCallback.onShowFileChooser(valueCallback, acceptType, capture);
            }

            @TargetApi(21)
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                String acceptType = "";
                for (int i =0; i<acceptTypes.length; i++) {
                    if (acceptTypes[i] != null && acceptTypes[i].length() != 0) {
                        acceptType += acceptTypes[i] + ";";
                    }
                }
                if (acceptType.length() == 0) {
                    acceptType = "*/*";
                }
                // Adapts the single-Uri callback that browserCallback takes to the array form this
                // API needs; a null Uri is passed on as a null array rather than an array holding
                // null.
                ValueCallback<Uri> intentCallback = new ValueCallback<Uri>() {
                    public void onReceiveValue(Uri value) {
                        handleUri(value);
                    }

                    public void handleUri(Uri uri) {
                        Uri[] uris = null;
                        if (uri != null) {
                            uris = new Uri[]{uri};
                        }
                        callback.onReceiveValue(uris);
                    }
                };
                if (getDelegate() != null) {
                    browserCallback.onShowFileChooser(intentCallback, acceptType, "filesystem");
                }
                // Returning true tells the WebView that this client owns the chooser and will
                // answer through callback.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                browserCallback.onInterstitialRequested();
                // A page with the ignored title skips injection, last-URL saving, history and
                // tagging, but it still reaches the interstitial call above and the super call
                // below.
                if (!title.equals(AppConstants.IGNORED_TITLE)) {

                    if (browserType == BrowserType.MOBILE) {
                        // The second argument to injectScript depends on the mode: 0 for MOBILE
                        // and 100 for every other type.
                        webBridge.injectScript(view, 0);
                        // Only the MOBILE view writes the last-URL key here.
                        AppUtils.putString(context, AppConstants.KEY_LAST_URL, view.getUrl());
                    } else {
                        webBridge.injectScript(view, 100);
                    }

                    String url = view.getUrl();
                    // History takes only site URLs, and only from MOBILE and RIGHT_SIDE views; an
                    // MBASIC view never adds history here.
                    if ((browserType == BrowserType.MOBILE || browserType == BrowserType.RIGHT_SIDE) && AppUtils.isSiteUrl(url)) {
                        Bookmark bookmark = new Bookmark(title, url);
                        appController.addHistory(bookmark);
                    }
                    if (browserType == BrowserType.MOBILE) {
                        // The MOBILE view keeps its latest non-ignored title as its tag.
                        view.setTag(title);
                    }
                }
                super.onReceivedTitle(view, title);
            }


            // Replaces the default JavaScript alert with a themed dialog that cannot be cancelled;
            // OK is the only way out, and it confirms the JsResult so the page script goes on.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(context, appController.isDark() ? AlertDialog.THEME_HOLO_DARK: AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Same dialog with a Cancel button; it cannot be cancelled, so back or an outside
                // touch cannot close it and leave the JsResult without an answer.
                new AlertDialog.Builder(context, appController.isDark() ? AlertDialog.THEME_HOLO_DARK: AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Location is requested through MainActivity's permission flow, so this path runs
                // only when the context is a MainActivity.
                if (getDelegate() != null && context instanceof MainActivity) {

                    MainActivity mainActivity = (MainActivity)context;
                    final String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION};
                    PermissionManager.getInstance().requestPermissions(mainActivity, permissions, new PermissionCallback() {
                        @Override
                        public void onGranted() {

                            // Grants the origin and keeps the decision (third argument true), so
                            // the WebView does not ask again for that origin.
                            callback.invoke(origin, true, true);

                        }

                        @Override
                        public void onDenied() {
                            callback.invoke(origin, false, false);
                            // After a denial, shouldShowRequestPermissionRationale returning false
                            // means the user chose not to be asked again, so MainActivity is told
                            // the denial is permanent.
                            boolean neverAskClick = !ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permissions[0]);
                            if (neverAskClick) {
                                mainActivity.onPermissionDeniedForever();
                            }
                        }
                    });
                }
            }


        }); // WebChromeClient

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only MBASIC tracks errors; the flag is cleared at each page start so it reflects
                // the load in progress.
                if (browserType == BrowserType.MBASIC) {
                    errorOccurred = false;
                }
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull WebResourceRequest request) {

                // Called off the UI thread for every resource, not only for pages: media URLs go
                // to the callback, and trigger URLs schedule an injection through the main-thread
                // handler.
                String url = request.getUrl().toString();
                if (AppUtils.isMediaUrl(url)) {
                    browserCallback.onVideoFound(url);
                }

                if (url.contains(AppConstants.INJECT_TRIGGER_URL) || url.contains(AppConstants.RELOAD_TRIGGER_URL)) {
                    injectScriptLater(view);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String url) {
                // Pre-Lollipop form of the same checks, kept in step with the request-based
                // version above.
                if (AppUtils.isMediaUrl(url)) {
                    browserCallback.onVideoFound(url);
                }

                if (url.contains(AppConstants.INJECT_TRIGGER_URL) || url.contains(AppConstants.RELOAD_TRIGGER_URL)) {
                    injectScriptLater(view);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (browserType == BrowserType.MBASIC) {
                    errorOccurred = true;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer error callback funnels into the older one, so the MBASIC flag is set
                // in one place.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            /**
             * Indicate whether the given URL should be loaded in this WebView,
             * or ignored.
             *
             * @param view The WebView that is initiating the callback.
             * @param request The url to be loaded.
             * @return True if the webview should not load this url; false otherwise.
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // handleUrl runs first, so its side effects, such as exposeBridge for RIGHT_SIDE,
                // happen before the default decision is asked for.
                return handleUrl(view, request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }

            /**
             * Indicate whether the given URL should be loaded in this WebView,
             * or ignored.
             *
             * @param view The WebView that is initiating the callback.
             * @param url The url to be loaded.
             * @return True if the webview should not load this url; false otherwise.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
            }

            // Returns true when the link is taken elsewhere and this WebView must not load it;
            // false lets the load go on here.
            public boolean handleUrl(WebView webView, String urlString) {

                // The URL is normalized first, so every check below sees the same form.
                String url = AppUtils.normalizeUrl(urlString);
                // Already handled outside this WebView
                if (AppUtils.handleExternalUrl(context, url)) {
                    return true;
                }

                // In MOBILE a site URL loads in place, while any other link goes to
                // browserCallback.openLink instead of loading here.
                if (browserType == BrowserType.MOBILE && !AppUtils.isSiteUrl(url)) {
                    browserCallback.openLink(url);
                    return true;
                }
                if (browserType == BrowserType.RIGHT_SIDE) {
                    // RIGHT_SIDE loads every link itself, but first adds or removes the bridge to
                    // match the destination.
                    exposeBridge(webView, url);
                }
                return false;
            }

        });

        // Asks before downloading a file
        web.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // The prompt needs MainActivity for downloadFile; with any other host the download
                // request is ignored.
                if (getDelegate() != null && context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity)context;
                    new android.support.v7.app.AlertDialog.Builder(mainActivity, appController.isDark() ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert )
                            .setTitle(url)
                            .setMessage("Do you want to download this file?")
                            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Passes whether the URL looks like media, using the same
                                    // check as video detection in shouldInterceptRequest.
                                    mainActivity.downloadFile(url, AppUtils.isMediaUrl(url), null);
                                    dialogInterface.dismiss();
                                }

                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.dismiss();
                        }

                    }).show();

                }

            }
        });

        web.setHorizontalScrollBarEnabled(true);

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setSavePassword(false);
        // The bridge is registered for every type here; for RIGHT_SIDE, exposeBridge may remove it
        // before an off-site load.
        web.addJavascriptInterface(webBridge, AppConstants.JS_INTERFACE_NAME);
        web.getSettings().setLoadsImagesAutomatically(true);
        web.getSettings().setUserAgentString(userAgent);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setBlockNetworkImage(false);
        web.getSettings().setGeolocationEnabled(true);
        // Geolocation grants are stored under the app's files directory.
        web.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

        if (browserType == BrowserType.MOBILE) {
            web.setBackgroundColor(appController.isDark() ? Color.parseColor("#2f3739") : Color.WHITE);
        }

        // A stored zoom level defaults to 0, which applyTextZoom maps to 100 percent.
        applyTextZoom(web, AppUtils.getInt(getApplicationContext(), AppConstants.KEY_TEXT_ZOOM, 0));


        // Detect long tap, double tap
        final GestureDetector detector = new GestureDetector(getApplicationContext(), new TouchGestureListener(web, browserType));
        web.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gestures are only observed; returning false lets the WebView still handle
                // scrolling, taps and its own long press.
                detector.onTouchEvent(event);
                return false;
            }
        });

    }

    /**
     * Turns a long press into a link lookup: the press point is scaled to density-independent
     * units, the WebView fills in the href under it, and menuHandler passes the result to
     * webBridge.
     */
    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean longPressEnabled = true;

        WebView webView;
        BrowserType browserType;

        public TouchGestureListener(WebView webView, BrowserType browserType) {

            this.webView = webView;
            this.browserType = browserType;
        }

        /**
         * Receives the message that requestFocusNodeHref completes; the WebView adds a url entry
         * to the same bundle that already holds x, y and browserType.
         */
        private Handler menuHandler = new Handler() {
            public void handleMessage(Message msg) {

                BrowserType browserType = (BrowserType)msg.getData().get("browserType");
                webBridge.handleLongPress(webView, browserType, msg.getData().getInt("x"), msg.getData().getInt("y"), msg.getData().getString("url"));
            }

        };

        @Override
        public void onLongPress(MotionEvent e) {
            if (longPressEnabled) {
                // Dividing by density turns touch pixels into density-independent units, e.g. a
                // touch at x=300 on a density-2.0 screen gives x=150.
                float scale = getResources().getDisplayMetrics().density;

                int x = (int)(e.getX() / scale);
                int y = (int)(e.getY() / scale);

                Message msg = menuHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("x", x);
                bundle.putInt("y", y);
                bundle.putSerializable("browserType", browserType);

                msg.setData(bundle);

                // Asynchronous: the WebView puts the focused node's href into msg's bundle and
                // then sends msg to menuHandler.
                webView.requestFocusNodeHref(msg);


            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // From a double-tap event on, long press stays off until the next onShowPress turns it
            // back on.
            longPressEnabled = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            longPressEnabled = true;
        }

    }


    /**
     * Maps a stored level to a text-zoom percent: 0 gives 100, 1 gives 105, 2 gives 110, 3 gives
     * 120, and 4 or 5 give 140. Any other level, negative ones included, keeps the default of 100,
     * and a null WebView is ignored.
     */
    public void applyTextZoom(WebView web, int textZoom) {
        if (web == null) {
            return;
        }
        int newTextZoom = 100;
        switch (textZoom) {
            case 0:
                newTextZoom = 100;
                break;
            case 1:
                newTextZoom = 105;
                break;
            case 2:
                newTextZoom = 110;
                break;
            case 3:
                newTextZoom = 120;
                break;
            case 4:
            case 5:
                newTextZoom = 140;
                break;
        }
        web.getSettings().setTextZoom(newTextZoom);

    }

    /**
     * The side browser shows the bridge to the site's own pages alone. A change holds from the
     * next page that the view loads, so it is made before each load.
     */
    public void exposeBridge(WebView web, String url) {
        if (AppUtils.isSiteUrl(url)) {
            web.addJavascriptInterface(webBridge, AppConstants.JS_INTERFACE_NAME);
        } else {
            web.removeJavascriptInterface(AppConstants.JS_INTERFACE_NAME);
        }
    }

    /**
     * The same listener also goes to webBridge, so both receive events from one place.
     */
    public void setBrowserCallback(BrowserCallback listener) {
        this.browserCallback = listener;
        this.webBridge.setCallback(listener);
    }


    private void injectScriptLater(final WebView webView) {

        // Clearing all pending work first acts as a debounce: trigger requests at 0 ms and 600 ms
        // give a single injection at 1600 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webBridge.injectScript(webView, 14);
            }
        }, 1000L);
    }


}
