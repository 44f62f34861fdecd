package com.util;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Where the app keeps its copy of a photo or video: one folder under Downloads, each file named
 * after the MD5 of its URL or path, ".mp4" for a video and ".jpg" for a photo.
 */
public class CryptoUtils {
    public static final String FOLDER = "SocialWeb";

    public static File getFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
        folder.mkdirs();
        return folder;
    }

    /**
     * The file names the downloads grid lists as photos.
     */
    public static boolean isPhotoName(String name) {
        return name.matches("(?i).*\\.(jpe?g|png|gif|webp)");
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A file already in the folder is its own copy.
     */
    public static String getDownloadedPath(String url, boolean isVideo) {
        if (url != null && url.startsWith(getFolder().getPath())) {
            return url;
        }
        return new File(getFolder(), md5(url) + (isVideo ? ".mp4" : ".jpg")).getPath();
    }

    public static boolean isDownloaded(String url, boolean isVideo) {
        return url != null && new File(getDownloadedPath(url, isVideo)).exists();
    }

    /**
     * A photo saved from the viewer lies in the download folder too, so the grids list it.
     */
    public static String getCachePath(String path, boolean isVideo) {
        return getDownloadedPath(path, isVideo);
    }

    public static boolean isCached(String path, boolean isVideo) {
        return isDownloaded(path, isVideo);
    }
}
