package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to add the clip to the ringtones. */
public class RingtoneDialog extends BaseDialog {
    public RingtoneDialog(Activity activity) {
        super(activity, R.string.confirm_ringtone);
    }
}
