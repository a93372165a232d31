// Stands in for net.londatiga.android.ActionItem (one icon of a QuickAction). Only the members the
// app and the QuickAction stand-in call.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private int actionId;
    private Drawable icon;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
