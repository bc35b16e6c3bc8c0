/*
 * Asks the user for one line of text and hands the result to a caller-supplied listener. The
 * title, the hint and the starting text arrive as arguments from newInstance and are applied when
 * the dialog is built. Pressing OK passes the current text to mListener, if one was set. The
 * fragment retains its instance, so a listener set once keeps working across configuration
 * changes.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class DialogTextInput extends AppCompatDialogFragment {
    private TextInputLayout mTextWrapper;
    private EditText mTextView;

    /**
     * The three strings are stored under "Title", "Message" and "Text". "Message" becomes the hint
     * of the input wrapper, not body text.
     */
    static DialogTextInput newInstance(String title, String message, String text) {
        DialogTextInput fragment = new DialogTextInput();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        args.putString("Text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mListener is not written to any bundle, so retaining the fragment instance is what keeps
        // the listener alive across rotation.
        setRetainInstance(true);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedState) {
        View v = View.inflate(getContext(), R.layout.dialog_text_input, null);
        //noinspection ConstantConditions
        mTextWrapper = v.findViewById(R.id.text_wrapper);
        mTextWrapper.setHint(getArguments().getString("Message"));
        mTextView = v.findViewById(R.id.text);
        mTextView.setText(getArguments().getString("Text"));
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(getArguments().getString("Title"));
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With no listener, OK simply closes the dialog and the typed text is dropped.
                if (mListener != null)
                    mListener.onTextInput(mTextView.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.loc_2, null);
        // The window asks for the soft keyboard to be shown when the dialog appears, so the user
        // can type at once.
        Dialog dialog = builder.create();
        //noinspection ConstantConditions
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    private OnDialogTextInputListener mListener;

    public interface OnDialogTextInputListener {
        void onTextInput(String text);
    }

    /**
     * Call after newInstance and before the user confirms; passing null turns OK into a plain
     * dismiss.
     */
    public void setOnDialogTextInputListener(OnDialogTextInputListener listener) {
        mListener = listener;
    }
}
