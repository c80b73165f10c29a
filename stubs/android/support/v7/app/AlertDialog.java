/*
 * Stand-in for the Android support library's AlertDialog and its Builder, which no registry here
 * serves. It is a framework alert dialog; only the members the app calls are provided.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private final AlertDialog dialog;

        public Builder(Context context) {
            this.context = context;
            dialog = new AlertDialog(context);
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        /** The listener gets BUTTON_POSITIVE. */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, context.getText(textId), listener);
            return this;
        }

        /** The listener gets BUTTON_NEGATIVE. */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, context.getText(textId), listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** The dialog, not shown yet. */
        public AlertDialog create() {
            // Every call returns the same dialog, unlike the support Builder, which builds a new
            // one each time.
            return dialog;
        }
    }
}
