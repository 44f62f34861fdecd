package com.common;

/**
 * A page of the top pages list: its name, its path on the site and its category key.
 */
public class FanPage {
    public String name;
    public String path;
    public String category;

    public String getPath() {
        return path;
    }
}
