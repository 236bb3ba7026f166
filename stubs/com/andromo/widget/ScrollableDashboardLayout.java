/*
 * A small stand-in for com.andromo.widget.ScrollableDashboardLayout, an outside dashboard layout
 * widget that can't be had here. It does only what the app needs of it.
 */
package com.andromo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its direct children (the dashboard items) out in a grid of equal cells, in child order,
 * row by row, as many columns as the widest item allows; scrolls vertically when the rows don't fit.
 */
public class ScrollableDashboardLayout extends ViewGroup {
    private final int touchSlop;
    private int columns = 1;
    private int cellWidth;
    private int cellHeight;
    private int contentHeight;
    private float lastY;
    private boolean dragging;

    public ScrollableDashboardLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int widest = 0;
        int tallest = 0;
        int visible = 0;
        for (int i = 0; i < this.getChildCount(); ++i) {
            final View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(unspecified, unspecified);
                widest = Math.max(widest, child.getMeasuredWidth());
                tallest = Math.max(tallest, child.getMeasuredHeight());
                ++visible;
            }
        }
        final int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? widest : MeasureSpec.getSize(widthMeasureSpec);
        this.columns = Math.max(1, Math.min(visible, widest > 0 ? width / widest : 1));
        this.cellWidth = width / this.columns;
        this.cellHeight = tallest;
        final int cellWidthSpec = MeasureSpec.makeMeasureSpec(this.cellWidth, MeasureSpec.EXACTLY);
        final int cellHeightSpec = MeasureSpec.makeMeasureSpec(this.cellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < this.getChildCount(); ++i) {
            final View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(cellWidthSpec, cellHeightSpec);
            }
        }
        this.contentHeight = (visible + this.columns - 1) / this.columns * this.cellHeight;
        this.setMeasuredDimension(width, resolveSize(this.contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int cell = 0;
        for (int i = 0; i < this.getChildCount(); ++i) {
            final View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int left = cell % this.columns * this.cellWidth;
                final int top = cell / this.columns * this.cellHeight;
                child.layout(left, top, left + this.cellWidth, top + this.cellHeight);
                ++cell;
            }
        }
        this.scrollBy(0, 0);
    }

    @Override
    public void scrollTo(final int x, final int y) {
        // Keeps the rows in view: no scrolling past the first or the last row.
        final int maxY = Math.max(0, this.contentHeight - this.getHeight());
        super.scrollTo(0, Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // A drag past the touch slop becomes a scroll instead of a press on an item.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.lastY = event.getY();
            this.dragging = false;
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - this.lastY) > this.touchSlop) {
            this.lastY = event.getY();
            this.dragging = true;
        }
        return this.dragging;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            this.scrollBy(0, (int) (this.lastY - event.getY()));
        }
        this.lastY = event.getY();
        return true;
    }
}
