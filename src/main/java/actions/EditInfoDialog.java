package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to give the clip a new name. */
public class EditInfoDialog extends BaseDialog {
    public EditInfoDialog(Activity activity) {
        super(activity, R.string.confirm_edit_name);
    }
}
