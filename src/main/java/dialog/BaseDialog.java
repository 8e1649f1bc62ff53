/*
 * Builds and shows an AlertDialog with a message and cancel and confirm buttons; each subclass
 * fixes the message string through the constructor. showDialog, and any subclass call with its own
 * formatted message, go through show, which a subclass may override to adjust the dialog after it
 * is built.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.alredex.audiocutter.R;

/**
 * A question that an activity asks before an action: its confirm button calls the listener, set
 * before or after the dialog shows.
 */
public abstract class BaseDialog {
    public interface OnConfirmListener {
        void onConfirm();
    }

    protected final Activity activity;
    private final int messageId;
    private OnConfirmListener listener;

    protected BaseDialog(Activity activity, int messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void showDialog(boolean cancelable) {
        show(activity.getText(messageId), cancelable);
    }

    /**
     * Returns the shown dialog so an override can change it once it is on screen; cancel has a
     * null listener, so it only dismisses.
     */
    protected AlertDialog show(CharSequence message, boolean cancelable) {
        return new AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(cancelable)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm, (dialog, which) -> {
                // With no listener, confirming just closes the dialog.
                if (listener != null) {
                    listener.onConfirm();
                }
            })
            .show();
    }
}
