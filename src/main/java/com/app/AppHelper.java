package com.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * The file chooser behind a page's file input: it asks another app for a file and hands the
 * chosen one, or null when none was chosen, back to the page.
 */
public class AppHelper {
    public static final int REQUEST_FILE = 10348;
    private final Activity activity;
    private ValueCallback<Uri> callback;

    public AppHelper(Activity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        this.callback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (acceptType != null && !acceptType.isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptType.split(";"));
        }
        activity.startActivityForResult(Intent.createChooser(intent, "Choose a file"), REQUEST_FILE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE && callback != null) {
            callback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            callback = null;
        }
    }
}
