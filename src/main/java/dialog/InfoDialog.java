package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with a positive and a negative button. With an InfoListener the positive button
 * confirms and closes; with a PermissionListener it reports onPositive and the dialog stays until
 * close(), so the user can try again.
 */
public class InfoDialog extends ConfirmDialog {
    public interface InfoListener extends ConfirmListener {
    }

    public interface PermissionListener {
        void onPositive();

        void onNegative();
    }

    private boolean cancelOnTouchOutside = true;
    private PermissionListener buttonListener;

    public static InfoDialog newInstance() {
        return new InfoDialog();
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        cancelOnTouchOutside = cancel;
    }

    public void setButtonListener(PermissionListener listener) {
        buttonListener = listener;
    }

    public void close() {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (buttonListener == null) {
            return;
        }
        // Set here, after the dialog shows, so that the positive button leaves the dialog open.
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            v -> buttonListener.onPositive());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dismiss();
            buttonListener.onNegative();
        });
    }
}
