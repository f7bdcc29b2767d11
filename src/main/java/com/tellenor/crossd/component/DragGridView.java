/*
 * A GridView that lets the user reorder cells by dragging. A long press marks the pressed position
 * as the one being dragged. Each move over a different cell reports (from, to) to the listener,
 * and the grid then treats the new cell as the dragged one. Lifting or cancelling the touch ends
 * the drag.
 */
package com.tellenor.crossd.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * 长按某一格后拖动到其他格子，交给OnChanageListener调整顺序
 */
public class DragGridView extends GridView {
    private OnChanageListener onChanageListener;
    /**
     * INVALID_POSITION means no drag is in progress.
     */
    private int dragPosition = INVALID_POSITION;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                // Stops parent views, such as a scrolling container, from taking over the touch
                // stream while the drag lasts.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag in progress, the grid scrolls and handles clicks as usual.
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // A move within the dragged cell or over empty space reports nothing. For example,
                // dragging from 2 across 3 to 4 calls onChange(2,3) and then onChange(3,4).
                if (to != INVALID_POSITION && to != dragPosition) {
                    if (onChanageListener != null) {
                        onChanageListener.onChange(dragPosition, to);
                    }
                    dragPosition = to;
                }
                // Move events are consumed during a drag, so the grid does not scroll.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnChangeListener(OnChanageListener onChanageListener) {
        this.onChanageListener = onChanageListener;
    }

    public interface OnChanageListener {
        void onChange(int from, int to);
    }
}
