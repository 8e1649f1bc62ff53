/*
 * A DialogFragment whose setters only store resource ids and a gravity in fields; onCreateDialog
 * turns them into an AlertDialog, and onStart, once the dialog's views exist, aligns the message
 * text. The setters therefore take effect only when called before the dialog is created.
 * showDialog adds the fragment under the class's simple name as its tag.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alredex.audiocutter.R;

/** A question with a title; the positive button calls the ConfirmListener. */
public class ConfirmDialog extends DialogFragment {
    public interface ConfirmListener {
        void onConfirmed();
    }

    /**
     * 0 means no title; onCreateDialog then skips setTitle.
     */
    private int titleId;
    private int messageId;
    private int negativeId = R.string.cancel;
    private int positiveId = R.string.confirm;
    /**
     * Applied to the message TextView in onStart; START follows the text direction.
     */
    private int messageGravity = Gravity.START;
    private ConfirmListener listener;

    public static ConfirmDialog newInstance() {
        return new ConfirmDialog();
    }

    public void setTitleText(int textId) {
        titleId = textId;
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

    public void setMessageGravity(int gravity) {
        messageGravity = gravity;
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
            .setMessage(messageId)
            .setNegativeButton(negativeId, null)
            .setPositiveButton(positiveId, (dialog, which) -> {
                if (listener != null) {
                    listener.onConfirmed();
                }
            });
        // A zero id counts as unset, so no title is added.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The AlertDialog's content is in place by onStart, so the platform message view can be
        // found here and not in onCreateDialog.
        TextView message = getDialog().findViewById(android.R.id.message);
        // If no message view is found, the gravity is left unchanged.
        if (message != null) {
            message.setGravity(messageGravity);
        }
    }
}
