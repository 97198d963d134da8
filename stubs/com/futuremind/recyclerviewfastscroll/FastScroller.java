package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the FastScroller of the futuremind recyclerviewfastscroll library, which no
 * registry serves. A thin bar beside a RecyclerView: it draws a handle at the list's scroll
 * position, and a touch or drag on it scrolls the list to the matching item. Only what the app
 * uses is here: setRecyclerView and the constructor layout inflation calls.
 */
public class FastScroller extends View {

    private RecyclerView recyclerView;

    private final Paint handlePaint = new Paint();

    private final int barWidth;

    private final int handleHeight;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barWidth = (int) (16 * density);
        handleHeight = (int) (48 * density);
        handlePaint.setColor(0x80808080);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                invalidate();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(barWidth, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private int scrollRange() {
        return recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null || scrollRange() <= 0) {
            return;
        }
        float fraction = (float) recyclerView.computeVerticalScrollOffset() / scrollRange();
        float top = Math.min(1f, fraction) * (getHeight() - handleHeight);
        canvas.drawRect(0, top, getWidth(), top + handleHeight, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches pass through while there is nothing to scroll.
        if (recyclerView == null || recyclerView.getAdapter() == null || scrollRange() <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int count = recyclerView.getAdapter().getItemCount();
            float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            int position = Math.min(count - 1, (int) (fraction * count));
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
            invalidate();
        }
        return true;
    }
}
