package com.model;

/**
 * The answer of the page bridge to a full-size request: the item, with its full path when found.
 */
public class PhotoStateEvent {
    public MediaItem item;
    public boolean failed;

    public PhotoStateEvent(MediaItem item, boolean failed) {
        this.item = item;
        this.failed = failed;
    }
}
