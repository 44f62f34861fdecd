package com.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson skips static fields unless a Gson instance is set up to include them. The final fields here
 * stay null, so readers must handle null.
 */
public class AppConstants {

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
