package com.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson skips static fields unless a Gson instance is set up to include them. The final fields here
 * stay null, so readers must handle null.
 */
public class AppConstants {

    public static final String URL_HOME = "https://m.facebook.com/";
    public static final String URL_MBASIC = "https://mbasic.facebook.com/";
    public static final String URL_LOGIN = "https://m.facebook.com/login.php";
    public static final String URL_VIDEOS = "https://m.facebook.com/watch/";
    public static final String URL_BLANK = "about:blank";
    /**
     * The desktop WebView starts on a blank page under this origin.
     */
    public static final String BASE_URL = "https://www.facebook.com/";
    public static final String BLANK_PAGE_HTML = "<html><body></body></html>";
    public static final String MIME_TYPE = "text/html";
    public static final String ENCODING = "UTF-8";
    /**
     * The title a WebView gives a blank page: such pages are not injected or recorded.
     */
    public static final String IGNORED_TITLE = URL_BLANK;
    /**
     * Requests the site sends when it changes the page without loading a new one; each asks for a
     * new injection of the page script.
     */
    public static final String INJECT_TRIGGER_URL = "facebook.com/ajax/";
    public static final String RELOAD_TRIGGER_URL = "facebook.com/a/";
    public static final String AVATAR_URL_FORMAT = "https://graph.facebook.com/%s/picture?type=normal";
    public static final String USER_AGENT_MOBILE = "Mozilla/5.0 (Linux; Android 8.1.0; Pixel 2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.158 Mobile Safari/537.36";
    public static final String USER_AGENT_MBASIC = "Opera/9.80 (Android; Opera Mini/36.2.2254/119.132; U; id) Presto/2.12.423 Version/12.16";
    public static final String USER_AGENT_DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36";

    /**
     * The name the page script calls the app by.
     */
    public static final String JS_INTERFACE_NAME = "appBridge";
    public static final String SCRIPT_ASSET = "script.js";
    /**
     * The page action to open: a tab number from the notification, or the name of a drawer page.
     */
    public static final String KEY_ACTION = "tab";
    /**
     * A page action that waits for the first page to load.
     */
    public static final String KEY_PENDING_ACTION = "pending_tab";
    public static final String KEY_LAST_URL = "last_url";
    /**
     * The main WebView starts on the last page it showed.
     */
    public static final String PREF_START_URL = KEY_LAST_URL;
    public static final String KEY_TEXT_ZOOM = "text_zoom";
    public static final String MENU_DOWNLOADED = "downloaded";
    public static final String MSG_NO_INTERNET = "No internet connection!";

    public static final String ACTION_USER_UPDATED = "com.plus.fb.USER_UPDATED";
    public static final String ACTION_SWITCH_ACCOUNT = "com.plus.fb.SWITCH_ACCOUNT";
    public static final String EXTRA_UPDATE_TYPE = "update_type";

    /**
     * Each SerializedName is the JSON key. Renaming a Java field leaves its key unchanged, while
     * editing the annotation breaks compatibility with stored or sent JSON.
     */
    @Expose
    @SerializedName("vdfbfdvdfv")
    public final static String apiKey = null;
    @Expose
    @SerializedName("fawdedfs")
    public final static String userToken = null;
    @Expose
    @SerializedName("yutgjf")
    public final static String sessionId = null;
    @Expose
    @SerializedName("fsvfsv")
    public final static String deviceId = null;
    @Expose
    @SerializedName("dsweadaw")
    public final static String clientSecret = null;
    @Expose
    @SerializedName("fdbdgfb")
    public final static String appVersion = null;
    @Expose
    @SerializedName("erfewfersfv")
    public final static String locale = null;
    @Expose
    @SerializedName("qewefef")
    public final static String pageSize = null;
    @Expose
    @SerializedName("ytutjh")
    public final static String timeoutMillis = null;
    @Expose
    @SerializedName("vfvdgbdrtg")
    public final static String retryCount = null;
    @Expose
    @SerializedName("ewferfsefv")
    public final static String endpointPath = null;
    @Expose
    @SerializedName("bdhbrtgv")
    public final static String hostName = null;
    @Expose
    @SerializedName("edwafcve")
    public final static String portNumber = null;
    @Expose
    @SerializedName("dscdsvfr")
    public final static String protocolName = null;
    @Expose
    @SerializedName("ewdfesf")
    public final static String authScheme = null;
    @Expose
    @SerializedName("dfvsrvgers")
    public final static String cachePath = null;
    @Expose
    @SerializedName("fgbfgnftg")
    public final static String logTag = null;
    @Expose
    @SerializedName("erftregrgv")
    public final static String exportFormat = null;
    @Expose
    @SerializedName("sdzvfdvfb")
    public final static String defaultLanguage = null;
    /**
     * The fields from here on are not final and can be reassigned at runtime. Their initial values
     * act only as defaults.
     */
    @Expose
    @SerializedName("regesggvt")
    public static String updateUrl = null;
    /**
     * This holds two entries, so any index above 1 throws.
     */
    @Expose
    @SerializedName("hjnyghnf")
    public static int[] retryDelays = {200000, 300000};
    @Expose
    @SerializedName("jfnjsef")
    public static int versionCode = 1;
    @Expose
    @SerializedName("feubfhsekr")
    public static boolean debugEnabled = false;
    @Expose
    @SerializedName("fgnbkfhn")
    public static String updateMessage = "Please update new version!";

}
