package com.GARLENOR;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose picture, fitted in the view, zooms by pinch up to maxZoom and pans while
 * zoomed. When not zoomed, touches go to swipeListener.
 */
public class TouchImageView extends ImageView {

    public View.OnTouchListener swipeListener;

    protected float maxZoom = 3f;
    // 1 is the picture fitted in the view
    protected float zoom = 1f;
    protected Matrix matrix = new Matrix();
    protected ScaleGestureDetector scaleDetector;
    protected int activePointerId = MotionEvent.INVALID_POINTER_ID;
    protected float lastX;
    protected float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    /**
     * How many times the fitted size the picture may grow.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * A new picture starts fitted and not zoomed.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitPicture();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPicture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        if (zoom <= 1f && !scaleDetector.isInProgress()) {
            if (swipeListener != null) {
                swipeListener.onTouch(this, event);
            }
            // The next pan starts from the next touch.
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPan(event, 0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pans follow one finger; when it is lifted, another one still down takes over.
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    startPan(event, event.getActionIndex() == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    // The gesture began while not zoomed: the pan starts here.
                    startPan(event, 0);
                } else {
                    if (!scaleDetector.isInProgress()) {
                        matrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY);
                        keepInside();
                    }
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    protected void startPan(MotionEvent event, int pointerIndex) {
        activePointerId = event.getPointerId(pointerIndex);
        lastX = event.getX(pointerIndex);
        lastY = event.getY(pointerIndex);
    }

    /**
     * Scales the picture to fit the view, centred, and forgets any zoom.
     */
    protected void fitPicture() {
        Drawable drawable = getDrawable();
        // Also called from the ImageView constructor, before the fields are set.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / width, getHeight() / height);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - scale * width) / 2, (getHeight() - scale * height) / 2);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Moves the picture so that it covers the view where it is larger than the view, and is
     * centred where it is smaller; then shows the matrix.
     */
    protected void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(bounds);
            matrix.postTranslate(shiftInside(bounds.left, bounds.right, getWidth()),
                    shiftInside(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    protected static float shiftInside(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
