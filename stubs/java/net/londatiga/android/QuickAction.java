// Stand-in for net.londatiga.android's QuickAction: a small popup menu of ActionItems shown at an anchor view.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    private static final int VERTICAL = 1;

    /**
     * pos is the item's index among the shown items.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final int orientation;
    private final PopupWindow popup;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener onActionItemClickListener;
    private int manualWidth;
    private int manualHeight;

    /**
     * orientation 1 lists the items top to bottom, 0 left to right.
     */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
        popup = new PopupWindow(context);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }

    /**
     * This stand-in has no animations, so the style is ignored.
     */
    public void setAnimStyle(int animStyle) {
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popup.setOnDismissListener(listener);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        onActionItemClickListener = listener;
    }

    public void setManualWidth(int width) {
        manualWidth = width;
    }

    public void setManualHeight(int height) {
        manualHeight = height;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Shows the items added since the last clearItems below the anchor (above it when there is no
     * room below). A click reports the item and dismisses the popup.
     */
    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.size(); i++) {
            final int pos = i;
            final ActionItem item = items.get(i);
            TextView view = new TextView(context);
            view.setText(item.getTitle());
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            if (orientation == VERTICAL) {
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            }
            view.setCompoundDrawablePadding(padding);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onActionItemClickListener != null) {
                        onActionItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
                    }
                    dismiss();
                }
            });
            list.addView(view);
        }
        popup.setContentView(list);
        popup.setWidth(manualWidth > 0 ? manualWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(manualHeight > 0 ? manualHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup has no arrow pointing at the anchor, unlike the library's QuickAction.
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
