// Stands in for net.londatiga.android.QuickAction: a popup row of action icons shown beside a
// rectangle of a view. Only the members the app calls. A tapped item is reported, then the popup
// closes. Each icon is described as "action <id>", so it can be named without a title.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class QuickAction {

    public static final int HORIZONTAL = 0;

    private final Context mContext;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    private int mItemCount;
    private OnActionItemClickListener mItemClickListener;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        final int pos = mItemCount++;
        ImageView item = new ImageView(mContext);
        item.setImageDrawable(action.getIcon());
        item.setContentDescription("action " + action.getActionId());
        item.setPadding(12, 12, 12, 12);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                dismiss();
            }
        });
        mTrack.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /** Above the rectangle (in the parent's coordinates), or below it when there is no room above. */
    public void show(View parent, Rect anchorRect) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int y = location[1] + anchorRect.top - mTrack.getMeasuredHeight();
        if (y < location[1]) {
            y = location[1] + anchorRect.bottom;
        }
        mWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + anchorRect.left, y);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
