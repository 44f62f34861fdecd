package com.model;

/**
 * A titled page of the history or of the bookmarks. Two entries are equal when their URLs are.
 */
public class Bookmark {
    public String title;
    public String url;

    public Bookmark(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && url != null && url.equals(((Bookmark) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
