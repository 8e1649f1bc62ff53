/*
 * Asks the confirm_save_as question like any BaseDialog, and adds one choice of its own: whether a
 * touch outside the shown dialog cancels it.
 */
package actions;

import android.app.Activity;
import android.app.AlertDialog;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to save a copy in the Music folder. */
public class SaveAsDialog extends BaseDialog {
    private final boolean cancelOnTouchOutside;

    public SaveAsDialog(Activity activity, boolean cancelOnTouchOutside) {
        super(activity, R.string.confirm_save_as);
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    @Override
    protected AlertDialog show(CharSequence message, boolean cancelable) {
        AlertDialog dialog = super.show(message, cancelable);
        // Applied after super.show has built and shown the dialog, so every show call, through
        // showDialog or otherwise, gets the setting.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }
}
