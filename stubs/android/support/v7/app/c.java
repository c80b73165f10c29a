/*
 * Stand-in for the Android support library's AlertDialog, under the obfuscated name c (builder
 * c.a_2) that most of the app's files use (android.support.v7.app.AlertDialog callers are to be
 * pointed here), which no registry here serves. It is a framework alert dialog; the builder has the
 * one-letter methods the app calls: a(int) title, a(View) content, a(OnClickListener) OK button,
 * b(OnClickListener) Cancel button, a(OnCancelListener), b(CharSequence) message, c() create.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a_2 {
        private final Context context;
        private final c dialog;

        public a_2(Context context) {
            this.context = context;
            dialog = new c(context);
        }

        /** Title. */
        public a_2 a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** Content view. */
        public a_2 a(View view) {
            dialog.setView(view);
            return this;
        }

        /** OK button; the listener gets BUTTON_POSITIVE. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), listener);
            return this;
        }

        /** Cancel button; the listener gets BUTTON_NEGATIVE. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Message. */
        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** The dialog, not shown yet. */
        public c c() {
            return dialog;
        }
    }
}
