package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A photo that zooms with two fingers (1x to 4x) and pans with one while zoomed.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(getCurrentZoom() * detector.getScaleFactor());
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return getScaleX();
    }

    /**
     * Zoom 1 shows the whole photo again, centred.
     */
    public void setZoom(float zoom) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        setScaleX(zoom);
        setScaleY(zoom);
        pan(0, 0);
    }

    /**
     * Moves the zoomed photo, no further than its edges.
     */
    private void pan(float dx, float dy) {
        float limitX = getWidth() * (getScaleX() - 1) / 2;
        float limitY = getHeight() * (getScaleY() - 1) / 2;
        setTranslationX(Math.max(-limitX, Math.min(limitX, getTranslationX() + dx)));
        setTranslationY(Math.max(-limitY, Math.min(limitY, getTranslationY() + dy)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Touch coordinates are the view's own, which move with it: raw ones are used to pan.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && getCurrentZoom() > 1) {
            pan(event.getRawX() - lastX, event.getRawY() - lastY);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        // While zoomed the photo keeps the touch, so the pager doesn't turn the page.
        getParent().requestDisallowInterceptTouchEvent(getCurrentZoom() > 1);
        return true;
    }
}
