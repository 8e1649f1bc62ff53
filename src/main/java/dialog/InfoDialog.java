package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alredex.audiocutter.R;

/**
 * A message with a positive and a negative button. With an InfoListener the positive button
 * confirms and closes; with a PermissionListener it reports onPermissionGranted and the dialog
 * stays until close(), so the user can try again.
 */
public class InfoDialog extends DialogFragment {
    public interface InfoListener {
        void onConfirmed();
    }

    public interface PermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    private int messageId;
    private int negativeId = R.string.cancel;
    private int positiveId = R.string.confirm;
    private boolean cancelOnTouchOutside = true;
    private InfoListener confirmListener;
    private PermissionListener buttonListener;

    public static InfoDialog newInstance() {
        return new InfoDialog();
    }

    public void setMessageText(int textId) {
        messageId = textId;
    }

    public void setNegativeText(int textId) {
        negativeId = textId;
    }

    public void setPositiveText(int textId) {
        positiveId = textId;
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        cancelOnTouchOutside = cancel;
    }

    public void setOnConfirmListener(InfoListener listener) {
        confirmListener = listener;
    }

    public void setButtonListener(PermissionListener listener) {
        buttonListener = listener;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "info");
    }

    public void close() {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
            .setMessage(messageId)
            .setPositiveButton(positiveId, null)
            .setNegativeButton(negativeId, (d, which) -> {
                if (buttonListener != null) {
                    buttonListener.onPermissionDenied();
                }
            })
            .create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here, after the dialog shows, so that the button does not close the dialog itself.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (buttonListener != null) {
                buttonListener.onPermissionGranted();
                return;
            }
            if (confirmListener != null) {
                confirmListener.onConfirmed();
            }
            dismiss();
        });
    }
}
