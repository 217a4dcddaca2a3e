/*
 * Shows a confirmation as a DialogFragment. The title and text travel in its arguments, so they
 * survive when the fragment is recreated. OK and Cancel call the host activity's
 * ConfirmDialogListener.
 */
package com.darsh.multipleimageselect.widgets;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and OK / Cancel; the host activity, a ConfirmDialogListener, gets the answer.
 */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    public static ConfirmDialog newInstance(String title, String content) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement ConfirmDialogListener, or this cast throws
        // ClassCastException. The listener is looked up on every build, so a recreated activity
        // gets the answer.
        ConfirmDialogListener listener = (ConfirmDialogListener) requireActivity();
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("content"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancel())
                .create();
    }
}
