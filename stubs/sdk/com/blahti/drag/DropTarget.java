// Stands in for com.blahti.drag.DropTarget (a view that the dragged view moves over). Only what the
// DragController stand-in calls.
package com.blahti.drag;

import android.view.View;

public interface DropTarget {

    /** The finger moved by dx, dy pixels while dragging view. */
    void onDragOver(View view, int dx, int dy);
}
