/*
 * Base class for serializable dialog descriptions. It stores title, message and icon resource ids,
 * a tag and an accept listener. Subclasses build the real Dialog in create(), and the holder
 * builds it once on first use and caches it. The context and the dialog are transient, so after
 * deserialization setContext must be called before any method that goes through getDialog.
 */
package com.Melrario.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.Serializable;

@SuppressWarnings("unused")
public abstract class DialogHolder implements Serializable {
    private static final long serialVersionUID = 1738086608358643426L;
    transient Context context;
    int title;
    int msg;
    int icon;
    String tag;
    DialogCreator.OnAcceptListener onAcceptListener;
    private transient Dialog dialog;

    DialogHolder() {
    }

    DialogHolder(Context context, int title, int msg, int icon) {
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.icon = icon;
    }

    DialogHolder(Context context, int title, int msg, int icon, DialogCreator.OnAcceptListener onAcceptListener) {
        this(context, title, msg, icon);
        setOnAcceptListener(onAcceptListener);
    }

    public void setOnAcceptListener(DialogCreator.OnAcceptListener onAcceptListener) {
        this.onAcceptListener = onAcceptListener;
    }

    public DialogCreator.OnAcceptListener getOnAcceptListener() {
        return onAcceptListener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Throws if no context is set. Otherwise it calls create() only the first time and returns the
     * cached dialog after that.
     */
    public Dialog getDialog() {
        if (context == null) {
            throw new RuntimeException("Should set context before creating a dialog");
        }
        if (dialog == null) {
            dialog = create();
        }
        return dialog;
    }

    protected abstract Dialog create();

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * This wrapper and the ones below go through getDialog, so they build the dialog if it doesn't
     * exist yet.
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        getDialog().setOnKeyListener(onKeyListener);
    }

    /**
     * Looks only at the cached dialog and never creates one, so it returns false before the first
     * build.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void cancel() {
        getDialog().cancel();
    }

    public void show() {
        getDialog().show();
    }

    public void dismiss() {
        getDialog().dismiss();
    }

    public void setCancelable(boolean state) {
        getDialog().setCancelable(state);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        getDialog().setOnCancelListener(listener);
    }

    /**
     * Dismisses and forgets the cached dialog, so the next getDialog calls create() again. Does
     * nothing when no dialog exists.
     */
    public void clear() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
