/*
 * Filtering is delayed through a message handler: each filter request cancels the pending message
 * and schedules a new one, so only the last text typed within the delay reaches the superclass
 * filter. The optional loading views are swapped while a filter is pending and swapped back when
 * it completes. User edits are passed to a listener with the view id. Text set through
 * setTextWithoutCompletion is neither passed on nor filtered, because a flag stays true around
 * that call.
 */
package com.sydeza.finance.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

/**
 * Auto-complete field that runs filtering after a delay and restarts the delay on every change.
 * setTextWithoutCompletion changes the text without notifying the listener or starting a filter.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView implements TextWatcher {
    /**
     * Volatile so a write is seen by any thread that reads the flag.
     */
    private volatile boolean mBlockCompletion = false;

    private View mLoadingIndicator;
    private View mLoadingPlaceholder;

    private DelayAutoCompleteTextViewListener Listener;

    public DelayAutoCompleteTextView(final Context context) {
        this(context, null);
    }

    public DelayAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Opt-in control which allows DelayAutoCompleteTextView to display some visual feedback to
    // indicate that an asynchronous filtering operation is in progress.
    public void setLoadingIndicator(View loadingIndicator, View loadingPlaceholder) {
        // Either view may be null, in which case it is left untouched.
        mLoadingIndicator = loadingIndicator;
        mLoadingPlaceholder = loadingPlaceholder;
    }


    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * In milliseconds, as handed to sendMessageDelayed.
     */
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 10;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // obtainMessage(what, obj) leaves arg1 at 0, so the key code handed to the superclass
            // is 0.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public interface DelayAutoCompleteTextViewListener {
        /**
         * Receives the id of the edited view, so one listener can serve several fields.
         */
        public void onAutoCompleteTextViewEdit(int ID);
    }

    public void setListener(DelayAutoCompleteTextViewListener listener) {
        Listener = listener;
        // Each call registers this view as a watcher again, so call it once per view to get one
        // callback per edit.
        addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The flag is true only while setTextWithoutCompletion runs, which suppresses the edit
        // callback for text set in code.
        if(Listener!= null && !mBlockCompletion)
            Listener.onAutoCompleteTextViewEdit(getId());
    }

    public void setTextWithoutCompletion(CharSequence text) {
        mBlockCompletion = true;
        super.setText(text);
        mBlockCompletion = false;
    }

    // Overridden so filtering starts only after the configured delay.
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {

        // Blank or whitespace-only text schedules nothing and leaves the loading views as they
        // are.
        if(!mBlockCompletion && !text.toString().trim().isEmpty()) {
            if (mLoadingIndicator != null) {
                mLoadingIndicator.setVisibility(View.VISIBLE);
            }
            if (mLoadingPlaceholder != null) {
                mLoadingPlaceholder.setVisibility(View.GONE);
            }

            // Cancelling first makes fast typing collapse into one filter: typing "a" and then
            // "ab" within the delay leaves only the "ab" message.
            mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
        }
    }


    @Override
    public void onFilterComplete(int count) {
        // Reverses the swap made when the filter was scheduled, before the superclass updates the
        // dropdown.
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        if (mLoadingPlaceholder != null) {
            mLoadingPlaceholder.setVisibility(View.VISIBLE);
        }
        super.onFilterComplete(count);
    }

    private static final int[] TINT_ATTRS = {
            android.R.attr.background,
            android.R.attr.popupBackground
    };
}
