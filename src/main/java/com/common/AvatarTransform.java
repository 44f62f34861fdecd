package com.common;

import android.graphics.Bitmap;

import com.model.CircleTransform;

/**
 * The notification's avatar: scaled down to a small square first, since a notification carries
 * its bitmaps across processes, then cropped round.
 */
public class AvatarTransform extends CircleTransform {
    private static final int SIZE = 128;

    @Override
    public Bitmap transform(Bitmap source) {
        if (source.getWidth() > SIZE || source.getHeight() > SIZE) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, SIZE, SIZE, true);
            source.recycle();
            source = scaled;
        }
        return super.transform(source);
    }

    @Override
    public String key() {
        return "avatar";
    }
}
