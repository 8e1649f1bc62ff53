package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to export a copy to the Download folder. */
public class UploadDialog extends BaseDialog {
    public UploadDialog(Activity activity) {
        super(activity, R.string.confirm_export);
    }
}
