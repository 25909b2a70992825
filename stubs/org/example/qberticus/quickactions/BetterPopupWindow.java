// Stand-in for the BetterPopupWindow quick-actions class: a PopupWindow wrapper whose subclasses
// build their content in onCreate and show it anchored to a view.
package org.example.qberticus.quickactions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BetterPopupWindow {

    protected final View anchor;
    private final PopupWindow window;
    private View root;

    public BetterPopupWindow(View anchor) {
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
    }

    /**
     * Builds the content and hands it to setContentView; called when the popup is shown.
     */
    protected abstract void onCreate();

    public void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    /**
     * Shows the popup below the anchor, centred on it (above it when there is no room below).
     * A touch outside the popup dismisses it.
     */
    public void showPopupMenuAction() {
        onCreate();
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // A background is needed for touches outside to dismiss the window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOffset = (anchor.getWidth() - root.getMeasuredWidth()) / 2;
        window.showAsDropDown(anchor, xOffset, 0);
    }

    public void dismiss() {
        window.dismiss();
    }
}
