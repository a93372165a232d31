// Stands in for com.blahti.drag.DragSource (a view that drags are started from). Only the members
// the app calls: it is used as a type.
package com.blahti.drag;

public interface DragSource {
}
