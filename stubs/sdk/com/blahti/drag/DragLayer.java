// Stands in for com.blahti.drag.DragLayer: the layer holding the draggable views; it passes touches
// to its DragController and moves the dragged child. Only the members the app calls.
package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DragLayer extends MyAbsoluteLayout implements DragSource, DropTarget {

    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onTouchEvent(ev);
    }

    @Override
    public void onDragOver(View view, int dx, int dy) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        updateViewLayout(view, new LayoutParams(lp.width, lp.height, lp.x + dx, lp.y + dy));
    }
}
