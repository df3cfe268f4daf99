/*
 * Builds a progress dialog in code: a horizontal row of a ProgressBar and a message TextView,
 * padded by 24dp converted to pixels. Builder collects the options and create passes them to the
 * private constructor; the public views let callers update progress and text afterwards.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinner (or a progress bar up to a maximum) and a message.
 */
public class LoadingDialog extends Dialog {
    public final ProgressBar progressBar;
    public final TextView messageView;

    private LoadingDialog(Context context, boolean indeterminate, int max, CharSequence message) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 24dp becomes pixels by the screen density; at density 2.0 the padding is 48 px.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        // max is set even when indeterminate; it defaults to 0 unless setIndeterminate is called.
        progressBar.setMax(max);
        layout.addView(progressBar);
        messageView = new TextView(context);
        // Only left padding, to separate the text from the bar.
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        layout.addView(messageView);
        setContentView(layout);
    }

    public static class Builder {
        private final Context context;
        /**
         * The dialog spins unless told otherwise; without setMessage the message is null.
         */
        private boolean indeterminate = true;
        private int max;
        private CharSequence message;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Spins when indeterminate; otherwise shows progress up to max.
         */
        public Builder setIndeterminate(boolean indeterminate, int max) {
            this.indeterminate = indeterminate;
            this.max = max;
            return this;
        }

        public Builder setMessage(int resId) {
            // The text is resolved at once with the builder's context.
            message = context.getText(resId);
            return this;
        }

        public LoadingDialog create() {
            return new LoadingDialog(context, indeterminate, max, message);
        }
    }
}
