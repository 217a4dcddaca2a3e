/*
 * Wraps an AlertDialog whose only view is a ProgressBar. The bar's style, indeterminate flag,
 * maximum, title and cancelability are all set through Builder when the dialog is built.
 * Afterwards only the progress value can change, through setProgress, while show, isShowing and
 * dismiss pass straight to the dialog.
 */
package base.ui.dialog;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a title and a progress bar, horizontal (with a maximum) or spinning.
 */
public class ProgressDialogBox {
    private final AlertDialog dialog;
    private final ProgressBar progressBar;

    private ProgressDialogBox(Builder builder) {
        // The third argument picks the bar's style when it is constructed, which is why horizontal
        // is a builder option and not a setter.
        progressBar = new ProgressBar(builder.context, null,
                builder.horizontal ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(builder.indeterminate);
        progressBar.setMax(builder.max);
        // Converts 24dp to pixels. On a screen of density 2.0, pad is 48 px at the sides and 24 px
        // at the top and bottom.
        int pad = (int) (24 * builder.context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(pad, pad / 2, pad, pad / 2);
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setView(progressBar)
                .setCancelable(builder.cancelable)
                .create();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        /**
         * A string resource id, 0 until title() is called.
         */
        private int title;
        private boolean cancelable = true;
        private boolean horizontal;
        /**
         * By default the bar is indeterminate with a maximum of 100. Call progress(false, max) so
         * that setProgress values show on the bar.
         */
        private boolean indeterminate = true;
        private int max = 100;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int title) {
            this.title = title;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** true: a horizontal bar; false: a spinner. */
        public Builder progressStyle(boolean horizontal) {
            this.horizontal = horizontal;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.indeterminate = indeterminate;
            this.max = max;
            return this;
        }

        public ProgressDialogBox build() {
            return new ProgressDialogBox(this);
        }
    }
}
