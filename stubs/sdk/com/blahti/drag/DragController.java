// Stands in for com.blahti.drag.DragController. Only the members the app calls. A drag starts on
// startDrag (from the dragged view's ACTION_DOWN); the DragLayer then takes the moves, which the
// controller hands to its drop targets and listener, until the finger is lifted.
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DragController {

    public static int DRAG_ACTION_MOVE = 0;

    private DragListener mListener;
    private final List<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private View mDragView;
    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    public DragController(Context context) {
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        mDragView = v;
        mDragging = true;
        if (mListener != null) {
            mListener.onDragStart(source, dragInfo, dragAction);
        }
    }

    /** Notes where the finger went down; once a drag runs, the layer takes the gesture. */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getRawX();
            mLastY = ev.getRawY();
        }
        return mDragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                for (DropTarget target : mDropTargets) {
                    target.onDragOver(mDragView, (int) (ev.getRawX() - mLastX), (int) (ev.getRawY() - mLastY));
                }
                mLastX = ev.getRawX();
                mLastY = ev.getRawY();
                if (mListener != null) {
                    mListener.onDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (mListener != null) {
                    mListener.onDragEnd();
                }
                break;
        }
        return true;
    }
}
