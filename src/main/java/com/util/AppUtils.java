package com.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

/**
 * JSON, preferences, toasts and the URL rules of the app.
 */
public class AppUtils {
    private static final String TAG = "fb";
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * With an array class the elements come back as an ArrayList.
     */
    public static Object fromJson(String json, Class<?> type) {
        Object result = gson.fromJson(json, type);
        if (type.isArray() && result != null) {
            return new ArrayList<>(Arrays.asList((Object[]) result));
        }
        return result;
    }

    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Videos, as the site's players fetch them.
     */
    public static boolean isMediaUrl(String url) {
        return url != null && url.matches("(?i)https?://[^?#]*\\.mp4([?#].*)?");
    }

    /**
     * Pages of the site itself: facebook.com or one of its subdomains, over http or https.
     */
    public static boolean isSiteUrl(String url) {
        return url != null && url.matches("(?i)https?://([\\w-]+\\.)*facebook\\.com([/?#:].*)?");
    }

    /**
     * The site sends outside links through its redirect page (l.php?u=...): this gives the link
     * itself. Any other URL is returned as it is.
     */
    public static String normalizeUrl(String url) {
        Uri uri = Uri.parse(url);
        if (isSiteUrl(url) && "/l.php".equals(uri.getPath()) && uri.getQueryParameter("u") != null) {
            return uri.getQueryParameter("u");
        }
        return url;
    }

    /**
     * The photo that a photo page's link names by its own fbid parameter, or null.
     */
    public static String getPhotoKey(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        return uri.isHierarchical() ? uri.getQueryParameter("fbid") : null;
    }

    /**
     * Writes the image of a data: URL to the app's cache, so that it opens as a file. Returns
     * the file's path.
     */
    public static String saveDataUrl(Context context, String url) {
        int comma = url.indexOf(',');
        byte[] data = url.substring(0, comma).endsWith(";base64") ? Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
                : Uri.decode(url.substring(comma + 1)).getBytes();
        File file = new File(context.getCacheDir(), CryptoUtils.md5(url));
        try {
            FileOutputStream output = new FileOutputStream(file);
            output.write(data);
            output.close();
        } catch (IOException e) {
            log("error saving image==>>" + e.getMessage());
        }
        return file.getPath();
    }

    /**
     * Links that no WebView opens (intent:, market:, tel:, mailto: and the like) go to the app
     * that handles them. Returns whether the URL was taken.
     */
    public static boolean handleExternalUrl(Context context, String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("about") || scheme.equalsIgnoreCase("data")
                || scheme.equalsIgnoreCase("javascript")) {
            return false;
        }
        try {
            Intent intent = scheme.equalsIgnoreCase("intent") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | java.net.URISyntaxException e) {
            log("no app for " + url);
        }
        return true;
    }

    /**
     * The value of one cookie that the WebViews hold for the URL, or null.
     */
    public static String getCookie(String url, String name) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
