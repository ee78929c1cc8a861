/*
 * Each factory returns a DialogHolder that keeps the context and the title, message and icon ids;
 * the holder's create builds the Dialog when asked. AlertDialogHolder gives one OK button that
 * only closes. ConfirmDialogHolder extends it: it stores the OnAcceptListener through
 * setOnAcceptListener and overrides getBuilder so that OK calls that listener and a Cancel button
 * is added. The four menu confirmations use the alert icon with fixed texts. Only the
 * text-to-speech data dialog takes texts from the caller and uses the info icon.
 */
package com.Melrario.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.Melrario.R;

import java.io.Serializable;

/**
 * Builds the app's alert and confirmation dialog holders. A confirmation's OK button calls the
 * holder's OnAcceptListener; Cancel only closes the dialog.
 */
public class DialogCreator {

    /**
     * Serializable, because it is kept inside a serializable DialogHolder.
     */
    public interface OnAcceptListener extends Serializable {
        void onAccept();
    }

    public static DialogHolder getPerformExitDialogHolder(Context context, OnAcceptListener onAcceptListener) {
        return new ConfirmDialogHolder(context, R.string.menu_exit, R.string.exit_question,
                android.R.drawable.ic_dialog_alert, onAcceptListener);
    }

    public static DialogHolder getPerformClearMapDialog(Context context, OnAcceptListener onAcceptListener) {
        return new ConfirmDialogHolder(context, R.string.menu_clear_map, R.string.clear_map_question,
                android.R.drawable.ic_dialog_alert, onAcceptListener);
    }

    public static DialogHolder getPerformClearFavorites(Context context, OnAcceptListener onAcceptListener) {
        return new ConfirmDialogHolder(context, R.string.clear_all, R.string.clear_favorites_question,
                android.R.drawable.ic_dialog_alert, onAcceptListener);
    }

    public static DialogHolder getPerformClearExcursionDialog(Context context, OnAcceptListener onAcceptListener) {
        return new ConfirmDialogHolder(context, R.string.excursion, R.string.clear_excursion_question,
                android.R.drawable.ic_dialog_alert, onAcceptListener);
    }

    /**
     * A message with an OK button only.
     */
    public static DialogHolder getAlertDialog(Context context, int title, int message) {
        return new AlertDialogHolder(context, title, message, android.R.drawable.ic_dialog_alert);
    }

    public static DialogHolder getInstallTtsDataDialog(Context context, int title, int message,
            OnAcceptListener onAcceptListener) {
        return new ConfirmDialogHolder(context, title, message, android.R.drawable.ic_dialog_info, onAcceptListener);
    }

    static class AlertDialogHolder extends DialogHolder {
        /**
         * Fixed ids, so the serialized form does not depend on the default id computed from the
         * class.
         */
        private static final long serialVersionUID = -2262911834567390165L;

        AlertDialogHolder(Context context, int title, int msg, int icon) {
            super(context, title, msg, icon);
        }

        /**
         * Package-private so the subclass can build on it; the null listener makes OK just close
         * the dialog.
         */
        AlertDialog.Builder getBuilder() {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(icon)
                    .setPositiveButton(android.R.string.ok, null);
        }

        @Override
        protected Dialog create() {
            // Each call makes a fresh builder and dialog, so a holder can create its dialog again
            // after being restored.
            return getBuilder().create();
        }
    }

    static class ConfirmDialogHolder extends AlertDialogHolder {
        private static final long serialVersionUID = 6125843190732409247L;

        ConfirmDialogHolder(Context context, int title, int msg, int icon, OnAcceptListener onAcceptListener) {
            super(context, title, msg, icon);
            // setOnAcceptListener belongs to DialogHolder; the OK handler below reads the stored
            // listener, not this parameter.
            setOnAcceptListener(onAcceptListener);
        }

        @Override
        AlertDialog.Builder getBuilder() {
            // The builder keeps one positive button, so this replaces the plain OK set by super;
            // title, message and icon from super stay.
            return super.getBuilder()
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener is read at click time, so a holder restored from a
                            // saved state calls the listener saved with it.
                            if (onAcceptListener != null) {
                                onAcceptListener.onAccept();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        }
    }
}
