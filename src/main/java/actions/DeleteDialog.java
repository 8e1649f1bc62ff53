package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to make the clip the notification sound. */
public class DeleteDialog extends BaseDialog {
    public DeleteDialog(Activity activity) {
        super(activity, R.string.confirm_notification);
    }
}
