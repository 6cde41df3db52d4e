/*
 * Stand-in for au.com.papercloud.pager.SimpleViewPagerIndicator, a page indicator library that no
 * package registry serves. A small working view: one dot per page, the current page's dot
 * highlighted.
 */
package au.com.papercloud.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the pages of a ViewPager as a row of dots and follows the pager as it moves.
 */
public class SimpleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
    // Sizes in dp
    protected static final float DOT_RADIUS = 4f;
    protected static final float DOT_GAP = 8f;

    protected ViewPager viewPager;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected static final int CURRENT_COLOR = Color.DKGRAY;
    protected static final int OTHER_COLOR = Color.LTGRAY;

    public SimpleViewPagerIndicator(Context context) {
        super(context);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Follows this pager from now on, instead of any earlier one.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
        }
        notifyDataSetChanged();
    }

    /**
     * Call after the pager's page count changes.
     */
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    protected int pageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int count = pageCount();
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(density * (count * 2 * DOT_RADIUS + Math.max(0, count - 1) * DOT_GAP));
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(density * 2 * DOT_RADIUS);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = DOT_RADIUS * density;
        float step = 2 * radius + DOT_GAP * density;
        float rowWidth = count * 2 * radius + (count - 1) * DOT_GAP * density;
        // The row is centred in the space inside the padding.
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float x = getPaddingLeft() + (innerWidth - rowWidth) / 2 + radius;
        float y = getPaddingTop() + innerHeight / 2f;
        int current = viewPager.getCurrentItem();

        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? CURRENT_COLOR : OTHER_COLOR);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
