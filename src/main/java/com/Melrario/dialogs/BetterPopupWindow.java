package com.Melrario.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/*
 * A hidden frame that inflates the given layout resource as its root view.
 */
public class BetterPopupWindow extends FrameLayout {
    protected LayoutInflater inflater;
    protected View mRoot;
    protected FrameLayout.LayoutParams params;

    public BetterPopupWindow(Context context, int resId) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the resource root's layout params aren't applied, and it
        // isn't attached to this frame here.
        mRoot = inflater.inflate(resId, null);
        setVisibility(View.GONE);
    }
}
