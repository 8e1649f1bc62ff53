/*
 * A BaseDialog that asks the confirm_upload question; confirming calls the listener set through
 * setOnConfirmListener.
 */
package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to upload a copy. */
public class RenameDialog extends BaseDialog {
    public RenameDialog(Activity activity) {
        super(activity, R.string.confirm_upload);
    }
}
