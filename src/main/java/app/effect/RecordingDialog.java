package app.effect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Locale;

/**
 * Shows the time recorded while a recording runs. Its button reports onPositive and cancelling it
 * onNegative; the dialog stays until the recording ends and dismiss() is called, from any thread.
 */
public class RecordingDialog extends AlertDialog {
    public interface DialogListener {
        void onPositive();

        void onNegative();

        void onProgressUpdate(float seconds);
    }

    private DialogListener listener;

    public RecordingDialog(Activity activity) {
        super(activity);
        setMessage(format(0, 0));
        setOnCancelListener(dialog -> listener.onNegative());
    }

    /** The second argument is the editor's -1 (no time limit); this dialog sets none. */
    public void setListener(DialogListener listener, float maxSeconds) {
        this.listener = listener;
    }

    public void setTitleText(int textId) {
        setTitle(textId);
    }

    public void setButtonText(int textId) {
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(textId),
            (dialog, which) -> listener.onPositive());
    }

    public void updateTime(int minutes, float seconds) {
        setMessage(format(minutes, seconds));
        listener.onProgressUpdate(minutes * 60 + seconds);
    }

    private static String format(int minutes, float seconds) {
        return String.format(Locale.US, "%02d:%04.1f", minutes, seconds);
    }
}
