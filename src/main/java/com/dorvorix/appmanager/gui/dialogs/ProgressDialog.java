package com.dorvorix.appmanager.gui.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.felixheller.sharedprefseditor.R;

import java.text.NumberFormat;

/**
 * Alert dialog with a progress bar. Values set before onCreate are kept in fields and applied once
 * the views exist.
 */
public class ProgressDialog extends AlertDialog {
    private ProgressBar progressBar;
    private TextView messageView;
    private int progress;
    private int secondaryProgress;
    private int max;
    private CharSequence pendingMessage;
    private int increment;
    private int secondaryIncrement;
    private Drawable progressDrawable;
    private Drawable indeterminateDrawable;
    private TextView numberView;
    private TextView percentView;
    private String format;
    private NumberFormat percentFormat;
    /**
     * 1 selects the horizontal layout with number and percent views; any other value selects the
     * layout with a message view.
     */
    private int style = 0;
    private Handler progressHandler;
    private boolean indeterminate;
    private boolean started;
    public ProgressDialog(Context context) {
        super(context);
        initFormats();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (style == 1) { // horizontal style with number and percentage
            // Reads progress and max back from the bar itself, so the text shows whatever the bar
            // holds when the message is handled.
            progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int progress = progressBar.getProgress();
                    int max = progressBar.getMax();
                    if (format != null) {
                        String format = ProgressDialog.this.format;
                        numberView.setText(String.format(format, progress, max));
                    } else {
                        numberView.setText("");
                    }
                    if (percentFormat != null) {
                        // Double division: 30 of 200 gives 0.15, shown as "15%". A max of 0
                        // divides by zero without throwing.
                        double percent = (double) progress / (double) max;
                        SpannableString tmp = new SpannableString(percentFormat.format(percent));
                        tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        percentView.setText(tmp);
                    } else {
                        percentView.setText("");
                    }
                }
            };
            View view = inflater.inflate(R.layout.alert_dialog_progress_compat_horizontal, null);
            progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
            numberView = (TextView) view.findViewById(R.id.appCompatProgressDialog_number);
            percentView = (TextView) view.findViewById(R.id.appCompatProgressDialog_percent);
            setView(view);
        } else {
            View view = inflater.inflate(R.layout.alert_dialog_progress_compat, null);
            progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
            messageView = (TextView) view.findViewById(android.R.id.message);
            setView(view);
        }
        // Stored values are replayed only when positive. Increments are applied after setProgress,
        // so a stored progress of 10 plus an increment of 5 gives 15.
        if (max > 0) {
            setMax(max);
        }
        if (progress > 0) {
            progressBar.setProgress(progress);
        }
        if (secondaryProgress > 0) {
            setSecondaryProgress(secondaryProgress);
        }
        if (increment > 0) {
            incrementProgressBy(increment);
        }
        if (secondaryIncrement > 0) {
            incrementSecondaryProgressBy(secondaryIncrement);
        }
        if (progressDrawable != null) {
            setProgressDrawable(progressDrawable);
        }
        if (indeterminateDrawable != null) {
            setIndeterminateDrawable(indeterminateDrawable);
        }
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        // Always applied, so a dialog never set indeterminate passes false here.
        setIndeterminate(indeterminate);
        sendProgressUpdate();
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc} Marks the dialog as started, so progress is applied directly.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    /**
     * {@inheritDoc} Marks the dialog as stopped, so progress is stored until the next creation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    /**
     * Progress dialogs should handle setting the progress text by default.
     *
     * @param message the message to set when setting the progress.
     */
    @Override
    public void setMessage(CharSequence message) {
        // A non-null progressBar means onCreate has run. Before that the message is held in
        // pendingMessage.
        if (progressBar != null) {
            if (style == 1) {
                super.setMessage(message);
            } else {
                messageView.setText(message);
            }
        } else {
            pendingMessage = message;
        }
    }

    /**
     * Sets whether the dialog is indeterminate or not
     *
     * @param indeterminate true to set the dialog as indeterminate, false
     *                      otherwise
     */
    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }
    private void initFormats() {
        // 1 and 2 are field widths, not argument indexes: 5 of 10 gives "5/10", but 5 of 7 gives
        // "5/ 7".
        format = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        // No fraction digits, so 0.153 is shown as "15%".
        percentFormat.setMaximumFractionDigits(0);
    }

    /**
     * Sets the drawable to be used to display the indeterminate progress value.
     *
     * @param indeterminateDrawable The progress indeterminate drawable
     */
    public void setIndeterminateDrawable(Drawable indeterminateDrawable) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(indeterminateDrawable);
        } else {
            this.indeterminateDrawable = indeterminateDrawable;
        }
    }

    /**
     * Sets the drawable to be used to display the progress value.
     *
     * @param progressDrawable The progress drawable
     */
    public void setProgressDrawable(Drawable progressDrawable) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(progressDrawable);
        } else {
            this.progressDrawable = progressDrawable;
        }
    }

    /**
     * Increment the progress bar by the specified amount.
     *
     * @param diff the amount by which the progress should be incremented
     */
    public void incrementProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            sendProgressUpdate();
        } else {
            // Before creation, increments add up: two calls with 3 replay as a single increment of
            // 6.
            increment += diff;
        }
    }

    /**
     * Set the progress within the progress dialog
     *
     * @param value the new value for the progress.
     */
    public void setProgress(int value) {
        // Unlike the other setters this checks started. A value set before onStart or after onStop
        // is only stored, and is applied by a later onCreate.
        if (started) {
            progressBar.setProgress(value);
            sendProgressUpdate();
        } else {
            progress = value;
        }
    }

    /**
     * Set the secondary progress within the progress dialog.
     *
     * @param secondaryProgress the new value for the secondary progress.
     */
    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            sendProgressUpdate();
        } else {
            this.secondaryProgress = secondaryProgress;
        }
    }

    /**
     * Increment the secondary progress by the specified amount.
     *
     * @param diff the amount by which the secondary progress should be incremented.
     */
    public void incrementSecondaryProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            sendProgressUpdate();
        } else {
            secondaryIncrement += diff;
        }
    }

    /**
     * Sets the maximum of the progress bar.
     * @param n the maximum
     */
    public void setMax(int n) {
        if (progressBar != null) {
            progressBar.setMax(n);
            sendProgressUpdate();
        } else {
            max = n;
        }
    }

    /**
     * Only style 1 has a handler. While an update is already queued no second one is sent, so
     * bursts of changes lead to one redraw.
     */
    private void sendProgressUpdate() {
        if (style == 1) {
            if (progressHandler != null && !progressHandler.hasMessages(0)) {
                progressHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * In style 1 messageView is null, so this returns pendingMessage, which holds a message only
     * if it was set before onCreate.
     */
    public CharSequence getMessage() {
        if (messageView != null){
            return messageView.getText();
        }
        return pendingMessage;
    }

}
