package com.model;

/**
 * A photo (key, resized and full-size paths) or a video (HD and SD URLs), passed between screens
 * as JSON.
 */
public class MediaItem {
    public boolean isVideo;
    public String key;
    public String resizedPath;
    public String fullPath;
    public boolean showResized;
    public String hdUrl;
    public String sdUrl;
    public String sourceUrl;
    public boolean sdSelected;
}
