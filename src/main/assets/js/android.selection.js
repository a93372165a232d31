// Text selection of the reader page, the page side of window.TextSelection (BTWebViewOld).
// The view calls android.selection.* with CSS pixels of the viewport; every change of the selection
// is reported with selectionChanged(range, text, handleBounds, menuBounds). The handle bounds are in
// page coordinates (the handles scroll with the page), the menu bounds in viewport coordinates.
// Needs rangy-core and rangy-serializer.
var android = android || {};

android.selection = {

    lastTouchX: 0,
    lastTouchY: 0,

    startTouch: function (x, y) {
        android.selection.lastTouchX = x;
        android.selection.lastTouchY = y;
    },

    // Selects the word under the last touch.
    longTouch: function () {
        try {
            var range = document.caretRangeFromPoint(android.selection.lastTouchX, android.selection.lastTouchY);
            if (!range) {
                return;
            }
            var selection = window.getSelection();
            selection.removeAllRanges();
            selection.addRange(range);
            selection.modify('move', 'backward', 'word');
            selection.modify('extend', 'forward', 'word');
            android.selection.selectionChanged();
        } catch (err) {
            window.TextSelection.jsError(String(err));
        }
    },

    // Only clears: the view has left selection mode already.
    clearSelection: function () {
        window.getSelection().removeAllRanges();
    },

    setStartPos: function (x, y) {
        android.selection.moveEdge(x, y, true);
    },

    setEndPos: function (x, y) {
        android.selection.moveEdge(x, y, false);
    },

    // Moves one end of the selection to the point, keeping the other end.
    moveEdge: function (x, y, start) {
        try {
            var selection = window.getSelection();
            var caret = document.caretRangeFromPoint(x, y);
            if (!caret || selection.rangeCount == 0) {
                return;
            }
            var range = selection.getRangeAt(0).cloneRange();
            if (start && range.comparePoint(caret.startContainer, caret.startOffset) < 1) {
                range.setStart(caret.startContainer, caret.startOffset);
            } else if (!start && range.comparePoint(caret.startContainer, caret.startOffset) > -1) {
                range.setEnd(caret.startContainer, caret.startOffset);
            }
            if (!range.collapsed) {
                selection.removeAllRanges();
                selection.addRange(range);
            }
            android.selection.selectionChanged();
        } catch (err) {
            window.TextSelection.jsError(String(err));
        }
    },

    selectionChanged: function () {
        var selection = window.getSelection();
        if (selection.rangeCount == 0 || selection.isCollapsed) {
            return;
        }
        var rects = selection.getRangeAt(0).getClientRects();
        var first = rects[0], last = rects[rects.length - 1];
        var handleBounds = {
            left: Math.round(first.left + window.scrollX), top: Math.round(first.top + window.scrollY),
            right: Math.round(last.right + window.scrollX), bottom: Math.round(last.bottom + window.scrollY)
        };
        var box = selection.getRangeAt(0).getBoundingClientRect();
        var menuBounds = {
            left: Math.round(box.left), top: Math.round(box.top), right: Math.round(box.right), bottom: Math.round(box.bottom)
        };
        var range = rangy.serializeSelection(rangy.getSelection(), true);
        window.TextSelection.setContentWidth(document.body.clientWidth);
        window.TextSelection.selectionChanged(range, selection.toString(), JSON.stringify(handleBounds), JSON.stringify(menuBounds));
    }
};
