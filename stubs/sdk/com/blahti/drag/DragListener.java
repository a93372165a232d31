// Stands in for com.blahti.drag.DragListener (told of a drag by the DragController). Only the
// members the app calls.
package com.blahti.drag;

public interface DragListener {

    void onDragStart(DragSource source, Object info, int dragAction);

    /** A move, after the drop targets moved the dragged view. */
    void onDrag();

    void onDragEnd();
}
