/*
 * RelativeLayout that, after each layout pass, reports a height difference to an optional listener
 * as keyboardHeight.
 */
package com.velsalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsalio.DisplayUtils;

public class SizeNotifierRelativeLayout extends RelativeLayout {
    private Rect visibleRect = new Rect();
    public OnSizeChangedListener listener;

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (listener != null) {
            View rootView = this.getRootView();
            // Example: a root view 2000 px high, a status bar of 60 and an inset of 0 give 1940. A
            // visible frame from 60 to 1200 is 1140 high, so 800 is reported.
            int usableViewHeight = rootView.getHeight() - DisplayUtils.statusBarHeight - DisplayUtils.getViewInset(rootView);
            this.getWindowVisibleDisplayFrame(visibleRect);
            // Part of the usable height not covered by the visible window frame
            listener.onSizeChanged(usableViewHeight - (visibleRect.bottom - visibleRect.top));
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int keyboardHeight);
    }
}
